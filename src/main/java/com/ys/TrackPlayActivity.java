/*
 * Lets the user query a vehicle's track for a license number and a date range of at most three
 * days, then draws the returned points on a map. onCreate reads the intent extra, wires the
 * fields, fills both dates with today and starts the shared map manager. The search button
 * validates input and runs AsyncPoint, whose result is parsed into data; the endpoints are cached
 * in CacheCenter. searchLines then rebuilds the route overlay and the start/end list, and showPOI
 * replaces the marker overlay. The location overlay is enabled in onResume and disabled in onPause
 * and onDestroy.
 */
package com.ys;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.RouteOverlay;
import com.ys.activity.YsApplication;
import com.ys.common.Common;
import com.ys.common.ScreenManager;
import com.ys.model.CacheCenter;
import com.ys.model.LocationInfo;
import com.ys.model.Product;
import com.ys.util.HttpUtil;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackPlayActivity extends MapActivity implements LocationListener , View.OnClickListener{
	private TextView tvTitle = null;
	
	private Button btnBack = null,
	               btnSearch = null;
	private BMapManager mBMapMan = null;
	
	private List<HashMap<String, String>> data = null;
	
	private EditText et_licensenumber = null,
	                 et_datefrom = null,
	                 et_dateto = null;
	
	private String licenseNumber = null;
	
	/**
	 * Filled with the current date when the activity is constructed, then overwritten by
	 * setDateTime in onCreate and by the date picker.
	 */
	final Calendar c = Calendar.getInstance();
	int mYear = c.get(Calendar.YEAR);
	int mMonth = c.get(Calendar.MONTH);
	int mDay = c.get(Calendar.DAY_OF_MONTH);
	
	private ProgressDialog pdialog = null;
	
	private MKSearch mMKSearch = null;
	private MapController mMapController = null;
	private MapView mMapView = null;
	
	private GeoPoint point = null;
	private Location location = null;
	private MKLocationManager locationManager = null;
	private RouteOverlay routeOverlay = null;
	MyLocationOverlay mLocationOverlay = null;
	RunLineOverlay mRunLine = null;
	
	ArrayList<Product> productList = new ArrayList<Product>();

	/**
	 * Selects which field updateDateDisplay writes: 0 is the start date, 1 is the end date and 2
	 * is both. It starts at 2 so that the first call from setDateTime fills both fields.
	 */
	private int flag = 2;
	OverItemT overitem = null;
	
	//日期拾取事件
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		// month is zero-based as in Calendar, and updateDateDisplay adds one when it formats the
		// date.
		public void onDateSet(DatePicker view, int year, int month, int day) 
		{
			mYear = year;
			mMonth = month;
			mDay = day;
			
			updateDateDisplay();
		}		
	};
	
	/**
	 * msg.what is ignored and both date fields open dialog 0; the field that receives the date is
	 * chosen by flag, which onClick sets before sending.
	 */
	Handler dateandtimeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			showDialog(0);
		}
	};
	
	private void initComponent(){
		et_licensenumber = (EditText)this.findViewById(R.id.et_licensenumber); 
		// A license number passed in the intent takes precedence; otherwise the value saved under
		// "track"/"LicenseNumber" is shown.
		if (licenseNumber == null ||licenseNumber.length() <=0 ){
			et_licensenumber.setText(Common.getStringFromPre(this,"track","LicenseNumber"));
		}else {
			et_licensenumber.setText(licenseNumber);
		}
		et_datefrom = (EditText)this.findViewById(R.id.et_datefrom);
		et_dateto = (EditText)this.findViewById(R.id.et_dateto);
		et_datefrom.setOnClickListener(this);
		et_dateto.setOnClickListener(this);
		
		
		btnSearch = (Button)findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);
		
		tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText("轨迹回放");
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
	}
	
	/**
	 * Posts the single parameter map off the UI thread; any exception leaves the result null.
	 */
	private class AsyncPoint extends AsyncTask<WeakHashMap<String, String>, Integer, String>{
		@Override
		protected String doInBackground(WeakHashMap<String, String>[] params) {
			String result = null;
			try{
				result = HttpUtil.queryStringForPost(params[0]);
			}catch(Exception e){
				System.out.println(e.getMessage());
			}
			return result;
		}
		
		@Override
        protected void onPostExecute(String result) {
			// pdialog is created in onPreExecute, so it always exists by the time this runs.
			if (pdialog.isShowing()){
				pdialog.dismiss();
        	}
               
            if(HttpUtil.getHttp_error().equals(result)){
             	Common.alert(TrackPlayActivity.this, "查询数据出错");
             }else{
				try {
					JSONArray jsonarr = new JSONArray(result);
					// Element 0 is a header carrying dataLength, and the points start at index 1.
					// For example, a four-element array yields three points, and the alert shows
					// the header's count rather than the array size.
					if (jsonarr.length() > 0 ){
						int counts = jsonarr.getJSONObject(0).getInt("dataLength");
						Common.alert(TrackPlayActivity.this, "共查询到"+counts+"条数据");
	                	data = new ArrayList<HashMap<String, String>>();
	                	// A missing key makes getString throw, which the catch below reports as a
	                	// query error.
	                	for (int i = 1;i<jsonarr.length();i++){
	                		JSONObject obj = jsonarr.getJSONObject(i);
	                		HashMap<String, String> map =new HashMap<String, String>();
	                		map.put("longitude", obj.getString("longitude"));
	                		map.put("latitude", obj.getString("latitude"));
	                		map.put("uploadtime", obj.getString("uploadtime"));
	                		
	                		data.add(map);
	                	}
	                	// A response holding only the header shows the count alert but leaves data
	                	// empty, so nothing is cached or drawn.
	                	if(data.size() > 0){
	                		CacheCenter.Track_Start_Longitude = data.get(0).get("longitude");
	                		CacheCenter.Track_Start_Latitude = data.get(0).get("latitude");
	                		
	                		// The cached end point is the last track point, which is the start when
	                		// there is only one.
	                		int j = data.size() - 1;
	                		CacheCenter.Track_End_Longitude = data.get(j).get("longitude");
	                		CacheCenter.Track_End_Latitude = data.get(j).get("latitude");
	                		
	                		searchLines();
	                	}
					}else{
						Common.alert(TrackPlayActivity.this,"没有符合条件的数据");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Common.alert(TrackPlayActivity.this, "查询数据出错");
				}
             }
		}
		
		@Override
        protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(TrackPlayActivity.this);
			pdialog.show();
        }
	}
		
	/**
	 * Draws every parsable point as one line and collects only the first and last points for the
	 * markers. It needs mMapView and mMapController from setUpViews.
	 */
	private void searchLines(){
		if(data == null || data.size() == 0) return;
		
		// The first call creates the overlay with circles. Later calls empty its point list and
		// detach it, so the line is not added twice or drawn over the previous track.
		if (mRunLine == null ){
			mRunLine = new RunLineOverlay();
			mRunLine.drawCircle = true;
		}
		else{
			mRunLine.setmList(new ArrayList<GeoPoint>());
			mMapView.getOverlays().remove(mRunLine);
		}
		productList.clear();
		for (int i = 0;i<data.size();i++){
			double lon,lat;
			try{
				lon = Double.parseDouble(data.get(i).get("longitude"));
				lat = Double.parseDouble(data.get(i).get("latitude"));
			}catch(Exception e){
				// An unparsable point is skipped but still uses its index. If index 0 fails, the
				// map is not centred and no start marker is recorded.
				continue;
			}
			
			// Coordinates become integer microdegrees, e.g. latitude 31.5 becomes 31500000.
			final GeoPoint p1 = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
			// A single point satisfies both tests but is added only once, so productList holds one
			// or two entries.
			if ( i == 0 || i == data.size() - 1 ){
				if ( i == 0 ){
					mMapController.setCenter(p1);
				}
				Product product = new Product();
				product.setLastLatitude(lat);
				product.setLastLongitude(lon);
				productList.add(product);
			}
			mRunLine.addGeoPoint(p1);
			
		}
		mMapView.getOverlays().add(mRunLine);
		showPOI();
			
	}
	
	/**
	 * Removes the previous marker overlay before adding a new one built from productList, so
	 * repeated searches do not stack markers.
	 */
	public void showPOI(){
		if (overitem != null){
			mMapView.getOverlays().remove(overitem);
		}
		Drawable marker = getResources().getDrawable(R.drawable.iconmarka);
		// 为maker定义位置和边界
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		overitem = new OverItemT(marker, this,productList );
		mMapView.getOverlays().add(overitem);
	}
	
	/**
	 * Turns each product's coordinates into an overlay item with its own icon. populate must run
	 * after mGeoList is filled, because it builds items through size and createItem.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {

		public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		private Context mContext;
		private int index;
		private ArrayList<Product> productsList;
		public OverItemT(Drawable marker, Context context, ArrayList<Product> mList) {
			super(boundCenterBottom(marker) );
			this.marker = marker;

			// save the context
			mContext = context;
			productsList = mList;
			
			GeoPoint p ;
			double mLat1;// 纬度
			double mLon1;// 经度
			boolean isFirst = false;
			for (int i = 0; i < mList.size(); i++) {
				mLat1 = mList.get(i).getLastLatitude();
				mLon1 = mList.get(i).getLastLongitude();
				// Zero or negative coordinates get no marker, and the loop index still advances,
				// which affects the icon chosen below.
				if (mLat1 <= 0 || mLon1 <=0 )continue;
				if (!isFirst){
					 p= new GeoPoint((int) (mLat1 * 1E6), (int) (mLon1 * 1E6));
					 isFirst = true;
				}
				
				 p= new GeoPoint((int) (mLat1 * 1E6), (int) (mLon1* 1E6 ));
				OverlayItem mItem = new OverlayItem(p, "P" + i, ("point" + i));
				
				Drawable mark;
				// With the list from searchLines, the first entry gets the start icon and a second
				// entry gets the end icon. A lone entry gets the start icon because the i == 0
				// test comes first.
				if (i==0){
					mark  = mContext.getResources().getDrawable(R.drawable.s_startpoint);
				}else if (i == mList.size() -1){
					mark  = mContext.getResources().getDrawable(R.drawable.e_endpoint);
				}else{
					mark  = mContext.getResources().getDrawable(R.drawable.marker_all);
				}
				// 为maker定义位置和边界
				mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight());
				boundCenterBottom(mark);
				mItem.setMarker(mark);
				mGeoList.add(mItem);
			}
			this.populate();//createItem(int)方法构造item。一旦有了数据，在调用其它方法前，首先调用这个方法
		}
			public void updateOverlay(){
				this.populate();
			}
			
		/**
		 * After each draw, the default marker's bounds are re-anchored to its bottom centre.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapviews, boolean shadow) {
			super.draw(canvas, mapviews, shadow);
			//调整一个drawable边界，使得（0，0）是这个drawable底部最后一行中心的一个像素
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int position) {
			return mGeoList.get(position);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}
	}
	
	private void setDateTime() {
    	final Calendar c = Calendar.getInstance();
    	
    	mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
    	updateDateDisplay();
    }
	
	/**
	 * Reuses the application-wide map manager and initialises it only on first use.
	 * initMapActivity must run before the MapView is looked up and used.
	 */
	private void setUpViews(){
		YsApplication app = (YsApplication)getApplication();
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplication());
            app.mBMapMan.init(app.mStrKey,
                    new YsApplication.MyGeneralListener());
        }
        app.mBMapMan.start();
        // 如果使用地图SDK，请初始化地图Activity
        super.initMapActivity(app.mBMapMan);
        
		
        mMapView = (MapView) findViewById(R.id.bmapsView);
       
        mMapView.setDrawOverlayWhenZooming(true);//控制缩放时是否刷新图层
        
        mMapView.setBuiltInZoomControls(true);
        
        mMapController = mMapView.getController();
        
        mLocationOverlay = new MyLocationOverlay(this, mMapView);
        mLocationOverlay.enableCompass();
        //定位当前位置
        mLocationOverlay.enableMyLocation();
         
        // A positive longitude is taken to mean that a location is known. Otherwise the map
        // centres on the default coordinates from the string resources.
        if(LocationInfo.Longitude > 0)
        {
        	point = new GeoPoint((int)(LocationInfo.Latitude * 1E6), (int)(LocationInfo.Longitude * 1E6));
        }
        else  //默认位置
        {
			point = new GeoPoint(
					(int) (Double.parseDouble(this.getString(R.string.default_latitude)) * 1E6),
					(int) (Double.parseDouble(this.getString(R.string.default_longitude)) * 1E6));
        }
        mMapController.setCenter(point);
	}
	
    private void updateDateDisplay() 
    {
    	// Formats as year-MM-dd with zero padding, e.g. mMonth 2 and mDay 5 give year-03-05.
    	StringBuilder today_date = new StringBuilder()
        			.append(mYear).append("-")
        			.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
        			.append((mDay >= 10) ? mDay : "0" + mDay);
        if (flag ==0){
           	et_datefrom.setText(today_date);
        }else if(flag == 1){
        	et_dateto.setText(today_date);
        }else if ( flag ==2 ){
        	et_datefrom.setText(today_date);
        	et_dateto.setText(today_date);
        }
    }
    
    /**
     * Must run before initComponent, which reads licenseNumber to fill the license field.
     */
    public void getIntentInfo(){
        Bundle bundle = getIntent().getExtras();
        licenseNumber = bundle.getString("LicenseNumber");
    }
    
    /**
     * Checks login, both dates, a span of at most 3 days from Common.dateDiff with unit "d", and a
     * non-empty license number, in that order. The first failure shows an alert and stops.
     */
    public void getPoint(){
    	if (!Common.isLogin(this)){
    		Common.alert(TrackPlayActivity.this, "对不起，请先登录");
    		return;
    	}
    	if (et_datefrom.getText().toString().equals("")){
    		Common.alert(TrackPlayActivity.this, "请输入起始日期");
    		return;
    	}
    	if (et_dateto.getText().toString().equals("")){
    		Common.alert(TrackPlayActivity.this, "请输入结束日期");
    		return;
    	}
    	if (Common.dateDiff("d", et_datefrom.getText().toString() ,et_dateto.getText().toString()) > 3){
    		Common.alert(TrackPlayActivity.this, "时间跨度不能大于3天");
    		return;
    	}
    	if (et_licensenumber.getText().toString().equals("")){
    		Common.alert(this, "车牌号不能为空");
    		return;
    	}
    	
    	try{
			String url = "track.do?action=searchTrack";
			// The endpoint is the base URL from HttpUtil followed by "yswl/" and the action path.
			url = HttpUtil.getBaseUrl(this) + "yswl/" + url;
			// The whole map, including the endpoint under "url", is handed to
			// HttpUtil.queryStringForPost in AsyncPoint.
			WeakHashMap<String, String> hash = new WeakHashMap<String, String>();
			hash.put("url", url);
			hash.put("licenseNumser", et_licensenumber.getText().toString());
			hash.put("dateFrom", et_datefrom.getText().toString());
			hash.put("dateTo", et_dateto.getText().toString());
			hash.put("userid", Common.getLoginInfo(this).getUserId());
			
			AsyncPoint asyncpoint = new AsyncPoint();
			asyncpoint.execute(hash);
    	}catch(Exception e){
    		System.out.println(e.getMessage());
    	}
    }
	
	@Override
	public void onClick(View v) {
		// Date fields only set flag and post to the handler; the dialog callback writes the chosen
		// date later.
		switch (v.getId()){
		case R.id.et_datefrom:
			flag = 0;
			Message message1 = new Message();
			message1.what = 0;
			dateandtimeHandler.sendMessage(message1);
			break;
		case R.id.et_dateto:
			flag = 1;
			Message message2 = new Message();
			message2.what = 1;
			dateandtimeHandler.sendMessage(message2);
			break;
		case R.id.btn_search:
			getPoint();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	/**
	 * setContentView must precede the lookups in initComponent, and initComponent must precede
	 * setDateTime, because updateDateDisplay writes into the date fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mapview_track);
		this.getIntentInfo();
		this.initComponent();
		setDateTime();
		this.setUpViews();
		ScreenManager.getScreenManager().pushActivity(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// One dialog serves both date fields, opened at the currently stored date.
		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
	}
	
	/**
	 * showDialog reuses the cached dialog, so its date is reset here to the stored values before
	 * each showing.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) 
	{
		((DatePickerDialog)dialog).updateDate(mYear, mMonth, mDay);
	}
	
	@Override
	protected void onDestroy() {
		// Stops location and compass updates before the map references are cleared.
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();	
		
		if (mMapView != null && mMapView.getChildCount() > 0)
			mMapView.removeAllViews();
		
		mMapView = null;
		mMapController = null;
		point = null;
		location = null;
		mMKSearch = null;
		routeOverlay = null;
		
		gc();
		
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		
		// Handing the location to an AsyncTask means onPostExecute moves the map on the UI thread.
		new AsycGetMyLocation().execute(location);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void gc()
	{
		System.gc();
	}

	private class AsycGetMyLocation extends AsyncTask<Location, Integer, Location>{
		
		@Override
		protected Location doInBackground(Location... params) {
			// Returns the location unchanged; the work is done in onPostExecute.
			return params[0];
		}
		
		@Override
		protected void onPostExecute(Location result) {
			// Pans the map smoothly to the new position in microdegrees and keeps the location.
			mMapController.animateTo(new GeoPoint((int) (result.getLatitude() * 1e6), (int) (result
					.getLongitude() * 1e6)));
			location = result;
		}
	}

	@Override
	protected void onPause() {
		// Location and compass updates stop while the activity is not visible.
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Re-enables the updates that onPause turned off.
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();
		super.onResume();
	}
	
}
