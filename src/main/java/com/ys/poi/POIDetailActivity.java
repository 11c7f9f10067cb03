/*
 * Shows the details of one goods listing and offers calling, a member popup and a collect action.
 * onCreate reads the launch extras, binds the views, then getDetail posts the item id on a
 * background task whose onPostExecute fills the read-only fields from the first JSON object
 * returned. Both background tasks share the pdialog field: each creates and shows the dialog in
 * onPreExecute and dismisses it in onPostExecute. Tapping the call icon either dials the shown
 * number or opens the member popup, depending on the "call" extra.
 */
package com.ys.poi;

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

/**
 * The activity is also the click listener for views wired to it, such as the popup's call button;
 * onClick dispatches on the view id.
 */
public class POIDetailActivity extends Activity implements OnClickListener{
	
	private TextView tv_title;
	private Button btn_back,btn_right;
	private EditText  et_startplace;	//起始地 
	private EditText  et_endplace;	//目的地 
	private EditText  et_weighorcounts;	//重量或件数 
	private EditText  et_price;	//运价 
	private EditText  et_goodsname;	//货品名称 
	private EditText  et_goodstype;	//货品类别
	private EditText  et_editdate;
	private EditText  et_wxtype;
	private EditText  et_typeid;

	private EditText  et_lxr;	//联系人 
	private EditText  et_mobilenumber;	//电话 
	private EditText  et_description;	//货物详细描述

	
	private String strGoodsTypeNode;		//货物类型节点
	private String strStartPlaceNode;		//起始地节点
	private String strEndPlaceNode;			//目的地节点
	/**
	 * id is sent to the server as "itemid" and reused in the member page URL and the comment
	 * intent.
	 */
	private String id;
	private String type;
	private ImageView imgBtn_call;
	/**
	 * Set from the extras in getIntentInfo, and set again in initComponent only when type is
	 * "truck".
	 */
	private String LicenseNumber=null;
	
