/*
 * Shows an about screen with the app version, a back button that closes it and four phone icons.
 * Tapping an icon reads its paired text view, keeps what follows the full-width colon with spaces
 * removed, and passes that number to Common.Call, or shows an alert when nothing is left. The
 * screen is also pushed onto ScreenManager's activity stack when it is created.
 */
package com.ys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ys.common.Common;
import com.ys.common.ScreenManager;
import com.elmerix.R;

public class AboutActivity extends Activity implements View.OnClickListener {
	private String appVerson;
	private Button qq_Button;
	private Button btn_back = null;
	private TextView show_version = null;

	private TextView tv_title, tv_boke, tv_wap, tv_web = null;
	private ImageView imgBtn_call1, imgBtn_call2, imgBtn_call3, imgBtn_call4;

	private void initComponent() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("关  于");

		show_version = (TextView) findViewById(R.id.show_version);
		// The label is a fixed prefix followed by the version name that Common.getVersionName
		// reads for this context.
		show_version.setText("化工物流宝Android客户端 "+Common.getVersionName(this));
		btn_back = (Button) findViewById(R.id.btn_back);

		btn_back.setText("返回");

		btn_back.setOnClickListener(this);
	}

	/**
	 * The back button is the only view given this listener, so its click always closes the screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// initComponent must run after setContentView, because findViewById returns views only
		// once the layout is inflated.
		initComponent();
		// 把该窗体加入到此应用程序中
		ScreenManager.getScreenManager().pushActivity(this);
		imgBtn_call1 = (ImageView) findViewById(R.id.imgBtn_call1);
		imgBtn_call2 = (ImageView) findViewById(R.id.imgBtn_call2);
		imgBtn_call3 = (ImageView) findViewById(R.id.imgBtn_call3);
		imgBtn_call4 = (ImageView) findViewById(R.id.imgBtn_call4);

		// 点击电话图标时拨打对应文本中"："后面的号码
		View.OnClickListener onclick = new View.OnClickListener() {

			public void onClick(View v) {
				TextView tv = null;
				// Each icon id is paired with its own text view, so changing the layout means
				// keeping these id pairs in step.
				switch (v.getId()) {
				case R.id.imgBtn_call1:
					tv = (TextView) findViewById(R.id.call1);
					break;
				case R.id.imgBtn_call2:
					tv = (TextView) findViewById(R.id.call2);
					break;
				case R.id.imgBtn_call3:
					tv = (TextView) findViewById(R.id.call3);
					break;
				case R.id.imgBtn_call4:
					tv = (TextView) findViewById(R.id.call4);
					break;
				}
				String call = tv.getText().toString();
				// Text without a full-width colon is ignored silently; for example "Tel：12 34"
				// gives "1234", which is dialled.
				if (call != null && call.indexOf("：") != -1) {
					call = call.substring(call.indexOf("：") + 1).replace(" ",
					"");
					if (call.length() > 0)
						Common.Call(AboutActivity.this, call);
					else
						Common.alert(AboutActivity.this,
								getString(R.string.error_call));
				}
			}
		};
		 // One listener instance serves all four icons and tells them apart by view id.
		 imgBtn_call1.setOnClickListener(onclick);
		 imgBtn_call2.setOnClickListener(onclick);
		 imgBtn_call3.setOnClickListener(onclick);
		 imgBtn_call4.setOnClickListener(onclick);
	}

	protected void onDestroy() {
		// System.gc only asks the runtime to collect; it does not force a collection before the
		// activity is destroyed.
		System.gc();
		super.onDestroy();
	}

}
