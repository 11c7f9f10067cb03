/*
 * Lets a logged-in user fill in a truck listing and post it to the server's truck insert address.
 * initComponent wires up the form. Five picker fields open LocationActivity or CommonTypeActivity,
 * and onResume copies the chosen names into those fields and the matching ids into the node
 * fields. The publish button checks the network and login state, check() then validates the
 * required fields, and saveTruck() builds a parameter map for the AsyncTruckTruck task. The task
 * posts in the background and alerts the outcome from the JSON reply, recording lastSaveTime on
 * success to throttle repeat posts.
 */
package com.ys.truck;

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
 * 发布车源
 */
public class AddTruckActivity extends Activity implements View.OnClickListener {

	private Button btn_back;
	private Button btn_right;
	private Button btn_addtruck;
	private Button btn_reset;

	private TextView tv_title;

	private EditText et_typeid;
	private EditText et_truckname;
	private EditText et_trucktype;
	private EditText et_lxr;
	private EditText et_mobilenumber;
	private EditText et_brand;
	private EditText et_carnum;
	private EditText et_hwtype;
	private EditText et_startplace;
	private EditText et_fromaddress;
	private EditText et_endplace;
	private EditText et_toaddress;
	private EditText et_tujing;
	private EditText et_unit;
	private EditText et_price;
	private EditText et_minamount;
	private EditText et_weighorcounts;
	private EditText et_description;
	private RadioButton rb_normal;

	/**
	 * Loading dialog created in onPreExecute and dismissed in onPostExecute; it stays null until
	 * the first publish attempt.
	 */
	private ProgressDialog pdialog = null;

	/**
	 * Ids matching the text shown in the picker fields. These ids, not the visible text, are sent
	 * as fromarea, toarea, catid, typeid and goodstype, and each stays null until onResume finds a
	 * choice for it.
	 */
	private String strStartPlaceNode;
	private String strEndPlaceNode;
	private String strTruckTypeNode;
	private String strYsTypeNode;
	private String strHwTypeNode;
	
	/**
	 * Time in milliseconds of the last post the server accepted; 0 means no accepted post yet in
	 * this activity instance, which turns off the 10-second throttle.
	 */
	private long lastSaveTime = 0;

