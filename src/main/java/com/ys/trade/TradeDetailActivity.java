/*
 * Shows one trade listing. onCreate reads the intent extras, binds the read-only form fields, then
 * starts an AsyncTask that posts the item id to the server and fills the fields from the first
 * JSON object in the reply. The "look" extra decides whether the mobile number is masked. The
 * "call" extra decides whether the call icon dials directly or opens a popup with its own dial
 * button. Whichever task is running creates the shared ProgressDialog field and dismisses it in
 * its onPostExecute.
 */
package com.ys.trade;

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
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ys.common.Common;
import com.ys.common.ScreenManager;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for the popup's dial button; onClick dispatches on the
 * view id.
 */
public class TradeDetailActivity extends Activity implements OnClickListener {
	private EditText et_title, et_catid, et_editdate, et_areaid, et_gmdate,
			et_price, et_xjtype, et_lxr, et_mobile, et_description;
	/**
	 * call and look are compared only against the literal "false", so a missing extra (null)
	 * behaves like any other value.
	 */
	private String LicenseNumber = null, call = "";
	private Button btn_back, btn_right, collect, btn_userintro, btn_comment;
	/**
	 * Message 1 dismisses the loading dialog. Message 0 does nothing; the detail task sends it
	 * when the reply holds at least one item.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pdialog.dismiss();
				break;
			case 0:
				break;
			}
		}
	};
	private String strGoodsTypeNode, strStartPlaceNode, strEndPlaceNode, type,
			id;
	private TextView tv_title;
	private WebView webview_detail;
	private ImageView imgBtn_call;
	private RadioButton rb_normal;

	private LinearLayout layout_comment = null;

	private String look = "";

	/**
	 * A missing extras bundle throws inside the try, is printed, and leaves these fields at their
	 * declared defaults. A missing key instead overwrites its field with null.
	 */
	private void getIntentInfo() {
		try {
			Bundle bundle = this.getIntent().getExtras();
			look = bundle.getString("look");
			call = bundle.getString("call");
			LicenseNumber = bundle.getString("LicenseNumber");
			toUserId = bundle.getString("touserid");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	private ProgressDialog pdialog = null;
	private String toUserId = "";

	/**
	 * Must run after setContentView, because every view lookup depends on the inflated layout. It
	 * ends by calling getDetail, so the request starts during onCreate. A missing "type" extra
	 * throws a NullPointerException at the equals call.
	 */
	private void initComponent() {
		et_title = (EditText) findViewById(R.id.et_title);
		et_catid = (EditText) findViewById(R.id.et_catid);
		et_editdate = (EditText) findViewById(R.id.et_editdate);
		et_areaid = (EditText) findViewById(R.id.et_areaid);
		et_gmdate = (EditText) findViewById(R.id.et_gmdate);
		et_price = (EditText) findViewById(R.id.et_price);
		et_xjtype = (EditText) findViewById(R.id.et_xjtype);
		et_lxr = (EditText) findViewById(R.id.et_lxr);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_description = (EditText) findViewById(R.id.et_description);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("车辆详情");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");

		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rb_normal = (RadioButton) findViewById(R.addtruck.normal);

		Bundle bundle = this.getIntent().getExtras();
		type = bundle.getString("type");
		id = bundle.getString("id");

		// Only "truck" listings re-read LicenseNumber, using the same key that getIntentInfo
		// already read.
		if (type.equals("truck")) {
			LicenseNumber = bundle.getString("LicenseNumber");
		}

		imgBtn_call = (ImageView) findViewById(R.id.imgBtn_call);
		imgBtn_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// call "false" routes to the VIP popup instead of dialing. Otherwise the displayed
				// mobile text is dialed, unless it is exactly "0", which shows the error_call
				// string.
				if ("false".equals(call)) {
					showPop();
				} else {
					if (!String.valueOf(et_mobile.getText()).equals("0"))
						Common.Call(TradeDetailActivity.this,
								String.valueOf(et_mobile.getText()));
					else
						Common.alert(TradeDetailActivity.this,
								getString(R.string.error_call));
				}
			}
		});

