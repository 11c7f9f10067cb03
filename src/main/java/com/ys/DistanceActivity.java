/*
 * Lets the user enter a search range in kilometres and stores it in the static
 * LocationModel.distance, so the value outlives this screen. The input field is prefilled from
 * that value. The OK button saves any non-empty text and closes the screen, while empty input only
 * shows an alert.
 */
package com.ys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ys.common.Common;
import com.ys.model.LocationModel;
import com.ys.util.Util;
import com.elmerix.R;

public class DistanceActivity extends Activity {
	private Button btn_back, b_distance;
	private TextView tv_title;
	private EditText et_distance;
	private Button btnRight = null;

	private void initComponent() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("输入搜索范围");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");
		// The back and right buttons are hidden, but their listeners still close the screen
		// without saving anything.
		btn_back.setVisibility(View.GONE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setVisibility(View.GONE);
		btnRight.setText("确定");
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_distance = (EditText) findViewById(R.id.et_distance);
		// The field is filled and focused only when an earlier range exists, so a second visit
		// starts from the last saved value.
		if(!Util.isEmpty(LocationModel.distance)){
			et_distance.setText(LocationModel.distance);
			et_distance.requestFocus();
		}
		b_distance = (Button) findViewById(R.id.btn_ok);
		b_distance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String distance = et_distance.getText().toString();
				// Only exactly empty text is rejected; spaces or non-numeric text are saved
				// unchanged.
				if ("".equals(distance)) {
					Common.alert(DistanceActivity.this, "请输入搜索范围，单位千米");
				} else {
					LocationModel.distance = distance;
					DistanceActivity.this.finish();
				}
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.distanceinput);// 设置要显示窗口的layout
		initComponent();
	}

	/**
	 * The collection request runs before the parent teardown; it is only a hint to the runtime.
	 */
	protected void onDestroy() {
		// 回收对象空间
		System.gc();
		super.onDestroy();
	}
}
