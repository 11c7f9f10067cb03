/*
 * Shows a read-only detail screen for one truck listing and lets the user call its contact.
 * onCreate reads the intent extras, binds the views, and then getDetail starts AsyncTruckDetail.
 * That task shows the shared progress dialog, posts the request off the UI thread, and fills the
 * EditTexts from the first JSON object it gets back. The "look" and "call" extras decide whether
 * the phone number is masked and whether the call button dials directly or opens the VIP popup.
 * Clicks inside that popup, and the collect and web-view buttons, go through the activity's own
 * onClick.
 */
package com.ys.truck;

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
import com.ys.common.Common.XmlHandlerCallBack;
import com.ys.common.ScreenManager;
import com.ys.util.HttpUtil;
import com.elmerix.R;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TruckDetailActivity extends Activity implements OnClickListener{
	private EditText et_truckname;//车辆名称
	private EditText et_trucktype;//车辆类型
	private EditText et_editdate;//添加日期
	private EditText et_startplace;//出发地
	private EditText et_endplace;//目的地
	private EditText et_brand;//品牌
	private EditText et_carnum;//车牌号码
	private EditText et_weighorcounts;//重量或方数
	private EditText et_lxr;//联系人
	private EditText et_mobilenumber;//联系手机
	private EditText et_description;//信息来源
	private TextView tv_title;
	private Button btn_back;//返回
	private String LicenseNumber=null;
	private String call="";
	private String strStartPlaceNode;
	private String strEndPlaceNode;
	private String strTruckTypeNode;
	private RadioButton rb_normal;
	private Button  btn_userintro,btn_comment,btn_right,collect;
    /**
     * Message 1 dismisses pdialog, so pdialog must have been created before anyone sends it.
     * Messages 0 and 2 do nothing, so the sendEmptyMessage(0) in AsyncTruckDetail has no effect.
     */
    final Handler handler = new Handler() {
    	public void handleMessage(Message msg) {		
    		switch (msg.what) {
    		
    		case 0:	
    			break;
    		case 1:
    			pdialog.dismiss();
    			break;					
    		case 2:
    			break;
    	}
    	}
    };
    private WebView webview_detail;//webview显示内容
    private LinearLayout layout_comment=null;
    /**
     * Holds the listing kind, such as "truck" or "goods". It selects the LicenseNumber lookup and
     * the type name sent to the member page.
     */
    private String type;//表号
    /**
     * One dialog is shared by both async tasks. Each onPreExecute replaces it, and the matching
     * onPostExecute dismisses it.
     */
    private ProgressDialog pdialog=null;
    private String id;//表记录
    /**
     * When this is "false", the phone number shown in et_mobilenumber is masked with
     * Common.SetAsterisk.
     */
    private String look="";//查看表状态
    private String toUserId="";//收藏会员id
    private View viewPop=null;
	private PopupWindow vipPop=null;
	private ImageButton imgbtn_vipcall=null;
	private TextView tv_viptel=null;
	private ImageView imgBtn_call;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.truckdetail);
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
	 * If there are no extras, the exception is printed and look, call, LicenseNumber and toUserId
	 * keep their field defaults.
	 */
	private void getIntentInfo(){
		try{
			Bundle bundle = getIntent().getExtras();
			look=bundle.getString("look");
			call=bundle.getString("call");
			LicenseNumber=bundle.getString("LicenseNumber");
			toUserId=bundle.getString("touserid");
		}catch(Exception ex){
			System.out.println(ex.getMessage());
		}
	}
	    
	private void initComponent(){
		et_truckname=(EditText)findViewById(R.id.et_truckname);
		et_trucktype=(EditText)findViewById(R.id.et_trucktype);
		et_editdate=(EditText)findViewById(R.id.et_editdate);
		et_startplace=(EditText)findViewById(R.id.et_startplace);
		et_endplace=(EditText)findViewById(R.id.et_endplace);
		et_brand=(EditText)findViewById(R.id.et_brand);
		et_carnum=(EditText)findViewById(R.id.et_carnum);
		et_weighorcounts=(EditText)findViewById(R.id.et_weighorcounts);
		et_lxr=(EditText)findViewById(R.id.et_lxr);
		et_mobilenumber=(EditText)findViewById(R.id.et_mobilenumber);
		et_description=(EditText)findViewById(R.id.et_description);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("车辆详情");
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setText("返回");
		btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				TruckDetailActivity.this.finish();
			}
		});
		// The intent extras are read a second time here to get type and id. LicenseNumber is
		// reloaded only when type is "truck".
		rb_normal = (android.widget.RadioButton)findViewById(R.addtruck.normal);
		Bundle bundle=this.getIntent().getExtras();
        type=bundle.getString("type");
        id=bundle.getString("id");
        if(type.equals("truck")){
        	this.LicenseNumber=bundle.getString("LicenseNumber");
        }
        imgBtn_call = (ImageView)findViewById(R.id.imgBtn_call);
          
        imgBtn_call.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When call is "false", the VIP popup opens instead of dialing. Otherwise the
				// displayed number is dialed, unless the field holds exactly "0", which shows the
				// error_call message.
				if("false".equals(call)){
					showPop();
				}
				else{
					if(!"0".equals(et_mobilenumber.getText().toString())){
						Common.Call(TruckDetailActivity.this,et_mobilenumber.getText()+"");
					}else{
						Common.alert(TruckDetailActivity.this,getString(R.string.error_call));
					}
				}
			}
        	
        });
        // This runs after every view is bound, because the task's onPostExecute writes into these
        // fields.
        getDetail();
      

	}
	 /**
	  * The endpoint is built as the base URL plus "yswl/truck.do?action=detail". It travels in the
	  * same map as itemid, under the key "url". The caught exception covers only building and
	  * starting the task, not the request itself.
	  */
	 public void getDetail(){
	    	try{
	    		WeakHashMap<String,String> params=new WeakHashMap<String,String>();
	    		String url="truck.do?action=detail";
	    		url=HttpUtil.getBaseUrl(this)+"yswl/"+url;
	    		params.put("url", url);
	    		params.put("itemid", id);
	    		new AsyncTruckDetail().execute(params);
	    	}catch(Exception ex){
	    		System.out.println(ex.getMessage());
	    	}
	    }
	    /**
	     * A new view and PopupWindow are inflated on every call. Its width and height are integer
	     * string resources scaled through Common.getCalculateSize. Passing true makes the popup
	     * focusable, so it takes touches until it is dismissed.
	     */
	    public void showPop(){
	    	 viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		    	 
			 vipPop = new PopupWindow(viewPop, Common.getCalculateSize(this,Integer.parseInt(this.getString(R.string.vippop_width))), Common.getCalculateSize(this,Integer.parseInt(this.getString(R.string.vippop_height))), true);
			        //点击弹出内容时关闭popupwindow
			 viewPop.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						if(vipPop.isShowing()){
							vipPop.dismiss();
						}
						
					}
					 
				 });
			 imgbtn_vipcall=(ImageButton)viewPop.findViewById(R.id.imgbtn_vipcall);
			 // The dial button in the popup is handled by the activity's onClick, in the
			 // imgbtn_vipcall case, which dials whatever tv_viptel shows.
			 imgbtn_vipcall.setOnClickListener(this);
			 tv_viptel=(TextView)viewPop.findViewById(R.id.tv_viptel);
		
			 vipPop.setBackgroundDrawable(new BitmapDrawable());//这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景

		        // 设置好参数之后再show  
			 vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	    }
	    /**
	     * The request names the "mark" class and its "edit" method, with an empty UserId and the
	     * toUserId read from the intent.
	     */
	    public void submitCollect(){
	    	try{
	    		WeakHashMap<String,String> params=new WeakHashMap<String,String>();
	    		params.put("version", "1.0");
	    		params.put("classname", "mark");
	    		params.put("method", "edit");
	    		params.put("UserId","");
	    		params.put("ToUserid", toUserId); 		
	    		new AsyncCollect().execute(params);
	    	}catch(Exception ex){
	    		System.out.println(ex.getMessage());
	    	}
	    }
	    
	private class AsyncCollect extends AsyncTask<WeakHashMap<String,String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String,String>... param) {
			String result=null;
			try{
				result ="";
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}
			return result;
		}
		/**
		 * The null check on pdialog matters because this task can finish after another task has
		 * replaced or dismissed the dialog. Success is reported only when the first element of the
		 * parsed list is "1". Any other first value reports failure. A null or empty list shows
		 * nothing.
		 */
		protected void onPostExecute(String result) {
			if(pdialog!=null&&pdialog.isShowing()){
				pdialog.dismiss();
			}
		   if(result!=null&&result.length()>0){
		    result=result.trim();	
		    Common.getData(TruckDetailActivity.this, result, new XmlHandlerCallBack() {

				@Override
				public void successHandler(List<String> list) {
					if(list!=null&&list.size()>0){
						if("1".equals(list.get(0))){
							Common.alert(TruckDetailActivity.this,"收藏成功");
						}
					else{
							Common.alert(TruckDetailActivity.this,"收藏失败");
						}
				}
				
		    }
		    });
		}
		}
		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(TruckDetailActivity.this);
			pdialog.show();
		}
		}
	
	/**
	 * The back case steps back through the web view's history when it can, showing the intro and
	 * comment buttons again and hiding collect. With no history left, it closes the activity.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
		if (webview_detail.canGoBack()) {
			webview_detail.goBack();
			btn_userintro.setVisibility(View.VISIBLE);
			btn_comment.setVisibility(View.VISIBLE);
			collect.setVisibility(View.GONE);
		}else {
			this.finish();
		}
		break;
		case R.id.btn_userintro:
			tv_title.setText("会员详情");
			String str_type = "";
			// The listing type is mapped to the page's type name. For example, "goods" becomes
			// "Goods", giving server + "clientuser.aspx?look=false&id=12&type=Goods" when look is
			// "false" and id is 12. Any unmatched type leaves the name empty.
			if (type.equals("truck")) {
				str_type = "Truck";
			} else {
				if (type.equals("goods")) {
					str_type = "Goods";
				} else {
					if (type.equals("specialway")) {
						str_type = "SpecialWay";
					} else {
						if (type.equals("service")) {
							str_type = "ServiceInfo";
						} else {
							if (type.equals("supply")) {
								str_type = "SupplyInfo";
							}
						}
					}
				}
			}
			webview_detail.loadUrl(getString(R.string.server)+"clientuser.aspx?look="+look+"&id="+id+"&type="+str_type);
			btn_userintro.setVisibility(View.GONE);
			btn_comment.setVisibility(View.GONE);
			collect.setVisibility(View.VISIBLE);
			break;

		case R.id.btn_comment:
			// The target's id and type are passed as extras so the next screen can identify the
			// listing.
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.putExtra("type", type);
			startActivity(intent);
			break;
		case R.id.imgbtn_vipcall:
			Common.Call(TruckDetailActivity.this, tv_viptel.getText()+"");
			break;
		case R.detail.btn_collect:
			Common.alert(TruckDetailActivity.this,"登录后才能收藏");
			break;
		}
	}
	    
	    private class AsyncTruckDetail extends AsyncTask<WeakHashMap<String,String>, Integer, String> {

			@Override
			protected String doInBackground(WeakHashMap<String,String>... param) {
				String result=null;
				
				try{
					result = HttpUtil.queryStringForPost(param[0]);
					
				}catch(Exception ex){
					System.out.println(ex.getMessage());
				}
				return result;
			}
			protected void onPostExecute(String result) {
				// This assumes onPreExecute has already created pdialog, which the AsyncTask order
				// guarantees for this task.
				if(pdialog.isShowing()){
					pdialog.dismiss();
				}
				// A result equal to HttpUtil's error marker shows an alert. Anything else is
				// parsed as a JSON array, and only index 0 is used. An empty array leaves the
				// fields unchanged.
				if(HttpUtil.getHttp_error().equals(result)){					
					Common.alert(TruckDetailActivity.this,"查询数据出错");
				}else{
					try{
						JSONArray	array= new JSONArray(result);
						if(array.length()>0){
							handler.sendEmptyMessage(0);
							JSONObject job=array.getJSONObject(0);
							et_truckname.setText(job.getString("title"));
							et_trucktype.setText(job.getString("catid"));
							et_editdate.setText(job.getString("editdate"));
							et_startplace.setText(job.getString("fromarea"));
							et_endplace.setText(job.getString("toarea"));
							et_brand.setText(job.getString("brand"));
							et_carnum.setText(job.getString("carnum"));
							et_weighorcounts.setText(job.getString("amount"));
							// The "model" key fills the contact person field and "standard" fills
							// the phone field. Any missing key makes getString throw, which stops
							// filling at that field and prints the stack trace.
							et_lxr.setText(job.getString("model"));
							if("false".equals(TruckDetailActivity.this.look)){
								et_mobilenumber.setText(Common.SetAsterisk(job.getString("standard")));
							}else{
								et_mobilenumber.setText(job.getString("standard"));
							}
							et_description.setText(job.getString("content"));
						}
			        }catch(Exception ex){
			        	ex.printStackTrace();
					}
				}
				
					
			}
			@Override
			protected void onPreExecute() {
				pdialog = Common.showLoadingDialog(TruckDetailActivity.this);
				pdialog.show();
			}
			}
}
