/*
 * Shows one company's detail record. onCreate reads the intent extras, binds the form fields and
 * calls getDetail, which posts the id through AsyncGoodsDetail and fills the fields from the first
 * JSON object of the reply. The "look" extra decides whether the telephone is masked, and the
 * "call" extra decides whether the call image dials the number or opens the vippop popup. Both
 * async tasks share pdialog: each onPreExecute creates and shows it, and each onPostExecute
 * dismisses it.
 */
package com.ys.company;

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
 * The activity is also the click listener that handles the popup's call button and the user-intro,
 * comment, back and collect ids.
 */
public class CompanyDetailActivity extends Activity implements View.OnClickListener {
	private EditText et_title,et_catid,et_business,et_areaid,et_mobile,et_address,et_lxr;
	private RadioButton rb_normal;
	private Button btn_back,btn_userintro,btn_comment,btn_right;
	private WebView webview_detail;
	private TextView tv_title;
	private Button  collect;
	private ImageView imgBtn_call;
	/**
	 * id is sent as "userid" in the detail request and used as "id" in the user-intro URL. type
	 * picks the typeName for that URL.
	 */
	private String id,type;
	//货源起始地 结束地
	private String strStartPlaceNode,strEndPlaceNode;
	//货源类型
	private String strGoodsTypeNode;
	//车源 车牌号码
	private String LicenseNumber = null;
	/**
	 * Only the exact value "false" switches the call image to the popup, so an empty or missing
	 * extra means it dials directly.
	 */
	private String call="";

