/*
 * Shows one supply listing fetched from the server and lets the user call its contact. onCreate
 * reads the intent extras, binds the views, then getDetail sends the listing id through HttpUtil
 * on AsyncGoodsDetail, whose onPostExecute parses a JSON array and fills the read-only fields. The
 * call icon either dials the fetched mobile number or, when the "call" extra is "false", opens a
 * popup whose button dials the popup's number through this activity's onClick. Both AsyncTasks
 * share the pdialog field, each creating it before work and dismissing it after.
 */
package com.ys.sell;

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

public class SellDetailActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Listing kind from the "type" extra; it is compared with equals, so the extra must be
	 * present.
	 */
	private String type;
	private String id;
	private Button btn_back,btn_comment,btn_userintro,btn_right,collect;
	private TextView tv_title;
	private EditText et_title,et_catid,et_editdate,et_areaid,et_brand,et_lxr,et_mobile,et_standard,et_price,et_description;
	private String strStartPlaceNode,strEndPlaceNode;
	private String strGoodsTypeNode;
	private RadioButton rb_normal;
	private ImageView imgBtn_call;
	private WebView webview_detail;
	private String LicenseNumber = null;
	/**
	 * When this is "false", the call icon opens the popup instead of dialling.
	 */
	private String call = "";
	/**
	 * Message 1 dismisses the loading dialog, so pdialog must already have been created by a task.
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
	private LinearLayout layout_comment = null;
	/**
	 * When this is "false", the mobile number is shown masked; the value is also sent as the look
	 * parameter of the member page URL.
	 */
	private String look = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.selldetail);
		getIntentInfo();
		initComponent();
		ScreenManager.getScreenManager().pushActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Any failure here, such as an intent without extras, is caught and printed. The fields then
	 * keep their defaults, so "call" stays "" and the call icon dials directly.
	 */
	private void getIntentInfo(){
		try{
			Bundle bundle = this.getIntent().getExtras();
			this.look = bundle.getString("look");
			this.call = bundle.getString("call");
			this.LicenseNumber = bundle.getString("LicenseNumber");
			this.toUserId = bundle.getString("touserid");
		}catch(Exception ex){
			System.out.println(ex.getMessage());
		}
	}
	private void initComponent(){
		et_title = (EditText)findViewById(R.id.et_title);
		et_catid = (EditText)findViewById(R.id.et_catid);
		et_editdate = (EditText)findViewById(R.id.et_editdate);
		et_areaid = (EditText)findViewById(R.id.et_areaid);
		et_brand = (EditText)findViewById(R.id.et_brand);
		et_standard = (EditText)findViewById(R.id.et_standard);
		et_price = (EditText)findViewById(R.id.et_price);
		et_lxr = (EditText)findViewById(R.id.et_lxr);
		et_mobile = (EditText)findViewById(R.id.et_mobile);
		et_description = (EditText)findViewById(R.id.et_description);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("供应详情");
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setText("返回");
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		rb_normal = (RadioButton)findViewById(R.addtruck.normal);
		// Unlike getIntentInfo, this read is unguarded: missing extras or a missing "type" throws
		// here.
		Bundle bundle = this.getIntent().getExtras();
		this.type = bundle.getString("type");
		this.id = bundle.getString("id");
		if(this.type.equals("truck"))
			this.LicenseNumber = bundle.getString("LicenseNumber");
		
		imgBtn_call = (ImageView)findViewById(R.id.imgBtn_call);
		imgBtn_call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if("false".equals(call)){
					SellDetailActivity.this.showPop();
				}else{
					// A mobile of "0" counts as no number and shows the error_call alert instead
					// of dialling.
					if(!et_mobile.getText().toString().equals("0"))
						Common.Call(SellDetailActivity.this,String.valueOf(et_mobile.getText()));
					else
						Common.alert(SellDetailActivity.this,SellDetailActivity.this.getString(R.string.error_call));
				}
			}
		});
		
		
		// Runs last so every field is bound before the async result tries to fill it.
		this.getDetail();
	}
	
	public void getDetail(){
		try{
			WeakHashMap<String,String> params = new WeakHashMap<String,String>();
			String url = "sell.do?action=detail";
			// The request URL becomes the base URL followed by "yswl/sell.do?action=detail". The
			// whole map, with the URL under "url" and the listing id under "itemid", is handed to
			// queryStringForPost.
			url = HttpUtil.getBaseUrl(this)
					+ "yswl/" + url;
			params.put("url", url);
			params.put("itemid", this.id);
			
			new AsyncGoodsDetail().execute(params);			
		}catch(Exception ex){
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Shared by both tasks: each onPreExecute replaces it, and each onPostExecute dismisses
	 * whichever dialog is current.
	 */
	private ProgressDialog pdialog = null;
	private String toUserId = "";
	
	private View viewPop=null;
	private PopupWindow vipPop=null;
	private ImageButton imgbtn_vipcall = null;
	private TextView tv_viptel = null;
	/**
	 * The popup size comes from two string resources parsed as integers and scaled by
	 * Common.getCalculateSize. A non-numeric resource throws NumberFormatException. Tapping
	 * anywhere on the popup view closes it.
	 */
	public void showPop(){
		viewPop = getLayoutInflater().inflate(R.layout.vippop,null);
		
		this.vipPop = new PopupWindow(viewPop, Common.getCalculateSize(SellDetailActivity.this, Integer.parseInt(getString(R.string.vippop_width))), Common.getCalculateSize(SellDetailActivity.this, Integer.parseInt(getString(R.string.vippop_height))), true);
		
		viewPop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(vipPop.isShowing())
					vipPop.dismiss();
			}
		});
		
		imgbtn_vipcall = (ImageButton)viewPop.findViewById(R.id.imgbtn_vipcall);
		imgbtn_vipcall.setOnClickListener(this);
		
		tv_viptel = (TextView)viewPop.findViewById(R.id.tv_viptel);
		vipPop.setBackgroundDrawable(new BitmapDrawable());
		//设置popupWindow显示的位置	
	    vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Builds a mark/edit request with an empty UserId and the owner id taken from the "touserid"
	 * extra.
	 */
	public void submitCollect(){
		try{
			WeakHashMap<String,String> params = new WeakHashMap<String,String>();
			params.put("version", "1.0");
			params.put("classname", "mark");
			params.put("method", "edit");
			params.put("UserId", "");
			params.put("ToUserid", this.toUserId);
			
			new AsyncCollect().execute(params);			
		}catch(Exception ex){
			System.out.println(ex.getMessage());
		}
	}
	
	private class AsyncCollect extends AsyncTask<WeakHashMap<String,String>,Integer,String>{
		protected String doInBackground(WeakHashMap<String,String>... array)
		{
			String httpString = null;
			try{
		        httpString = "";
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}
			return httpString;
		}
		protected void onPostExecute(String response)
		{
			if(pdialog!=null && pdialog.isShowing()){
				pdialog.dismiss();
			}
			// Only a non-empty response is parsed. A first list entry of "1" reports success, and
			// any other value reports failure.
			if(response!=null&& response.length()>0){
				Common.getData(SellDetailActivity.this, response.trim(), new Common.XmlHandlerCallBack(){
					@Override
					public void successHandler(List<String> list) {
						if(list!=null && list.size()>0){
							if(!"1".equals(list.get(0))){
								Common.alert(SellDetailActivity.this, "收藏失败");
							}else{
								Common.alert(SellDetailActivity.this, "收藏成功");
							}
						}
					}});
			}
		}
		
		protected void onPreExecute()
		{
			pdialog = Common.showLoadingDialog(SellDetailActivity.this);
			pdialog.show();
		}
	}
	
	private class AsyncGoodsDetail extends AsyncTask<WeakHashMap<String,String>,Integer,String>{
		protected String doInBackground(WeakHashMap<String,String>... array)
		{
			String httpString = null;
			try{
				httpString = HttpUtil.queryStringForPost(array[0]);
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}
			return httpString;
		}
		protected void onPostExecute(String response)
		{
			// There is no null check, so this relies on onPreExecute having set pdialog.
			if(pdialog.isShowing()){
				pdialog.dismiss();
			}
			// A response equal to HttpUtil's error marker shows an alert. A null response from a
			// failed request instead fails the JSONArray parse and is only printed.
			if(HttpUtil.getHttp_error().equals(response)){
				Common.alert(SellDetailActivity.this,"查询数据出错");
			}else{
				try{
					JSONArray array = new JSONArray(response);
					// Only the first object is used, and an empty array leaves the fields
					// unchanged. getString throws on a missing key, which stops the filling
					// part-way at the catch.
					if(array.length()>0){
						handler.sendEmptyMessage(0);
						JSONObject obj = array.getJSONObject(0);
						et_title.setText(obj.getString("title"));
						et_catid.setText(obj.getString("catid"));
						et_editdate.setText(obj.getString("editdate"));
						et_areaid.setText(obj.getString("areaid"));
						et_brand.setText(obj.getString("brand"));
						et_standard.setText(obj.getString("standard"));
						et_price.setText(obj.getString("price"));
						et_lxr.setText(obj.getString("truename"));
						if("false".equals(look)){
							et_mobile.setText(Common.SetAsterisk(obj.getString("mobile")));
						}else{
							et_mobile.setText(obj.getString("mobile"));
						}
						
						String desc = obj.getString("introduce");
						if(Util.isEmpty(desc)){
						}
						// Renders the introduce text as HTML rather than plain text.
						et_description.setText(Html.fromHtml(obj.getString("introduce")), null);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		protected void onPreExecute()
		{
			pdialog = Common.showLoadingDialog(SellDetailActivity.this);
			pdialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the popup dial button, wired in showPop, along with the other view ids below.
		switch(v.getId()){
			case R.id.btn_userintro:
				tv_title.setText("会员详情");
				String t_type = "";
				// Maps the lower-case type to the server's name, for example "goods" to "Goods".
				// An unknown type sends an empty type parameter.
				if(type.equals("truck")){
					t_type = "Truck";
				}else if(type.equals("goods")){
					t_type = "Goods";
				}else if(type.equals("specialway")){
					t_type = "SpecialWay";
				}else if(type.equals("service")){
					t_type = "ServiceInfo";
				}else if(type.equals("supply")){
					t_type = "SupplyInfo";
				}
				// For example, with look "false", id "12" and type "goods", this loads the server
				// resource followed by "clientuser.aspx?look=false&id=12&type=Goods".
				String url = getString(R.string.server) + "clientuser.aspx?look="+look+"&id="+this.id+"&type="+t_type;
				webview_detail.loadUrl(url);
				btn_userintro.setVisibility(View.GONE);
				btn_comment.setVisibility(View.GONE);
				collect.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_comment:
				Intent intent = new Intent();
				intent.putExtra("id", id);
				intent.putExtra("type", type);
				startActivity(intent);
				break;
			case R.id.btn_back:
				// If the web view has history, it steps back and restores the listing buttons.
				// Otherwise the activity closes.
				if(webview_detail.canGoBack()){
					webview_detail.goBack();
					btn_userintro.setVisibility(View.VISIBLE);
					btn_comment.setVisibility(View.VISIBLE);
					collect.setVisibility(View.GONE);
				}else{
					this.finish();
				}
				break;
			case R.id.imgbtn_vipcall:
				// Dials whatever text the popup's tv_viptel shows.
				Common.Call(SellDetailActivity.this,String.valueOf(this.tv_viptel.getText()));
				break;
			// Collecting only shows a login-required alert; submitCollect is not called from here.
			case R.detail.btn_collect:
				Common.alert(SellDetailActivity.this,"登录后才能收藏");
				break;
		}
	}
}
