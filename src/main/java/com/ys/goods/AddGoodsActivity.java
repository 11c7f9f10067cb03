/*
 * Lets a logged-in user publish a goods-source listing. The screen collects the goods name,
 * contact, route, quantity, price and three category choices, validates them, and posts them to
 * the server in the background. The place and category pickers are separate screens started from
 * onClick. onResume reads their choice back from static fields of LocationModel and
 * CommonTypeModel and keeps it here as Id strings. Publishing runs btn_addgoods, then check, then
 * saveGoods, then AsyncGoodsTruck, which shows the loading dialog before the request and reports
 * the JSON status afterwards; a successful publish starts a ten-second cooldown kept in
 * lastSaveTime.
 */
package com.ys.goods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ys.common.Common;
import com.ys.common.CommonTypeActivity;
import com.ys.common.LocationActivity;
import com.ys.common.PublicOperation;
import com.ys.common.ScreenManager;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;
import com.ys.model.LoginInfo;
import com.ys.util.HttpUtil;
import com.elmerix.R;

import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布货源信息
 */
public class AddGoodsActivity extends Activity implements View.OnClickListener{

	/**
	 * All of these boxes are bound in initComponent, so none of them may be used before onCreate
	 * has run it.
	 */
	private EditText et_goodsname,et_goodstype,et_lxr,et_mobilenumber,
						et_startplace,et_fromaddress,et_endplace,et_toaddress,
						et_price,et_unit,et_weighorcounts,et_description,et_typeid,et_wxtype;//物品名称、物品类别、联系人、联系电话、发货起点、发货起点详情、到达终点、到达终点详情、价格、单位、吨数或件数、说明,运输类型,危险类型;
	private Button btn_back,btn_addgoods,btn_reset,btn_right;
	private RadioButton rb_normal;//正常车货
	private TextView tv_title;
	private ProgressDialog pdialog = null;
	/**
	 * Milliseconds of the last publish the server accepted; 0 means none yet, which lets the first
	 * publish skip the cooldown in saveGoods.
	 */
	private long lastSaveTime = 0;//上次保存时间
	/**
	 * Ids of the chosen places and categories, copied in onResume and sent by saveGoods instead of
	 * the box text; each stays null until its picker has produced a choice, and clear does not
	 * reset them.
	 */
	private String strStartPlaceNode,strEndPlaceNode,strGoodsTypeNode,strYsTypeNode,strWxTypeNode;//发货起点、到达终点、货物类型、运输类型、危险类型的Id

