/*
 * Shows a paged, searchable list of points of interest fetched from the server, and uses Baidu map
 * location fixes for nearby searches. onCreate starts the shared map manager, sets the call
 * permission flags, builds the views and list, then requests page 1. Picker screens opened from
 * the place and type fields leave their results in static CommonTypeModel and LocationModel
 * fields, which onResume copies back. getPOIList builds the request and runs AsyncPOIList, which
 * appends parsed Products to productList for ListAdapter to show. Pull-to-refresh and load-more
 * both request the next page until productList.size() equals counts.
 */
package com.ys.poi;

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
import android.view.View.OnClickListener;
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
import com.ys.LocationOverlay;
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
import com.ys.model.Product;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class POIListActivity extends Activity implements OnClickListener, IXListViewListener {

	private XListView listview;
	private ListAdapter listAdapter;
	private ViewHolder viewHolder;
	/**
	 * Static, so every instance of this activity shares the page number. onCreate and search reset
	 * it to 1, and the pull handlers increment it.
	 */
	private static int nowpage = 1;// 页面加载时第一次加载
	/**
	 * Total number of results, read from dataLength in the first array element of each response.
	 * It is compared with productList.size() to decide whether another page exists.
	 */
	private int counts = 0;
	private TextView tv_viptel;
	private ImageButton imgbtn_vipcall;
	/**
	 * Index one past the last visible row, kept current by the scroll listener. After a load-more,
	 * the list is moved to lastItem - 1.
	 */
	private int lastItem = 0;
	/**
	 * Set only by initPermisson from the login state. When p_call is false, the row call button
	 * opens the popup instead of dialling.
	 */
	private boolean p_call = false;
	private boolean p_look_tel = false;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of each AsyncPOIList.
	 */
	private ProgressDialog pdialog = null;
	private Button btn_back;
	private Button btn_right;
	private EditText et_searchplace;
	private EditText et_searchtype;
	private EditText et_keyword;
	private Button btn_search;

	private TextView tv_title;

	// 弹框
	private View viewPop;
	private PopupWindow vipPop;

	/**
	 * Both stay 0 until the first location fix. getPOIList treats either one being 0 as having no
	 * position.
	 */
	private double longitude = 0;
	private double latitude = 0;

	/**
	 * Copied from LocationModel.distance when a place was picked, and sent as the radius of a
	 * nearby search.
	 */
	private String distance;

	/**
	 * Rows from every page loaded so far. The adapter reads it, and item clicks and call buttons
	 * index into it.
	 */
	ArrayList<Product> productList = new ArrayList<Product>();

	private void initComponent() {

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("蒸罐");

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.str_back));
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setText("地图模式");
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.VISIBLE);

		// The launching intent's "type" extra chooses the preset type below and is passed on to
		// the map screen.
		type = this.getIntent().getExtras().getString("type");

		et_searchplace = (EditText) findViewById(R.id.et_searchplace);
		et_searchplace. setOnClickListener(this);
		et_searchtype = (EditText) findViewById(R.id.et_searchtype);
		et_searchtype. setOnClickListener(this);
		et_keyword = (EditText) findViewById(R.id.et_keyword);

		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);

		// Only "zg" and "lyc" preset a search type. For any other value the type field stays empty
		// and strSearchTypeNode stays null until the user picks a type.
		if ("zg".equals(type)) {
			et_searchtype.setText("蒸罐");
			strSearchTypeNode = "928";

		} else if ("lyc".equals(type)) {
			et_searchtype.setText("炼油厂");
			strSearchTypeNode = "926";
		}
		//软键盘不弹出
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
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
	 * Id of the chosen region, sent as areainfo. getPOIList treats the value "nearby" as a request
	 * for a location-based search.
	 */
	private String strSearchPlaceNode;
	private String strSearchTypeNode;

	// 初始化搜索
	private void initSearch() {
		// Picker results are copied back only when onClick set the matching flag. Otherwise,
		// returning from an unrelated screen would overwrite the fields.
		if (onChooseSearchType) {
			if (CommonTypeModel.SearchTypeName != null) {
				et_searchtype.setText(CommonTypeModel.SearchTypeName);
				strSearchTypeNode = CommonTypeModel.SearchTypeId;
			} else {
				et_searchtype.setText("");
				strSearchTypeNode = "";
			}
		}

		if (onChooseSearchPlace) {

			// District takes precedence over city, and city over province. For example, with a
			// province and city set but an empty district, the text is province plus city and the
			// node is CityId_Start.
			if (LocationModel.ProvinceName_Start != null
					&& !LocationModel.ProvinceName_Start.equals("")) {
				if (LocationModel.DistrictName_Start != null
						&& !LocationModel.DistrictName_Start.equals("")) {
					et_searchplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.DistrictName_Start);
					strSearchPlaceNode = LocationModel.DistrictId_Start;
				} else if (LocationModel.CityName_Start != null
						&& !LocationModel.CityName_Start.equals("")) {
					et_searchplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.CityName_Start);
					strSearchPlaceNode = LocationModel.CityId_Start;
				} else {
					et_searchplace.setText(LocationModel.ProvinceName_Start);
					strSearchPlaceNode = LocationModel.ProvinceId_Start;
				}
			} else {
				et_searchplace.setText("");
				strSearchPlaceNode = "";
			}
			
			distance = LocationModel.distance;
		}
		
		
	}

	/**
	 * page is 1-based, but the server's PageIndex is 0-based, so page 1 is sent as "0".
	 */
	public void getPOIList(int page) {
		WeakHashMap<String, String> params;
		try {
			params = new WeakHashMap<String, String>();

			String url = "map.do?action=poiSearch";
			url = HttpUtil.getBaseUrl(this) + "yswl/" + url;

			params.put("url", url);
			params.put("PageIndex", String.valueOf(page - 1));
			params.put("PageSize", getString(R.string.str_pagesize));

			// Area and type ids are sent only when the visible text is non-empty, so an empty
			// field drops that filter whatever node id is held.
			if (!et_searchplace.getText().toString().equals("")) {
				params.put("areainfo", strSearchPlaceNode);
			}

			if (!et_searchtype.getText().toString().equals("")) {
				params.put("catid", strSearchTypeNode);
			}

			if (!et_keyword.getText().toString().equals("")) {
				params.put("keyword", et_keyword.getText().toString());
			}
			
			params.put("searchType", "2");
			
			// A nearby search needs a location fix. Without one the user is alerted and no request
			// is sent.
			if ("nearby".equals(strSearchPlaceNode)) {
				
				if(longitude != 0 && latitude != 0){
					params.put("nearby", "1");
					params.put("longitude", String.valueOf(longitude));
					params.put("latitude", String.valueOf(latitude));
					params.put("distance", distance);
					
				}else{
					Common.alert(this,"无法获取您的位置，请检查GPS和网络");
					return;
				}
				
			}

			AsyncPOIList asyncPOIList = new AsyncPOIList();
			asyncPOIList.execute(params);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	public void initList() {
		listview = (XListView) findViewById(R.id.listview_poi);
		// Enables the footer pull-up that triggers onLoadMore.
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);

		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(POIListActivity.this, com.ys.POIDetailActivity.class);
				// The click position is shifted down by one before indexing productList, so
				// position 1 opens the first product. The product's type field holds the itemid
				// parsed in onPostExecute.
				intent.putExtra("itemid", productList.get(position - 1).getType());
				intent.putExtra("searchType", "2");
				startActivityForResult(intent, 0);

			}
		});

		// 设置滚动监听事件
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:

			//隐藏软键盘
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btn_search.getApplicationWindowToken(),0);

			// Runs a search only when both a place and a type are filled in.
			if (check()) {
				search();
			}
			break;
		// Opens the map view with the same type and finishes this screen, so Back does not return
		// here.
		case R.id.btn_right:
			Intent intent = new Intent();
			intent.setClass(this, com.ys.LocationOverlay.class);
			intent.putExtra("type", type);
			startActivity(intent);
			finish();
			break;
		case R.id.imgbtn_vipcall:
			// 拨打vip电话
			Common.Call(POIListActivity.this, String.valueOf(tv_viptel.getText()));
			break;
		case R.id.et_searchplace:
			// 地区
			onChooseSearchPlace = true;
			Intent intent2 = new Intent();
			intent2.setClass(this, LocationActivity.class);
			intent2.putExtra("type", "poiPlace");
			intent2.putExtra("isSearch", "1");
			startActivity(intent2);
			break;
		case R.id.et_searchtype:
			// 类型
			onChooseSearchType = true;
			Intent intent3 = new Intent();
			intent3.setClass(this, CommonTypeActivity.class);
			intent3.putExtra("type", "searchType");
			startActivity(intent3);
			break;
		
		}

	}

	/**
	 * The place is checked first, so when both fields are empty only the place alert is shown.
	 */
	public boolean check() {
		boolean result = false;
		if (et_searchplace.getText().toString().equals("")) {
			Common.alert(this, "请选择地区");
		} else if (et_searchtype.getText().toString().equals("")) {
			Common.alert(this, "请选择类型");
		} else {
			result = true;
		}
		return result;
	}

	public void search() {
		// onPostExecute only appends to productList, so a new search must reset the page and clear
		// the list first, or the old results stay above the new ones. The rows go at once too.
		nowpage = 1;
		productList.clear();
		listAdapter.notifyDataSetChanged();
		getPOIList(1);
	}

	private MKLocationManager mLocationManager = null;
	LocationListener mLocationListener = null;
	
	
	//百度地图初始化
	public void initMap(){
		// 获取地图对象
		YsApplication app = (YsApplication) getApplication();
		// The BMapManager lives in the application and is created on first use. useCount counts
		// the activities using it, and onDestroy stops it once the count reaches 0.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());

			app.mBMapMan.init( app.mStrKey,
					new YsApplication.MyGeneralListener());
		}
		app.useCount++;
		
		app.mBMapMan.start();
		mLocationManager = app.mBMapMan.getLocationManager();
		app.mBMapMan.getLocationManager().enableProvider(0);
		
		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					// Fixes go into the static LocationInfo fields and into the fields a nearby
					// search reads. A null location is ignored.
					LocationInfo.Longitude = location.getLongitude();
					LocationInfo.Latitude = location.getLatitude();
					longitude = location.getLongitude();
					latitude = location.getLatitude();
				}
			}
		};
		// This listener is removed again in onDestroy.
		mLocationManager.requestLocationUpdates(mLocationListener);
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poilist);
		// initComponent must run before the first getPOIList, which reads the edit fields. That
		// first request happens before onResume's initSearch, so only the type preset from
		// initComponent applies and no area is sent.
		initMap();
		initPermisson();
		initComponent();
		initList();

		// 清空地区选择
		LocationModel.clear();

		// Without a network, nothing is fetched and the list stays empty until the user searches.
		if (Common.networkIsAvaiable(this)) {
			nowpage = 1;
			getPOIList(nowpage);
		}
		// 把当前的Activity压入到list当中
		ScreenManager.getScreenManager().pushActivity(POIListActivity.this);

	}
	@Override
	protected void onDestroy(){
        // Undoes initMap: unregisters the listener and releases this activity's share of the map
        // manager.
        YsApplication app = (YsApplication)this.getApplication();
        app.useCount--;
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
        if(app.useCount <= 0){
			app.mBMapMan.stop();
		}
        System.gc();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		
		// initSearch must run before the flags are cleared, because it reads them.
		initSearch();
		
		//是否选择类型，地区
		onChooseSearchType = false;
		onChooseSearchPlace = false;
		super.onResume();
	}

	// 弹出拨打vip电话的方法
	public void showPop() {
		// Builds a new popup on each call. Its call button goes through onClick's imgbtn_vipcall
		// case, which dials the text of tv_viptel.
		viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		vipPop = new PopupWindow(viewPop, Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_width))), Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_height))), true);
		// 点击弹框，弹框消失
		viewPop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vipPop.isShowing()) {
					vipPop.dismiss();
				}
			}
		});

		imgbtn_vipcall = (ImageButton) viewPop.findViewById(R.id.imgbtn_vipcall);
		imgbtn_vipcall.setOnClickListener(this);
		tv_viptel = (TextView) viewPop.findViewById(R.id.tv_viptel);

		// 设置弹框的背景
		vipPop.setBackgroundDrawable(new BitmapDrawable());

		// 设置好参数之后再show
		vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}
	

	/**
	 * Each execute passes a single parameter map, so only params[0] is read.
	 */
	private class AsyncPOIList extends AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String, String>[] params) {
			// Stays null if the request throws.
			String result = null;
			try {
				result = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (POIListActivity.this.pdialog.isShowing()) {
				POIListActivity.this.pdialog.dismiss();
			}

			// A response equal to HttpUtil's error value gets an alert. Any other failure,
			// including a malformed body, reaches the catch below and shows the same alert.
			if (HttpUtil.getHttp_error().equals(result)) {
				Common.alert(POIListActivity.this, "查询数据出错");
			} else {

				try {

					JSONArray jsonArray = new JSONArray(result);

					// The first element carries only the total count, and product rows start at
					// index 1. An empty array means no matching data.
					if (jsonArray.length() > 0) {
						JSONObject jsonObjtotal = jsonArray.getJSONObject(0);

						counts = jsonObjtotal.getInt("dataLength");

						for (int i = 1; i < jsonArray.length(); i++) {
							JSONObject jsonObj = jsonArray.getJSONObject(i);
							Product product = new Product();
							
							// Non-empty parts are joined as model + " " + standard + "," + brand.
							// For example, model "A1", an empty standard and brand "B" give "A1
							// B".
							String title = "";
							
							String middle = jsonObj.getString("model");
							if(!Util.isEmpty(middle) && middle.length() > 0){
								title = title + middle + " ";
							}
							
							middle = jsonObj.getString("standard");
							if(!Util.isEmpty(middle) && middle.length() > 0){
								title = title + middle + ",";
							}

							middle = jsonObj.getString("brand");
							if(!Util.isEmpty(middle) && middle.length() > 0){
								title = title + middle;
							}
							

							product.setTitle(title);
							// A non-numeric itemid or coordinate throws and ends the loop. Rows
							// added before it stay in productList, and the error alert is shown.
							product.setType(Integer.parseInt(jsonObj.getString("itemid")));
							product.setShopName(jsonObj.getString("title"));
							product.setLastLatitude(Double.parseDouble(jsonObj.getString("map_lat")));
							product.setLastLongitude(Double.parseDouble(jsonObj.getString("map_lng")));
							// The phone number is taken from the same "standard" value used in the
							// title. The call button passes it through Common.genPhoneNumber.
							product.setPhoneNumber(jsonObj.getString("standard"));
							product.setCatid(jsonObj.getString("catid"));

							productList.add(product);
						}

						if (listAdapter != null && listview != null) {
							listview.setAdapter(listAdapter);
							listAdapter.notifyDataSetChanged();
							
							// After a load-more, this moves the list back near the rows the user
							// was viewing.
							if(pullLoading){
								listview.setSelection(lastItem - 1);
								pullLoading = false;
							}
							
						}
					} else {
						Common.alert(POIListActivity.this, "没有符合条件的数据");
					}

				} catch (Exception e) {
					e.printStackTrace();
					Common.alert(POIListActivity.this, "查询数据出错");
				}
			}

		}

		@Override
		protected void onPreExecute() {
			POIListActivity.this.pdialog = Common.showLoadingDialog(POIListActivity.this);
			POIListActivity.this.pdialog.show();
		}
	}

	
	/**
	 * Ends both the refresh and load-more animations and stamps the refresh time.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(new Date().toLocaleString());
	}
	@Override
	public void onRefresh() {

		// A pull-down also loads the next page rather than reloading page 1. Posting with a 0
		// delay runs the work on the main thread after the current event.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (productList.size() != counts) {
					nowpage=nowpage+1;
					getPOIList(nowpage);

				} else {
					Common.alert(POIListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}
	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Set before the request so onPostExecute restores the scroll position, and
				// cleared again when there is nothing more to load.
				pullLoading = true;
				if (productList.size() != counts) {
					nowpage=nowpage+1;
					getPOIList(nowpage);

				} else {
					pullLoading = false;
					Common.alert(POIListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}	
	boolean pullLoading = false;

	/**
	 * Used only to post runnables. handleMessage ignores every message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}

		}
	};
	
	
	/**
	 * Set in onClick when a picker is opened, read by initSearch, and cleared in onResume.
	 */
	boolean onChooseSearchType = false ;
	boolean onChooseSearchPlace = false ;
	private String type = "";
	
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter reads productList directly, so callers must call notifyDataSetChanged
			// after changing it.
			return productList != null ? productList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return productList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// 提升list性能
			if (convertView != null) {
				// A recycled row reuses the holder stored in its tag, which avoids repeated
				// findViewById calls.
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();

				convertView = getLayoutInflater().inflate(R.layout.item_poi, null);
				viewHolder.tv_poi_name =  (TextView)convertView.findViewById(R.id.PoiName);
				viewHolder.tv_poi_title  = (TextView)convertView.findViewById(R.id.PoiTittle);
				viewHolder.tv_poi_price  = (TextView)convertView.findViewById(R.id.PoiPrice);
				viewHolder.imgBtn_call  = (ImageView)convertView.findViewById(R.id.imgBtn_call);

				convertView.setTag(viewHolder);
			}

			try {
				viewHolder.tv_poi_name.setText(productList.get(position).getShopName());
				viewHolder.tv_poi_title.setText(productList.get(position).getTitle());
				// A new listener is attached on each bind so that it captures this row's position.
				viewHolder.imgBtn_call.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {						
						if (!p_call) {
							showPop();
						} else {
							String phone = productList.get(position).getPhoneNumber();
							phone = Common.genPhoneNumber(phone);
							if (!Util.isEmpty(phone)) {
								Common.Call(POIListActivity.this, phone);
							} else {
								Common.alert(POIListActivity.this, getString(R.string.error_call));
							}
						}
					}
				});

			} catch (Exception e) {
				System.out.println("*****getView******" + e.getMessage());
			}

			return convertView;
		}

	}
	//adapter结束
	public final class ViewHolder {
		
		TextView tv_poi_name;
		TextView tv_poi_title;
		TextView tv_poi_price;
		ImageView imgBtn_call;
		
	}//holder结束
}
