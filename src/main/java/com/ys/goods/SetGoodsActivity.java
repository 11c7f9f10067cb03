/*
 * Settings screen for the automatic goods search: the user picks start and end places and a goods
 * type in separate picker screens, types a keyword, a search range in kilometres and a frequency
 * in minutes, then saves them or switches GoodsService on or off. Tapping a place or type field
 * sets an onChoose flag and opens the picker. On return, onResume runs initSearch, which copies
 * names and ids out of the static LocationModel and CommonTypeModel fields into the form, then
 * clears the flags. saveInfo and loadInfo move the form to and from the "setGoods" preferences,
 * whose "IsOpen" value, together with GoodsService.isRunning, decides the switch state.
 */
package com.ys.goods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

/**
 * 自动搜索货源设置
 */
public class SetGoodsActivity extends Activity implements View.OnClickListener {

	/**
	 * btn_right is the title-bar save button; its clicks go to onClick, which validates before
	 * saving.
	 */
	private Button btn_back,btn_right;
	private ImageButton btn_switch = null;// 开关

	/**
	 * Both permission flags are set together from the login state in initPermisson.
	 */
	private boolean p_call = false;// 是否拨打权限
	private boolean p_look_tel = false;// 是否查看联系方式权限

	private TextView tv_title;// 标题
	private EditText et_startplace, et_endplace, et_goodstype, et_keyword,
			et_distance,et_pl;// 起点、终点、分类、关键字、范围、频率、

	/**
	 * Ids of the most specific level picked, stored next to the display text; an empty string
	 * means no province was chosen.
	 */
	private String strStartPlaceNode, strEndPlaceNode, strGoodsTypeNode;// 起点节点、终点节点、分类节点

	/**
	 * Each flag is set when its field is tapped and cleared in onResume right after initSearch, so
	 * on return only the field just picked is overwritten and the others keep their loaded text.
	 */
	private boolean onChooseStartLocation = false;// 是否选择了起点
	private boolean onChooseEndLocation = false;// 是否选择了终点
	private boolean onChooseGoodsType = false;// 是否选择了货源类型

