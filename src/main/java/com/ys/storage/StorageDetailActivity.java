/*
 * Shows one storage listing in read-only form and lets the user phone its contact. onCreate reads
 * the intent extras and binds the views, then getDetail starts AsyncGoodsDetail, which posts the
 * item id, parses the first record of the JSON reply and fills the fields. The look and call
 * extras decide two things: whether the phone number is masked and whether the call icon dials
 * directly or opens the popup from showPop. The shared pdialog is created in each task's
 * onPreExecute and dismissed in its onPostExecute. submitCollect drives a second task,
 * AsyncCollect, whose reply is reported as a success or failure alert.
 */
package com.ys.storage;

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
 * Implements OnClickListener so that the popup's call button and the ids handled in onClick share
 * one dispatcher.
 */
public class StorageDetailActivity extends Activity implements OnClickListener{

	
	/**
	 * These display fields are only written by AsyncGoodsDetail.onPostExecute, from the matching
	 * keys of the first JSON record.
	 */
	private EditText et_title;			// 标题
	private EditText et_catid;			// 分类
	private EditText et_editdate;		// 发布日期
	private EditText et_areaid;			// 地区
	private EditText et_model;			// 规格型号
	private EditText et_price;			// 价格
	private EditText et_amount;			// 仓储数量
	private EditText et_mobile;			// 联系方式
	private EditText et_lxr;			// 联系人
	private EditText et_description;    // 备注
	private RadioButton rb_normal;
		
	private Button btn_back; // 返回
	private Button btn_right; 
	
	private ImageView imgBtn_call;
	 
	private String strGoodsTypeNode;
	private String strStartPlaceNode;
	private String strEndPlaceNode;
	private String type;
	private String id;
	/**
	 * Set from the LicenseNumber extra, and read again in initComponent when type is "truck".
	 */
	private String LicenseNumber = null;
	/**
	 * Compared with "false" in the call icon's handler; any other value, including null, leads to
	 * direct dialing.
	 */
	private String call = "";
	
	 
	/**
	 * Only what == 1 dismisses pdialog; every other message code is ignored.
	 */
	final Handler handler = new Handler(){ 
         public void handleMessage(Message msg) { 
              switch (msg.what) { 
                   case 1: 
                        pdialog.dismiss();// 关闭ProgressDialog 
                        break; 
              } 
         } 
    }; 
	
	// 判断 是会员，还是游客登录
	private String look = ""; 
	private WebView  webview_detail;
	private Button btn_userintro; 
	private Button btn_comment; 
	private Button collect; 
	
	private TextView tv_title;     // 标题
	
	private LinearLayout  layout_comment = null;
	/**
	 * Shared by both tasks: each onPreExecute replaces it, so the last task started owns the
	 * dialog.
	 */
	private ProgressDialog pdialog = null;
	private String toUserId = "";
	
	// 弹出 隐藏层
	 private View viewPop = null;
	 private PopupWindow vipPop = null;
	 
