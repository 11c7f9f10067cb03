/*
 * Shows the details of one freight listing. onCreate reads the caller's extras, binds the form
 * fields and at once starts an AsyncTask that posts the listing id to the server. That task shows
 * a loading dialog before the request and closes it afterwards, then fills the fields from the
 * first object of the returned JSON array, masking the phone number when the "look" extra is
 * "false". The call icon either dials the shown number or, when the "call" extra is "false", opens
 * a popup whose call button is handled by onClick. Both AsyncTasks share the pdialog field, and
 * each replaces it in onPreExecute.
 */
package com.ys.goods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.elmerix.R;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsDetailActivity extends Activity implements OnClickListener {

	/* ui */
	private TextView tv_title;
	private EditText et_goodsname;
	private EditText et_goodstype;
	private EditText et_editdate;
	private EditText et_wxtype;
	private EditText et_typeid;
	private EditText et_startplace;
	private EditText et_endplace;
	private EditText et_price;
	private EditText et_weighorcounts;
	private EditText et_lxr;
	private EditText et_mobilenumber;
	private EditText et_description;
	private Button btn_back;
	private Button btn_userintro;
	private Button btn_comment;
	private Button collect;
	private WebView webview_detail;
	private RadioButton rb_normal;
	private ImageView imgBtn_call;

	/* var */
	private String type;
	private String id;
	/**
	 * Read from the extras in getIntentInfo, and read again in initComponent only when type is
	 * "truck".
	 */
	private String LicenseNumber = null;
	/**
	 * Compared with "false" in the call icon's listener; any other value, including null when the
	 * extra is absent, dials directly.
	 */
	private String call ="";
	/**
	 * Dismisses the loading dialog only for a message whose what is 1; other codes fall through
	 * the switch.
	 */
	final Handler handler = new Handler()

	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				pdialog.dismiss();
				break;

			}
		}
	};

	private String strStartPlaceNode;
	private String strEndPlaceNode;
	private String strGoodsTypeNode;
	private LinearLayout layout_comment = null;
	/**
	 * When "false", onPostExecute masks the mobile number; the value is also passed as the look
	 * query parameter of the member page URL.
	 */
	private String look = "";
	private Button btn_right;
	private ProgressDialog pdialog = null;
	/**
	 * Sent as the ToUserid field by submitCollect.
	 */
	private String toUserId = "";
	private View viewPop = null;
	private PopupWindow vipPop = null;
	private ImageButton imgbtn_vipcall = null;
	private TextView tv_viptel = null;

	/** 获取上一个activity传过来的值 */
	private void getIntentInfo() {
		// With no extras at all, the exception is caught and printed, so look and call keep their
		// empty-string defaults; an absent key instead sets its field to null.
		try {
			Bundle bundle = this.getIntent().getExtras();
			look = bundle.getString("look");
			call =bundle.getString("call");
			LicenseNumber = bundle.getString("LicenseNumber");
			toUserId = bundle.getString("touserid");

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * 初始化自定义组件
	 */
	private void initComponent() {
		this.et_goodsname = (EditText) this.findViewById(R.id.et_goodsname);
		this.et_goodstype = (EditText) this.findViewById(R.id.et_goodstype);
		this.et_editdate = (EditText) this.findViewById(R.id.et_editdate);
		this.et_wxtype = (EditText) this.findViewById(R.id.et_wxtype);
		this.et_typeid = (EditText) this.findViewById(R.id.et_typeid);
		this.et_startplace = (EditText) this.findViewById(R.id.et_startplace);
		this.et_endplace = (EditText) this.findViewById(R.id.et_endplace);
		this.et_price = (EditText) this.findViewById(R.id.et_price);
		this.et_weighorcounts = (EditText) this
				.findViewById(R.id.et_weighorcounts);
		this.et_lxr = (EditText) this.findViewById(R.id.et_lxr);
		this.et_mobilenumber = (EditText) this
				.findViewById(R.id.et_mobilenumber);
		this.et_description = (EditText) this.findViewById(R.id.et_description);
		this.tv_title = (TextView) this.findViewById(R.id.tv_title);

		tv_title.setText("货源详情");
		this.btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setText("返回");
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GoodsDetailActivity.this.finish();
			}
		});
		rb_normal = (RadioButton) findViewById(R.addtruck.normal);

		// type and id are required extras here, because type is dereferenced below without a null
		// check.
		Bundle bundle = this.getIntent().getExtras();
		this.type = bundle.getString("type");
		this.id = bundle.getString("id");

		// 重车调度才有车牌号参数
		if (this.type.equals("truck")) {
			this.LicenseNumber = bundle.getString("LicenseNumber");
		}

		this.imgBtn_call = (ImageView) this.findViewById(R.id.imgBtn_call);
		imgBtn_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hidden-number mode shows the popup instead of dialing.
				if("false".equals(call)) {
					showPop();
				} else {
					// The text "0" counts as no number and produces the error alert instead of a
					// call.
					if(!"0".equals(String.valueOf(et_mobilenumber.getText()))) {
						Common.Call(GoodsDetailActivity.this,String.valueOf(et_mobilenumber.getText()));
					} else {
						Common.alert(GoodsDetailActivity.this, getString(R.string.error_call));
					}
				}
			}
		});
		// The request starts only after every field is bound, because onPostExecute writes into
		// them.
		this.getDetail();
	}

	/** 通过网络请求获取货运信息详情 */
	public void getDetail() {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			String urlstr = "goods.do?action=detail";
			// For example, the base URL from HttpUtil followed by "yswl/goods.do?action=detail";
			// the URL travels in the same map as the itemid field, under the key "url".
			String url = HttpUtil.getBaseUrl(this) + "yswl/" + urlstr;
			params.put("url", url);

			params.put("itemid", this.id);
			new AsyncGoodsDetail().execute(params);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	/**
	 * 显示联系电话
	 */
	public void showPop() {
		viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		// Width and height are string resources parsed as integers and scaled by
		// Common.getCalculateSize; the final true makes the popup focusable.
		vipPop = new PopupWindow(viewPop,Common.getCalculateSize(GoodsDetailActivity.this,
				Integer.parseInt(getString(R.string.vippop_width))),
				Common.getCalculateSize(GoodsDetailActivity.this,
				Integer.parseInt(getString(R.string.vippop_height))),true);
		// Tapping anywhere on the popup's root view closes it.
		viewPop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(vipPop.isShowing()) {
					vipPop.dismiss();
				}
			}
		});
		imgbtn_vipcall = (ImageButton) viewPop.findViewById(R.id.imgbtn_vipcall);
		// The popup's call button goes through the activity's onClick, case imgbtn_vipcall, which
		// dials whatever tv_viptel shows.
		imgbtn_vipcall.setOnClickListener(this);
		tv_viptel = (TextView) viewPop.findViewById(R.id.tv_viptel);
		vipPop.setBackgroundDrawable(new BitmapDrawable());
		// Anchored at the bottom of the view with id layout, with zero offsets.
		vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}

	public void submitCollect() {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			// The request is described by version, classname and method fields, and UserId is sent
			// empty.
			params.put("version", "1.0");
			params.put("classname", "mark");
			params.put("method", "edit");
			params.put("UserId", "");
			params.put("ToUserid", toUserId);
			new AsyncCollect().execute(params);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		// Switches to the member view, mapping type to a server name. For example, type "goods"
		// with id 42 loads "clientuser.aspx?look=...&id=42&type=Goods" on the configured server.
		// An unmatched type sends an empty type parameter.
		case R.id.btn_userintro:
			tv_title.setText("会员详情");
			String typeName = "";
			if (this.type.equals("truck")) {
				typeName = "Truck";
			} else if (this.type.equals("goods")) {
				typeName = "Goods";
			} else if (this.type.equals("specialway")) {
				typeName = "SpecialWay";
			} else if (this.type.equals("service")) {
				typeName = "ServiceInfo";
			} else if (this.type.equals("supply")) {
				typeName = "SupplyInfo";
			}
			webview_detail.loadUrl(getString(R.string.server)
					+ "clientuser.aspx?look=" + this.look + "&id=" + this.id
					+ "&type=" + typeName);
			this.btn_userintro.setVisibility(View.GONE);
			this.btn_comment.setVisibility(View.GONE);
			this.collect.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_comment:
			// Passes the listing id and type on to the next activity.
			Intent intent = new Intent();
			intent.putExtra("id", this.id);
			intent.putExtra("type", this.type);
			this.startActivity(intent);
			break;

		case R.id.btn_back:
			// Back first undoes web-view navigation and restores the detail buttons; only with no
			// history left does it close the activity.
			if (webview_detail.canGoBack()) {
				webview_detail.goBack();
				this.btn_userintro.setVisibility(View.VISIBLE);
				this.btn_comment.setVisibility(View.VISIBLE);
				this.collect.setVisibility(View.GONE);
			} else {
				finish();
			}
			break;
			
		case R.id.imgbtn_vipcall:
			Common.Call(this,String.valueOf(tv_viptel.getText()));
			break;
		// Collecting requires login, so this branch only shows the alert.
		case R.detail.btn_collect:
			Common.alert(this, "登录后才能收藏");
			break;

		default:
			break;
		}

	}

	/** 异步链接获取货运信息详情 */
	private class AsyncGoodsDetail extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {
		// 连接网络
		protected String doInBackground(
				WeakHashMap<String, String>... urlAndprams) {
			String result = null;
			try {
				// Any exception leaves result null, and onPostExecute then has to handle that.
				result = HttpUtil.queryStringForPost(urlAndprams[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return result;
		}
		// 处理返回数据

		protected void onPostExecute(String result) {

			// 关闭进度条
			if (pdialog.isShowing()) {

				pdialog.dismiss();

			}

			// The result is compared with HttpUtil's error marker string. A null result goes on to
			// the JSON parse, which throws and is caught below.
			if (HttpUtil.getHttp_error().equals(result)) {
				Common.alert(GoodsDetailActivity.this, "查询数据出错");
			} else {

				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(result);

					int len = jsonArray.length();

					// Only the first element is shown; an empty array leaves every field
					// unchanged.
					if (len > 0) {
						// Posts what 0, which the handler's switch does not act on; the dialog was
						// already dismissed above.
						handler.sendEmptyMessage(0);
						JSONObject json = jsonArray.getJSONObject(0);
						et_goodsname.setText(json.getString("title"));// 货物名称
						et_goodstype.setText(json.getString("catid"));// 货物类型
						et_editdate.setText(json.getString("editdate"));// 更新时间
						et_wxtype.setText(json.getString("wxtype"));// 危险类别
						et_typeid.setText(json.getString("typeid"));// 车型要求
						et_startplace.setText(json.getString("fromarea"));// 始发地
						et_endplace.setText(json.getString("toarea"));// 目的地
						et_price.setText(json.getString("price"));// 运输价格
						et_weighorcounts.setText(json.getString("amount"));// 货物重量/数量
						et_lxr.setText(json.getString("model"));// 联系人
						// For example, with look "false" the value of "standard" passes through
						// Common.SetAsterisk before display; otherwise the raw number is shown,
						// and the call icon dials that text.
						if("false".equals(look)) {
							et_mobilenumber.setText(Common.SetAsterisk(json.getString("standard")));
						} else {
							et_mobilenumber.setText(json.getString("standard"));
						}
						et_description.setText(json.getString("content"));// 描述
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		protected void onPreExecute() {

			// A new dialog is created for each task, replacing any earlier reference held in
			// pdialog.
			pdialog = Common.showLoadingDialog(GoodsDetailActivity.this);
			pdialog.show();
		}

	}

	/**
	 * 收藏
	 */
	private class AsyncCollect extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String result = null;
			try {
				result = "";
			} catch (Exception e) {
				System.out.println(e.getMessage());

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The null check covers the case where no dialog was ever created.
			if (pdialog != null) {
				if (pdialog.isShowing()) {
					pdialog.dismiss();
				}
			}
			// A null or empty result skips parsing entirely, so no alert appears.
			if (result != null && result.length() > 0) {
				result = result.trim();

				Common.getData(GoodsDetailActivity.this, result,
						new Common.XmlHandlerCallBack() {

							@Override
							public void successHandler(List<String> list) {
								if (list != null && list.size() > 0) {
									// A first item of "1" means success and any other first item
									// means failure; an empty or null list shows nothing.
									if ("1".equals(list.get(0))) {
										Common.alert(
												GoodsDetailActivity.this,
												"收藏成功");
									} else {
										Common.alert(
												GoodsDetailActivity.this,
												"收藏失败");
									}
								}
							}
						});
			}
		}

		@Override
		protected void onPreExecute() {
			// The same shared pdialog field is used as in AsyncGoodsDetail, so a detail load and a
			// collect running together overwrite each other's reference.
			pdialog = Common.showLoadingDialog(GoodsDetailActivity.this);
			pdialog.show();
		}
	}

	/**
	 * 生命周期方法:创建的时候触发
	 * 
	 * @param savedInstanceState
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because initComponent looks up views in it.
		this.setContentView(R.layout.goodsdetail);
		// 获取上一个activity传过来的值
		this.getIntentInfo();
		// 初始化自定义组件
		this.initComponent();
		// Registers with ScreenManager only after the views are set up and the detail request has
		// started.
		ScreenManager.getScreenManager().pushActivity(this);
	}

	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

}
