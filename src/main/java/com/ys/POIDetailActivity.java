/*
 * Shows one item's details. onCreate first derives call and phone-view rights from login state,
 * then wires the views, fills the fields from the launching intent's extras, and posts the itemid
 * to the server's detail endpoint through AsyncPOIDetail. The reply overwrites those fields and
 * masks phone numbers when the user is not logged in. Each call button either dials the shown
 * number or, without rights, opens a popup whose button dials the popup's number. The spinner's
 * chosen index goes back to the caller through setResult when the route button is pressed.
 * initPermisson and initComponent must run before getDetail, because the reply handler reads
 * p_look_tel and the field references.
 */
package com.ys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.ys.common.Common;
import com.ys.common.ScreenManager;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class POIDetailActivity extends Activity implements View.OnClickListener {
	private String id;
	private String type;
	private TextView tv_title;
	private Button btn_back;
	private EditText et_title;
	private EditText et_mobile;
	private EditText et_standard;
	private EditText et_brand;
	private EditText et_description;
	private ImageView imgBtn_call;
	private ImageView imgBtn_call2;
	private String call = "";

	private EditText et_catid;
	private EditText et_areaid;
	private EditText et_xjtype;
	private EditText et_price;
	private EditText et_lxr;
	private EditText et_gmdate;
	private EditText et_editdate;
	private LinearLayout layout_comment = null;
	private Button btn_cslx;
	private String look = "";
	private ProgressDialog pdialog = null;
	private String toUserId = "";
	private WebView webview_detail;
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private static final String[] sortOptions = { "时间优先", "较少费用", "最短距离" };
	private View viewPop = null;
	private PopupWindow vipPop = null;
	private ImageButton imgbtn_vipcall = null;
	private TextView tv_viptel = null;
	private String itemid = "";
	/**
	 * Only initPermisson sets p_call and p_look_tel, and both take the same login state: p_call
	 * chooses between dialing and the popup, and p_look_tel chooses between masked and plain
	 * numbers.
	 */
	private boolean p_call = false;
	private boolean p_look_tel = false;

	/**
	 * Position of the chosen spinner option, 0 to 2 into sortOptions; it is returned to the caller
	 * under the "xcclIndex" extra.
	 */
	public int xcclIndex = 0;

	private void initComponent() {
		et_title = (EditText) findViewById(R.id.et_title);
		et_mobile = (EditText) findViewById(R.id.et_model);
		et_standard = (EditText) findViewById(R.id.et_standard);
		et_brand = (EditText) findViewById(R.id.et_brand);
		et_description = (EditText) findViewById(R.id.et_description);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("");

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				POIDetailActivity.this.finish();
			}
		});

		imgBtn_call = (ImageView) findViewById(R.id.imgBtn_call);
		imgBtn_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without call rights no number is dialed; the popup offers its own call button
				// instead.
				if (!p_call) {
					showPop();
				} else {
					// A number of "0" counts as no number, so an error alert is shown instead of
					// dialing.
					if (!et_mobile.getText().toString().equals("0")) {
						Common.Call(POIDetailActivity.this,
								String.valueOf(et_mobile.getText()));
					} else {
						Common.alert(POIDetailActivity.this,
								getString(R.string.error_call));
					}
				}
			}
		});

		// Works like the first call button, but dials the number shown in et_standard, which holds
		// the item's "standard" value.
		imgBtn_call2 = (ImageView) findViewById(R.id.imgBtn_call2);
		imgBtn_call2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!p_call) {
					showPop();
				} else {
					if (!et_standard.getText().toString().equals("0")) {
						Common.Call(POIDetailActivity.this,
								String.valueOf(et_standard.getText()));
					} else {
						Common.alert(POIDetailActivity.this,
								getString(R.string.error_call));
					}
				}
			}
		});

		btn_cslx = (Button) findViewById(R.id.xslx);
		btn_cslx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("xcclIndex", xcclIndex);
				// Result code 1 carries the sort choice back; for example, picking "最短距离" returns
				// xcclIndex 2.
				POIDetailActivity.this.setResult(1, intent);
				POIDetailActivity.this.finish();
			}
		});
		spinner = (Spinner) findViewById(R.id.xccl);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sortOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new SpinnerSelectedListener());

	}

	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the selected position, matching the index into sortOptions.
			xcclIndex = arg2;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	public void getDetail() {
		Intent intent = getIntent();
		// Bundle.getInt yields 0 when the key is absent, so a missing itemid is sent as the string
		// "0".
		itemid = intent.getExtras().getInt("itemid") + "";
		String searchType = intent.getExtras().getString("searchType");
		// A missing or empty searchType defaults to "1"; only "2" hides the line_xccl row, and
		// with it the sort spinner.
		if (searchType == null || "".equals(searchType)) {
			searchType = "1";
		}
		if ("2".equals(searchType)) {
			LinearLayout ll_xccl = (LinearLayout) findViewById(R.id.line_xccl);
			ll_xccl.setVisibility(View.GONE);
		}
		// The intent's values appear right away, unmasked, and stay if the server request fails or
		// returns an empty array.
		et_mobile.setText(intent.getExtras().getString("model"));
		et_standard.setText(intent.getExtras().getString("standard"));
		et_brand.setText(intent.getExtras().getString("brand"));
		et_description.setText(intent.getExtras().getString("content"));

		WeakHashMap wmap;
		try {
			wmap = new WeakHashMap<String, String>();
			String url = "map.do?action=detail";
			// The address is the base URL plus "yswl/map.do?action=detail"; it travels in the map
			// under "url", beside the itemid parameter, for HttpUtil.queryStringForPost.
			url = HttpUtil.getBaseUrl(this) + "yswl/" + url;
			wmap.put("url", url);
			wmap.put("itemid", itemid);
			AsyncPOIDetail task = new AsyncPOIDetail();
			task.execute(wmap);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	private void initPermisson() {
		if (Common.isLogin(this)) {
			p_look_tel = true;
			p_call = true;
		} else {
			p_look_tel = false;
			p_call = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poidetail);
		initPermisson();
		initComponent();
		getDetail();
		ScreenManager.getScreenManager().pushActivity(POIDetailActivity.this);
	}

	private class AsyncPOIDetail extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String backInfo = null;
			try {
				// Any exception is printed and the method returns null; onPostExecute then fails
				// to parse that null, and the catch there leaves the fields as they are.
				backInfo = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return backInfo;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPreExecute runs on the UI thread before this method, so pdialog is already
			// assigned here.
			if (pdialog.isShowing()) {
				pdialog.dismiss();
			}

			// The result is compared with HttpUtil's error marker; any other string is parsed as a
			// JSON array.
			if (HttpUtil.getHttp_error().equals(result)) {
				Common.alert(POIDetailActivity.this, "查询数据出错");
			} else {
				try {
					JSONArray jsonarr = new JSONArray(result);
					// Only the first array element is used.
					if (jsonarr.length() > 0) {
						handler.sendEmptyMessage(0);

						JSONObject json = jsonarr.getJSONObject(0);
						et_title.setText(json.getString("title"));

						et_brand.setText(json.getString("brand"));
						// When not logged in, both numbers are masked by Common.SetAsterisk;
						// p_call is then false too, so the call buttons open the popup instead of
						// dialing the masked text.
						if (!p_look_tel) {
							et_mobile.setText(Common.SetAsterisk(json
									.getString("model")));
							et_standard.setText(Common.SetAsterisk(json
									.getString("standard")));
						} else {
							et_mobile.setText(json.getString("model"));
							et_standard.setText(json.getString("standard"));
						}
						String content = json.getString("content");
						// The content is rendered as HTML; an empty value becomes "" so
						// Html.fromHtml always gets a string.
						if (Util.isEmpty(content)) {
							content = "";
						}
						et_description.setText(Html.fromHtml(content), null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(POIDetailActivity.this);
			pdialog.show();
		}

	}

	public void showPop() {
		viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		// The popup size comes from two string resources parsed as integers and scaled by
		// Common.getCalculateSize; the final true makes the window focusable.
		vipPop = new PopupWindow(viewPop, Common.getCalculateSize(this,
				Integer.parseInt(getString(R.string.vippop_width))), Common
				.getCalculateSize(this,
						Integer.parseInt(getString(R.string.vippop_height))),
				true);
		// Tapping anywhere on the popup's content closes it.
		viewPop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (vipPop.isShowing()) {
					vipPop.dismiss();// 关闭
				}
			}
		});
		imgbtn_vipcall = (ImageButton) viewPop.findViewById(R.id.imgbtn_vipcall);
		imgbtn_vipcall.setOnClickListener(this);

		tv_viptel = (TextView) viewPop.findViewById(R.id.tv_viptel);

		vipPop.setBackgroundDrawable(new BitmapDrawable()); // 加这一行代码点击空白处才能关闭

		// Anchors the popup at the bottom of the activity's root view, R.id.layout.
		vipPop.showAtLocation((View) POIDetailActivity.this.findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Runs on the UI thread; a message with what == 1 dismisses the loading dialog.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pdialog.dismiss();
				break;
			}
		}
	};

	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_vipcall:
			// Dials whatever number the popup's tv_viptel shows.
			Common.Call(this, String.valueOf(tv_viptel.getText()));
			break;
		default: {

		}
			break;
		}
	}
}