	/**
	 * Must run after setContentView, because every findViewById here looks up views in the
	 * addtruck layout.
	 */
	private void initComponent() {

		// 获取登录用户
		LoginInfo loginInfo = Common.getLoginInfo(this);

		et_typeid = (EditText) this.findViewById(R.id.et_typeid);
		et_truckname = (EditText) this.findViewById(R.id.et_truckname);
		et_trucktype = (EditText) this.findViewById(R.id.et_trucktype);
		et_lxr = (EditText) this.findViewById(R.id.et_lxr);
		// Contact name and phone are prefilled from the login info only when non-empty, so an
		// empty value leaves the layout's own text.
		if(loginInfo.getUserName() != null && loginInfo.getUserName().length() > 0){
			et_lxr.setText(loginInfo.getUserName());
		}
		et_mobilenumber = (EditText) this.findViewById(R.id.et_mobilenumber);
		if(loginInfo.getMobileNumber() != null && loginInfo.getMobileNumber().length() > 0){
			et_mobilenumber.setText(loginInfo.getMobileNumber());
		}
		et_brand = (EditText) this.findViewById(R.id.et_brand);
		et_carnum = (EditText) this.findViewById(R.id.et_carnum);
		et_hwtype = (EditText) this.findViewById(R.id.et_hwtype);
		et_startplace = (EditText) this.findViewById(R.id.et_startplace);
		et_fromaddress = (EditText) this.findViewById(R.id.et_fromaddress);
		et_endplace = (EditText) this.findViewById(R.id.et_endplace);
		et_toaddress = (EditText) this.findViewById(R.id.et_toaddress);
		et_tujing = (EditText) this.findViewById(R.id.et_tujing);
		et_unit = (EditText) this.findViewById(R.id.et_unit);
		et_price = (EditText) this.findViewById(R.id.et_price);
		et_minamount = (EditText) this.findViewById(R.id.et_minamount);
		et_weighorcounts = (EditText) this.findViewById(R.id.et_weighorcounts);
		et_description = (EditText) this.findViewById(R.id.et_description);

		// Picker fields send their clicks to this activity's onClick, which opens the matching
		// chooser screen.
		et_startplace.setOnClickListener(this);
		et_endplace.setOnClickListener(this);
		et_trucktype.setOnClickListener(this);
		et_typeid.setOnClickListener(this);
		et_hwtype.setOnClickListener(this);

		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText("发布车源");

		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setText("返回");
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AddTruckActivity.this.finish();
			}
		});

		btn_addtruck = (Button) this.findViewById(R.id.btn_addtruck);
		btn_addtruck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Returns without doing anything when Common.networkIsAvaiable is false; the login
				// state is checked only after the network check passes.
				if (!Common.networkIsAvaiable(AddTruckActivity.this)) {
					return;
				}

				if (Common.isLogin(AddTruckActivity.this)) {
					check();
				} else {
					Common.alert(AddTruckActivity.this, "只有登录后，才能发布");				
				}
			}
		});

		btn_reset = (Button) this.findViewById(R.id.btn_reset);
		btn_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AddTruckActivity.this.clear();
			}
		});

		rb_normal = (RadioButton) this.findViewById(R.addtruck.normal);

		btn_right = (Button) this.findViewById(R.id.btn_right);
		btn_right.setVisibility(View.INVISIBLE);
		btn_right.setText("已发布");
		btn_right.setOnClickListener(this);
	}

	/**
	 * Checks fields in a fixed order and alerts only the first missing or bad one. Title, vehicle
	 * type, start, end and phone are required, and the phone is also format-checked after
	 * trimming. saveTruck runs only when every check passes.
	 */
	public void check() {
		if (et_truckname.getText().toString().equals("")) {
			Common.alert(this, "标题不能为空");
		} else if (et_trucktype.getText().toString().equals("")) {
			Common.alert(this, "车型类别不能为空");
		} else if (et_startplace.getText().toString().equals("")) {
			Common.alert(this, "发车起点不能为空");
		} else if (et_endplace.getText().toString().equals("")) {
			Common.alert(this, "到达终点不能为空");
		} else if (et_mobilenumber.getText().toString().equals("")) {
			Common.alert(this, "联系电话不能为空");
		} else if(!Common.checkPhoneNumber(et_mobilenumber.getText().toString().trim())){
			Common.alert(this, "联系电话格式不对");
		} else {
			saveTruck();
		}
	}

	/**
	 * Empties the title, vehicle type, phone, load, start, end and description fields; the other
	 * fields and the stored node ids keep their values.
	 */
	public void clear() {
		et_truckname.setText("");
		et_trucktype.setText("");
		et_mobilenumber.setText("");
		et_weighorcounts.setText("");
		et_startplace.setText("");
		et_endplace.setText("");
		et_description.setText("");
	}

	/**
	 * Each picker passes a "type" extra naming which choice to make, and the place pickers also
	 * pass isSearch "1". The chooser is started without asking for a result, so this screen reads
	 * the choice in onResume from the static model fields.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_startplace:
			Intent intentstart = new Intent();
			intentstart.setClass(this, LocationActivity.class);
			intentstart.putExtra("type", "start");
			intentstart.putExtra("isSearch", "1");
			startActivity(intentstart);
			break;
		case R.id.et_endplace:
			Intent intentend = new Intent();
			intentend.setClass(this, LocationActivity.class);
			intentend.putExtra("type", "end");
			intentend.putExtra("isSearch", "1");
			startActivity(intentend);
			break;
		case R.id.et_trucktype:
			Intent intentType = new Intent();
			intentType.setClass(this, CommonTypeActivity.class);
			intentType.putExtra("type", "truck");
			startActivity(intentType);
			break;
		case R.id.et_typeid:
			Intent intentYsType = new Intent();
			intentYsType.setClass(this, CommonTypeActivity.class);
			intentYsType.putExtra("type", "ystype");
			startActivity(intentYsType);
			break;
		case R.id.et_hwtype:
			Intent intentHwType = new Intent();
			intentHwType.setClass(this, CommonTypeActivity.class);
			intentHwType.putExtra("type", "hwtype");
			startActivity(intentHwType);
			break;
		}
	}

	/**
	 * The layout must be set before initComponent runs; afterwards the activity is pushed onto
	 * ScreenManager's stack.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtruck);
		initComponent();

		ScreenManager.getScreenManager().pushActivity(this);
	}

	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	/**
	 * Runs on first show and again after returning from each chooser. For each place the most
	 * specific non-empty level wins. For example, province "P", city "C" and an empty district
	 * give the text "PC" and the city id as the node. With only a province set, both text and node
	 * come from the province. A place is left as it is while its province name is null or empty.
	 */
	protected void onResume() {
		if (LocationModel.ProvinceName_Start != null
				&& !LocationModel.ProvinceName_Start.equals("")) {
			if (LocationModel.DistrictName_Start != null
					&& !LocationModel.DistrictName_Start.equals("")) {
				et_startplace.setText(LocationModel.ProvinceName_Start
						+ LocationModel.CityName_Start
						+ LocationModel.DistrictName_Start);
				strStartPlaceNode = LocationModel.DistrictId_Start;
			} else {
				if (LocationModel.CityName_Start != null
						&& !LocationModel.CityName_Start.equals("")) {
					et_startplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.CityName_Start);
					strStartPlaceNode = LocationModel.CityId_Start;
				} else {
					et_startplace.setText(LocationModel.ProvinceName_Start);
					strStartPlaceNode = LocationModel.ProvinceId_Start;
				}
			}
		}
		if (LocationModel.ProvinceName_End != null
				&& !LocationModel.ProvinceName_End.equals("")) {
			if (LocationModel.DistrictName_End != null
					&& !LocationModel.DistrictName_End.equals("")) {
				et_endplace.setText(LocationModel.ProvinceName_End
						+ LocationModel.CityName_End
						+ LocationModel.DistrictName_End);
				strEndPlaceNode = LocationModel.DistrictId_End;
			} else {
				if (LocationModel.CityName_End != null
						&& !LocationModel.CityName_End.equals("")) {
					et_endplace.setText(LocationModel.ProvinceName_End
							+ LocationModel.CityName_End);
					strEndPlaceNode = LocationModel.CityId_End;
				} else {
					et_endplace.setText(LocationModel.ProvinceName_End);
					strEndPlaceNode = LocationModel.ProvinceId_End;
				}
			}
		}

		// Type choices are applied whenever the name is non-null, even if it is empty, and the
		// text and id are replaced together.
		if (CommonTypeModel.TruckTypeName != null) {
			et_trucktype.setText(CommonTypeModel.TruckTypeName);
			strTruckTypeNode = CommonTypeModel.TruckTypeId;
		}

		if (CommonTypeModel.YsTypeName != null) {
			et_typeid.setText(CommonTypeModel.YsTypeName);
			strYsTypeNode = CommonTypeModel.YsTypeId;
		}

		if (CommonTypeModel.HwTypeName != null) {
			et_hwtype.setText(CommonTypeModel.HwTypeName);
			strHwTypeNode = CommonTypeModel.HwTypeId;
		}

		super.onResume();
	}

	public void saveTruck() {
		
		//判断是否在10秒内发布过车源
		long nowTime = System.currentTimeMillis();
		// Elapsed time is cut to whole seconds before the comparison. With lastSaveTime 1,000,000
		// and now 1,009,999 the result is 9, so the post is refused; at 1,010,000 it is 10 and the
		// post goes ahead. The lastSaveTime > 0 test skips the throttle until the first success.
		if((nowTime - lastSaveTime)/1000 < 10 && lastSaveTime > 0){
			Common.alert(this, "对不起，10秒钟内不能重复发布");
			return;
		}
		
		WeakHashMap<String, String> param = new WeakHashMap<String, String>();

		String url = "truck.do?action=insert";
		// The full address is HttpUtil's base URL, then "yswl/", then the action path. It travels
		// inside the map under the "url" key rather than as a separate argument.
		url = HttpUtil.getBaseUrl(this) + "yswl/" + url;
		param.put("url", url); // 访问的Url地址

		// Picker-backed keys take the stored ids, which are null if that chooser was never used;
		// check() looks only at field text, and typeid and goodstype are not checked at all.
		param.put("typeid", strYsTypeNode); // 运送类别
		param.put("title", et_truckname.getText().toString()); // 标题
		param.put("catid", strTruckTypeNode); // 车型类别
		param.put("model", et_lxr.getText().toString()); // 联系人
		param.put("standard", et_mobilenumber.getText().toString()); // 手机
		param.put("brand", et_brand.getText().toString()); // 车型品牌
		param.put("carnum", et_carnum.getText().toString()); // 车牌号
		param.put("goodstype", strHwTypeNode); // 货物类别
		param.put("fromarea", strStartPlaceNode); // 起始地区id
		param.put("toarea", strEndPlaceNode); // 结束地区id
		param.put("fromaddress", et_fromaddress.getText().toString()); // 起始地址
		param.put("toaddress", et_toaddress.getText().toString()); // 结束地址
		param.put("tujing", et_tujing.getText().toString()); // 途径地区
		param.put("unit", et_unit.getText().toString()); // 货量
		param.put("price", et_price.getText().toString()); // 价格
		param.put("minamount", et_minamount.getText().toString()); // 最小载量
		param.put("amount", et_weighorcounts.getText().toString()); // 车辆载量
		param.put("content", et_description.getText().toString()); // 详细描述

		// The request runs off the UI thread, and the map is the task's single parameter.
		new AsyncTruckTruck().execute(param);
	}

	// 异步执行http请求data
	private class AsyncTruckTruck extends
	AsyncTask<WeakHashMap<String, String>, Integer, String> {

		/**
		 * Runs on the UI thread and shows the loading dialog before the background request starts.
		 */
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(AddTruckActivity.this);
			pdialog.show();
		}

		protected String doInBackground(WeakHashMap<String, String>... params) {
			String result = null;
			try {
				// If the post throws, the message is printed and result stays null, so
				// onPostExecute receives null.
				result = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return result;
		}

		protected void onPostExecute(String jsonStr) {
			// 关闭加载框
			if (pdialog.isShowing()) {
				pdialog.dismiss();
			}

			// Connection failures and session timeouts come back as HttpUtil's error strings,
			// which are compared with the reply before any JSON parsing.
			if (HttpUtil.getHttp_error().equals(jsonStr)) { // 链接connect失败
				Common.alert(AddTruckActivity.this, "保存数据出错");
			} else if (HttpUtil.getSession_error().equals(jsonStr)) { // 未登录、或者超时
				Common.alert(AddTruckActivity.this, "您未登录或登录超时，请重新登录");
			} else { // 正常请求

				JSONArray jsonArray;
				try {
					// A normal reply must be a JSON array. Only the first object's "status" is
					// read, and "1" means the listing was accepted. An empty array, any other
					// status, and a parse or missing-key failure each give a different alert.
					jsonArray = new JSONArray(jsonStr);
					if (jsonArray.length() > 0) {
						JSONObject jo = jsonArray.getJSONObject(0);

						String status = jo.getString("status");
						if("1".equals(status)){
							// The time is recorded only on success, so a failed post can be
							// retried at once without waiting out the 10 seconds.
							lastSaveTime = System.currentTimeMillis();
							Common.alert(AddTruckActivity.this, "发布成功");
						}else{
							Common.alert(AddTruckActivity.this, "发布失败，请重新发布");
						}
					} else {
						Common.alert(AddTruckActivity.this, "发布失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Common.alert(AddTruckActivity.this, "发布失败2");
				}
			}
		}
	}
}