		getDetail();
	}

	/**
	 * onPreExecute runs on the UI thread before the background post. doInBackground returns null
	 * if the HTTP helper throws.
	 */
	private class AsyncGoodsDetail extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(TradeDetailActivity.this);
			pdialog.show();
		}

		@Override
		protected String doInBackground(
				WeakHashMap<String, String>... params) {
			String response = null;
			try {
				response = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			if (pdialog.isShowing())
				pdialog.dismiss();
			// A null response does not equal the error marker. new JSONArray(null) then throws,
			// and the catch below prints it.
			if (HttpUtil.getHttp_error().equals(response)) {
				Common.alert(TradeDetailActivity.this, "查询数据出错");
			} else {
				try {
					JSONArray items = new JSONArray(response);
					// Only element 0 is used, and an empty array leaves every field blank.
					// getString throws on a missing key, so fields set before that key keep their
					// new text and later ones stay unchanged.
					if (items.length() > 0) {
						handler.sendEmptyMessage(0);
						JSONObject json = items.getJSONObject(0);

						et_title.setText(json.getString("title"));
						et_catid.setText(json.getString("catid"));
						et_editdate.setText(json.getString("editdate"));
						et_areaid.setText(json.getString("areaid"));
						et_gmdate.setText(json.getString("gmdate"));
						et_price.setText(json.getString("price"));

						et_xjtype.setText(json.getString("xjtype"));
						et_lxr.setText(json.getString("truename"));
						// look "false" shows the number passed through Common.SetAsterisk instead
						// of the raw value.
						if ("false".equals(look))
							et_mobile.setText(Common.SetAsterisk(json
									.getString("model")));
						else
							et_mobile.setText(json.getString("model"));

						String des = json.getString("introduce");
						if (Util.isEmpty(des)) {
						}
						// introduce is parsed as HTML, so its tags render as formatting rather
						// than literal text.
						et_description.setText(
								Html.fromHtml(json.getString("introduce")),
								null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The request address is the base URL plus "yswl/trade.do?action=detail". For example, a base
	 * of "B/" gives "B/yswl/trade.do?action=detail". It travels in the map's "url" entry, with the
	 * listing id under "itemid".
	 */
	public void getDetail() {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			String url = "trade.do?action=detail";

			url = HttpUtil.getBaseUrl(this) + "yswl/" + url;
			params.put("url", url);

			params.put("itemid", id);

			new AsyncGoodsDetail()
					.execute(params);

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	private View viewPop = null;
	private PopupWindow vipPop = null;
	private ImageButton imgbtn_vipcall = null;
	private TextView tv_viptel = null;

	/**
	 * Each call inflates a fresh popup. The width and height string resources are parsed as
	 * integers, so a non-numeric value throws NumberFormatException, and are then scaled by
	 * Common.getCalculateSize. Tapping the popup body closes it.
	 */
	public void showPop() {
		viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		vipPop = new PopupWindow(
				viewPop,
				Common.getCalculateSize(this, Integer
						.parseInt(getString(R.string.vippop_width))),
				Common.getCalculateSize(this, Integer
						.parseInt(getString(R.string.vippop_height))), true);
		viewPop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vipPop.isShowing()) {
					vipPop.dismiss();
				}
			}
		});
		imgbtn_vipcall = (ImageButton) viewPop
				.findViewById(R.id.imgbtn_vipcall);
		imgbtn_vipcall.setOnClickListener(this);
		tv_viptel = (TextView) viewPop.findViewById(R.id.tv_viptel);
		vipPop.setBackgroundDrawable(new BitmapDrawable());
		// The popup is anchored to the bottom of the view with id layout, so that view must exist
		// in the tradedetail layout.
		vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Builds a "mark"/"edit" request whose target user comes from the "touserid" extra and whose
	 * UserId is empty.
	 */
	public void submitCollect() {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			params.put("version", "1.0");
			params.put("classname", "mark");
			params.put("method", "edit");
			params.put("UserId", "");
			params.put("ToUserid", toUserId);
			new AsyncCollect()
					.execute(params);

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	private class AsyncCollect extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(TradeDetailActivity.this);
			pdialog.show();
		}

		@Override
		protected String doInBackground(
				WeakHashMap<String, String>... params) {
			String response = null;
			try {
				response = "";
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			// The dialog is null-checked here, unlike in the detail task.
			if (pdialog != null) {
				if (pdialog.isShowing()) {
					pdialog.dismiss();
				}
			}
			if (response != null && response.length() > 0) {

				// Common.getData hands the parsed items to the callback. A first item of "1" means
				// success, any other first item means failure, and an empty list shows nothing.
				Common.getData(TradeDetailActivity.this, response.trim(),
						new Common.XmlHandlerCallBack() {
							@Override
							public void successHandler(List<String> items) {
								if (items != null && items.size() > 0) {
									if ("1".equals(items.get(0)))
										Common.alert(TradeDetailActivity.this,
												"收藏成功");
									else
										Common.alert(TradeDetailActivity.this,
												"收藏失败");
								}
							}
						});
			}
		}
	}

	/**
	 * Handles clicks by view id. The user-intro branch swaps the title and loads the member page
	 * in the web view.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_userintro:
			tv_title.setText("会员详情");
			String typeName = "";
			// Maps the listing type to the server's type name. For example, "specialway" becomes
			// "SpecialWay"; an unknown type sends an empty type.
			if (type.equals("truck")) {
				typeName = "Truck";
			} else if (type.equals("goods")) {
				typeName = "Goods";
			} else if (type.equals("specialway")) {
				typeName = "SpecialWay";
			} else if (type.equals("service")) {
				typeName = "ServiceInfo";
			} else if (type.equals("supply")) {
				typeName = "SupplyInfo";
			}
			webview_detail.loadUrl(getString(R.string.server)
					+ "clientuser.aspx?look=" + look + "&id=" + id + "&type="
					+ typeName);

			btn_userintro.setVisibility(View.GONE);
			btn_comment.setVisibility(View.GONE);
			collect.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_comment:
			Intent detail = new Intent();
			detail.putExtra("id", id);
			detail.putExtra("type", type);
			this.startActivity(detail);
			break;
		case R.id.btn_back:
			// Back first walks the web view's history and restores the intro and comment buttons.
			// It closes the activity only when there is no history left.
			if (webview_detail.canGoBack()) {
				webview_detail.goBack();
				btn_userintro.setVisibility(View.VISIBLE);
				btn_comment.setVisibility(View.VISIBLE);
				collect.setVisibility(View.GONE);
			} else {
				finish();
			}
			break;
		// Collecting only prompts the user to log in first.
		case R.detail.btn_collect:
			Common.alert(this, "登录后才能收藏");
			break;
		// Dials whatever text the popup's phone view currently shows.
		case R.id.imgbtn_vipcall:
			Common.Call(TradeDetailActivity.this,
					String.valueOf(tv_viptel.getText()));
			break;
		}
	}

	/**
	 * The order matters: the layout is set before the extras are read and the views are bound, and
	 * only then is the activity registered with ScreenManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tradedetail);
		getIntentInfo();

		initComponent();
		ScreenManager.getScreenManager().pushActivity(TradeDetailActivity.this);

	}

	@Override
	protected void onDestroy() {
		// Requests a garbage collection before the normal teardown runs.
		System.gc();
		super.onDestroy();
	}
}
