/*
 * Shows a paged list of truck listings fetched from the server, filtered by start place, end
 * place, truck type, keyword and distance. The place and type fields open picker screens that
 * store their choice in static models (LocationModel, CommonTypeModel), and onResume copies that
 * choice into the fields and node ids through initSearch. getTruckList turns the filters into
 * request parameters and runs AsyncTruckList, which posts them, reads the total from the first
 * JSON element and appends the trucks to truckList behind ListAdapter. Pull-to-refresh and
 * load-more both request the next page until the list size equals that total. initMap keeps the
 * shared map manager running so the latest coordinates reach LocationInfo, and a search copies
 * them from there.
 */
package com.ys.truck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.ys.activity.YsApplication;
import com.ys.common.Common;
import com.ys.common.CommonTypeActivity;
import com.ys.common.LocationActivity;
import com.ys.common.ScreenManager;
import com.ys.common.XListView;
import com.ys.common.XListView.IXListViewListener;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationInfo;
import com.ys.model.LocationModel;
import com.ys.model.Truck;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TruckListActivity extends Activity implements OnClickListener,
		IXListViewListener {

	private Button btn_back = null;
	private Button btn_right = null;
	private Button btn_search = null;
	/**
	 * Total number of matches reported by the server in the first response element; the pull
	 * handlers compare it with truckList.size() to decide whether another page exists.
	 */
	private int counts = 0;
	private TextView tv_title = null;
	// 起点
	private EditText et_startplace = null;
	// 终点
	private EditText et_endplace = null;
	// 车型
	private EditText et_trucktype = null;
	// 关键字
	private EditText et_keyword;
	// 距离
	private EditText et_distance;
	private ListAdapter listAdapter = null;
	/**
	 * The single backing list of ListAdapter; pages are appended to it, and it is emptied only
	 * when the search button is pressed.
	 */
	private List<Truck> truckList = null;
	private ViewHolder viewHolder = null;
	private ProgressDialog pdialog = null;
	/**
	 * One past the last visible row, kept up to date by the scroll listener; after a load-more the
	 * list is scrolled to lastItem - 1. For example, firstVisibleItem 8 with 3 visible rows gives
	 * 11, so row 10 is selected.
	 */
	private int lastItem = 0;
	private XListView listview;
	private PopupWindow vipPop = null;
	private View viewPop = null;
	private ImageButton imgbtn_vipcall = null;
	private TextView tv_viptel = null;
	/**
	 * Set by onLoadMore and read and cleared by onPostExecute, so only footer loads restore the
	 * scroll position.
	 */
	boolean pullLoading = false;
	/**
	 * Each onChoose flag is set when its picker is opened and is cleared in onResume, so only the
	 * picker just closed overwrites its field. toSet asks the next getTruckList call to take a
	 * fresh copy of the LocationInfo coordinates.
	 */
	private boolean onChooseStartLocation = false, onChooseEndLocation = false,
			onChooseTruckType = false, fromAutoSearch = false, toSet = false;
	/**
	 * Server ids of the chosen places and truck type; an empty string means that filter is not
	 * sent.
	 */
	private String strStartPlaceNode = "";
	private String strEndPlaceNode = "";
	private String strTruckTypeNode = "";

	/**
	 * Position used by the distance filter, filled either from intent extras or from LocationInfo
	 * on search; a value of zero or below is treated as unknown.
	 */
	private double longitude = 0, latitude = 0;
	/**
	 * Handles no message codes; its job is to post the pull-to-refresh runnables onto the main
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};
	/**
	 * Both flags follow the login state read in initPermisson. p_look_tel decides whether row
	 * phone numbers are masked, and p_call decides whether the call button dials or opens the
	 * popup.
	 */
	private boolean p_call = false;
	private boolean p_look_tel = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trucklist);
		// Must run before any row is bound, because getView reads the permission flags.
		initPermisson();
		// Created before the adapter, so getCount and getView always have a list to read.
		truckList = new ArrayList<Truck>();

		listview = (XListView) findViewById(R.id.listview_truck);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		listAdapter = new ListAdapter();
		initMap();
		// The input fields must exist before initQuery writes the auto-search values into them.
		initComponent();

		LocationModel.clear();
		initListView();

		if (getIntent().getExtras() != null) {
			fromAutoSearch = getIntent().getExtras().getBoolean("fromAutoSearch");
		}
		// An auto-search launch fills the filters from the intent and keeps only one such screen
		// alive. It finishes the instance already registered in the application and registers this
		// one, and onDestroy removes the registration again.
		if (fromAutoSearch) {
			initQuery();
			YsApplication app = (YsApplication) getApplication();
			if (app.truckListActivity != null) {
				app.truckListActivity.finish();
			}
			app.truckListActivity = this;
		}
		// The first page is requested only when the network is available; otherwise the list stays
		// empty until a search or a pull.
		if (Common.networkIsAvaiable(this))
			getTruckList(1);
		ScreenManager.getScreenManager().pushActivity(this);
	}
	private MKLocationManager mLocationManager = null;
	LocationListener mLocationListener = null;

	/**
	 * The map manager is created once and shared through the application, with useCount counting
	 * the screens that use it; onDestroy decrements the count and stops the manager at zero. The
	 * listener writes each fix into the static LocationInfo, and this screen reads that only when
	 * toSet is set.
	 */
	public void initMap() {
		YsApplication mApplication = (YsApplication) getApplication();
		if (mApplication.mBMapMan == null) {
			mApplication.mBMapMan = new BMapManager(getApplication());
			mApplication.mBMapMan.init(mApplication.mStrKey, new YsApplication.MyGeneralListener());
		}
		mApplication.useCount++;
		mApplication.mBMapMan.start();
		mLocationManager = mApplication.mBMapMan.getLocationManager();
		mApplication.mBMapMan.getLocationManager().enableProvider(0);
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					LocationInfo.Longitude = location.getLongitude();
					LocationInfo.Latitude = location.getLatitude();
				}
			}
		};
		mLocationManager.requestLocationUpdates(mLocationListener);
	}

	/**
	 * The place and type fields respond to clicks and open pickers, while keyword and distance are
	 * typed in. The soft keyboard is kept hidden when the screen opens.
	 */
	private void initComponent() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("车源列表");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.str_back));
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TruckListActivity.this.finish();
			}
		});

		et_startplace = (EditText) findViewById(R.id.et_startplace);
		et_startplace.setOnClickListener(this);
		et_endplace = (EditText) findViewById(R.id.et_endplace);
		et_endplace.setOnClickListener(this);
		et_trucktype = (EditText) findViewById(R.id.et_trucktype);
		et_trucktype.setOnClickListener(this);
		et_keyword = (EditText) findViewById(R.id.et_keyword);
		et_distance = (EditText) findViewById(R.id.et_distance);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.VISIBLE);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Permissions are decided once in onCreate from the login state and are not rechecked on
	 * resume.
	 */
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
	 * For each picker just used, the field shows the most specific level that was chosen, and the
	 * matching id becomes the node. For example, province "A" and city "B" with an empty district
	 * show "AB" and take CityId_Start. If no province was chosen, the field and its node are
	 * cleared.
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
			// Only null counts as no type here, unlike the place checks, which also treat an empty
			// name as no choice.
			if (CommonTypeModel.TruckTypeName != null) {
				et_trucktype.setText(CommonTypeModel.TruckTypeName);
				strTruckTypeNode = CommonTypeModel.TruckTypeId;
			} else {
				et_trucktype.setText("");
				strTruckTypeNode = "";
			}
		}
	}

	/**
	 * Builds a search request whose filters are joined into one WhereClause string that starts
	 * with "1=1". A filter is added only when its field shows text, but the value used is the
	 * stored node id. The result is handled by AsyncTruckList in the same way as getTruckList.
	 */
	public void getTruckList2(int nowpage) {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();

			String service = "truck.do?action=search";
			service = HttpUtil.getBaseUrl(this) + "yswl/" + service;
			params.put("url", service);
			params.put("OrderBy", "editdate desc");
			// Server pages start at zero while nowpage starts at one, so page 1 is sent as "0".
			params.put("PageIndex", String.valueOf(nowpage - 1));
			params.put("PageSize", getString(R.string.str_pagesize));
			StringBuilder strWhere = new StringBuilder();
			strWhere.append("1=1");
			if (!et_startplace.getText().toString().equals(""))
				strWhere.append(" and Fromarea like '%" + strStartPlaceNode
						+ "%'");
			if (!et_endplace.getText().toString().equals(""))
				strWhere.append(" and Toarea like '%" + strEndPlaceNode + "%'");
			if (!et_trucktype.getText().toString().equals(""))
				strWhere.append(" and catid=" + strTruckTypeNode);
			params.put("WhereClause", strWhere.toString());

			new AsyncTruckList().execute(params);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Builds the autoSearch request. Only non-empty filters are included, and "type" is always
	 * "1".
	 */
	public void getTruckList(int nowpage) {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			String service = "truck.do?action=autoSearch";
			service = HttpUtil.getBaseUrl(this) + "yswl/" + service;
			params.put("url", service);
			params.put("PageIndex", String.valueOf(nowpage - 1));
			params.put("PageSize", getString(R.string.str_pagesize));
			// Coordinates are copied only on the first request after the search button. Later
			// pages keep the same position as page 1, even if LocationInfo has changed since.
			if (toSet) {
				longitude = LocationInfo.Longitude;
				latitude = LocationInfo.Latitude;
				toSet = false;
			}
			params.put("type", "1");
			if (!strStartPlaceNode.equals("")) {
				params.put("strStartPlaceNode", strStartPlaceNode);
			}
			if (!"".equals(strEndPlaceNode)) {
				params.put("strEndPlaceNode", strEndPlaceNode);
			}
			if (!"".equals(strTruckTypeNode)) {
				params.put("strTruckTypeNode", strTruckTypeNode);
			}
			if (!"".equals(et_keyword.getText().toString())) {
				params.put("keyWord", et_keyword.getText().toString());
			}
			// The distance is sent even when no position is known; in that case the coordinates
			// are left out and the user is alerted.
			if (!"".equals(et_distance.getText().toString())) {
				params.put("distance", et_distance.getText().toString());
				if (latitude <= 0 || longitude <= 0) {
					Common.alert(this, "未获取您的位置,暂不根据距离搜索");
				} else {
					params.put("latitude", String.valueOf(latitude));
					params.put("longitude", String.valueOf(longitude));
				}
			}
			new AsyncTruckList().execute(params);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Subtracting one from the clicked position gives the truckList index, so row 1 opens the
	 * first truck. The permission flags are passed on as the strings "true" or "false".
	 */
	public void initListView() {
		listview.setAdapter(listAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(TruckListActivity.this,
						TruckDetailActivity.class);
				intent.putExtra("type", "truck");
				intent.putExtra("id", truckList.get(position - 1).getTruckId());
				intent.putExtra("LicenseNumber", truckList.get(position - 1)
						.getLicenseNumber());
				intent.putExtra("look", String.valueOf(p_look_tel));
				intent.putExtra("call", String.valueOf(p_call));
				intent.putExtra("touserid",
						truckList.get(position - 1).getToUserId());
				startActivity(intent);
			}
		});
		listview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
	}

	/**
	 * Each picker case sets its flag before starting the picker, so onResume applies that picker's
	 * result when the user returns.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_startplace:
			onChooseStartLocation = true;
			Intent intentstart = new Intent();
			intentstart.setClass(TruckListActivity.this,
					LocationActivity.class);
			intentstart.putExtra("type", "start");
			intentstart.putExtra("isSearch", "1");
			startActivity(intentstart);
			break;
		case R.id.et_endplace:
			onChooseEndLocation = true;
			Intent intentend = new Intent();
			intentend.setClass(TruckListActivity.this, LocationActivity.class);
			intentend.putExtra("type", "end");
			intentend.putExtra("isSearch", "1");
			startActivity(intentend);
			break;
		case R.id.et_trucktype:
			onChooseTruckType = true;
			Intent intentType = new Intent();
			intentType.setClass(TruckListActivity.this,
					CommonTypeActivity.class);
			intentType.putExtra("type", "truck");
			startActivity(intentType);
			break;
		case R.id.btn_search:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btn_search.getApplicationWindowToken(),
					0);
			// Old rows are cleared and the adapter notified before the request, so stale results
			// never mix with page 1 of the new search.
			truckList.clear();
			listAdapter.notifyDataSetChanged();
			nowpage = 1;
			toSet = true;
			getTruckList(nowpage);
			break;
		case R.id.btn_right:
			Intent addIntent = new Intent();
			addIntent.setClass(TruckListActivity.this, AddTruckActivity.class);
			startActivity(addIntent);
			break;
		// This button exists only after showPop has inflated the popup, and it dials the number
		// shown there.
		case R.id.imgbtn_vipcall:
			Common.Call(this,String.valueOf(tv_viptel.getText()));
			break;
		}
	}

	/**
	 * Copies the auto-search extras into the fields and node ids, using "" for any missing or
	 * empty value. Coordinates that are missing or cannot be parsed become 0, which getTruckList
	 * treats as an unknown position. It reads getExtras() without a null check, so it relies on
	 * onCreate calling it only when fromAutoSearch came from those extras.
	 */
	public void initQuery() {
		Intent intent = getIntent();
		String startPlace = intent.getExtras().getString("startPlace");
		String endPlace = intent.getExtras().getString("endPlace");
		String truckType = intent.getExtras().getString("truckType");
		String strStartPlaceNode = intent.getExtras().getString(
				"strStartPlaceNode");
		String strEndPlaceNode = intent.getExtras().getString("strEndPlaceNode");
		String strTruckTypeNode = intent.getExtras().getString(
				"strTruckTypeNode");
		String keyWord = intent.getExtras().getString("keyWord");
		String distance = intent.getExtras().getString("distance");

		if (Util.isEmpty(startPlace))
			startPlace = "";
		et_startplace.setText(startPlace);
		if (Util.isEmpty(endPlace))
			endPlace = "";
		et_endplace.setText(endPlace);
		if (Util.isEmpty(truckType))
			truckType = "";
		et_trucktype.setText(truckType);
		if (Util.isEmpty(strStartPlaceNode))
			strStartPlaceNode = "";
		this.strStartPlaceNode = strStartPlaceNode;
		if (Util.isEmpty(strEndPlaceNode))
			strEndPlaceNode = "";
		this.strEndPlaceNode = strEndPlaceNode;
		if (Util.isEmpty(strTruckTypeNode))
			strTruckTypeNode = "";
		this.strTruckTypeNode = strTruckTypeNode;
		if (Util.isEmpty(keyWord))
			keyWord = "";
		et_keyword.setText(keyWord);
		if (Util.isEmpty(distance))
			distance = "";
		et_distance.setText(distance);
		String tmp = intent.getExtras().getString("longitude");
		if (Util.isEmpty(tmp)) {
			tmp = "0";
		}
		try {
			longitude = Double.parseDouble(tmp);
		} catch (Exception e) {
			longitude = 0;
		}
		tmp = intent.getExtras().getString("latitude");
		if (Util.isEmpty(tmp)) {
			tmp = "0";
		}
		try {
			latitude = Double.parseDouble(tmp);
		} catch (Exception e) {
			latitude = 0;
		}
	}

	/**
	 * Releases this screen's hold on the shared map manager, which is stopped only when the last
	 * user is gone. The application slot is cleared only if it still points here. A newer instance
	 * registers itself after finishing this one, and its registration must not be removed by this
	 * later onDestroy.
	 */
	@Override
	protected void onDestroy() {
		YsApplication app = (YsApplication) getApplication();
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		app.useCount--;
		if (app.useCount <= 0) {
			app.mBMapMan.stop();
		}
		if (fromAutoSearch && app.truckListActivity == this) {
			app.truckListActivity = null;
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Applies the picker results first and then clears all flags, so returning from the detail or
	 * add screens leaves the filters unchanged.
	 */
	@Override
	protected void onResume() {
		initSearch();
		onChooseStartLocation = false;
		onChooseEndLocation = false;
		onChooseTruckType = false;
		super.onResume();
	}

	/**
	 * Shown when the user may not call, sized from resource values scaled by
	 * Common.getCalculateSize. Tapping the popup view dismisses it, and its call button is routed
	 * to this activity's onClick. The background drawable lets the focusable popup be closed by
	 * outside touches and the back key.
	 */
	public void showPop() {
		viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		vipPop = new PopupWindow(
				viewPop,
				Common.getCalculateSize(this,
						Integer.parseInt(getString(R.string.vippop_width))),
				Common.getCalculateSize(this,
						Integer.parseInt(getString(R.string.vippop_height))),
				true);

		viewPop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (vipPop.isShowing()) {
					vipPop.dismiss();
				}
			}
		});

		imgbtn_vipcall = (ImageButton) viewPop.findViewById(R.id.imgbtn_vipcall);
		imgbtn_vipcall.setOnClickListener(this);
		tv_viptel = (TextView) viewPop.findViewById(R.id.tv_viptel);

		vipPop.setBackgroundDrawable(new BitmapDrawable());
		vipPop.showAtLocation((View) this.findViewById(R.id.layout), Gravity.BOTTOM, 0,
				0);
	}

	/**
	 * Runs the POST off the main thread. onPreExecute shows the loading dialog, and onPostExecute,
	 * on the main thread, parses the body and updates the list.
	 */
	private class AsyncTruckList extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String body = null;
			try {
				body = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return body;
		}

		protected void onPostExecute(String body) {
			if (pdialog.isShowing()) {
				pdialog.dismiss();
			}
			if (HttpUtil.getHttp_error().equals(body)) {
				// A failed request moves the page counter back, so the next pull asks for the same
				// page again.
				nowpage--;// 请求失败，页码退回，下次重新请求这一页
				Common.alert(TruckListActivity.this, "查询数据出错");
			} else {
				try {
					JSONArray array = new JSONArray(body);
					// An empty array adds nothing and leaves counts unchanged.
					if (array.length() > 0) {
						handler.sendEmptyMessage(0);
						// the first element carries the total count, the rest are trucks
						JSONObject object = array.getJSONObject(0);
						counts = object.getInt("dataLength");
						// Starts at 1 because element 0 holds only dataLength. An array of 11
						// elements therefore appends 10 trucks. The phone number comes from
						// "standard" and the type name from "catid".
						for (int i = 1; i < array.length(); i++) {
							JSONObject trData = array.getJSONObject(i);
							Truck truckInfo = new Truck();
							truckInfo.setTruckId(trData.getString("itemid"));
							truckInfo.setTruckTitle(trData.getString("title"));
							truckInfo.setStartPlace(trData
									.getString("fromarea"));
							truckInfo.setEndPlace(trData.getString("toarea"));
							truckInfo.setMobileNumber(trData
									.getString("standard"));
							truckInfo.setTruckTypeName(trData
									.getString("catid"));
							truckInfo.setRelaseTime(trData
									.getString("editdate"));
							truckList.add(truckInfo);

						}
						if (listAdapter != null && listview != null) {
							listview.setAdapter(listAdapter);
							listAdapter.notifyDataSetChanged();
							if (pullLoading) {
								listview.setSelection(lastItem - 1);
								pullLoading = false;
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			pdialog = Common
					.showLoadingDialog(TruckListActivity.this);
			pdialog.show();
		}
	}

	/**
	 * Reads truckList directly, so any change to that list must be followed by
	 * notifyDataSetChanged; the item id is simply the position.
	 */
	private class ListAdapter extends BaseAdapter {
		public ListAdapter() {
		}

		public int getCount() {
			if (truckList != null)
				;
			return truckList.size();
		}

		public Object getItem(int position) {
			return truckList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row brings back its holder through the view tag, and a new row inflates
			// item_truck and stores a fresh holder on it.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater()
						.inflate(R.layout.item_truck, null);
				viewHolder.tv_truck_title = (TextView) convertView
						.findViewById(R.id.tv_truck_title);
				viewHolder.tv_truck_type = (TextView) convertView
						.findViewById(R.id.tv_truck_type);
				viewHolder.tv_truck_path = (TextView) convertView
						.findViewById(R.id.tv_truck_path);
				viewHolder.tv_truck_mobile = (TextView) convertView
						.findViewById(R.id.tv_truck_mobile);
				viewHolder.tv_truck_relasetime = (TextView) convertView
						.findViewById(R.id.tv_truck_relasetime);
				viewHolder.imgBtn_call = (ImageView) convertView
						.findViewById(R.id.imgBtn_call);
				convertView.setTag(viewHolder);
			}

			try {
				viewHolder.tv_truck_title.setText(truckList.get(position)
						.getTruckTitle().trim());
				viewHolder.tv_truck_type.setText("["
						+ truckList.get(position).getTruckTypeName().trim()
						+ "]");
				viewHolder.tv_truck_path.setText(truckList.get(position)
						.getStartPlace().trim()
						+ "→"
						+ truckList.get(position).getEndPlace().trim());
				viewHolder.tv_truck_relasetime.setText(truckList.get(position)
						.getRelaseTime());
				// Without the look permission the number is passed through Common.SetAsterisk
				// before it is shown.
				if (!p_look_tel) {
					viewHolder.tv_truck_mobile.setText("["+Common.SetAsterisk(truckList.get(position).getMobileNumber()) + "]");
				} else {
					viewHolder.tv_truck_mobile.setText("["+truckList.get(position).getMobileNumber() + "]");
				}

				// The listener is set again on every bind because recycled rows move between
				// positions, and each listener captures the final position of its row.
				viewHolder.imgBtn_call
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (!p_call) {
									showPop();
								} else {
									// A mobile number of "0" is treated as having no number and
									// shows an error instead of dialing.
									if (!truckList
											.get(position)
											.getMobileNumber()
											.equals(String.valueOf(0))) {
										
										Common.Call(TruckListActivity.this, truckList.get(position).getMobileNumber());
									} else {
										Common.alert(TruckListActivity.this, getString(R.string.error_call));
									}
								}
							}
						});
			} catch (Exception ex) {
				// Any failure while binding, such as a null text field reaching trim, is printed,
				// and the row is returned only partly filled.
				System.out.println("*****getView*****" + ex.getMessage());
			}
			return convertView;
		}
	}

	public final class ViewHolder {
		TextView tv_truck_title;
		TextView tv_truck_type;
		TextView tv_truck_path;
		TextView tv_truck_mobile;
		TextView tv_truck_relasetime;
		ImageView imgBtn_call;

		void clear() {
			this.tv_truck_title = null;
			this.tv_truck_type = null;
			this.tv_truck_path = null;
			this.tv_truck_mobile = null;
			this.imgBtn_call = null;
		}
	}

	/**
	 * One-based page last requested. It is raised before each pull request, lowered again on a
	 * failed response and reset to 1 by the search button.
	 */
	private int nowpage = 1;

	/**
	 * Ends both the header and the footer animation, whichever one started, and stamps the refresh
	 * time.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(new Date().toLocaleString());
	}

	/**
	 * Pulling down loads the next page rather than reloading the first one, and it does not
	 * restore the scroll position. For example, with 10 per page and counts 25, it stops with an
	 * alert once three pages have filled the list to 25.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (truckList.size() != counts) {
					nowpage = nowpage + 1;
					getTruckList(nowpage);
				} else {
					Common.alert(TruckListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}

	/**
	 * Sets pullLoading so that onPostExecute restores the scroll position. The flag is cleared
	 * right away when there is nothing more to load.
	 */
	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullLoading = true;
				if (truckList.size() != counts) {
					nowpage = nowpage + 1;
					getTruckList(nowpage);
				} else {
					pullLoading = false;
					Common.alert(TruckListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}
}
