/*
 * Backs a settings screen for an automatic truck search and keeps its values in the "setTruck"
 * preference group. Tapping the start, end or truck-type field opens a picker screen and raises a
 * flag; on return, onResume reads the picker's result from static fields in LocationModel or
 * CommonTypeModel, but only for flagged fields. The save button stores the form after validation.
 * The switch either starts TruckService after saving or stops it, and records the state in the
 * "IsOpen" preference. onCreate fills the form from stored preferences, then calls
 * LocationModel.clear().
 */
package com.ys.truck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ys.common.Common;
import com.ys.common.CommonTypeActivity;
import com.ys.common.LocationActivity;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;
import com.ys.util.HttpUtil;
import com.elmerix.R;

public class SetTruckActivity extends Activity implements OnClickListener {
	private ImageButton btn_switch = null;
	private EditText et_startplace, et_endplace, et_trucktype, et_keyword,
			et_distance, et_pl;
	private Button btn_back, btn_right;
	private TextView tv_title;

	/**
	 * The two permission flags follow login state in initPermisson. Each onChoose flag marks a
	 * picker that was opened, so the next onResume copies only that picker's result; onResume then
	 * resets all three.
	 */
	private boolean p_call = false, p_look_tel = false,
			onChooseStartLocation = false, onChooseEndLocation = false,
			onChooseTruckType = false;

	/**
	 * Ids saved next to the display text. For places, the id is for the most specific level chosen
	 * (district, city or province); an empty string means nothing was chosen.
	 */
	private String strStartPlaceNode, strEndPlaceNode, strTruckTypeNode;