	/**
	 * 初始化界面
	 */
	private void initComponent() {
		// The login info only prefills the contact name and phone, and both can still be edited.
		LoginInfo loginInfo = Common.getLoginInfo(this);//获得登陆信息的bean
		et_typeid = (EditText)findViewById(R.id.et_typeid);//运输方式
		et_goodsname = (EditText)findViewById(R.id.et_goodsname);//物品名称
		et_goodstype = (EditText)findViewById(R.id.et_goodstype);//物品类别
		et_lxr = (EditText)findViewById(R.id.et_lxr);
		if (loginInfo.getUserName()!= null && loginInfo.getUserName().length()>0) {//联系人
			et_lxr.setText(loginInfo.getUserName());
		}
		et_mobilenumber = (EditText)findViewById(R.id.et_mobilenumber);//联系人电话
		if (loginInfo.getMobileNumber() != null && loginInfo.getMobileNumber().length()>0) {
			et_mobilenumber.setText(loginInfo.getMobileNumber());
		}
		et_wxtype = (EditText)findViewById(R.id.et_wxtype);//危险类型
		et_startplace = (EditText)findViewById(R.id.et_startplace);//发货起点
		et_fromaddress = (EditText)findViewById(R.id.et_fromaddress);//发货起点详情
		et_endplace = (EditText)findViewById(R.id.et_endplace);//到达终点
		et_toaddress = (EditText)findViewById(R.id.et_toaddress);//到达终点详情
		et_unit = (EditText)findViewById(R.id.et_unit);//单位
		et_price = (EditText)findViewById(R.id.et_price);//要价格
		et_weighorcounts = (EditText)findViewById(R.id.et_weighorcounts);//多少吨或件
		et_description = (EditText)findViewById(R.id.et_description);//货源说明
		
		// A tap on these boxes is routed to onClick below, which opens the matching picker screen.
		et_startplace.setOnClickListener(this);//发货起点
		et_endplace.setOnClickListener(this);//到达终点
		et_goodstype.setOnClickListener(this);//货物源类型的点击事件
		et_typeid.setOnClickListener(this);//货源的运输类型
		et_wxtype.setOnClickListener(this);//货源的危险类型
		
		tv_title = (TextView)findViewById(R.id.tv_title);//标签
		tv_title.setText("发布货源");
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setText("返回");
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {//点击返回按钮
				finish();//关闭当前activity
			}
		});
		
		//发布货源的点击事件
		btn_addgoods = (Button)findViewById(R.id.btn_addgoods);
		btn_addgoods.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// With no network nothing further happens in this handler.
				if (Common.networkIsAvaiable(AddGoodsActivity.this)) {//如果网络可用
					if (Common.isLogin(AddGoodsActivity.this)) {//登陆过
						check();//验证填写的信息
					}else{//没登陆，给出提示
						Common.alert(AddGoodsActivity.this, "只有登录后，才能发布");
					}
				}
			}
		});
		
		//清空点击事件
		btn_reset = (Button)findViewById(R.id.btn_reset);
		btn_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();//清空输入框
			}
		});
		rb_normal = (RadioButton)findViewById(R.addtruck.normal);//正常车货
		
		btn_right = (Button)findViewById(R.id.btn_right);//已发布
		// The published-list button is hidden, and an invisible view takes no taps, so its case in
		// onClick is not reached from this screen.
		btn_right.setVisibility(View.INVISIBLE);
		btn_right.setText("已发布");
		btn_right.setOnClickListener(this);
	}
	
	/**
	 * 验证填的信息
	 */
	public void check(){
		// Fields are tested in this order and only the first empty one is reported; because the
		// test is equals(""), a box holding only spaces passes.
		if (et_goodsname.getText().toString().equals("")) {//物品名称
			Common.alert(this, "货物名称不能为空");
		}else if (et_goodstype.getText().toString().equals("")) {//物品类别
			Common.alert(this, "所需车型不能为空");
		}else if (et_startplace.getText().toString().equals("")) {//发货起点
			Common.alert(this, "发货起点不能为空");
		}else if (et_endplace.getText().toString().equals("")) {//到达终点
			Common.alert(this, "到达终点不能为空");
		}else if (et_mobilenumber.getText().toString().equals("")) {//联系人电话
			Common.alert(this, "联系电话不能为空");
		}else if (et_weighorcounts.getText().toString().equals("")) {//多少吨或件
			Common.alert(this, "货物数量不能为空");
		}
		else{//满足必填条件后，然后验证号码
			// The phone is trimmed only for the format check; saveGoods reads the box text again.
			String telephone = et_mobilenumber.getText().toString().trim();
			if (Common.checkPhoneNumber(telephone)) {
				saveGoods();//保存数据
			}else{
				Common.alert(this, "联系电话格式不对");
			}
		}
	}
	
	/**
	 * 清空函数
	 */
	public void clear() {
		// Only these boxes are emptied; contact name, detail addresses, price, unit and the
		// transport and danger types keep their text, and the stored Ids keep their values.
		// onResume writes the place and goods-type text back from the shared models on the next
		// resume if those still hold a choice.
		et_goodsname.setText("");//物品名称
		et_goodstype.setText("");//物品类别
		et_mobilenumber.setText("");//联系电话
		et_weighorcounts.setText("");//多少吨
		et_startplace.setText("");//发货起点
		et_endplace.setText("");//到达终点
		et_description.setText("");//说明
	}
	
	/**
	 * 各个组件的点击事件监听器
	 */
	@Override
	public void onClick(View view) {
		// Pickers are started with startActivity, not for a result, so the chosen value comes back
		// only through the shared models read in onResume. The type extra tells CommonTypeActivity
		// which list is wanted: goods, ystype or wxtype.
		switch (view.getId()) {
		case R.id.et_goodstype://货物类型
			Intent goodstype = new Intent();
			goodstype.setClass(this, CommonTypeActivity.class);
			goodstype.putExtra("type","goods");
			startActivity(goodstype);
			break;
		case R.id.et_typeid://货源的运输类型
			Intent ystypeList = new Intent();
			ystypeList.setClass(this, CommonTypeActivity.class);
			ystypeList.putExtra("type", "ystype");
			startActivity(ystypeList);
			break;
		case R.id.et_wxtype://货源的危险类型
			Intent wxtypeList = new Intent();
			wxtypeList.setClass(this, CommonTypeActivity.class);
			wxtypeList.putExtra("type", "wxtype");
			startActivity(wxtypeList);
			break;
		case R.id.et_startplace://发货起点
			Intent startplace = new Intent();
			startplace.setClass(this, LocationActivity.class);
			// onResume reads the _Start fields of LocationModel to fill this box, and the _End
			// fields for the end picker below.
			startplace.putExtra("type","start");
			startplace.putExtra("isSearch", "1");//可搜索
			startActivity(startplace);
			break;
		case R.id.et_endplace://到达终点
			Intent endplace = new Intent();
			endplace.setClass(this, LocationActivity.class);
			endplace.putExtra("type","end");
			endplace.putExtra("isSearch", "1");
			startActivity(endplace);
			break;
		case R.id.btn_right://已发布
			PublicOperation.changeActivity(this, AlreadyRelaseGoodsListActivity.class);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 创建界面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initComponent, whose findViewById calls would otherwise
		// find no views.
		setContentView(R.layout.addgoods);//布局管理器显示方式
		initComponent();//初始化组件
		ScreenManager.getScreenManager().pushActivity(this);//管理activity的栈
	}
	
	/**
	 * 销毁Activity手动垃圾回收
	 */
	protected void onDestroy() {
		// System.gc only asks the VM to collect; it does not force a collection.
		System.gc();//指示Java虚拟机用来进行聚集垃圾回收操作
		super.onDestroy();
	}
	
	/**
	 * 界面恢复时，从地区和类型的bean中读取所选的值，设置到输入框
	 */
	@Override
	protected void onResume() {
		// The most specific non-empty level wins for both text and Id: with province A, city B and
		// an empty district, the box shows AB and the Id is CityId_Start. With no province set,
		// the box and Id are left unchanged.
		if (LocationModel.ProvinceName_Start!=null && !LocationModel.ProvinceName_Start.equals("")) {//发货起点
			if (LocationModel.DistrictName_Start!=null && !LocationModel.DistrictName_Start.equals("")) {
				et_startplace.setText(LocationModel.ProvinceName_Start+LocationModel.CityName_Start+LocationModel.DistrictName_Start);//自动拼接
				strStartPlaceNode = LocationModel.DistrictId_Start;//到县区
			}else if (LocationModel.CityName_Start!=null && !LocationModel.CityName_Start.equals("")) {
				et_startplace.setText(LocationModel.ProvinceName_Start+LocationModel.CityName_Start);
				strStartPlaceNode = LocationModel.CityId_Start;//到地级市
			}
			else{
				et_startplace.setText(LocationModel.ProvinceName_Start);
				strStartPlaceNode = LocationModel.ProvinceId_Start;//到省
			}
		}
		
		if (LocationModel.ProvinceName_End!=null && !LocationModel.ProvinceName_End.equals("")) {//到达终点
			if (LocationModel.DistrictName_End!=null && !LocationModel.DistrictName_End.equals("")) {
				et_endplace.setText(LocationModel.ProvinceName_End+LocationModel.CityName_End+LocationModel.DistrictName_End);//自动拼接
				strEndPlaceNode = LocationModel.DistrictId_End;//Id
			}else if (LocationModel.CityName_End!=null && !LocationModel.CityName_End.equals("")) {
				et_endplace.setText(LocationModel.ProvinceName_End+LocationModel.CityName_End);
				strEndPlaceNode = LocationModel.CityId_End;//Id
			}
			else{
				et_endplace.setText(LocationModel.ProvinceName_End);
				strEndPlaceNode = LocationModel.ProvinceId_End;
			}
		}
		
		// Only a null name skips the update, so an empty name still replaces the box text and the
		// Id.
		if (CommonTypeModel.GoodsTypeName != null) {
			et_goodstype.setText(CommonTypeModel.GoodsTypeName);
			strGoodsTypeNode = CommonTypeModel.GoodsTypeId;
		}
		if (CommonTypeModel.YsTypeName != null) {//货源的运输类型
			et_typeid.setText(CommonTypeModel.YsTypeName);
			strYsTypeNode = CommonTypeModel.YsTypeId;//记录Id
		}
		if (CommonTypeModel.WxTypeName != null) {
			et_wxtype.setText(CommonTypeModel.WxTypeName);
			strWxTypeNode = CommonTypeModel.WxTypeId;
		}
		
		super.onResume();
	}
	
	/**
	 * 保存货源的操作
	 */
	public void saveGoods(){
		long nowTime = System.currentTimeMillis();//当前时间
		// The gap is integer-divided into seconds: 9999 ms gives 9 and is refused, while 10000 ms
		// gives 10 and is allowed. lastSaveTime changes only when the server answers status 1, so
		// failed attempts never start the cooldown.
		if ((nowTime-lastSaveTime)/1000<10 && lastSaveTime>0) {
			Common.alert(this, "对不起，10秒钟内不能重复发布");
		}else{			
			// The endpoint travels in the same map under the key url, next to the form fields;
			// with base B the value is B followed by yswl/goods.do?action=insert.
			WeakHashMap<String,String> parameter = new WeakHashMap<String, String>();
			String url = "goods.do?action=insert";///yswl/goods.do?action=insert
			url = HttpUtil.getBaseUrl(this)+"yswl/"+url;
			parameter.put("url", url);
			// The Id values come from onResume and are null when that picker never produced a
			// choice; check does not require the transport or danger type.
			parameter.put("typeid", strYsTypeNode);//运输方式的Id
			parameter.put("title", et_goodsname.getText().toString());//标题，也就是物品名称
			parameter.put("catid", strGoodsTypeNode);//货物类型的Id
			parameter.put("model", et_lxr.getText().toString());//联系人名字
			parameter.put("standard", et_mobilenumber.getText().toString());//联系电话
			parameter.put("wxtype", strWxTypeNode);//危险类型的Id
			parameter.put("fromarea", strStartPlaceNode);//运输起点
			parameter.put("toarea", strEndPlaceNode);//运输终点
			parameter.put("fromaddress", et_fromaddress.getText().toString());//运输起点详情
				parameter.put("toaddress", et_toaddress.getText().toString());//运输终点详情
				parameter.put("content", et_description.getText().toString());//运输说明
				parameter.put("unit", et_unit.getText().toString());//运费比例，比如元每吨，或者元每千克
				parameter.put("price", et_price.getText().toString());//运输的价格
				parameter.put("amount", et_weighorcounts.getText().toString());//运输的数量
			// The request runs on a background thread, and the rest of the flow continues in the
			// callbacks of AsyncGoodsTruck.
			new AsyncGoodsTruck().execute(parameter);
		}
	}
	
	/**
	 * 保存货源信息
	 *
	 */
	private class AsyncGoodsTruck extends AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			// Any exception is printed and leaves result null, which onPostExecute then handles.
			String result = null;
			try {
				result = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String response) {
			// pdialog was set in onPreExecute, which runs before the background work, so it is set
			// here.
			if(pdialog.isShowing())
				pdialog.dismiss();
			// The error markers are the receivers of equals, so a null response matches neither of
			// them and falls through to the parse below.
			if(HttpUtil.getHttp_error().equals(response)){
				Common.alert(AddGoodsActivity.this, "保存数据出错");
			}else if (HttpUtil.getSession_error().equals(response)) {
				Common.alert(AddGoodsActivity.this, "您未登录或登录超时，请重新登录");
			}
			else{//返回正确的数据
				try {
					// A successful reply is a JSON array whose first object carries status, for
					// example [{"status":"1"}]. An empty array, any other status, or text that is
					// not a JSON array each produce a different failure message.
					JSONArray array = new JSONArray(response);
					int size = array.length();
					if (size <= 0) {
						Common.alert(AddGoodsActivity.this,"发布失败");
					}else{
						JSONObject object = array.getJSONObject(0);
						String status = object.getString("status");
						if ("1".equals(status)) {
							// This starts the ten-second cooldown that saveGoods checks.
							lastSaveTime = System.currentTimeMillis();//获得当前时间
							Common.alert(AddGoodsActivity.this, "发布成功");
						}else{
							Common.alert(AddGoodsActivity.this,"发布失败，请重新发布");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Common.alert(AddGoodsActivity.this,"发布失败2");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before doInBackground, and the dialog is stored in the
			// activity field so that onPostExecute can close it.
			pdialog = Common.showLoadingDialog(AddGoodsActivity.this);
			pdialog.show();
		}
	}
	
}
