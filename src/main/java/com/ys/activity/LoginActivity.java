/*
 * Handles sign-in and sign-out for the app. onCreate prefills the user field from the SIM phone
 * number, then loadLoginInf overwrites it with any credentials saved in the "userInfo"
 * preferences. Submitting runs LoginHandler on a new thread, which posts the credentials, parses
 * the JSON reply and stores the user through GlobalResource and Common. It reports the outcome to
 * mHandler as message 1 (success), 2 (failure) or 3 (a group "3" account). The two checkboxes save
 * their state at once through remeberLoginInf, and the offline button clears the login and stops
 * GoodsService.
 */
package com.ys.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ys.model.LoginInfo;
import com.ys.common.Common;
import com.ys.goods.GoodsService;
import com.ys.util.GlobalResource;
import com.ys.util.HttpUtil;
import com.ys.util.SIMCardInfo;
import com.ys.util.Util;
import com.elmerix.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends Activity {
	private EditText userEditText;
	private EditText pwdEditText;
	private CheckBox pwdCheckBox;
	private CheckBox autoLoginCheckBox;
	private Button loginBtn;
	private Button offlineBtn;
	private ProgressDialog proDialog;
	/**
	 * Copied from message 2's bundle; true when the server call returned HttpUtil's error string
	 * instead of a reply.
	 */
	private boolean isNetError;
	/**
	 * Device phone number with any "+86" removed, or "" when none is readable; used only as the
	 * default user name.
	 */
	private String nativeSjhm="";
	private Button btn_back = null;
	private TextView tv_title;
	private Button btnRight=null;
	/**
	 * Receives LoginHandler's results, so the toasts and the radio button click happen on the
	 * thread that owns this handler.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(LoginActivity.this, "恭喜您，登录成功", Toast.LENGTH_SHORT)
						.show();
				Common.startAutoSearchGoods(LoginActivity.this);
				// Relies on running inside a parent activity whose window contains radio_button0;
				// performClick simulates a tap on that button.
				FrameLayout decorView = (FrameLayout) getParent().getWindow().getDecorView();
				RadioButton rb = (RadioButton) decorView
						.findViewById(R.id.radio_button0);
				rb.performClick();
				break;
			case 2:
				isNetError = msg.getData().getBoolean("isNetError");
				// This is the only place the progress dialog is dismissed for message 2;
				// LoginHandler dismisses it itself before sending messages 1 and 3.
				if (proDialog != null)
					proDialog.dismiss();
				if (isNetError)
					Toast.makeText(LoginActivity.this, "连接服务器失败！",
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(LoginActivity.this, "用户名或密码错误",
							Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(LoginActivity.this, "对不起，游客不能使用此功能",
						Toast.LENGTH_LONG).show();
				break;
			}

		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		
		SIMCardInfo siminfo=new SIMCardInfo(this);
		nativeSjhm=siminfo.getNativePhoneNumber();
		if(Util.isEmpty(nativeSjhm)){
			nativeSjhm="";
		}else{
			// Strips every "+86" occurrence, so "+86123" becomes "123".
			nativeSjhm = nativeSjhm.replace("+86", "");
		}
		loginBtn = (Button) findViewById(R.id.loginButton);
		Button registBtn = (Button)findViewById(R.id.regeditButton);
		registBtn.setVisibility(View.GONE);
		offlineBtn = (Button) findViewById(R.id.offlineButton);

		userEditText = (EditText) findViewById(R.id.userEdit);
		userEditText.setText(nativeSjhm);
		pwdEditText = (EditText) findViewById(R.id.pwdEdit);

		pwdCheckBox = (CheckBox) findViewById(R.id.rememberPwd);
		pwdCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				remeberLoginInf();
			}
		});

		autoLoginCheckBox = (CheckBox) findViewById(R.id.autoLogin);
		autoLoginCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				remeberLoginInf();
			}
		});

		// 用户密码以矩形显示
		pwdEditText.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		// Runs after the SIM number was placed in the user field, so a saved user name takes
		// precedence over it; with nothing saved, the SIM number stays.
		loadLoginInf();
		loginBtn.setOnClickListener(submitListener);
		offlineBtn.setOnClickListener(offlineListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Nothing is sent unless both fields are non-empty. The progress dialog is created
			// before the thread starts because LoginHandler dismisses it.
			if (validate()) {
				proDialog = new ProgressDialog(LoginActivity.this);
				proDialog.setMessage("正在登录服务器...");
				proDialog.show();
				Thread loginThread = new Thread(
						new LoginHandler());
				loginThread.start();
			}
		}
	};

	private View.OnClickListener offlineListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Logging out clears the stored login, stops GoodsService and then clicks
			// radio_button0 in the parent window, the same as after a successful login.
			Common.clearLoginInfo(LoginActivity.this);
			Common.alert(LoginActivity.this, "恭喜您，注销成功");
			stopService(new Intent(LoginActivity.this, GoodsService.class));
			FrameLayout decorView = (FrameLayout) getParent().getWindow().getDecorView();
			RadioButton rb = (RadioButton) decorView.findViewById(R.id.radio_button0);
			rb.performClick();
		}
	};

	public boolean validate() {
		String loginid = userEditText.getText().toString();
		// A field holding only spaces passes this check, although LoginHandler later removes the
		// spaces before sending.
		if ("".equals(loginid)) {
			Common.info(this, "提示", "请输入用户名！");
			return false;
		}
		String pwd = pwdEditText.getText().toString();
		if ("".equals(pwd)) {
			Common.info(this, "提示", "请输入密码！");
			return false;
		}
		return true;
	}

	public class LoginHandler implements Runnable {

		public void run() {
			String loginid = userEditText.getText().toString();
			String pwd = pwdEditText.getText().toString();
			// Every space is removed from both values before encoding, so "ab c" is sent as "abc".
			loginid=loginid.replaceAll(" ", "");
			pwd=pwd.replaceAll(" ", "");
			String queryString;
			try {
				queryString = "username=" + URLEncoder.encode(loginid, "UTF-8")
						+ "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If UTF-8 encoding is unavailable, the raw values are concatenated unencoded.
				queryString = "username=" + loginid + "&pwd=" + pwd;
			}
			String result = HttpUtil.queryStringForPost(HttpUtil
					.getBaseUrl(LoginActivity.this) + "yswl/login.do?action=trylogin_android&"
					+ queryString);

			// When HttpUtil returns its error marker, parsing is skipped and result keeps that
			// marker, which the final branch turns into isNetError = true.
			if (!HttpUtil.getHttp_error().equals(result)) {
				try {
					JSONObject obj = new JSONObject(result);
					// result is reused: it now holds the server's "flag", and is later replaced by
					// "6" for group "3" or "0" on malformed JSON. These values drive the branches
					// below.
					result = obj.getString("flag");
					if ("1".equals(result)) {
						String sessionid = obj.getString("sessionid");
						HttpUtil.setJSESSIONID(sessionid);

						String userid = obj.getString("userid");
						String dlh = obj.getString("loginid");
						String username = obj.getString("username");
						String groupid = obj.getString("groupid");

						// Group "3" accounts are not stored as the current user; result becomes
						// "6", so the stored login is cleared and message 3 is sent.
						if ("3".equals(groupid)) {
							result = "6";
						} else {
							// 登陆成功,设置user
							LoginInfo user = new LoginInfo();
							user.setUserId(userid);
							user.setLoginId(dlh);
							user.setUserName(username);

							GlobalResource.setUser(user);

							Common.editPre(LoginActivity.this, "user", "userid", userid);
							Common.editPre(LoginActivity.this, "user", "loginid", dlh);
							Common.editPre(LoginActivity.this, "user", "username",
									username);
						}
					}

				} catch (JSONException e) {
					result = "0";
				}
				// Any outcome other than "1", including "6" and "0", clears the stored login.
				if (!"1".equals(result)) {
					Common.clearLoginInfo(LoginActivity.this);
				}
			}
			// Success and the group "3" case both save the checkbox choices before notifying
			// mHandler. Every other result sends message 2, with isNetError telling a network
			// failure apart from rejected credentials.
			if ("1".equals(result)) {// 登录成功
				remeberLoginInf();
				proDialog.dismiss();
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			} else if ("6".equals(result)) {
				remeberLoginInf();
				proDialog.dismiss();
				Message message = new Message();
				message.what = 3;
				mHandler.sendMessage(message);
			} else {
				Message message = new Message();
				Bundle bundle = new Bundle();
				boolean sign = false;
				if (HttpUtil.getHttp_error().equals(result)) {
					sign = true;
				}
				bundle.putBoolean("isNetError", sign);
				message.setData(bundle);
				message.what = 2;
				mHandler.sendMessage(message);
			}
		}

	}

	/**
	 * Writes the current fields and checkbox states to the private "userInfo" preferences that
	 * loadLoginInf reads back. With the password box unchecked, the username and password are
	 * saved as empty strings, so loadLoginInf leaves the box unchecked next time. autologin is
	 * stored as "1" or "0".
	 */
	public void remeberLoginInf() {
		String username = userEditText.getText().toString();
		String pwd = pwdEditText.getText().toString();
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (pwdCheckBox.isChecked()) {
			editor.putString("username", username);
			editor.putString("password", pwd);
		} else {
			editor.putString("username", "");
			editor.putString("password", "");
		}
		if (autoLoginCheckBox.isChecked()) {
			editor.putString("autologin", "1");
		} else {
			editor.putString("autologin", "0");
		}
		editor.commit();
	}

	/**
	 * 加载登录信息
	 */
	public void loadLoginInf() {
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		String username = sharedPreferences.getString("username", "");
		String pwd = sharedPreferences.getString("password", "");
		String autologin = sharedPreferences.getString("autologin", "");
		// A saved non-empty user name means credentials were remembered, so both fields are filled
		// and the password box is checked.
		if (username != null && !"".equals(username)) {
			userEditText.setText(username);
			pwdEditText.setText(pwd);
			pwdCheckBox.setChecked(true);
		} else {
			pwdCheckBox.setChecked(false);
		}
		if ("1".equals(autologin)) {
			autoLoginCheckBox.setChecked(true);
		} else {
			autoLoginCheckBox.setChecked(false);
		}

	}

	/**
	 * Returns true at once when a network is available. Otherwise it shows a settings prompt and
	 * returns false immediately, without waiting for the user's choice.
	 */
	public boolean checkNet() {
		if (HttpUtil.isNetworkAvailable(LoginActivity.this)) {
			return true;
		}
		Common.showConfirm(this, "提示", "无可用网络，是否进行网络设置?", "确定", "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent mIntent;
						// Above API level 10 the standard wireless settings action is used; older
						// versions open the settings component by its explicit class name.
						if (Build.VERSION.SDK_INT > 10) {
							mIntent = new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						} else {
							mIntent = new Intent();
							ComponentName comp = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							mIntent.setComponent(comp);
							mIntent.setAction("android.intent.action.VIEW");
						}
						startActivityForResult(mIntent, 0);
						return;
					}
				}, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("化工物流宝")
					.setMessage("您确定要退出化工物流宝吗？")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface arg0,
										int arg1) {
									finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// Consumes the back key, so leaving requires confirming the dialog; other keys return
		// false.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}