	private Button btn_userintro,btn_comment,collect;
	private RadioButton rb_normal;
	private WebView webview_detail;
	/**
	 * The exact string "false" makes the call icon open the popup; null or any other value dials
	 * the number directly.
	 */
	private String call = "";
	/**
	 * Only messages whose what is 1 dismiss the progress dialog; other codes fall through the
	 * switch.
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
	 * When this is "false", the phone number is shown masked by Common.SetAsterisk.
	 */
	private String look = "";//是否会员查看
	private ProgressDialog pdialog = null;//进度条
	/**
	 * Sent as "ToUserid" when a collect request is built.
	 */
	private String toUserId = "";//车源详细所属的用户id
	
	
	/**
	 * Any exception, such as an intent with no extras, is caught and printed, so the fields keep
	 * their initial values. A key that is absent yields null rather than an exception.
	 */
	private void getIntentInfo(){
		try {
			Bundle bundle = this.getIntent().getExtras();
			this.look = bundle.getString("look");
			this.call = bundle.getString("call");
			LicenseNumber = bundle.getString("LicenseNumber");
			this.toUserId = bundle.getString("touserid");//车源详细所属的用户id
		} catch (Exception ex) {
			 System.out.println(ex.getMessage());
		}
	}
	
	
	/**
	 * 初始化组件
	 */
	private void initComponent(){
		this.et_goodsname = (EditText)findViewById(R.id.et_goodsname);
		this.et_goodstype = (EditText)findViewById(R.id.et_goodstype);
		this.et_editdate = (EditText)findViewById(R.id.et_editdate);
		this.et_wxtype = (EditText)findViewById(R.id.et_wxtype);
		this.et_typeid = (EditText)findViewById(R.id.et_typeid);
		this.et_startplace = (EditText)findViewById(R.id.et_startplace);
		this.et_endplace = (EditText)findViewById(R.id.et_endplace);
		this.et_price = (EditText)findViewById(R.id.et_price);
		this.et_weighorcounts = (EditText)findViewById(R.id.et_weighorcounts);
		this.et_lxr = (EditText)findViewById(R.id.et_lxr);
		this.et_mobilenumber = (EditText)findViewById(R.id.et_mobilenumber);
		this.et_description = (EditText)findViewById(R.id.et_description);

		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("货源详情");
		btn_back = (Button)findViewById(R.id.btn_back);
		 btn_back.setText("返回");
		 btn_back.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				POIDetailActivity.this.finish();
 			}
 		});

		 rb_normal = (RadioButton)findViewById(R.id.normal);
		// Unlike getIntentInfo, nothing here is guarded: the intent must carry extras and a
		// non-null "type", or equals throws.
		Bundle bundle = this.getIntent().getExtras();
		this.type = bundle.getString("type");
		this.id = bundle.getString("id");
		if (this.type.equals("truck")) {
			LicenseNumber = bundle.getString("LicenseNumber");
		}
		
		 imgBtn_call = (ImageView)findViewById(R.id.imgBtn_call);
		 imgBtn_call.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				// The constant is compared first, so a null call value falls through to dialing.
				if("false".equals(call)){
					showPop();
				}else{
					// "0" in the phone field is treated as having no number and shows an error
					// instead of dialing.
					if(!et_mobilenumber.getText().toString().equals("0")){
						Common.Call(POIDetailActivity.this, et_mobilenumber.getText()+"");
					}else{
						Common.alert(POIDetailActivity.this, getString(R.string.error_call));
					}
				}
			}
		});
		 
		 // Runs last so that every field is bound before onPostExecute writes into it.
		 this.getDetail();
	}
	/**
	 * 异步请求网络数据，获取货源信息
	 */
	public void getDetail(){	
		try{
			// The map holds the request URL under "url" together with the form field "itemid";
			// HttpUtil.queryStringForPost receives both.
			WeakHashMap<String,String> params = new WeakHashMap<String, String>();
			String url = "goods.do?action=detail";
			// Example: a base URL from HttpUtil.getBaseUrl followed by
			// "yswl/goods.do?action=detail".
			url = HttpUtil.getBaseUrl(this) + "yswl/"+url;
			params.put("url", url);
			params.put("itemid", id);
			new AsyncGoodsDetail().execute(params);
		}catch(Exception ex){
			   System.out.println(ex.getMessage());
		}
	}
	
	private View viewPop = null;
	private PopupWindow vipPop = null;
	private ImageButton imgbtn_vipcall = null;
	private TextView tv_viptel = null;
	public void showPop(){
		viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		// Width and height come from string resources, are parsed as integers and scaled by
		// Common.getCalculateSize; a non-numeric resource throws NumberFormatException. The popup
		// is created focusable.
		vipPop = new PopupWindow(viewPop,Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_width))),Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_height))), true);
        // A tap anywhere on the popup's own view closes it.
        viewPop.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (vipPop.isShowing()) {    
					vipPop.dismiss();  
	            }
			}
		});
		imgbtn_vipcall = (ImageButton)viewPop.findViewById(R.id.imgbtn_vipcall);
		imgbtn_vipcall.setOnClickListener(this);
		
		tv_viptel = (TextView)viewPop.findViewById(R.id.tv_viptel);
		vipPop.setBackgroundDrawable(new BitmapDrawable());
		// Shown at the bottom of the root view R.id.layout, with no offset.
		vipPop.showAtLocation((View) findViewById(R.id.layout),Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * 构造收藏请求参数并执行异步任务
	 */
	public void submitCollect(){	
		try{
			WeakHashMap<String,String> params = new WeakHashMap<String, String>();
			params.put("version", "1.0");
			params.put("classname", "mark");
			params.put("method", "edit");
			params.put("UserId", "");//所属用户对应的用户编号
			params.put("ToUserid", this.toUserId);
			new AsyncCollect().execute(params);
		}catch(Exception ex){
			   System.out.println(ex.getMessage());
		}
	}
	
	
	
	public void onClick(View view) {
		 switch(view.getId()){
		 case R.id.btn_userintro://会员介绍
			 tv_title.setText("会员详情");
			 String typeName = "";
			 // Maps the lower-case type extra to a page type name, for example "goods" to "Goods";
			 // an unknown type leaves it empty.
			 if(type.equals("truck")){
				 typeName = "Truck";
			 }else if(type.equals("goods")){
				 typeName = "Goods";
			 }else if(type.equals("specialway")){
				 typeName = "SpecialWay";
			 }else if(type.equals("service")){
				 typeName = "ServiceInfo";
			 }else if(type.equals("supply")){
				 typeName = "SupplyInfo";
			 } 
			 
			 // Example: with look "true", id "5" and type "goods", this loads server +
			 // "clientuser.aspx?look=true&id=5&type=Goods".
			 webview_detail.loadUrl(getString(R.string.server) + "clientuser.aspx?look="+look+"&id=" + id + "&type=" + typeName);
			 btn_userintro.setVisibility(View.GONE);
			 btn_comment.setVisibility(View.GONE);
			 collect.setVisibility(View.VISIBLE);
			break;
		 case R.id.btn_comment://评论
			 Intent intent = new Intent();
			 intent.putExtra("id", id);
			 intent.putExtra("type", type);
			 this.startActivity(intent);
			 break;
		 case R.id.btn_back:
			 // While the web view has history it steps back and restores the detail buttons;
			 // otherwise the activity closes.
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

			 Common.Call(POIDetailActivity.this, tv_viptel.getText()+"");
			 break;
		 case R.detail.btn_collect:
			 	Common.alert(POIDetailActivity.this, "登录后才能收藏");
			 break;
		 default:
			break;
		 }
		
	}
	/**
	 * setContentView must come before the lookups in initComponent, and getIntentInfo runs first
	 * so look and call are set before the request starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodsdetail);
		this.getIntentInfo();
		 initComponent();

		// Registers this activity with the shared ScreenManager stack.
		ScreenManager.getScreenManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		  System.gc();
		  super.onDestroy();
	}
	
	/**
	 * Fetches the listing off the main thread and fills the form on the main thread when the
	 * request returns.
	 */
	private class AsyncGoodsDetail extends AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>[] params) {
			String str = null;
			try {
				// If the request throws, str stays null and is returned as is.
				str = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return str;
			
		}

		@Override
		protected void onPostExecute(String result) {
			
			// pdialog was assigned in onPreExecute, so it is not null here.
			if(pdialog.isShowing()){
        		pdialog.dismiss();
        	}
			// A null result, from a request that threw, is not the error marker. It reaches the
			// JSON parse below and ends in the catch, which gives the same alert.
			if (HttpUtil.getHttp_error().equals(result)) {
				Common.alert(POIDetailActivity.this, "查询数据出错");
			} else {
				try {

					JSONArray json = new JSONArray(result);
					int intSize = json.length();
					// An empty array changes no field and shows no alert.
					if (intSize > 0) {
						handler.sendEmptyMessage(0);
						// Only the first element is read. A missing key makes getString throw
						// JSONException, which the catch turns into an alert, and fields set
						// before that key keep their new values.
						JSONObject j = json.getJSONObject(0);		
						et_goodsname.setText(j.getString("title"));
						et_goodstype.setText(j.getString("catid"));
						et_editdate.setText(j.getString("editdate"));
						et_wxtype.setText(j.getString("wxtype"));
						et_typeid.setText(j.getString("typeid"));
						et_startplace.setText(j.getString("fromarea"));
						et_endplace.setText(j.getString("toarea"));
						et_price.setText(j.getString("price"));
						et_weighorcounts.setText(j.getString("amount"));
						et_lxr.setText(j.getString("model"));
						if("false".equals(look)){
							et_mobilenumber.setText(Common.SetAsterisk(j.getString("standard")));
						}else{
							et_mobilenumber.setText(j.getString("standard"));
						}
						et_description.setText(j.getString("content"));

					}
				} catch (Exception e) {
					e.printStackTrace();
					Common.alert(POIDetailActivity.this, "查询数据出错");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(POIDetailActivity.this);
			pdialog.show();
		}

	}
	
	
	/**
	 * Same dialog pattern as the detail task; its result is handed to Common.getData, whose
	 * callback reports the outcome.
	 */
	private class AsyncCollect extends AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>[] params) {
			String str = null;
			try {
				str = "";
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			if(pdialog!=null && pdialog.isShowing()){
        		pdialog.dismiss();
        	}
			// A null or empty result skips parsing, so no message is shown.
			if(result!=null && result.length()>0){
				Common.getData(POIDetailActivity.this, result.trim(),new Common.XmlHandlerCallBack(){
		 			public void successHandler(List<String> list) {
		 				if(list!=null && list.size() > 0){
		 					// A first value of "1" means success and any other value means
		 					// failure; an empty or null list shows nothing.
		 					if(!"1".equals(list.get(0))){
		 						Common.alert(POIDetailActivity.this, "收藏失败");
		 					}else{
		 						Common.alert(POIDetailActivity.this, "收藏成功");
		 					}
		 				}
		 			}
		        });
			}
		}

		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(POIDetailActivity.this);
			pdialog.show();
		}

	}
}
