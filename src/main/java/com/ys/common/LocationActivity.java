/*
 * Lets the user pick a place in three steps (province, city, then district), each loaded from an
 * XML file in the app's databases folder and shown in a grid. The "type" extra decides which
 * static fields of LocationModel receive each pick: "start", "poiPlace" and "gsszdq" share the
 * Start fields, "end" uses the End fields and "comefrom" uses the ComeFrom fields. The flag field
 * records which level is on screen. Each tap stores the row, loads the next level filtered by the
 * tapped id, and a district tap closes the screen. The back key steps from cities back to
 * provinces, or clears the choice and leaves.
 */
package com.ys.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ys.DistanceActivity;
import com.ys.model.LocationModel;
import com.elmerix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class LocationActivity extends Activity {

	private TextView tv_title;

	private GridView gridview_location;

	private Button btnRight = null;

	private Button btn_back;

	/**
	 * Only initCity and initDistrict change it; initProvince leaves it alone, so any code that
	 * reloads provinces must reset it to 1 itself.
	 */
	private int flag = 1;// 1:省 2：市 3：区

	/**
	 * Rows of the level now shown, each a map with "id" and "name"; the click listener reads it by
	 * grid position, so it must match the adapter last set.
	 */
	private List<HashMap<String, String>> list;// 数据list

	/**
	 * Replaced by the "isSearch" extra in onCreate; only "1" makes the right-hand confirm button
	 * visible.
	 */
	private String isSearch = "0";

	private String type = "start";

	/**
	 * With a data directory of /data this gives /data/data/com.elmerix/databases/, where
	 * provinces.xml, cities.xml and districts.xml are read.
	 */
	private String areafile = "/data"
			+ Environment.getDataDirectory().getAbsolutePath()
			+ "/com.elmerix/databases/";// 手机存放xml路径

	/**
	 * 清除已选，通过判断flag，判断选择了哪一级
	 */
	private void ClearLocation() {
		// At city level this goes back to provinces instead of leaving. At province or district
		// level it clears the province and city fields for the current type and closes; district
		// fields are kept.
		if (flag == 2) {
			tv_title.setText("选择地名-省");
			initProvince();
			// initProvince does not touch flag, so it is reset here.
			flag = 1;
		} else if (type.equals("start") || type.equals("poiPlace") || type.equals("gsszdq")) {
			LocationModel.ProvinceName_Start = null;
			LocationModel.ProvinceId_Start = null;
			LocationModel.CityName_Start = null;
			LocationModel.CityId_Start = null;
			finish();
		} else if (type.equals("end")) {
			LocationModel.ProvinceName_End = null;
			LocationModel.ProvinceId_End = null;
			LocationModel.CityName_End = null;
			LocationModel.CityId_End = null;
			finish();
		} else if (type.equals("comefrom")) {
			LocationModel.ComeFrom_P = null;
			LocationModel.ComeFrom_C = null;
			LocationModel.ComeFromId_P = null;
			LocationModel.ComeFromId_C = null;
			finish();
		}
	}

	// 通过xml加载市级gridview
	private void initCity(String parid) {
		// The click listener reads this to treat the next tap as a city pick.
		flag = 2;
		try {
			String filename = areafile + "cities.xml";// XML路径
			File file = new File(filename);
			InputStream inputStream = new FileInputStream(file);
			// Keeps only City elements whose parent attribute equals parid, the province id just
			// tapped.
			list = XMLHelper.getList(inputStream, "Cities", "City", parid);
			// Each row's "name" fills item_location_name and its "id" fills item_location_id.
			SimpleAdapter adapter = new SimpleAdapter(this, list,
					R.layout.item_location, new String[] { "name", "id" },
					new int[] { R.id.item_location_name, R.id.item_location_id });
			gridview_location.setAdapter(adapter);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 设置标题栏
	private void initComponent() {
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText("选择地名-省");
		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setText("返回");
		// Both buttons just close the screen and keep whatever has already been written to
		// LocationModel.
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnRight = (Button) this.findViewById(R.id.btn_right);
		if (isSearch.equals("1")) {
			btnRight.setVisibility(View.VISIBLE);
		}
		btnRight.setText("确定");
		btnRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 通过xml加载区县级gridview
	private void initDistrict(String parid) {
		// The next tap is then treated as a district pick, which ends the flow.
		flag = 3;
		try {
			String filename = areafile + "districts.xml";// 手机存放区县表xml路径
			File file = new File(filename);
			InputStream inputStream = new FileInputStream(file);
			// parid is the tapped city's id, so only that city's districts are listed.
			list = XMLHelper.getList(inputStream, "Districts", "District", parid);
			SimpleAdapter adapter = new SimpleAdapter(this, list,
					R.layout.item_location, new String[] { "name", "id" },
					new int[] { R.id.item_location_name, R.id.item_location_id });
			gridview_location.setAdapter(adapter);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// 初始化gridview
	private void initLocationList() {
		gridview_location = (GridView) this.findViewById(R.id.gridview_location);
		// Provinces come first; flag is already 1 from its initializer.
		initProvince();
		gridview_location.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1,
					final int position, long id) {
				// 点击了市
				if (flag == 2) {
					tv_title.setText("选择地名-县");
					if (type.equals("start") || type.equals("poiPlace")) {
						// Appending "" turns a missing key into the text "null" rather than a null
						// reference.
						LocationModel.CityName_Start = list.get(position).get(
								"name")
								+ "";
						LocationModel.CityId_Start = list.get(position).get(
								"id")
								+ "";
					} else if (type.equals("end")) {
						LocationModel.CityName_End = list.get(position).get(
								"name")
								+ "";
						LocationModel.CityId_End = list.get(position).get("id")
								+ "";
					} else if (type.equals("comefrom")) {
						LocationModel.ComeFrom_C = list.get(position).get(
								"name")
								+ "";
						LocationModel.ComeFromId_C = list.get(position).get(
								"id")
								+ "";
					} else if (type.equals("gsszdq")) {
						LocationModel.CityName_Start = list.get(position).get(
								"name")
								+ "";
						LocationModel.CityId_Start = list.get(position).get(
								"id")
								+ "";
					}
					// The tapped city's id becomes the parent filter for the district list.
					initDistrict(list.get(position).get("id") + "");
				}
				// 点击了区县
				else if (flag == 3) {
					if (type.equals("start") || type.equals("poiPlace")) {
						LocationModel.DistrictName_Start = list.get(position)
								.get("name")
								+ "";
						LocationModel.DistrictId_Start = list.get(position)
								.get("id")
								+ "";

					} else if (type.equals("end")) {
						LocationModel.DistrictName_End = list.get(position).get(
								"name")
								+ "";
						LocationModel.DistrictId_End = list.get(position).get(
								"id")
								+ "";
					} else if (type.equals("comefrom")) {
						LocationModel.ComeFrom_D = list.get(position).get(
								"name")
								+ "";
						LocationModel.ComeFromId_D = list.get(position).get(
								"id")
								+ "";
					} else if (type.equals("gsszdq")) {
						LocationModel.DistrictName_Start = list.get(position)
								.get("name")
								+ "";
						LocationModel.DistrictId_Start = list.get(position)
								.get("id")
								+ "";
					}
					// A district is the last level, so the screen closes once it is stored.
					finish();
				}
				// 点击了省
				else if (flag == 1) {
					tv_title.setText("选择地名-市");
					if (type.equals("start") || type.equals("poiPlace")) {
						LocationModel.ProvinceName_Start = list
								.get(position).get("name")
								+ "";
						LocationModel.ProvinceId_Start = list.get(position).get(
								"id")
								+ "";
						// The "nearby" row that initProvince adds in poiPlace mode opens
						// DistanceActivity instead of acting as a province.
						if (type.equals("poiPlace")
								&& "nearby"
										.equals(LocationModel.ProvinceId_Start)) {
							Intent intent = new Intent(LocationActivity.this,
									DistanceActivity.class);
							startActivity(intent);
							finish();
						} 
					} else if (type.equals("end")) {
						LocationModel.ProvinceName_End = list.get(position)
								.get("name")
								+ "";
						LocationModel.ProvinceId_End = list.get(position).get(
								"id")
								+ "";
					} else if (type.equals("comefrom")) {
						LocationModel.ComeFrom_P = list.get(position).get(
								"name")
								+ "";
						LocationModel.ComeFromId_P = list.get(position).get(
								"id")
								+ "";
					} else if (type.equals("gsszdq")) {
						LocationModel.ProvinceName_Start = list
								.get(position).get("name")
								+ "";
						LocationModel.ProvinceId_Start = list.get(position).get(
								"id")
								+ "";
					}
					// The tapped province's id filters cities.xml to that province.
					initCity(list.get(position).get("id") + "");
				}

			}
		});
	}

	// 通过xml加载省级gridview
	private void initProvince() {
		try {
			String filename = areafile + "provinces.xml";
			File file = new File(filename);
			InputStream inputStream = new FileInputStream(file);
			list = XMLHelper.getList(inputStream, "Provinces", "Province", "");
			/*
			 * 附近搜索用
			 */
			if (type.equals("poiPlace")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", "nearby");
				map.put("name", "附近搜索");
				list.add(0, map);
			}
			SimpleAdapter adapter = new SimpleAdapter(this, list,
					R.layout.item_location, new String[] { "name", "id" },
					new int[] { R.id.item_location_name, R.id.item_location_id });
			gridview_location.setAdapter(adapter);
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.location);
		Bundle bundle = getIntent().getExtras();
		// "type" and "isSearch" must be present in the extras, because both are compared with
		// equals later on.
		type = bundle.getString("type");
		isSearch = bundle.getString("isSearch");
		/*
		 * 判断已选
		 */
		if (type.equals("start") || type.equals("poiPlace") || type.equals("gsszdq")) {
			LocationModel.clearStartP();
		} else if (type.equals("end")) {
			LocationModel.clearEndP();
		}
		initComponent();// 设置标题栏
		initLocationList();// 设置gridview
		// Registers the screen with the shared ScreenManager stack.
		ScreenManager.getScreenManager().pushActivity(this);// 加入Activity管理器
	}

	@Override
	protected void onDestroy() {
		// Asks the runtime for a collection before the normal teardown.
		System.gc();// 手动回收
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first event of a held key acts, so holding back does not step up several
			// levels.
			if (event.getRepeatCount() == 0) {
				ClearLocation();
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			break;
		}

		// Returning false reports every key, back included, as not handled here.
		return false;
	}

}