	private void initComponent() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("自动搜索车源设置");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.str_back));
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setText("保存");
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.VISIBLE);

		et_startplace = (EditText) findViewById(R.id.et_startplace);
		et_startplace.setOnClickListener(this);

		et_endplace = (EditText) findViewById(R.id.et_endplace);
		et_endplace.setOnClickListener(this);

		et_trucktype = (EditText) findViewById(R.id.et_trucktype);
		et_trucktype.setOnClickListener(this);

		et_keyword = (EditText) findViewById(R.id.et_keyword);

		et_distance = (EditText) findViewById(R.id.et_distance);

		et_pl = (EditText) findViewById(R.id.et_pl);

		btn_switch = (ImageButton) findViewById(R.id.btn_switch);
		btn_switch.setOnClickListener(this);
	}

	private void initPermisson() {
		if (Common.isLogin(this)) {
			p_look_tel = true;
			p_call = true;
		} else {
			p_look_tel = false;
			p_call = false;
		}
	}

	/**
	 * For each flagged place, the deepest non-empty level wins. With province "A", city "B" and an
	 * empty district, the text becomes "AB" and the node becomes the city id. An empty or null
	 * province clears both the text and the node to "".
	 */
	private void initSearch() {
		if (onChooseStartLocation) {
			if (LocationModel.ProvinceName_Start != null
					&& !LocationModel.ProvinceName_Start.equals("")) {
				if (LocationModel.DistrictName_Start != null
						&& !LocationModel.DistrictName_Start.equals("")) {
					et_startplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.CityName_Start
							+ LocationModel.DistrictName_Start);
					strStartPlaceNode = LocationModel.DistrictId_Start;
				} else if (LocationModel.CityName_Start != null
						&& !LocationModel.CityName_Start.equals("")) {
					et_startplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.CityName_Start);
					strStartPlaceNode = LocationModel.CityId_Start;
				} else {
					et_startplace.setText(LocationModel.ProvinceName_Start);
					strStartPlaceNode = LocationModel.ProvinceId_Start;
				}
			} else {
				et_startplace.setText("");
				strStartPlaceNode = "";
			}
		}

		if (onChooseEndLocation) {
			if (LocationModel.ProvinceName_End != null
					&& !LocationModel.ProvinceName_End.equals("")) {
				if (LocationModel.DistrictName_End != null
						&& !LocationModel.DistrictName_End.equals("")) {
					et_endplace.setText(LocationModel.ProvinceName_End
							+ LocationModel.CityName_End
							+ LocationModel.DistrictName_End);
					strEndPlaceNode = LocationModel.DistrictId_End;
				} else if (LocationModel.CityName_End != null
						&& !LocationModel.CityName_End.equals("")) {
					et_endplace.setText(LocationModel.ProvinceName_End
							+ LocationModel.CityName_End);
					strEndPlaceNode = LocationModel.CityId_End;
				} else {
					et_endplace.setText(LocationModel.ProvinceName_End);
					strEndPlaceNode = LocationModel.ProvinceId_End;
				}
			} else {
				et_endplace.setText("");
				strEndPlaceNode = "";
			}
		}

		if (onChooseTruckType) {
			// Only null is tested here, so an empty type name is still copied with its id.
			if(CommonTypeModel.TruckTypeName!=null){
				et_trucktype.setText(CommonTypeModel.TruckTypeName);
				strTruckTypeNode=CommonTypeModel.TruckTypeId;
			}else{
				et_trucktype.setText("");
				strTruckTypeNode="";
			}
		}
	}

	/**
	 * The switch state comes from two sources, the "IsOpen" preference and
	 * TruckService.isRunning(). loadInfo shows the switch as on only when both agree.
	 */
	private void switchService() {
		// When IsOpen is "1" and the service runs, validation is skipped, so switching off never
		// depends on the form being valid.
		if (Common.getStringFromPre(SetTruckActivity.this, "setTruck",
				"IsOpen").equals("1") && TruckService.isRunning()
				|| validateData()) {
			// The switch turns off only when the preference and the running service agree. If
			// IsOpen is "1" but the service is not running, the valid form takes the start path.
			if (Common.getStringFromPre(SetTruckActivity.this, "setTruck",
					"IsOpen").equals("1") && TruckService.isRunning()) {
				btn_switch.setBackgroundResource(R.drawable.check_off);
				Common.editPre(SetTruckActivity.this, "setTruck", "IsOpen", "0");
				stopService(new Intent(SetTruckActivity.this, TruckService.class));

				Common.alert(SetTruckActivity.this, "自动搜索车源功能已关闭");
			} else {
				// A failed network or login check returns after an alert. The switch, the
				// preference and the service all stay as they were.
				if (!HttpUtil.isNetworkAvailable(SetTruckActivity.this)) {
					Common.alert(SetTruckActivity.this, "对不起，网络不可用");
				} else if (!Common.isLogin(SetTruckActivity.this)) {
					Common.alert(SetTruckActivity.this, "对不起，您未登录");
				} else {
					// The form is stored before "IsOpen" becomes "1" and the service starts. This
					// start path never calls saveInfo without validateData passing first.
					saveInfo();

					// The value returned by this call is ignored, so starting goes ahead whatever
					// it reports.
					Common.isGPSOpened(SetTruckActivity.this);

					btn_switch.setBackgroundResource(R.drawable.check_on);
					Common.editPre(SetTruckActivity.this, "setTruck", "IsOpen",
							"1");
					startService(new Intent(SetTruckActivity.this, TruckService.class));

					Common.alert(SetTruckActivity.this, "开始在后台自动搜索车源...");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_startplace:
			// The flag must be set before the picker opens, because onResume runs on return and
			// checks it to decide whether to overwrite this field.
			onChooseStartLocation = true;
			Intent intentstart = new Intent();
			intentstart.setClass(this, LocationActivity.class);
			intentstart.putExtra("type", "start");
			intentstart.putExtra("isSearch", "1");
			startActivity(intentstart);
			break;
		case R.id.et_endplace:
			onChooseEndLocation = true;
			Intent intentend = new Intent();
			intentend.setClass(this, LocationActivity.class);
			intentend.putExtra("type", "end");
			intentend.putExtra("isSearch", "1");
			startActivity(intentend);
			break;
		case R.id.et_trucktype:
			onChooseTruckType = true;
			Intent intentType = new Intent();
			intentType.setClass(this, CommonTypeActivity.class);
			intentType.putExtra("type", "truck");
			startActivity(intentType);
			break;

		case R.id.btn_switch:
			switchService();
			break;
		case R.id.btn_right:
			// Saving needs a valid distance and frequency. On failure validateData has already
			// shown the matching alert, so nothing is written.
			if (validateData()) {
				saveInfo();
				Common.alert(this, "恭喜您，保存成功");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Distance is checked first, then frequency. Each must parse as an integer greater than zero.
	 * A parse failure leaves the value at 0, so "", "abc" and "-5" are rejected and "10" passes.
	 * Only the first failing field gets an alert.
	 */
	public boolean validateData() {
		boolean flag = false;

		String str = et_distance.getText().toString();
		int distance = 0;
		try {
			distance = Integer.parseInt(str);
		} catch (Exception e) {
		}
		if (distance <= 0) {
			Common.alert(this, "请输入正确的搜索范围，以千米为单位");
		} else {
			str = et_pl.getText().toString();
			int pl = 0;
			try {
				pl = Integer.parseInt(str);
			} catch (Exception e) {
			}
			if (pl <= 0) {
				Common.alert(this, "请输入正确的搜索频率，以分钟为单位");
			} else {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Writes the display text and the node ids without checking them. Callers run validateData
	 * first, and the ids are whatever initSearch or loadInfo last set.
	 */
	public void saveInfo() {
		String startPlace = et_startplace.getText().toString();
		String endPlace = et_endplace.getText().toString();
		String truckType = et_trucktype.getText().toString();
		String keyWord = et_keyword.getText().toString();
		String distance = et_distance.getText().toString();
		String pl = et_pl.getText().toString();

		Common.editPre(this, "setTruck", "startPlace", startPlace);
		Common.editPre(this, "setTruck", "endPlace", endPlace);
		Common.editPre(this, "setTruck", "truckType", truckType);
		Common.editPre(this, "setTruck", "keyWord", keyWord);
		Common.editPre(this, "setTruck", "distance", distance);
		Common.editPre(this, "setTruck", "pl", pl);
		Common.editPre(this, "setTruck", "strStartPlaceNode", strStartPlaceNode);
		Common.editPre(this, "setTruck", "strEndPlaceNode", strEndPlaceNode);
		Common.editPre(this, "setTruck", "strTruckTypeNode", strTruckTypeNode);
	}

	/**
	 * Runs after initComponent, because it writes into the views found there. It restores the node
	 * ids as well, so a later save without new picks keeps the earlier ids.
	 */
	public void loadInfo() {
		et_startplace.setText(Common.getStringFromPre(this, "setTruck",
				"startPlace"));
		et_endplace.setText(Common
				.getStringFromPre(this, "setTruck", "endPlace"));
		et_trucktype.setText(Common.getStringFromPre(this, "setTruck",
				"truckType"));
		et_keyword.setText(Common
				.getStringFromPre(this, "setTruck", "keyWord"));
		et_distance.setText(Common.getStringFromPre(this, "setTruck",
				"distance"));
		et_pl.setText(Common.getStringFromPre(this, "setTruck", "pl"));

		strStartPlaceNode = Common.getStringFromPre(this, "setTruck",
				"strStartPlaceNode");
		strEndPlaceNode = Common.getStringFromPre(this, "setTruck",
				"strEndPlaceNode");
		strTruckTypeNode = Common.getStringFromPre(this, "setTruck",
				"strTruckTypeNode");

		if (Common.getStringFromPre(SetTruckActivity.this, "setTruck", "IsOpen").equals("1") && TruckService.isRunning()) {
			btn_switch.setBackgroundResource(R.drawable.check_on);
		} else {
			btn_switch.setBackgroundResource(R.drawable.check_off);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trucksearch);

		// initComponent must come before loadInfo, which writes into the views it finds.
		initPermisson();
		initComponent();
		loadInfo();
		// Runs after the stored values are loaded. The first onResume after onCreate has every
		// choose flag false, so initSearch overwrites none of the loaded fields.
		LocationModel.clear();
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		// initSearch must run before the flags are reset, or the picker results would never be
		// copied.
		initSearch();
		onChooseStartLocation = false;
		onChooseEndLocation = false;
		onChooseTruckType = false;

		super.onResume();
	}
}
