/*
 * Shows a paged, searchable list of freight listings fetched from a server, with filters for start
 * place, end place, goods type, keyword and distance. onCreate starts Baidu location updates, sets
 * permissions, views and the list, may copy a query from the launching intent, and then requests
 * page 1. getGoodsList builds a parameter map and hands it to AsyncGoodsList, whose onPostExecute
 * appends the parsed rows to goodsList, which ListAdapter renders. Picker screens leave their
 * choice in static fields of LocationModel and CommonTypeModel, and onResume copies in only the
 * choice from the picker the user just opened. Paging depends on nowpage, counts and goodsList
 * staying in step, so a new search clears the list and resets nowpage before fetching page 1.
 */
package com.ys.goods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.ys.model.CommonTypeModel;
import com.ys.model.Goods;
import com.ys.model.LocationInfo;
import com.ys.model.LocationModel;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the filter fields, the search, publish and VIP call buttons, and
 * as the XListView listener, whose pull-down and pull-up gestures both load the next page.
 */
public class GoodsListActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	private TextView tv_title;
	private Button btn_back;
	private Button btn_right;
	private XListView listview;
	/**
	 * Collects the rows of every page loaded so far and is emptied only by the search button;
	 * comparing its size with counts decides whether another page exists.
	 */
	private List<Goods> goodsList;
	private ListAdapter listAdapter;
	/**
	 * Holds a row's child views in the row view's tag, so a recycled row is rebound without
	 * calling findViewById again.
	 */
	public final class ViewHolder { // 自定义控件集合
		TextView tv_goods_title;
		TextView tv_goods_type;
		TextView tv_goods_path;
		TextView tv_goods_mobile;
		TextView tv_goods_relasetime;
		ImageView imgBtn_call;
	}

	/**
	 * Shared by every getView call and overwritten each time, so it only refers to the row
	 * currently being bound.
	 */
	private ViewHolder viewHolder; // 自定义控件集合
	private EditText et_startplace, et_endplace, et_goodstype;// 查询条件
	/**
	 * Total number of matches, taken from dataLength in the first element of each response; it
	 * stays 0 until the first successful response.
	 */
	private int counts = 0;
	private ImageButton imgbtn_vipcall = null;// 拨打VIP客服
	/**
	 * One past the last visible row, updated on every scroll; after a pull-up load the list jumps
	 * back to lastItem - 1 so the user stays in place.
	 */
	private int lastItem = 0;
	/**
	 * Set from login state in initPermisson; when false, tapping a row's call icon opens the VIP
	 * popup instead of dialling.
	 */
	private boolean p_call = false;// 拨打权限
	/**
	 * When false, phone numbers in the list are masked and "false" is passed on to the detail
	 * screen.
	 */
	private boolean p_look_tel = false;// 查看电话权限
	private ProgressDialog pdialog = null;

	/**
	 * Region and type codes sent as filters; an empty string means no filter, and getGoodsList
	 * then leaves the parameter out.
	 */
	private String strStartPlaceNode = "";// 开始省市区代码
	private String strEndPlaceNode = "";// 结束省市区代码
	private String strGoodsTypeNode = "";// 货源类型代码

	/**
	 * Each flag is set just before its picker is launched and cleared in onResume after
	 * initSearch, so a shared picker result is applied only when the matching picker was opened.
	 */
	private boolean onChooseStartLocation = false;
	private boolean onChooseEndLocation = false;
	private boolean onChooseGoodsType = false;

	private TextView tv_viptel = null;// VIP热线
	private View viewPop = null;// 弹出层view
	private PopupWindow vipPop = null;// 弹出层
	/**
	 * Read from the intent; when true, the query comes from the extras and this instance registers
	 * itself as the application's single auto-search list.
	 */
	public boolean fromAutoSearch = false;
	private EditText et_keyword;
	private Button btn_search;

	/**
	 * One-based page number; it is sent as a zero-based index and is stepped back when a request
	 * fails.
	 */
	private int nowpage = 1; // 当前页
	private EditText et_distance;
	/**
	 * Runs the pull-refresh and pull-load work on the UI thread; message 0 is sent after each
	 * successful load but has no action.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			}
		}
	};
	/**
	 * Kept as fields so onDestroy can remove the same listener that initMap registered.
	 */
	private MKLocationManager mLocationManager = null;
	LocationListener mLocationListener = null;

	private void initComponent() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.goodslist_title));
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.str_back));
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.VISIBLE);

		et_startplace = (EditText) findViewById(R.id.et_startplace);
		et_startplace.setOnClickListener(this);
		et_endplace = (EditText) findViewById(R.id.et_endplace);
		et_endplace.setOnClickListener(this);
		et_goodstype = (EditText) findViewById(R.id.et_goodstype);
		et_goodstype.setOnClickListener(this);
		et_keyword = (EditText) findViewById(R.id.et_keyword);
		et_distance = (EditText) findViewById(R.id.et_distance);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		// 进入页面时不自动弹出软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	//查看电话权限
	private void initPermisson() {
		// Login alone decides both permissions; there is no separate check for viewing versus
		// calling.
		if (Common.isLogin(this)) {// 登陆用户
			p_look_tel = true;
			p_call = true;
		} else {
			p_look_tel = false;
			p_call = false;// 非登陆用户无拨打权限
		}
	}
	//根据选择结果设置查询条件
	private void initSearch() {
		// Uses the most specific level chosen: province, city and district show all three names
		// joined and send the district id; province and city send the city id; province alone
		// sends the province id; no province clears the filter.
		if (onChooseStartLocation) {
			if (!(LocationModel.ProvinceName_Start == null || LocationModel.ProvinceName_Start
					.equals(""))) {
				if (!(LocationModel.DistrictName_Start == null || LocationModel.DistrictName_Start
						.equals(""))) {
					et_startplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.CityName_Start + LocationModel.DistrictName_Start);
					strStartPlaceNode = LocationModel.DistrictId_Start;
				} else if (!(LocationModel.CityName_Start == null || LocationModel.CityName_Start
						.equals(""))) {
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
			if (!(LocationModel.ProvinceName_End == null || LocationModel.ProvinceName_End
					.equals(""))) {
				if (!(LocationModel.DistrictName_End == null || LocationModel.DistrictName_End
						.equals(""))) {
					et_endplace.setText(LocationModel.ProvinceName_End
							+ LocationModel.CityName_End + LocationModel.DistrictName_End);
					strEndPlaceNode = LocationModel.DistrictId_End;
				} else if (!(LocationModel.CityName_End == null || LocationModel.CityName_End
						.equals(""))) {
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
		if (onChooseGoodsType) {
			// Only null clears the type filter, so an empty name is copied through together with
			// its id.
			if (CommonTypeModel.GoodsTypeName != null) {
				et_goodstype.setText(CommonTypeModel.GoodsTypeName);
				strGoodsTypeNode = CommonTypeModel.GoodsTypeId;
			} else {
				et_goodstype.setText("");
				strGoodsTypeNode = "";
			}
		}
	}
	//******************************************查询货源列表*******************************************
	public void getGoodsList(int pageIndex) {
		try {
			// The request URL travels in the same map under key "url", together with the query
			// fields, into HttpUtil.queryStringForPost.
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			String url = "goods.do?action=autoSearch";
			url = HttpUtil.getBaseUrl(this) + "yswl/" + url;
			params.put("url", url);
			// The server counts pages from zero, so nowpage 3 is sent as PageIndex "2".
			params.put("PageIndex", String.valueOf(pageIndex - 1));
			params.put("PageSize", getString(R.string.str_pagesize));
			// The live coordinates from LocationInfo are captured only after a search-button
			// press; otherwise the values from the intent or from an earlier search are kept.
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
			if (!"".equals(strGoodsTypeNode)) {
				params.put("strGoodsTypeNode", strGoodsTypeNode);
			}
			if (!"".equals(et_keyword.getText().toString())) {
				params.put("keyWord", et_keyword.getText().toString());
			}
			if (!"".equals(et_distance.getText().toString())) {
				params.put("distance", et_distance.getText().toString());
				// Coordinates of zero or below count as unknown: the distance is still sent, but
				// without a position, and the user is told that distance is ignored.
				if (latitude <= 0 || longitude <= 0) {
					Common.alert(this, "未获取您的位置,暂不根据距离搜索");
				} else {
					params.put("latitude", String.valueOf(latitude));
					params.put("longitude", String.valueOf(longitude));
				}
			}
			// The request runs in the background, and its rows are appended later in onPostExecute
			// on the UI thread.
			new AsyncGoodsList().execute(params);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Set by the search button and cleared by getGoodsList once the current LocationInfo
	 * coordinates have been copied.
	 */
	private boolean toSet = false;
	private double longitude = 0;
	private double latitude = 0;

	/**
	 * Wires the pull-to-load list to this activity and to a single adapter that reads goodsList
	 * directly.
	 */
	public void initList() {
		listview = (XListView) findViewById(R.id.listview_goods);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(GoodsListActivity.this,
						GoodsDetailActivity.class);
				intent.putExtra("type", "goods");
				// Click positions are one higher than goodsList indexes, so position 1 opens
				// goodsList index 0.
				intent.putExtra("id", goodsList.get(position - 1).getGoodsId());
				// Permissions are passed as the strings "true" or "false".
				intent.putExtra("look", String.valueOf(p_look_tel));
				intent.putExtra("call", String.valueOf(p_call));
				intent.putExtra("touserid", goodsList.get(position - 1)
						.getToUserId());
				startActivity(intent);
			}
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
	}

	/**
	 * Called only when fromAutoSearch is true, which is set only when the extras are non-null.
	 * Each missing value becomes an empty string, and a missing or unparsable coordinate becomes
	 * 0, which later makes a distance search skip the position.
	 */
	public void initQuery() {
		Intent intent = getIntent();
		String startPlace = intent.getExtras().getString("startPlace");
		String endPlace = intent.getExtras().getString("endPlace");

		String goodsType = intent.getExtras().getString("goodsType");
		String strStartPlaceNode = intent.getExtras().getString(
				"strStartPlaceNode");
		String strEndPlaceNode = intent.getExtras().getString("strEndPlaceNode");
		String strGoodsTypeNode = intent.getExtras().getString(
				"strGoodsTypeNode");
		String keyWord = intent.getExtras().getString("keyWord");
		String distance = intent.getExtras().getString("distance");
		if (Util.isEmpty(startPlace)) {
			startPlace = "";
		}
		et_startplace.setText(startPlace);

		if (Util.isEmpty(endPlace)) {
			endPlace = "";
		}
		et_endplace.setText(endPlace);
		if (Util.isEmpty(goodsType)) {
			goodsType = "";
		}
		et_goodstype.setText(goodsType);
		if (Util.isEmpty(strStartPlaceNode)) {
			strStartPlaceNode = "";
		}
		// Assigns the field explicitly, because the local variable of the same name hides it.
		this.strStartPlaceNode = strStartPlaceNode;
		if (Util.isEmpty(strEndPlaceNode)) {
			strEndPlaceNode = "";
		}
		this.strEndPlaceNode = strEndPlaceNode;
		if (Util.isEmpty(strGoodsTypeNode)) {
			strGoodsTypeNode = "";
		}
		this.strGoodsTypeNode = strGoodsTypeNode;
		if (Util.isEmpty(keyWord)) {
			keyWord = "";
		}
		et_keyword.setText(keyWord);
		if (Util.isEmpty(distance)) {
			distance = "";
		}
		et_distance.setText(distance);
		String tmp = intent.getExtras().getString("longitude");
		if (Util.isEmpty(tmp)) {
			tmp = "0";
		}
		try {
			this.longitude = Double.parseDouble(tmp);
		} catch (Exception ex) {
			longitude = 0;
		}
		tmp = intent.getExtras().getString("latitude");
		if (Util.isEmpty(tmp)) {
			tmp = "0";
		}
		try {
			this.latitude = Double.parseDouble(tmp);
		} catch (Exception ex) {
			latitude = 0;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 按钮*******************************************************************************************
		case R.id.et_goodstype:
			// 货物类型
			onChooseGoodsType = true;
			Intent goodstype = new Intent();
			goodstype.setClass(this, CommonTypeActivity.class);
			goodstype.putExtra("type", "goods");
			startActivity(goodstype);
			break;
		case R.id.et_startplace:
			onChooseStartLocation = true;
			// 选择出发地
			Intent start_location = new Intent();
			start_location.setClass(this, LocationActivity.class);
			start_location.putExtra("type", "start");
			start_location.putExtra("isSearch", "1");// 区分是搜索的地址还是发货的地址
			startActivity(start_location);
			break;
		case R.id.et_endplace:
			onChooseEndLocation = true;
			// 选择目的地
			Intent end_location = new Intent();
			end_location.setClass(this, LocationActivity.class);
			end_location.putExtra("type", "end");
			end_location.putExtra("isSearch", "1");// 区分是搜索的地址还是发货的地址
			startActivity(end_location);
			break;
		case R.id.btn_search:
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);

			// Hides the keyboard, clears earlier results and resets to page 1, then requests fresh
			// coordinates through toSet before fetching.
			imm.hideSoftInputFromWindow(btn_search.getApplicationWindowToken(),
					0);
			goodsList.clear();
			listAdapter.notifyDataSetChanged();
			nowpage = 1;
			toSet = true;
			getGoodsList(1);
			break;
		case R.id.btn_right:
			// 发布货源
			Intent intent = new Intent();
			intent.setClass(GoodsListActivity.this, AddGoodsActivity.class);
			startActivity(intent);
			break;
		case R.id.imgbtn_vipcall:
			// 拨打VIP热线
			Common.Call(this, tv_viptel.getText() + "");
			break;
		}
	}

	/**
	 * <p/>
	 * 功能描述: 初始化百度地图
	 */
	public void initMap() {
		// One BMapManager is shared through the application and created only once; useCount counts
		// the activities using it so onDestroy can stop it when the last one closes.
		YsApplication app = (YsApplication) getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey,
					new YsApplication.MyGeneralListener());
		}
		app.useCount++;
		app.mBMapMan.start();
		mLocationManager = app.mBMapMan.getLocationManager();
		app.mBMapMan.getLocationManager().enableProvider(0);

		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Stores each fix in the static LocationInfo, which getGoodsList reads on the next
				// search.
				if (location != null) {
					LocationInfo.Longitude = location.getLongitude();
					LocationInfo.Latitude = location.getLatitude();
				}
			}
		};
		mLocationManager.requestLocationUpdates(mLocationListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodslist);
		// Created before initList, because the adapter and the response handler both use this
		// list.
		goodsList = new ArrayList<Goods>();
		// 初始化百度地图
		initMap();
		initPermisson();
		initComponent();
		initList();
		// Clears shared picker results so that a choice made on another screen is not applied
		// here.
		LocationModel.clear();
		// 获取是否自动跳转过来查询
		if (getIntent().getExtras() != null) {
			fromAutoSearch = getIntent().getExtras().getBoolean(
					"fromAutoSearch");
		}
		if (fromAutoSearch) {
			initQuery();
			// 关闭之前打开的查询页面
			YsApplication app = (YsApplication) getApplication();
			// Finishes any earlier auto-search list so that only one stays open.
			if (app.goodsListActivity != null) {
				app.goodsListActivity.finish();
			}
			app.goodsListActivity = this;
		}

		// Without a network the list stays empty until the user searches.
		if (Common.networkIsAvaiable(this)) {
			getGoodsList(1);
		}
		ScreenManager.getScreenManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		YsApplication app = (YsApplication) getApplication();
		app.useCount--;
		// Listener removal comes before a possible stop, and the manager stops only when no other
		// activity still counts as a user.
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		if (app.useCount <= 0) {
			app.mBMapMan.stop();
		}
		// Clears the registration only if it still points at this instance, because a newer list
		// may already have replaced it.
		if (fromAutoSearch && app.goodsListActivity == this) {
			app.goodsListActivity = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// 初始化查询条件
		// 从通用查询框中获取查询结果并显示在页面上
		initSearch();
		// Resetting after initSearch means that returning from an unrelated screen, such as the
		// detail page, leaves the filters unchanged.
		onChooseStartLocation = false;
		onChooseEndLocation = false;
		onChooseGoodsType = false;
		super.onResume();
	}

	// VIP客户电话PopupWindow
	public void showPop() {
		// Inflates a new popup on each call; its width and height come from string resources
		// scaled by Common.getCalculateSize, and a tap anywhere on it dismisses it.
		viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		vipPop = new PopupWindow(viewPop, Common.getCalculateSize(this,
				Integer.parseInt(getString(R.string.vippop_width))),
				Common.getCalculateSize(this,
						Integer.parseInt(getString(R.string.vippop_height))),
				true);
		viewPop.setOnClickListener(new View.OnClickListener() {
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

		vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Stops both list indicators at once, even though the page request started just before may
	 * still be running.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(new Date().toLocaleString());
	}

	@Override
	public void onRefresh() {
		// A pull-down also fetches the next page instead of reloading page 1. For example, if
		// counts is 25 and each page brings 10 rows, three pages fill the list to 25 and a further
		// pull only shows the alert. With no data yet, 0 equals 0 and the alert shows as well.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (goodsList.size() != counts) {
					nowpage = nowpage + 1;
					getGoodsList(nowpage);
				} else {
					Common.alert(GoodsListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}

	boolean pullLoading = false;

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Marks a pull-up load so that onPostExecute restores the scroll position; it is
				// cleared at once when there is nothing more to load.
				pullLoading = true;
				if (goodsList.size() != counts) {
					nowpage = nowpage + 1;
					getGoodsList(nowpage);
				} else {
					pullLoading = false;
					Common.alert(GoodsListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}

	private class AsyncGoodsList extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			// Stays null if the request throws.
			String httpResult = null;
			try {
				httpResult = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return httpResult;
		}

		@Override
		protected void onPostExecute(String result) {
			// pdialog is created in onPreExecute, so it exists by the time this runs.
			if (pdialog.isShowing()) {
				pdialog.dismiss();
			}
			if (HttpUtil.getHttp_error().equals(result)) {
				// Failure is recognised by comparison with HttpUtil's error string.
				nowpage--;// 请求失败，页码退回，下次重新请求这一页
				Common.alert(GoodsListActivity.this, "查询数据出错");
			} else {
				try {
					JSONArray jsonArray = new JSONArray(result);
					// Element 0 carries the total count and the listing rows follow from index 1,
					// so an 11-element array sets counts and appends 10 goods; an empty array
					// changes nothing.
					if (jsonArray.length() > 0) {
						handler.sendEmptyMessage(0);
						JSONObject jsonChild = jsonArray.getJSONObject(0);
						counts = jsonChild.getInt("dataLength");
						for (int i = 1; i < jsonArray.length(); i++) {
							JSONObject jsonItem = jsonArray.getJSONObject(i);
							Goods goods = new Goods();
							goods.setGoodsId(jsonItem.getString("itemid"));
							goods.setGoodsTypeName(jsonItem
									.getString("Catid"));
							goods.setGoodsName(jsonItem
									.getString("title"));
							goods.setStartPlace(jsonItem
									.getString("Fromarea"));
							goods.setEndPlace(jsonItem
									.getString("Toarea"));
							goods.setMobileNumber(jsonItem
									.getString("Standard"));
							goods.setRelasetime(jsonItem
									.getString("editdate"));
							goodsList.add(goods);
						}
						if (listAdapter != null && listview != null) {
							// The adapter is set again and notified; only for a pull-up load does
							// the list jump back to where the user was reading.
							listview.setAdapter(listAdapter);
							listAdapter.notifyDataSetChanged();
							if (pullLoading) {
								listview.setSelection(lastItem - 1);
								pullLoading = false;
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(GoodsListActivity.this);
			pdialog.show();
		}
	}

	/**
	 * Binds goodsList rows to item_goods views; the item id is just the position.
	 */
	private class ListAdapter extends BaseAdapter {

		public ListAdapter() {
		}

		@Override
		public int getCount() {
			int iCount = 0;
			if (goodsList != null) {
				iCount = goodsList.size();
			}
			return iCount;
		}

		@Override
		public Object getItem(int position) {
			return goodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses the cached holder of a recycled row, or inflates a new row and caches its
			// views in the tag.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView
						.getTag(); // 存在则将其取出
			} else {
				viewHolder = new ViewHolder(); // 自定义控件集合
				convertView = getLayoutInflater().inflate(R.layout.item_goods,
						null);
				viewHolder.tv_goods_title = (TextView) convertView
						.findViewById(R.id.tv_goods_title);
				viewHolder.tv_goods_type = (TextView) convertView
						.findViewById(R.id.tv_goods_type);
				viewHolder.tv_goods_path = (TextView) convertView
						.findViewById(R.id.tv_goods_path);
				viewHolder.tv_goods_mobile = (TextView) convertView
						.findViewById(R.id.tv_goods_mobile);
				viewHolder.tv_goods_relasetime = (TextView) convertView
						.findViewById(R.id.tv_goods_relasetime);
				 // 初始化自定义控件集合 
				viewHolder.imgBtn_call = (ImageView) convertView
						.findViewById(R.id.imgBtn_call);

				convertView.setTag(viewHolder);// 放入缓存
			}
			try {

				viewHolder.tv_goods_title
						.setText(goodsList.get(position).getGoodsName());
				viewHolder.tv_goods_type.setText("["
						+ goodsList.get(position).getGoodsTypeName() + "]");
				viewHolder.tv_goods_path.setText(goodsList.get(position)
						.getStartPlace()
						+ "至"
						+ goodsList.get(position).getEndPlace());
				viewHolder.tv_goods_relasetime.setText(goodsList.get(position)
						.getRelasetime());
				// Without view permission the number goes through Common.SetAsterisk before
				// display.
				if (!p_look_tel) {
					viewHolder.tv_goods_mobile.setText("["
							+ Common.SetAsterisk(goodsList.get(position)
									.getMobileNumber()) + "]");
				} else {
					viewHolder.tv_goods_mobile.setText("["
							+ goodsList.get(position).getMobileNumber() + "]");
				}
				// A new listener is attached on each bind and captures this position. Without call
				// permission the VIP popup opens, and a stored number of "0" shows an error
				// instead of dialling.
				viewHolder.imgBtn_call
						.setOnClickListener(new Button.OnClickListener() {// 手机号
									public void onClick(View v) {
										if (!p_call) {
											showPop();
										} else {
											if (!goodsList.get(position)
													.getMobileNumber()
													.equals("0")) {
												Common.Call(
														GoodsListActivity.this,
														goodsList.get(position)
																.getMobileNumber());
											} else {
												Common.alert(
														GoodsListActivity.this,
														getString(R.string.error_call));
											}
										}
									}
								});
			} catch (Exception e) {
				// A failure while binding is only printed, and the row is returned with whatever
				// text it already had.
				System.out.println("*****getView******" + e.getMessage());
			}
			return convertView;
		}

	}

}