	/**
	 * Only what == 1 dismisses pdialog. Every other value falls through and does nothing.
	 */
	final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
           switch (msg.what) {
                case 1:
        			pdialog.dismiss();
                    break;
                default:
                    break;
             }
        }
   };
   	private LinearLayout layout_comment = null;
   	/**
   	 * When this equals "false", the telephone is shown through Common.SetAsterisk. It is also
   	 * passed unchanged into the user-intro URL.
   	 */
   	private String look = "";
    
   	/**
   	 * Each task's onPreExecute replaces this dialog, so it always refers to the most recently
   	 * started task.
   	 */
   	private ProgressDialog pdialog = null;
   	private String toUserId = "";
   	
    /**
     * These popup views are rebuilt on every showPop call.
     */
    private View viewPop = null;
    private PopupWindow vipPop = null;
    private ImageButton imgbtn_vipcall = null;
    private TextView tv_viptel = null;
    
	/**
	 * 获取进入该页面的相关信息
	 */
	private void getIntentInfo(){
		try{
			// If there are no extras, getExtras returns null and the exception is printed. Fields
			// not yet assigned keep their defaults.
			Bundle bundle = this.getIntent().getExtras();
			look = bundle.getString("look");
			call = bundle.getString("call");
			LicenseNumber = bundle.getString("LicenseNumber");
			toUserId = bundle.getString("touserid");
		}catch(Exception ex){
			System.out.println(ex.getMessage());
		}
	}

	private void initComponent(){
		et_title = (EditText) findViewById(R.id.et_title);
		et_catid = (EditText) findViewById(R.id.et_catid);
		et_business = (EditText) findViewById(R.id.et_business);
		et_areaid = (EditText) findViewById(R.id.et_areaid);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_address = (EditText) findViewById(R.id.et_address);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("企业详情");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");

		btn_back
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CompanyDetailActivity.this.finish();
					}
				});
		rb_normal = (RadioButton) findViewById(R.addtruck.normal);

		//判断车源还是货源
		Bundle bundle = this.getIntent().getExtras();
		// This read is not guarded, so the intent must carry a non-null "type" extra or
		// type.equals throws.
		type = bundle.getString("type");
		id = bundle.getString("id");
		if(type.equals("truck")){
			LicenseNumber = bundle.getString("LicenseNumber");
		}

		imgBtn_call = (ImageView)findViewById(R.id.imgBtn_call);
		imgBtn_call.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With "false" the popup opens. Otherwise the number in et_mobile is dialled
				// unless its text is exactly "0", which shows the error_call alert.
				if("false".equals(call)){ // 显示vip会员电话
					showPop();
				}else{
					if(!"0".equals(et_mobile.getText().toString())){ // 如果电话为0
						Common.Call(CompanyDetailActivity.this, et_mobile.getText()+"");
					}else{
						Common.alert(CompanyDetailActivity.this, getString(R.string.error_call));
					}
				}
			}
		});

		// The request runs last, so every field it writes is already bound when the result
		// arrives.
		getDetail();
	}
	
	/**
	 * 获取企业详情
	 * 
	 */
	public void getDetail() {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			String url = "company.do?action=detail";
			url = HttpUtil.getBaseUrl(this) + "yswl/"+url;
			// The endpoint travels inside the same map as the form values under the "url" key. The
			// full URL is the base URL plus "yswl/" plus the company.do path.
			params.put("url", url);
			params.put("userid", id);
			new AsyncGoodsDetail().execute(params);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * 异步获取企业详情
	 */
	private class AsyncGoodsDetail extends AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String strSubmitResult = null;
			try {
				// On an exception the task returns null.
				strSubmitResult = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return strSubmitResult;
		}
		@Override
		protected void onPostExecute(String strResult) {
			// pdialog is non-null here because onPreExecute always ran first.
			if(pdialog.isShowing()){
				pdialog.dismiss();	
			}
			// A reply equal to HttpUtil's error string shows an alert. Any other reply is parsed,
			// and a parse failure is printed and leaves the fields unchanged.
			if(HttpUtil.getHttp_error().equals(strResult)){
				Common.alert(CompanyDetailActivity.this, "查询数据出错");
			}else{
				try {
					JSONArray arr = new JSONArray(strResult);
					// An empty array leaves the form as it was. Only the object at index 0 is
					// used.
					if(arr.length()>0){
						handler.sendEmptyMessage(0);
						JSONObject obj = arr.getJSONObject(0);
						et_title.setText(obj.getString("company"));
						et_catid.setText(obj.getString("catid"));
						et_business.setText(obj.getString("business"));
						et_areaid.setText(obj.getString("areaid"));
						if("false".equals(look)){
							et_mobile.setText(Common.SetAsterisk(obj.getString("telephone")));
						}else{
							et_mobile.setText(obj.getString("telephone"));
						}
						et_address.setText(obj.getString("address"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(CompanyDetailActivity.this);
			pdialog.show();
		}
	}

	/**
	 * 显示vip电话弹窗
	 */
	public void showPop(){
		viewPop=this.getLayoutInflater().inflate(R.layout.vippop,null);
		vipPop=new PopupWindow(
				viewPop,
				Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_width))),			Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_height))),
				true);

		// Tapping anywhere on the popup's own view closes it.
		viewPop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(vipPop.isShowing()){
					vipPop.dismiss();
				}
			}
		});
		
		imgbtn_vipcall = (ImageButton) viewPop.findViewById(R.id.imgbtn_vipcall);
		// The activity's onClick handles this button and dials whatever tv_viptel shows.
		imgbtn_vipcall.setOnClickListener(this);
		tv_viptel = (TextView) viewPop.findViewById(R.id.tv_viptel);
		
		// The popup is given a background so that, with focusable true, it can be dismissed by
		// outside touches or the back key.
		vipPop.setBackgroundDrawable(new BitmapDrawable());
		// The popup is anchored at the bottom of the R.id.layout view.
		vipPop.showAtLocation((View) this.findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}
	/**
	 * 提交收藏
	 */
	public void submitCollect() {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			
			params.put("version", "1.0");
			params.put("classname", "mark");
			params.put("method", "edit");
			params.put("UserId", "");
			// The favourite targets the "touserid" extra. UserId is sent empty.
			params.put("ToUserid", toUserId);
			
			new AsyncCollect().execute(params);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
	
	private class AsyncCollect extends AsyncTask<WeakHashMap<String, String>, Integer, String>{
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String result = null;
			
			try {
				result = "";
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(pdialog!=null && pdialog.isShowing()){
				pdialog.dismiss();
			}
			// Only a non-empty result goes to Common.getData. The callback treats a first item of
			// "1" as success and anything else as failure, and does nothing for an empty list.
			if(result!=null && result.length()>0){
				Common.getData(
						CompanyDetailActivity.this, 
						result.trim(), 
						new Common.XmlHandlerCallBack(){
							@Override
							public void successHandler(List<String> futures) {
								if(futures!=null && futures.size()>0){
									if(!"1".equals(futures.get(0))){
										Common.alert(
												CompanyDetailActivity.this, 
												"收藏失败");
									}else {
										Common.alert(
												CompanyDetailActivity.this, 
												"收藏成功");
									}
								}
							}
						});
			}
		}
		
		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(CompanyDetailActivity.this);
			pdialog.show();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_userintro:
			tv_title.setText("会员详情");
			String typeName = "";
			// Types other than these five leave typeName empty in the URL.
			if (type.equals("truck")) {
				typeName = "Truck";
			} else if (type.equals("goods")) {
				typeName = "Goods";
			}else if(type.equals("specialway")){
				typeName = "SpecialWay";
			}else if(type.equals("service")){
				typeName = "ServiceInfo";
			}else if(type.equals("supply")){
				typeName = "SupplyInfo";
			}
			webview_detail.loadUrl(getString(R.string.server)
					+ "clientuser.aspx?look="+look+"&id=" + id+ "&type=" + typeName);
			// While the intro page shows, the intro and comment buttons hide and collect appears.
			// The back case undoes this.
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
			// Back first steps through the web view's history, restoring the buttons, and finishes
			// the activity only when there is nothing to go back to.
			if (webview_detail.canGoBack()) {
				webview_detail.goBack();
				btn_userintro.setVisibility(View.VISIBLE);
				btn_comment.setVisibility(View.VISIBLE);
				collect.setVisibility(View.GONE);
			} else {
				this.finish();
			}

			break;
		// 车源 或 货源 经纪人电话拨打
		case R.id.imgbtn_vipcall:
			Common.Call(CompanyDetailActivity.this, tv_viptel.getText()+"");
			break;
		// Pressing collect here only shows the login prompt and does not call submitCollect.
		case R.detail.btn_collect:
			Common.alert(this, "登录后才能收藏");
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initComponent runs its findViewById calls. getIntentInfo
		// runs first so call and look are set before the detail request starts.
		setContentView(R.layout.companydetail); 
		getIntentInfo();
		initComponent();
		// add activity
		ScreenManager.getScreenManager().pushActivity(this);

	}
	
	@Override
	protected void onDestroy() {
		// A collection hint is requested before the normal teardown.
		System.gc(); // 显式调用垃圾回收机制
		super.onDestroy();
	}
}
