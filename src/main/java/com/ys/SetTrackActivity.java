/*
 * Toggles the background TrackService for vehicle check-in and keeps the licence number in the
 * "track" preferences. The number is loaded from preferences on start and saved after every edit.
 * The switch shows as on only when "IsOpen" is "1" and TrackService.isRunning() is true, and
 * switchService uses that same test to choose between stopping and starting. The right-hand button
 * opens TrackPlayActivity with the stored licence number.
 */
package com.ys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ys.common.Common;
import com.ys.common.ScreenManager;
import com.ys.util.HttpUtil;
import com.elmerix.R;

public class SetTrackActivity extends Activity implements View.OnClickListener {

	private Button btn_back = null;
	private Button btn_right = null;
	private ImageButton btn_switch = null;
	private EditText et_licensenumber = null;
	private TextView tv_title = null;

	private void initComponent() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("车辆签到");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.str_back));
		btn_back.setOnClickListener(this);

		btn_switch = (ImageButton) findViewById(R.id.btn_switch);
		btn_switch.setOnClickListener(this);

		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setText("回放");
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.VISIBLE);

		et_licensenumber = (EditText) findViewById(R.id.et_licensenumber);
		String licensenumber = Common.getStringFromPre(SetTrackActivity.this,
				"track", "LicenseNumber");
		if (licensenumber != null && licensenumber.length() > 0) {
			et_licensenumber.setText(licensenumber);
		}
		et_licensenumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Saving on every edit keeps the stored number, which the playback button reads,
				// equal to what was typed.
				Common.editPre(SetTrackActivity.this, "track",
						"LicenseNumber", et_licensenumber.getText().toString());
			}
		});
	}

	private void initSwitch() {
		String tIsOpen = Common.getStringFromPre(SetTrackActivity.this,"track", "IsOpen");
		if (tIsOpen.equals("1") && TrackService.isRunning()) {
			btn_switch.setBackgroundResource(R.drawable.check_on);
		} else {
			btn_switch.setBackgroundResource(R.drawable.check_off);
		}
	}

	private void switchService() {

		String licensenumber = et_licensenumber.getText().toString();
		// The plate check applies only when turning tracking on: fewer than 7 characters, such as
		// "ABC12", is rejected, while turning it off works with any text.
		if ((licensenumber.equals("") || licensenumber.length() < 7)
				&& !(Common.getStringFromPre(SetTrackActivity.this,"track", "IsOpen").equals("1") && TrackService
						.isRunning())) {
			Common.alert(this, "请输入正确的车牌号");
			return;
		}


		// Already on: the flag is cleared to "0", the service is stopped, and the method returns
		// without the network or login checks.
		if (Common.getStringFromPre(SetTrackActivity.this,"track", "IsOpen").equals("1") && TrackService.isRunning()) {
			btn_switch.setBackgroundResource(R.drawable.check_off);
			Common.editPre(SetTrackActivity.this, "track", "IsOpen", "0");
			Intent intent = new Intent(this, TrackService.class);
			stopService(intent);
			Common.alert(this, "车辆签到功能已关闭");
			return;
		}

		// Starting needs a network connection first and then a login; each failure alerts the user
		// and returns with the switch still off.
		if (!HttpUtil.isNetworkAvailable(SetTrackActivity.this)) {
			Common.alert(this, "对不起，网络不可用");
			return;
		}
		
		if (!Common.isLogin(SetTrackActivity.this)) {
			Common.alert(this, "对不起，您未登录");
			return;
		}

		// The result of this call is ignored, so starting goes ahead either way.
		Common.isGPSOpened(this);

		btn_switch.setBackgroundResource(R.drawable.check_on);
		// "IsOpen" is set to "1" before the service starts; initSwitch shows the switch as on only
		// while this flag and TrackService.isRunning() agree.
		Common.editPre(SetTrackActivity.this, "track", "IsOpen",
				"1");
		Intent intent = new Intent(this, TrackService.class);
		startService(intent);
		Common.alert(this, "开始在后台进行车辆签到...");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_switch:
			switchService();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_right: {
			Intent intent = new Intent(this, TrackPlayActivity.class);
			intent.putExtra("LicenseNumber", Common.getStringFromPre(
					SetTrackActivity.this, "track",
					"LicenseNumber"));
			startActivity(intent);
		}
			break;
		default:

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settrack);
		initComponent();
		initSwitch();
		ScreenManager.getScreenManager().pushActivity(SetTrackActivity.this);
	}

	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
}