	 private ImageButton imgbtn_vipcall = null;
	 private TextView tv_viptel = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storagedetail);
		getIntentInfo();
		initComponent();
		
		ScreenManager.getScreenManager().pushActivity(this);
		
	}
	
	private void getIntentInfo() {
		// If the intent has no extras, the exception is caught and look and call keep their ""
		// defaults; a missing key instead sets the field to null.
		try{
			Bundle bundle = this.getIntent().getExtras();
			look= bundle.getString("look"); // 游客登录
			call = bundle.getString("call");
			LicenseNumber = bundle.getString("LicenseNumber");
			toUserId = bundle.getString("touserid"); // 被收藏用户ID
			 
		}catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		
	}
	private void initComponent () {
		 		
			 	et_title = ((EditText)this.findViewById(R.id.et_title)); // 标题
			 	et_catid = ((EditText)this.findViewById(R.id.et_catid)); // 分类
			 	et_editdate = ((EditText)this.findViewById(R.id.et_editdate)); // 发布日期
			 	et_areaid = ((EditText)this.findViewById(R.id.et_areaid)); // 仓储范围
			 	et_model = ((EditText)this.findViewById(R.id.et_model)); // 货物种类
			 	et_price = ((EditText)this.findViewById(R.id.et_price));
			 	et_amount = ((EditText)this.findViewById(R.id.et_amount));
			 	et_lxr = ((EditText)this.findViewById(R.id.et_lxr)); // 联系人
			 	et_mobile = ((EditText)this.findViewById(R.id.et_mobile)); // 电话
			 	et_description = ((EditText)this.findViewById(R.id.et_description)); // 备注
		 	
 
		 	tv_title = (TextView)findViewById(R.id.tv_title);
		 	tv_title.setText("仓储详情");
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_back.setText("返回");  
			btn_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					 
					StorageDetailActivity.this.finish();
				}
			});
			
			// The type and id extras are read here rather than in getIntentInfo, and getDetail
			// needs id to be set first.
			rb_normal = (RadioButton)findViewById(R.addtruck.normal);
			//获得传递过来的参数类型    
			Bundle bundle = getIntent().getExtras();
			type = bundle.getString("type");  
			id = bundle.getString("id");  
			if (type.equals("truck")) {
				LicenseNumber = bundle.getString("LicenseNumber");
			}
			
			imgBtn_call = (ImageView)findViewById(R.id.imgBtn_call);
			imgBtn_call.setOnClickListener(new OnClickListener() {
			
					@Override
					public void onClick(View v) {
						
						// With call "false" the number is not dialed and the popup is shown
						// instead; otherwise a displayed value of "0" is taken as no number and
						// shows the error alert.
						if ("false".equals(call)) {
							 showPop();
						}else {
							 if(!et_mobile.getText().toString().equals("0")){
									Common.Call(StorageDetailActivity.this, String.valueOf(et_mobile.getText()));
									
								}else{
									Common.alert(StorageDetailActivity.this, getString(R.string.error_call));
								}
						}
						
					}
			});
			 
			// Runs last so that every field the task writes is already bound.
			getDetail();//获取仓储详细信息
			
			
	}
	
	
	public void getDetail(){
		try{ 
			WeakHashMap wmp = new  WeakHashMap();
			  
			String url ="storage.do?action=detail";
			
			// The relative action path is appended to the configured base URL plus "yswl/", for
			// example base + "yswl/storage.do?action=detail".
			url = HttpUtil.getBaseUrl(this)+ "yswl/"+ url;
			wmp.put("url", url) ;	

			// The map carries both the target URL and the form value, and
			// HttpUtil.queryStringForPost receives it whole.
			wmp.put("itemid", id) ;	
			new AsyncGoodsDetail().execute(wmp);
						
		}catch (Exception ex) {
			 System.out.println(ex.getMessage());
		}
	}
	//从网络取数据
	private class AsyncGoodsDetail extends AsyncTask<WeakHashMap,Integer,String>{
		/**
		 * Any exception leaves result null, which onPostExecute then passes to the error check and
		 * the JSON parser.
		 */
		protected String doInBackground(WeakHashMap... params) {
			String result = null;
			try {
				result = HttpUtil.queryStringForPost(params[0]);
	  
			}catch(Exception ex) {
				System.out.println(ex.getMessage());
			}
			return result;
		}
		protected void onPostExecute(String result) {
			 // The dialog is closed before the result is inspected, so it disappears on success
			 // and on error alike.
			 if (pdialog.isShowing()) {
				 pdialog.dismiss();
			}
			
			/** 网络连接或服务器定义的错误 */
			if(HttpUtil.getHttp_error().equals(result)){					
				Common.alert(StorageDetailActivity.this, "查询数据出错");
			} else {
				try {	
					//返回数据的解析处理
					JSONArray jsonArray = new JSONArray(result);	
	  
					// An empty array leaves every field unchanged, and only element 0 is used when
					// there are several.
					if(jsonArray.length()>0){
						handler.sendEmptyMessage(0);
					            
						JSONObject jsonObj  = jsonArray.getJSONObject(0);
						et_title.setText(jsonObj.getString("title"));
						et_catid.setText(jsonObj.getString("catid"));
						et_editdate.setText(jsonObj.getString("editdate"));
						et_areaid.setText(jsonObj.getString("areaid"));
						et_model.setText(jsonObj.getString("model"));
						et_price.setText(jsonObj.getString("price"));
						et_amount.setText(jsonObj.getString("amount"));
						et_lxr.setText(jsonObj.getString("truename"));
						// Visitors, marked by look "false", see the number passed through
						// Common.SetAsterisk; anyone else sees it unchanged.
						if ("false".equals(look)) { // 游客
							et_mobile.setText(Common.SetAsterisk(jsonObj.getString("standard")));  
						}else { // 注册用户
							et_mobile.setText(jsonObj.getString("standard"));
						}
						
						String desc = jsonObj.getString("introduce");
						if (Util.isEmpty(desc)) {
							
						}
						// The introduce text is HTML, so it is converted with Html.fromHtml before
						// display.
						et_description.setText(Html.fromHtml(jsonObj.getString("introduce")), null);
					}
					
				}catch (Exception e) {
					 e.printStackTrace();
				}
			}			
		}
		
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(StorageDetailActivity.this);  
			pdialog.show();
		}
	}
	
	 /**
	  * Each call inflates a new layout and builds a new PopupWindow, replacing the previous
	  * references.
	  */
	 public void showPop() { 
			  
			  	viewPop = getLayoutInflater().inflate(R.layout.vippop, null);	
			 	
				// Width and height come from string resources parsed as integers and scaled by
				// Common.getCalculateSize; the final true makes the window focusable.
				vipPop = new PopupWindow(viewPop, Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_width))), Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_height))), true);
		 		
				// Tapping anywhere on the popup's own view closes it.
				viewPop.setOnClickListener(new View.OnClickListener() {   
	                public void onClick(View v) {   
	                	if (vipPop.isShowing()) {
	                		vipPop.dismiss();
	        			}
	                }   
	            });
				
				
				imgbtn_vipcall = (ImageButton)viewPop.findViewById(R.id.imgbtn_vipcall); 
		 		// Routes this button to the activity's onClick, which dials the number in
		 		// tv_viptel.
		 		imgbtn_vipcall.setOnClickListener(this);
		 		
		 		tv_viptel = (TextView)viewPop.findViewById(R.id.tv_viptel);
		 		
		 		
				// A background drawable is set because PopupWindow needs one to close on outside
				// touches and on the back key.
				vipPop.setBackgroundDrawable(new BitmapDrawable());  
				// Anchored to the root layout and pinned to the bottom edge with no offset.
				vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}
	 
	
	 // 收藏
	 public void submitCollect() {  
			try{
				// The request names the "mark" class and its "edit" method, with the target user
				// taken from the touserid extra.
				WeakHashMap wmp = new  WeakHashMap();
				wmp.put("version", "1.0");
				wmp.put("classname", "mark");
				wmp.put("method", "edit");
				wmp.put("UserId", "");
				wmp.put("ToUserid", toUserId);
				
				new AsyncCollect().execute(wmp);
		        

			}catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
	  }
	 private class AsyncCollect extends AsyncTask<WeakHashMap,Integer,String>{
			protected String doInBackground(WeakHashMap... params) {
				String result = null;
				try {
					
					result = "";
				 
				}catch(Exception ex) {
					System.out.println(ex.getMessage());
				}
				return result;
			}
			protected void onPostExecute(String result) {
				// Null-checked here because this task can finish while no dialog is showing.
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				// A null or empty result skips parsing, so no alert is shown at all.
				if (result != null && result.length() > 0) {

				 // Common.getData parses the trimmed reply and passes a list of strings to the
				 // callback.
				 Common.getData(StorageDetailActivity.this, result.trim(), new Common.XmlHandlerCallBack() {
							
							@Override
							public void successHandler(List<String> list) {
								 if (list != null && list.size() > 0) {
									// The first element "1" means success; any other first value
									// shows the failure alert, and an empty list shows nothing.
									if (!"1".equals(list.get(0))) {
										 Common.alert(StorageDetailActivity.this, "收藏失败");
									}else {
										Common.alert(StorageDetailActivity.this, "收藏成功");
									}
								}
							}
						});
				}
			}
			
			protected void onPreExecute() {
				pdialog = Common.showLoadingDialog(StorageDetailActivity.this);  
				pdialog.show();
			}
		}
	 
	 
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
			case R.id.btn_comment: {
				
				Intent intent = new Intent();
				intent.putExtra("id",id);
				intent.putExtra("type",type);
			 	startActivity(intent);
				break;
			}
			case R.id.btn_userintro: {
			 	tv_title.setText("会员详情");
			 	String typeName = "";
			 
			 	// Maps the listing type to the type name used in the page query, for example
			 	// "service" becomes "ServiceInfo"; an unknown type sends an empty type.
			 	if(type.equals("truck")){
			 		typeName = "Truck";
			 	}else if(type.equals("goods")){
			 		typeName = "Goods";
			 	}
			 	else if(type.equals("specialway")){
			 		typeName = "SpecialWay";
			 	}
			 	else if(type.equals("service")){
			 		typeName = "ServiceInfo";
			 	}else if(type.equals("supply")){
			 		typeName = "SupplyInfo";
			 	}
			 	// While the member page is shown, the intro and comment buttons are hidden and the
			 	// collect button is revealed; the back case undoes this.
			 	webview_detail.loadUrl(getString(R.string.server) + "clientuser.aspx?look=" +look + "&id=" + id +"&type=" + typeName );
			 	btn_userintro.setVisibility(View.GONE);
				btn_comment.setVisibility(View.GONE);
				collect.setVisibility(View.VISIBLE);
			 
			 	break;
			 }
			case R.id.btn_back: {
				 // Back first steps back through the WebView history and only closes the activity
				 // when there is no page to return to.
				 if(webview_detail.canGoBack()){
					 webview_detail.goBack();
					 btn_userintro.setVisibility(View.VISIBLE);
					 btn_comment.setVisibility(View.VISIBLE);
					 collect.setVisibility(View.GONE);
				 }
				 else{
				 
					 StorageDetailActivity.this.finish();
				 }

				 break; 
			}
			case R.id.imgbtn_vipcall: 
				Common.Call(StorageDetailActivity.this, String.valueOf(tv_viptel.getText()));
				break;
			case R.detail.btn_collect:
				Common.alert(this, "登录后才能收藏");
				break;
			default: {
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		 
		// Only requests a garbage collection; the JVM may ignore the request.
		System.gc();
		 
		super.onDestroy();
	}

	 

}
