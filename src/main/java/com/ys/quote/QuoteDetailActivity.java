/*
 * Shows one quote record in read-only form. onCreate reads the intent extras and wires the views,
 * then starts AsyncGoodsDetail, which posts the item id and fills four edit texts from the first
 * object of the returned JSON array. The loading dialog lives in the shared pdialog field: each
 * task's onPreExecute creates it and its onPostExecute dismisses it. onClick switches the web view
 * between the record and a member page, restores it on back, calls the number shown in the popup
 * built by showPop, or shows an alert. submitCollect sends a request map to AsyncCollect, whose
 * result goes through Common.getData.
 */
package com.ys.quote;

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

public class QuoteDetailActivity extends Activity implements OnClickListener {

	private Button btn_back, btn_right;
	private String id;
	private TextView tv_title;
	private RadioButton rb_normal;
	private String type;
	private String LicenseNumber = null;
	private EditText et_title, et_catid, et_editdate, et_description;
	private String strStartPlaceNode;
	private String strEndPlaceNode;
	private String strGoodsTypeNode;
	private String call = "";
	/**
	 * Only message code 1 dismisses the loading dialog; any other code is ignored.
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

	// 获取传递过来的数据
	private void getIntentInfo() {
		// A missing key sets its field to null, replacing the "" defaults. If there are no extras
		// at all, the first getString throws, the error is printed, and all four fields keep their
		// initial values.
		try {
			Bundle bundle = getIntent().getExtras();
			look = bundle.getString("look");
			call = bundle.getString("call");
			LicenseNumber = bundle.getString("LicenseNumber");
			toUserId = bundle.getString("touserid");
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	private void initComponent() {
		et_title = (EditText) this.findViewById(R.id.et_title);
		et_catid = (EditText) this.findViewById(R.id.et_catid);
		et_editdate = (EditText) this.findViewById(R.id.et_editdate);
		et_description = (EditText) this.findViewById(R.id.et_description);

		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText("行情详情");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		rb_normal = (RadioButton) findViewById(R.addtruck.normal);
		// The caller must supply a "type" extra, because type.equals would throw on null here and
		// onClick also compares this.type. LicenseNumber is read again only for truck records.
		Bundle bundle = getIntent().getExtras();
		type = bundle.getString("type");
		id = bundle.getString("id");
		if (type.equals("truck")) {
			LicenseNumber = bundle.getString("LicenseNumber");
		}
		// The request starts only after the edit texts are found, so onPostExecute can write into
		// them.
		getDetail();
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	public void getDetail() {
		try {
			// The target address goes into the same map as the form field, under the key "url",
			// and HttpUtil.queryStringForPost receives the whole map.
			WeakHashMap<String, String> argsMap = new WeakHashMap<String, String>();

			String url = "quote.do?action=detail";
			// For example, the base URL becomes base + "yswl/quote.do?action=detail".
			url = HttpUtil.getBaseUrl(this) + "yswl/" + url;

			argsMap.put("url", url);
			argsMap.put("itemid", id);
			new AsyncGoodsDetail().execute(argsMap);

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quotedetail);
		// getIntentInfo runs first and fills look and toUserId, which onClick and submitCollect
		// use later. initComponent reads type and id itself.
		getIntentInfo();
		initComponent();
		ScreenManager.getScreenManager().pushActivity(this);
	}

	private class AsyncGoodsDetail extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			// Stays null if the request throws, and onPostExecute receives that null.
			String strResult = null;
			try {
				strResult = HttpUtil.queryStringForPost(params[0]);

			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			// pdialog was created in onPreExecute on the UI thread before the background work, so
			// it is set here.
			if (pdialog.isShowing()) {
				pdialog.dismiss();
			}
			String httperr = HttpUtil.getHttp_error();
			// A result equal to HttpUtil's error string shows an alert. A null result goes to the
			// else branch, where new JSONArray(null) throws and the stack trace is printed.
			if (httperr.equals(result)) {
				Common.alert(QuoteDetailActivity.this, "查询数据出错");
			} else {
				try {
					JSONArray jsonarray = new JSONArray(result);
					// Only element 0 is used, and an empty array leaves the fields unchanged. For
					// example, [{"title":"A","catid":"3",...}] puts "A" in et_title and "3" in
					// et_catid.
					if (jsonarray.length() > 0) {
						handler.sendEmptyMessage(0);
						JSONObject jsonobject = jsonarray.getJSONObject(0);
						et_title.setText(jsonobject.getString("title"));
						et_catid.setText(jsonobject.getString("catid"));
						et_editdate.setText(jsonobject.getString("adddate"));
						String str = jsonobject.getString("introduce");
						if (Util.isEmpty(str)) {
						}
						// introduce is parsed as HTML, so its tags become styled text, not literal
						// markup.
						et_description.setText(
								Html.fromHtml(jsonobject
										.getString("introduce")), null);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(QuoteDetailActivity.this);
			pdialog.show();
		}
	}

	private LinearLayout layout_comment = null;
	private Button btn_userintro, btn_comment;
	private WebView webview_detail;
	private String look = "";
	private ProgressDialog pdialog = null;
	private String toUserId = "";

	/**
	 * imgbtn_vipcall is routed here by showPop, which registers this activity as its listener.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_userintro:
			tv_title.setText("会员详情");
			// Maps the lowercase record type to the name sent to the server. For example, "goods"
			// becomes "Goods" and gives clientuser.aspx?look=<look>&id=<id>&type=Goods. Any
			// unmatched type sends an empty type.
			String type = "";
			if (this.type.equals("truck")) {
				type = "Truck";
			}
			if (this.type.equals("goods")) {
				type = "Goods";
			}
			if (this.type.equals("specialway")) {
				type = "SpecialWay";
			}

			if (this.type.equals("service")) {
				type = "ServiceInfo";
			}
			if (this.type.equals("supply")) {
				type = "SupplyInfo";
			}
			webview_detail.loadUrl(getString(R.string.server)
					+ "clientuser.aspx?look=" + look + "&id=" + id + "&type="
					+ type);
			// Hides the two buttons while the member page is shown and reveals collect. The
			// btn_back case reverses this.
			btn_userintro.setVisibility(View.GONE);
			btn_comment.setVisibility(View.GONE);
			collect.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_comment:
			intent = new Intent();
			intent.putExtra("id", id);
			intent.putExtra("type", this.type);
			startActivity(intent);

			break;
		case R.id.btn_back:
			// If the web view has history, back goes one page back and restores the buttons.
			// Otherwise it closes the screen.
			if (webview_detail.canGoBack()) {
				webview_detail.goBack();
				btn_userintro.setVisibility(View.VISIBLE);
				btn_comment.setVisibility(View.VISIBLE);
				collect.setVisibility(View.GONE);
			} else {
				finish();
			}
			break;

		case R.id.imgbtn_vipcall:
			// tv_viptel is assigned only in showPop, so the popup must have been shown before this
			// button can be pressed.
			Common.Call(QuoteDetailActivity.this, String.valueOf(tv_viptel
					.getText()) + "");
			break;
		case R.detail.btn_collect:

			Common.alert(QuoteDetailActivity.this, "登录后才能收藏");
			break;

		default:
			break;
		}
	}

	private View viewPop = null;
	private PopupWindow vipPop = null;
	private ImageButton imgbtn_vipcall = null;
	private TextView tv_viptel = null;

	public void showPop() {
		viewPop = super.getLayoutInflater().inflate(R.layout.vippop,
				null);
		// Width and height are integer string resources scaled by Common.getCalculateSize. The
		// final true makes the popup focusable.
		vipPop = new PopupWindow(viewPop, Common.getCalculateSize(this,
				Integer.parseInt(getString(R.string.vippop_width))),
				Common.getCalculateSize(this,
						Integer.parseInt(getString(R.string.vippop_height))),
				true);
		// A tap anywhere on the popup's root view dismisses it.
		viewPop.setOnClickListener(new OnClickListener() {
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
		// On older Android versions a background is needed before outside touches and the back key
		// can dismiss a popup.
		vipPop.setBackgroundDrawable(new BitmapDrawable());
		vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}

	private class AsyncCollect extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String strResult = null;
			try {
				strResult = "";
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pdialog != null && pdialog.isShowing()) {
				pdialog.dismiss();
			}

			// Only a non-empty result is passed to Common.getData. A first list value of "1" shows
			// the success alert, and any other value shows the failure alert.
			if (result != null && result.length() > 0) {
				Common.getData(QuoteDetailActivity.this, result.trim(),
						new Common.XmlHandlerCallBack() {
							@Override
							public void successHandler(List<String> list) {
								if (list != null && list.size() > 0) {

									if ("1".equals(list.get(0))) {
										Common.alert(QuoteDetailActivity.this,
												"收藏成功");
									} else {
										Common.alert(QuoteDetailActivity.this,
												"收藏失败");
									}
								}
							}
						});
			}

		}

		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(QuoteDetailActivity.this);
			pdialog.show();
		}
	}

	/**
	 * UserId is sent blank, and ToUserid comes from the "touserid" intent extra.
	 */
	public void submitCollect() {
		try {
			WeakHashMap<String, String> argsMap = new WeakHashMap<String, String>();

			argsMap.put("version", "1.0");
			argsMap.put("classname", "mark");
			argsMap.put("method", "edit");
			argsMap.put("UserId", "");
			argsMap.put("ToUserid", toUserId);
			new AsyncCollect().execute(argsMap);

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	private Button collect;
}