	/**
	 * Must run before loadInfo, which writes into the views bound here; the place and type fields
	 * open pickers on click instead of relying on typed input.
	 */
	private void initComponent() {
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText("自动搜索货源设置");
		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setText(this.getString(R.string.str_back));
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SetGoodsActivity.this.finish();
			}
		});
		
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setText("保存");
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.VISIBLE);

		et_startplace = (EditText) this.findViewById(R.id.et_startplace);
		et_startplace.setOnClickListener(this);
		et_endplace = (EditText) this.findViewById(R.id.et_endplace);
		et_endplace.setOnClickListener(this);
		et_goodstype = (EditText) this.findViewById(R.id.et_goodstype);
		et_goodstype.setOnClickListener(this);
		et_keyword = (EditText) this.findViewById(R.id.et_keyword);
		et_distance = (EditText) this.findViewById(R.id.et_distance);
		et_pl = (EditText) this.findViewById(R.id.et_pl);

		btn_switch = (ImageButton) findViewById(R.id.btn_switch);
		btn_switch.setOnClickListener(this);
	}

	/**
	 * Both flags are true only when Common.isLogin reports a login.
	 */
	private void initPermisson() {
		if (Common.isLogin(this)) {
			p_look_tel = true;
			p_call = true;
		}else{
			p_look_tel = false;
			p_call = false;
		}
	}

	/**
	 * Chooses the most specific non-empty level. For example, province "A" with city "B" and an
	 * empty district shows "AB" with CityId_Start, while a non-empty district joins all three
	 * names and uses the district id even when the city is empty. An empty province clears the
	 * field whatever the lower levels hold.
	 */
	private void initSearch() {

		if (onChooseStartLocation) {
			if (LocationModel.ProvinceName_Start == null
					|| LocationModel.ProvinceName_Start.equals("")) {
				et_startplace.setText("");
				strStartPlaceNode = "";
			} else if (LocationModel.DistrictName_Start == null
					|| LocationModel.DistrictName_Start.equals("")) {
				if (LocationModel.CityName_Start == null
						|| LocationModel.CityName_Start.equals("")) {
					et_startplace.setText(LocationModel.ProvinceName_Start);
					strStartPlaceNode = LocationModel.ProvinceId_Start;
				} else {
					et_startplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.CityName_Start);
					strStartPlaceNode = LocationModel.CityId_Start;
				}
			} else {
				et_startplace.setText(LocationModel.ProvinceName_Start
						+ LocationModel.CityName_Start
						+ LocationModel.DistrictName_Start);
				strStartPlaceNode = LocationModel.DistrictId_Start;
			}
		}

		// Same rules as the start block, applied to the _End fields.
		if (onChooseEndLocation) {
			if (LocationModel.ProvinceName_End == null
					|| LocationModel.ProvinceName_End.equals("")) {
				et_endplace.setText("");
				strEndPlaceNode = "";
			} else if (LocationModel.DistrictName_End == null
					|| LocationModel.DistrictName_End.equals("")) {
				if (LocationModel.CityName_End == null
						|| LocationModel.CityName_End.equals("")) {
					et_endplace.setText(LocationModel.ProvinceName_End);
					strEndPlaceNode = LocationModel.ProvinceId_End;
				} else {
					et_endplace.setText(LocationModel.ProvinceName_End
							+ LocationModel.CityName_End);
					strEndPlaceNode = LocationModel.CityId_End;
				}
			} else {
				et_endplace.setText(LocationModel.ProvinceName_End
						+ LocationModel.CityName_End
						+ LocationModel.DistrictName_End);
				strEndPlaceNode = LocationModel.DistrictId_End;
			}
		}

		// Only a null name clears the field; an empty name is shown as it is, with its id.
		if (onChooseGoodsType) {
			if (CommonTypeModel.GoodsTypeName == null) {
				et_goodstype.setText("");
				strGoodsTypeNode = "";
			} else {
				et_goodstype.setText(CommonTypeModel.GoodsTypeName);
				strGoodsTypeNode = CommonTypeModel.GoodsTypeId;
			}
		}
	}

	/**
	 * The outer test lets a stored "1" with a running service through without calling
	 * validateData. Otherwise the inputs must pass before anything happens.
	 */
	private void switchService() {
		if (Common.getStringFromPre(this, "setGoods", "IsOpen").equals("1") && GoodsService.isRunning() || validateData()) {
			// Turning off needs both the stored "1" and a running service. If the flag says open
			// but the service has stopped, a valid form takes the start branch and restarts it.
			if (Common.getStringFromPre(this, "setGoods", "IsOpen").equals("1") && GoodsService.isRunning()) {
				// 已经开启为了关闭
				btn_switch.setBackgroundResource(R.drawable.check_off);

				// Resetting the flag to "0" makes loadInfo and the next tap treat the service as
				// off.
				Common.editPre(this, "setGoods", "IsOpen", "0");

				Intent shutdownIntent = new Intent(SetGoodsActivity.this,GoodsService.class);
				stopService(shutdownIntent);

				Common.alert(this, "自动搜索货源功能已关闭");
			} else {
				// 开启
				if (!HttpUtil.isNetworkAvailable(this)) {
					// The network and login checks return before saveInfo, so a failure leaves the
					// preferences and the switch image unchanged.
					Common.alert(this, "对不起，网络不可用");
					return;
				}
				if (!Common.isLogin(this)) {
					Common.alert(this,"对不起，您未登录");
					return;
				}
				// The settings are stored before the flag and startService, so the preferences
				// already hold the current form when the service is started.
				saveInfo();
				// 判断GPS是否过开启
				Common.isGPSOpened(this);

				btn_switch.setBackgroundResource(R.drawable.check_on);

				Common.editPre(this, "setGoods", "IsOpen", "1");

				Intent startIntent = new Intent(SetGoodsActivity.this,GoodsService.class);
				startService(startIntent);

				Common.alert(this, "开始在后台自动搜索货源...");
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_startplace:
			// The flag is set before the picker opens, so the onResume that follows the return
			// applies its result.
			onChooseStartLocation = true;
			Intent intent_start = new Intent();
			intent_start.setClass(this, LocationActivity.class);
			intent_start.putExtra("type", "start");
			// Both place pickers get "isSearch" = "1"; the goods-type picker gets only a "type"
			// extra.
			intent_start.putExtra("isSearch", "1");
			this.startActivity(intent_start);
			break;
		case R.id.et_endplace:
			onChooseEndLocation = true;
			Intent intent_end = new Intent();
			intent_end.setClass(this, LocationActivity.class);
			intent_end.putExtra("type", "end");
			intent_end.putExtra("isSearch", "1");
			this.startActivity(intent_end);
			break;
		case R.id.et_goodstype:
			onChooseGoodsType = true;
			Intent intent_goods = new Intent();
			intent_goods.setClass(this, CommonTypeActivity.class);
			intent_goods.putExtra("type", "goods");
			this.startActivity(intent_goods);
			break;
		case R.id.btn_switch:
			switchService();
			break;
		case R.id.btn_right:
			//保存
			if(validateData()){
				saveInfo();
				Common.alert(this,"恭喜您，保存成功");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Parses each field with Integer.parseInt; empty, non-numeric or out-of-int-range text throws
	 * and becomes 0. Any value of 0 or less raises an alert and returns false at once. For
	 * example, "abc" gives 0 and fails, "-3" fails, and "15" passes. Range is checked before
	 * frequency, so at most one alert is shown.
	 */
	public boolean validateData() {
		boolean cando = false;

		int distance = 0;
		try {
			distance = Integer.parseInt(et_distance.getText().toString());
		} catch (Exception ex) {
			distance = 0;
		}
		if (distance <= 0) {
			Common.alert(this, "请输入正确的搜索范围，以千米为单位");
			return cando;
		}

		// The same variable is reused for the frequency field.
		distance = 0;
		try {
			distance = Integer.parseInt(et_pl.getText().toString());
		} catch (Exception ex) {
			distance = 0;
		}
		if (distance <= 0) {
			Common.alert(this, "请输入正确的搜索频率，以分钟为单位");
			return cando;
		}

		cando = true;
		return cando;
	}

	/**
	 * Writes the raw field texts without checking them; the text and node ids are stored
	 * separately, so loadInfo can restore both without opening the pickers again.
	 */
	public void saveInfo() {
		String startPlace = et_startplace.getText().toString();
		String endPlace = et_endplace.getText().toString();
		String goodsType = et_goodstype.getText().toString();
		String keyWord = et_keyword.getText().toString();
		String distance = et_distance.getText().toString();
		String pl = et_pl.getText().toString();

		Common.editPre(this, "setGoods", "startPlace", startPlace);
		Common.editPre(this, "setGoods", "endPlace", endPlace);
		Common.editPre(this, "setGoods", "goodsType", goodsType);
		Common.editPre(this, "setGoods", "keyWord", keyWord);
		Common.editPre(this, "setGoods", "distance", distance);
		Common.editPre(this, "setGoods", "pl", pl);
		Common.editPre(this, "setGoods", "strStartPlaceNode",strStartPlaceNode);
		Common.editPre(this, "setGoods", "strEndPlaceNode", strEndPlaceNode);
		Common.editPre(this, "setGoods", "strGoodsTypeNode",strGoodsTypeNode);
	}

	public void loadInfo() {
		String startPlace = Common.getStringFromPre(this, "setGoods","startPlace");
		String endPlace = Common.getStringFromPre(this, "setGoods","endPlace");
		String goodsType = Common.getStringFromPre(this, "setGoods","goodsType");
		String keyWord = Common.getStringFromPre(this, "setGoods","keyWord");
		String distance = Common.getStringFromPre(this, "setGoods","distance");
		String pl = Common.getStringFromPre(this, "setGoods","pl");

		et_startplace.setText(startPlace);
		et_endplace.setText(endPlace);
		et_goodstype.setText(goodsType);
		et_keyword.setText(keyWord);
		et_distance.setText(distance);
		et_pl.setText(pl);
		
		// Node ids come from the preferences because the loaded texts alone cannot rebuild them.
		strStartPlaceNode = Common.getStringFromPre(this, "setGoods","strStartPlaceNode");
		strEndPlaceNode = Common.getStringFromPre(this, "setGoods","strEndPlaceNode");
		strGoodsTypeNode = Common.getStringFromPre(this, "setGoods","strGoodsTypeNode");
		
		// This is the same test switchService uses for its off branch, so the image matches what
		// the next tap will do.
		if(Common.getStringFromPre(this, "setGoods", "IsOpen").equals("1") && GoodsService.isRunning()			){
			btn_switch.setBackgroundResource(R.drawable.check_on);
		}else{
			btn_switch.setBackgroundResource(R.drawable.check_off);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodssearch);
		// Order matters: views exist before loadInfo fills them, and LocationModel is cleared
		// afterwards so that old picks cannot reach initSearch. The first onResume changes nothing
		// because all flags start false.
		initPermisson();
		initComponent();
		loadInfo();
		LocationModel.clear();// 所搜区域每次清空
	}

	@Override
	protected void onDestroy() {
		// Only asks the VM to collect garbage; the VM may ignore it.
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// initSearch must run before the flags are reset; swapping the two would drop the picker
		// result.
		initSearch();

		onChooseStartLocation = false;
		onChooseEndLocation = false;
		onChooseGoodsType = false;
		super.onResume();
	}

}
