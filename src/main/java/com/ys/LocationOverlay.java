/*
 * Map screen that lets the user pick an area, a category and a keyword, posts that search to the
 * server, shows each returned shop as a marker, and can draw a driving route from the user's
 * position to a chosen shop. A search click runs check, then search, then getPOIList, whose
 * AsyncPOIList task fills productList and calls showPOI to rebuild the OverItemT markers and the
 * hidden popup. OverItemT reaches the map and popup through the static mMapView and mPopView,
 * shares productList by reference, and writes poiIndex before opening the detail screen that
 * onActivityResult later answers. MyLocationListener keeps latitude and longitude current; the
 * nearby search and the route start both read them.
 */
package com.ys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.ys.activity.YsApplication;
import com.ys.common.Common;
import com.ys.common.CommonTypeActivity;
import com.ys.common.LocationActivity;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;
import com.ys.model.Product;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationOverlay extends MapActivity implements View.OnClickListener {

	/**
	 * Static so OverItemT can reach the map and popup without holding this activity; each onCreate
	 * and showPOI overwrites them with the newest instance's views.
	 */
	static MapView mMapView = null;
	static View mPopView = null;
	
	ZoomControls zoomControls;

	/**
	 * While true, enableLocation registers for location updates; a map drag or a search clears it,
	 * and the around button sets it again.
	 */
	boolean toAround = true;

	private Button btn_search;
	private ImageView btn_search2;
	private EditText et_searchplace;
	private EditText et_searchtype;
	private EditText et_keyword;
	
	private String strSearchPlaceNode;
	private String strSearchTypeNode;
	private String distance;
	
	private ProgressDialog pdialog = null;

	/**
	 * Zero in either coordinate means no fix yet; getPOIList and onActivityResult test for zero
	 * before using them.
	 */
	double longitude = 0; // 经度
	double latitude = 0; // 纬度
	LocationListener mLocationListener = null;// onResume时注册此listener，onPause时需要Remove
	MyLocationOverlay mLocationOverlay = null; // 定位图层
	
	private String type = "";// 搜索类型
	/**
	 * These flags make onResume copy a picker's result only when returning from that picker, so an
	 * ordinary resume keeps the current fields.
	 */
	boolean onChooseSearchType = false;
	boolean onChooseSearchPlace = false;
	
	/**
	 * Written by OverItemT just before it opens the detail screen; onActivityResult uses it as the
	 * productList index of the route destination.
	 */
	int poiIndex = 0;// Poi点击位置
	
	private MKSearch mMKSearch = null;
	
	public RouteOverlay routeOverlay = null;// 开车路线图层
	int iZoom = 0;// 地图缩放级别
	
	OverItemT overitem = null;// 地图点击图标
	/**
	 * Passed by reference to OverItemT, cleared at the start of each search and appended to by
	 * AsyncPOIList.
	 */
	ArrayList<Product> productList = new ArrayList<Product>();// POI数据列表

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);
		
		// Assumes the launching intent carries extras; a null bundle would throw here.
		type = getIntent().getExtras().getString("type");
		
		// 地点
		et_searchplace = (EditText)findViewById(R.id.et_searchplace);
		et_searchplace.setOnClickListener(this);
		// 分类
		et_searchtype = (EditText)findViewById(R.id.et_searchtype);
		et_searchtype.setOnClickListener(this);
		//关键字
		et_keyword = (EditText)findViewById(R.id.et_keyword);
		
		btn_search = (Button)findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		
		btn_search2 = (ImageView)findViewById(R.id.img_around);
		btn_search2.setOnClickListener(this);
		
		// 隐藏键盘
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Two launch types preset the category label and its node id; any other type leaves the
		// category empty, so check will ask for one.
		if("zg".equals(type)){
			et_searchtype.setText("蒸罐");
			strSearchTypeNode = "928";
		}else if("lyc".equals(type)){
			et_searchtype.setText("炼油厂");
			strSearchTypeNode = "926";
		}
		
		
		YsApplication app = (YsApplication) this.getApplication();
		// The manager is created once and kept on the application object; useCount counts open map
		// screens, and onDestroy stops the manager only when that count reaches zero.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey,new YsApplication.MyGeneralListener());
		}
		app.useCount++;
		app.mBMapMan.start();
		// 如果使用地图SDK，请初始化地图Activity
		super.initMapActivity(app.mBMapMan);
		app.mBMapMan.getLocationManager().enableProvider(0);
		Common.isGPSOpened(this);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);// 设置启用内置的缩放控件
		mMapView.setDrawOverlayWhenZooming(true);

		// 定位图层初始化
		mLocationOverlay = new MyLocationOverlay(LocationOverlay.this, mMapView);
		// 添加定位图层
		mMapView.getOverlays().add(mLocationOverlay);
		
		// Created here but registered only by enableLocation, and removed by cancleLocation and
		// onDestroy.
		mLocationListener = new MyLocationListener();
		
		mMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dragging stops location following so the camera does not snap back. Returning
				// false leaves the event to the map for panning.
				if (MotionEvent.ACTION_MOVE == event.getAction()) {
					cancleLocation();
					toAround = false;
				}
				return false;
			}
		});

		// Driving search results arrive asynchronously in MySearchListener.
		mMKSearch = new MKSearch();
		mMKSearch.init(app.mBMapMan, new MySearchListener());
	}
	
	@Override
	public void onDestroy() {
		YsApplication app = (YsApplication) this.getApplication();
		// Decrement first so the zero test below stops the manager only when no other map screen
		// still uses it.
		app.useCount--;
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		if (app.useCount <= 0)
			app.mBMapMan.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops updates while hidden; onResume registers again only if toAround is still true.
		cancleLocation(); // provider stopped!
		super.onPause();
	}

	@Override
	protected void onResume() {
		enableLocation();
		// Must run before the flags are reset below, because it reads them.
		initSearch();
		
		onChooseSearchType = false;
		onChooseSearchPlace = false;
		super.onResume();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before validation so a possible alert is not covered.
			imm.hideSoftInputFromWindow(btn_search.getApplicationWindowToken(), 0);
			if(check()){
				search();
			}
			
			break;
		// The picker writes static LocationModel fields, which initSearch reads back when this
		// screen resumes.
		case R.id.et_searchplace:// 选择地区
			onChooseSearchPlace = true;
			Intent chooseLocationIntent = new Intent();
			chooseLocationIntent.setClass(this, LocationActivity.class);
			chooseLocationIntent.putExtra("type", "poiPlace");
			chooseLocationIntent.putExtra("isSearch", "1");
			startActivity(chooseLocationIntent);
			break;
		case R.id.et_searchtype:// 选择分类
			onChooseSearchType = true;
			Intent activityIntent = new Intent();
			activityIntent.setClass(this, CommonTypeActivity.class);
			activityIntent.putExtra("type", "searchType");
			startActivity(activityIntent);
			break;
		case R.id.img_around:// 周围商家
			toAround = true;
			enableLocation();
			break;
		}
	}
	
	/**
	 * Chooses the most specific place given: with province and city set and district empty, the
	 * field shows province plus city and the node becomes CityId_Start; an empty province clears
	 * both text and node.
	 */
	private void initSearch(){
		if (onChooseSearchType) {
			if (CommonTypeModel.SearchTypeName != null) {
				et_searchtype.setText(CommonTypeModel.SearchTypeName);
				strSearchTypeNode = CommonTypeModel.SearchTypeId;
			} else {
				et_searchtype.setText("");
				strSearchTypeNode = "";
			}
		}
		if(onChooseSearchPlace){
			if (LocationModel.ProvinceName_Start != null && !LocationModel.ProvinceName_Start.equals("")) {
				if(LocationModel.DistrictName_Start != null && !LocationModel.DistrictName_Start.equals("")){
					et_searchplace.setText(LocationModel.ProvinceName_Start +LocationModel.DistrictName_Start);
					strSearchPlaceNode = LocationModel.DistrictId_Start;
				}else if(LocationModel.CityName_Start != null && !LocationModel.CityName_Start.equals("")){
					et_searchplace.setText(LocationModel.ProvinceName_Start + LocationModel.CityName_Start);
					strSearchPlaceNode = LocationModel.CityId_Start;
				}else{
					et_searchplace.setText(LocationModel.ProvinceName_Start);
					strSearchPlaceNode = LocationModel.ProvinceId_Start;
				}
			} else {
				et_searchplace.setText("");
				strSearchPlaceNode = "";
			}
			
			// Distance is refreshed only after the place picker and is sent only for a nearby
			// search.
			distance = LocationModel.distance;
		}
	}
	
	/**
	 * Validates only the visible text, not the node ids behind it.
	 */
	public boolean check(){
		boolean result = false;
		if(et_searchplace.getText().toString().equals("")){
			Common.alert(this, "请选择地区");
		}else if(et_searchtype.getText().toString().equals("")){
			Common.alert(this, "请选择类型");
		}
		else {
			result = true;
		}
		return result;
	}

	public void enableLocation() {
		if (toAround) {

			// Recenters on the last known fix before new updates arrive; before any fix latitude
			// is zero and this step is skipped.
			if (latitude > 0) {
				// Degrees become integer microdegrees by scaling with 1E6 and truncating, so 39.9
				// becomes 39900000.
				GeoPoint point = new GeoPoint((int) (latitude * 1E6),
						(int) (longitude * 1E6));
				mMapView.getController().setCenter(point);
			}
			YsApplication app = (YsApplication) this.getApplication();
			app.mBMapMan
					.getLocationManager()
					.requestLocationUpdates(mLocationListener);
			// 启用地图定位
			mLocationOverlay.enableMyLocation();
			// 启用指南针
			mLocationOverlay.enableCompass();
			app.mBMapMan.start();
		}
	}

	public void cancleLocation() {
		YsApplication app = (YsApplication) this.getApplication();
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
	}
	
	// 定位侦听器
	private class MyLocationListener implements LocationListener {
		/**
		 * Created on the first fix and added to the map once; each later fix appends a point, so
		 * the track grows for as long as this listener lives.
		 */
		RunLineOverlay mRunLine = null;

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				GeoPoint pt = new GeoPoint(
						(int) (location.getLatitude() * 1e6),
						(int) (location.getLongitude() * 1e6));

				// 画出运动轨迹
				if (mRunLine == null) {
					mRunLine = new RunLineOverlay();
					mRunLine.addGeoPoint(pt);
					mMapView.getOverlays().add(mRunLine);
				} else {
					mRunLine.addGeoPoint(pt);
				}

				// Animating on every fix keeps the map following the user until updates are
				// removed.
				mMapView.getController().animateTo(pt);
			}
		}
	}
	
	/**
	 * pageIndex is one-based and the server gets pageIndex minus one, so search, which asks for
	 * page 1, sends PageIndex 0.
	 */
	public void getPOIList(int pageIndex){
		try {
			
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();

			String chainUrl = "map.do?action=poiSearch";
			chainUrl = HttpUtil.getBaseUrl(this) + "yswl/" + chainUrl;
			params.put("url", chainUrl);

			params.put("PageIndex", String.valueOf(pageIndex - 1));
			params.put("PageSize", getString(R.string.str_pagesize));
			// Each filter is sent only when its field shows text; the node ids come from the
			// launch preset or from the pickers.
			if(!et_searchplace.getText().toString().equals("")){
				params.put("areainfo", strSearchPlaceNode);
			}
			if(!et_searchtype.getText().toString().equals("")){
				params.put("catid", strSearchTypeNode);
			}
			if(!et_keyword.getText().toString().equals("")){
				params.put("keyword", et_keyword.getText().toString());
			}
			// A nearby search needs a fix; without one it alerts and returns before any request is
			// made.
			if("nearby".equals(strSearchPlaceNode)){// 搜索周边商家
				if(longitude != 0.0 && latitude != 0.0){
					params.put("nearby", "1");
					params.put("longitude", String.valueOf(longitude));
					params.put("latitude", String.valueOf(latitude));
					params.put("distance", distance);
				}else{
					Common.alert(this, "无法获取您的位置，请检查GPS和网络");
					return;
				}
			}
			// The target address travels in the same map as the form fields under the url key.
			AsyncPOIList task = new AsyncPOIList();
			task.execute(params);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	private class AsyncPOIList extends AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {

			String result = null;

			try {
				 // On an exception the result stays null.
				 result = HttpUtil.queryStringForPost(params[0]);

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// pdialog was created in onPreExecute, which runs before this method.
			if(pdialog.isShowing()){
				pdialog.dismiss();
			}
			if(HttpUtil.getHttp_error().equals(result)){
				Common.alert(LocationOverlay.this, "查询数据出错");
			}else {
				try {
					// Element 0 carries the total count in dataLength and each later element is
					// one shop, so a four-element array reports the count and yields three
					// products.
					JSONArray jsonarray = new JSONArray(result);

					if(jsonarray.length() > 0){
						JSONObject jsonObjtotal = jsonarray.getJSONObject(0);
						int counts = jsonObjtotal.getInt("dataLength");
						
						Common.alert(LocationOverlay.this, "共查询到" + counts + "条数据");
						
						// Starts at 1 to skip the count element; the doubled braces only open an
						// inner block.
						for (int i = 1; i < jsonarray.length(); i++) {{
								JSONObject jsonObj = jsonarray.getJSONObject(i);

								Product product = new Product();
								String strTitle = "";
								// The title joins model, standard and brand, so values A, B and C
								// give "A B,C"; an empty part is left out together with its
								// separator.
								String model = jsonObj.getString("model");
								if(!Util.isEmpty(model) && model.length()>0){
									strTitle += model + " ";
								}
								String standard = jsonObj.getString("standard");
								if(!Util.isEmpty(standard) && standard.length()>0){
									strTitle += standard +",";
								}
								String brand = jsonObj.getString("brand");// 品牌
								if(!Util.isEmpty(brand) && brand.length()>0){
									strTitle += brand ;
								}
								product.setTitle(strTitle);
								// itemid is parsed to an int and stored through setType; OverItemT
								// later sends it to the detail screen as itemid.
								product.setType(Integer.parseInt(jsonObj.getString("itemid")));// ID
								product.setShopName(jsonObj.getString("title"));// 店名

								product.setLastLatitude(Double.parseDouble(jsonObj.getString("map_lat")));// 纬度
								product.setLastLongitude(Double.parseDouble(jsonObj.getString("map_lng")));// 经度

								// The same standard value used in the title is stored as the phone
								// number that OverItemT dials.
								product.setPhoneNumber(jsonObj.getString("standard"));// 电话
								product.setCatid(jsonObj.getString("catid"));// 类型
								productList.add(product);
							}
						}
						// Runs only if every record parsed; an exception part way skips it and
						// shows the error alert instead.
						showPOI();

					}else{
						Common.alert(LocationOverlay.this, "没有符合条件的数据");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Common.alert(LocationOverlay.this, "查询数据出错");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(LocationOverlay.this);
			pdialog.show();
		}

	}
	
	/**
	 * 查询
	 */
	public void search(){
		// Stops location following so the map centers on the results. Old results and their
		// markers are dropped before the request.
		cancleLocation(); // provider stopped!
		// Clearing toAround keeps onResume from resuming location following over the results.
		toAround = false;
		productList.clear();
		// Showing the empty list removes the old markers, route and popup before the new request.
		showPOI();
		
		getPOIList(1);
	}
	
	/**
	 * 显示POI
	 */
	public void showPOI(){
		
		//移除路线
		if(routeOverlay != null){
			// The route belongs to an earlier destination, so it is removed whenever markers are
			// rebuilt.
			mMapView.getOverlays().remove(routeOverlay);
			routeOverlay = null;
		}
		if (mPopView != null){
			mPopView.setVisibility(View.GONE);
			// The popup is removed here and inflated again below, since OverItemT moves it with
			// updateViewLayout and it must be a child of the current map.
			mMapView.removeView(mPopView);
		}
		if(overitem != null){
			mMapView.getOverlays().remove(overitem);
		}
		
		int drawable = R.drawable.iconmarka;
		Drawable marker = getResources().getDrawable(drawable); // 得到需要标在地图上的资源
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight()); // 为maker定义位置和边界

		overitem = new OverItemT(marker, this, productList);
		mMapView.getOverlays().add(overitem);

		// 弹出层View
		mPopView = super.getLayoutInflater().inflate(R.layout.popview, null);

		// Added hidden; OverItemT positions it at a tapped marker and makes it visible.
		mMapView.addView(mPopView, new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mPopView.setVisibility(View.GONE);
		
		iZoom = mMapView.getZoomLevel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 comes from the popup click in OverItemT, and result code 1 asks for a
		// driving route to the shop at poiIndex.
		switch (requestCode) {
			case 0:
				if(resultCode == 1){// 开车路线
					if(latitude != 0 &&	longitude != 0){
						pdialog = Common.showLoadingDialog(this);
						pdialog.show();
						
						// The option index maps to a driving policy: 0 stays 0, 1 sends 2 and 2
						// sends 1, so the second option uses policy 2; any other index keeps 0.
						int xcclIndex = data.getExtras().getInt("xcclIndex");
						MKPlanNode start = new MKPlanNode();
						start.pt = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
						
						// 选中的POI点
						double lngt = productList.get(poiIndex).getLastLongitude();
						double lat = productList.get(poiIndex).getLastLatitude();
						GeoPoint pt = new GeoPoint((int)( lat * 1e6), (int)( lngt * 1e6));
						
						MKPlanNode end = new MKPlanNode();
						end.pt = pt;
						// 根据选择设置驾乘策略
						int cl = 0;
						if(xcclIndex == 0){
							cl = 0;
						}else if(xcclIndex == 1){
							cl = 2;
						}else if(xcclIndex == 2){
							cl = 1;
						}
						mMKSearch.setDrivingPolicy(cl);
						// Passing null for both city arguments searches by points alone; the
						// result arrives in onGetDrivingRouteResult, which dismisses this dialog.
						mMKSearch.drivingSearch(null, start, null, end);
					}else{
						Common.alert(this, "对不起，无法获取您的当前位置！");
					}
				}
				
				break;
			default:
				break;
		}

	}
	
	public class MySearchListener implements MKSearchListener {
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {

			// A null result only dismisses the dialog, and the error code is not checked on this
			// path.
			if (res == null) {
				pdialog.dismiss();
				return;
			}
			if (routeOverlay != null) {
				mMapView.getOverlays().remove(routeOverlay);
				routeOverlay = null;
			}
			routeOverlay = new RouteOverlay(LocationOverlay.this, mMapView);

			// Only the first route of the first plan is drawn.
			routeOverlay.setData(res.getPlan(0).getRoute(0));
			mMapView.getOverlays().add(routeOverlay);
			iZoom = mMapView.getZoomLevel();
			
			pdialog.dismiss();
		}
		
		/**
		 * The remaining callbacks are left empty because this screen runs only driving searches.
		 */
		@Override
		public void onGetAddrResult(MKAddrInfo res, int error){}
		
		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int error){}
		
		@Override
		public void onGetPoiDetailSearchResult(int type, int error){}


		@Override
		public void onGetRGCShareUrlResult(String arg0, int arg1){}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error){}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error){}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error){}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error){}
	}
}
