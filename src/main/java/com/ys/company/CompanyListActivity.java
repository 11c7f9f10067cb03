/*
 * Shows a paged, searchable list of companies fetched from the server and lets the user open a
 * company's detail screen or call its number. onCreate builds the views and list, then
 * getCompanyList posts the page number and the filled-in filters through AsyncGoodsList. That task
 * appends the parsed rows to goodsList and records the server's total in counts; ListAdapter
 * renders goodsList. Pull-down and pull-up both ask for the next page until goodsList.size()
 * equals counts. The filter boxes open picker activities, which leave their choice in static model
 * fields; onResume copies that choice back in through initSearch.
 */
package com.ys.company;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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

import com.ys.common.Common;
import com.ys.common.CommonTypeActivity;
import com.ys.common.LocationActivity;
import com.ys.common.ScreenManager;
import com.ys.common.XListView;
import com.ys.model.CommonTypeModel;
import com.ys.model.Goods;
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
 * Acts as the click handler for the search button, the filter boxes and the popup's call button,
 * and as the XListView's refresh and load-more listener.
 */
public class CompanyListActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener{
	private Button btn_back,btn_right,btn_search;
	private TextView tv_title;
	private EditText et_startplace,et_endplace,et_goodstype,et_qytype,et_qyplace,et_keyword;
	private XListView listview;//定义列表
	private ListAdapter listAdapter;//定义适配器
	private ViewHolder viewHolder;
	private List<Goods> goodsList;//自定义对象存储数据
	/**
	 * Static, so the current page is shared by every instance of this activity. onCreate and the
	 * search button set it back to 1; a failed request puts it back by one.
	 */
	private static int nowpage = 1;
	/**
	 * Holds the total that the server sends in dataLength; onRefresh and onLoadMore stop paging
	 * once goodsList.size() reaches it.
	 */
	private int counts = 0;//记录数据条数
	/**
	 * Hold the ids picked for each filter, filled in by initSearch; an empty string means no
	 * choice.
	 */
	private String strStartPlaceNode,strEndPlaceNode,strGoodsTypeNode,strQytypeNode,strQyPlaceNode;
	/**
	 * onRefresh and onLoadMore post their work through this handler.
	 */
	private Handler handler = new Handler(){//异步处理机制
		public void handleMessage(Message msg){
			switch(msg.what){
			}
		}
	};
	private ImageButton imgbtn_vipcall = null;
	/**
	 * Index just past the last visible row, used to put the list back in place after a load-more.
	 */
	private int lastItem=0;//标识滚动列表时的最后一项
	/**
	 * Both permission flags follow the login state read in initPermisson; they decide whether
	 * numbers are masked and whether the call button dials or opens the popup.
	 */
	private boolean p_call = false;
	private boolean p_look_tel = false;
	private ProgressDialog pdialog = null;
	/**
	 * Each flag is set just before its picker is started, so onResume refreshes only the field
	 * whose picker has just returned.
	 */
	private boolean onChooseStartLocation = false;
	private boolean onChooseEndLocation = false;
	private boolean onChooseGoodsType = false;
	private boolean onChooseQytype = false;
	private boolean onChooseQyplace = false;
	private TextView tv_viptel = null;
	
	private View viewPop = null;
	private PopupWindow vipPop = null;
	
	/*
	 * 初始化控件
	 */
	private void initComponent(){
		tv_title = (TextView)this.findViewById(R.id.tv_title);
		tv_title.setText("企业列表");
		btn_back = (Button)this.findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.str_back));
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CompanyListActivity.this.finish();
			}
			
		});
		btn_right = (Button)this.findViewById(R.id.btn_right);
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.INVISIBLE);
		et_startplace = (EditText)this.findViewById(R.id.et_startplace);
		et_startplace.setOnClickListener(this);
		et_endplace = (EditText)this.findViewById(R.id.et_endplace);
		et_endplace.setOnClickListener(this);
		et_goodstype = (EditText)this.findViewById(R.id.et_goodstype);
		et_goodstype.setOnClickListener(this);
		et_qyplace = (EditText)this.findViewById(R.id.et_qyplace);
		et_qyplace.setOnClickListener(this);
		et_qytype = (EditText)this.findViewById(R.id.et_qytype);
		et_qytype.setOnClickListener(this);
		et_keyword = (EditText)this.findViewById(R.id.et_keyword);
		btn_search = (Button)this.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		
		// Keeps the keyboard closed when the screen opens, even though an EditText may take focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	private void initPermisson(){
		// Runs only from onCreate, so a login made later is not seen until the activity is created
		// again.
		if(Common.isLogin(CompanyListActivity.this)){
			p_look_tel = true;
			p_call = true;
	    }else{
	    	p_look_tel = false;
	    	p_call = false;
	    }
	}
	
	/**
	 * Takes the most specific level that was picked. Example: province and city set, district
	 * empty, gives the text province+city and the node CityId.
	 */
	private void initSearch(){
		if(onChooseStartLocation){
			if(LocationModel.ProvinceName_Start == null || LocationModel.ProvinceName_Start.equals("")){
				this.et_startplace.setText("");
				strStartPlaceNode = "";
			}else{
				if(LocationModel.DistrictName_Start == null || LocationModel.DistrictName_Start.equals("")){
					if(LocationModel.CityName_Start == null || LocationModel.CityName_Start.equals("")){
						this.et_startplace.setText(LocationModel.ProvinceName_Start);
						strStartPlaceNode = LocationModel.ProvinceId_Start;
					}else{
						this.et_startplace.setText(LocationModel.ProvinceName_Start + LocationModel.CityName_Start);
						strStartPlaceNode = LocationModel.CityId_Start;
					}
				}else{
					this.et_startplace.setText(LocationModel.ProvinceName_Start + LocationModel.DistrictName_Start);
					strStartPlaceNode = LocationModel.DistrictId_Start;
				}
			}
		}
		
		if(onChooseEndLocation){
			if(LocationModel.ProvinceName_End == null || LocationModel.ProvinceName_End.equals("")){
				this.et_endplace.setText("");
				strEndPlaceNode = "";
			}else{
				if(LocationModel.DistrictName_End == null || LocationModel.DistrictName_End.equals("")){
					if(LocationModel.CityName_End == null || LocationModel.CityName_End.equals("")){
						this.et_endplace.setText(LocationModel.ProvinceName_End);
						strEndPlaceNode = LocationModel.ProvinceId_End;
					}else{
						this.et_endplace.setText(LocationModel.ProvinceName_End + LocationModel.CityName_End);
						strEndPlaceNode = LocationModel.CityId_End;
					}
				}else{
					this.et_endplace.setText(LocationModel.ProvinceName_End + LocationModel.DistrictName_End);
					strEndPlaceNode = LocationModel.DistrictId_End;
				}
			}
		}
		
		if(onChooseGoodsType){
			if(CommonTypeModel.GoodsTypeName == null){
				this.et_goodstype.setText("");
				strGoodsTypeNode = "";
			}else{
				this.et_goodstype.setText(CommonTypeModel.GoodsTypeName);
				strGoodsTypeNode = CommonTypeModel.GoodsTypeId;
			}
		}
		
		if(onChooseQytype){
			if(CommonTypeModel.QyTypeName == null){
				this.et_qytype.setText("");
				strQytypeNode = "";
			}else{
				this.et_qytype.setText(CommonTypeModel.QyTypeName);
				strQytypeNode = CommonTypeModel.QyTypeId;
			}
		}
		
		// Reads the _Start location fields because the qy place picker is started with type
		// "start".
		if(onChooseQyplace){
			if(LocationModel.ProvinceName_Start == null || LocationModel.ProvinceName_Start.equals("")){
				this.et_qyplace.setText("");
				strQyPlaceNode = "";
			}else{
				if(LocationModel.DistrictName_Start == null || LocationModel.DistrictName_Start.equals("")){
					if(LocationModel.CityName_Start == null || LocationModel.CityName_Start.equals("")){
						this.et_qyplace.setText(LocationModel.ProvinceName_Start);
						strQyPlaceNode = LocationModel.ProvinceId_Start;
					}else{
						this.et_qyplace.setText(LocationModel.ProvinceName_Start + LocationModel.CityName_Start);
						strQyPlaceNode = LocationModel.CityId_Start;
					}
				}else{
					this.et_qyplace.setText(LocationModel.ProvinceName_Start + LocationModel.DistrictName_Start);
					strQyPlaceNode = LocationModel.DistrictId_Start;
				}
			}
		}
	}
	
	/*
	 * 异步加载网络数据
	 */
	private class AsyncGoodsList extends AsyncTask<WeakHashMap<String,String>,Integer,String>{
		@Override
		protected String doInBackground(WeakHashMap<String,String>...params){
			String result = null;
			try{
				WeakHashMap<String,String> param = params[0];
				result = HttpUtil.queryStringForPost(param);
			}catch(Exception e){
				System.out.println(e.getMessage());
			}
			return result;
		}
		
		@Override  
	    protected void onPostExecute(String result) {
			if(pdialog.isShowing()){
				pdialog.dismiss();
			}
			// An error marker from HttpUtil counts as a failed request, so the page counter is
			// stepped back.
			if(HttpUtil.getHttp_error().equals(result)){
				nowpage--;// 请求失败，页码退回，下次重新请求这一页
				Common.alert(CompanyListActivity.this, "查询数据出错");
				return;
			}else{
				try {
					// Element 0 carries only the total count, and the rows start at index 1.
					// Example: 11 elements give the total plus 10 appended rows.
					JSONArray items = new JSONArray(result);
					if(items.length() > 0){
						handler.sendEmptyMessage(0);
						JSONObject item = items.getJSONObject(0);
						//获取并记录数据条数
						counts = item.getInt("dataLength");
						for(int i=1;i<items.length();i++){
							JSONObject jsonobj = items.getJSONObject(i);
							Goods goods = new Goods();
							//获取各个字段的值
							goods.setGoodsId(jsonobj.getString("userid"));
							goods.setGoodsTypeName(jsonobj.getString("catid"));
							goods.setGoodsName(jsonobj.getString("company"));
							goods.setStartPlace(jsonobj.getString("areaid"));
							goods.setMobileNumber(jsonobj.getString("telephone"));
							goodsList.add(goods);
						}
						if(listAdapter != null &&listview != null){
							// Setting the adapter again sends the list back to the top, so after a
							// load-more the selection is moved back to lastItem - 1.
							listview.setAdapter(listAdapter);
						    listAdapter.notifyDataSetChanged();
						    if(pullLoading){
								listview.setSelection(lastItem - 1);
							    pullLoading = false;
							}
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	    
	    @Override  
	    protected void onPreExecute() {
	    	// A new dialog is created for each request and dismissed in onPostExecute.
	    	pdialog = Common.showLoadingDialog(CompanyListActivity.this);
	    	pdialog.show();
	    }
	}
	
	/*
	 * 加载企业列表数据
	 */
	public void getCompanyList(int pageindex){
		try{
			String requesturl = "";
			WeakHashMap<String,String> params = new WeakHashMap<String,String>();
			requesturl = "company.do?action=search";
			requesturl = HttpUtil.getBaseUrl(this) + "yswl/" + requesturl;
			
			params.put("url", requesturl);
			// The server counts pages from zero, so page 1 is sent as "0".
			params.put("PageIndex", String.valueOf(pageindex - 1));
			params.put("PageSize", getString(R.string.str_pagesize));
			// A filter is sent only when its box shows text. Place and type send the stored ids,
			// and the keyword sends the typed text.
			if(!et_qyplace.getText().toString().equals("")){
				params.put("areaid", strQyPlaceNode);
			}
			if(!et_qytype.getText().toString().equals("")){
				params.put("catid", strQytypeNode);
			}
			if(!et_keyword.getText().toString().equals("")){
				params.put("keyword", et_keyword.getText().toString());
			}
			
			// Each call starts a separate task, and results are appended in the order they arrive.
			new AsyncGoodsList().execute(params);
			
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
	}
	
	/*
	 * 初始化列表设置
	 */
	public void initList(){
		listview = (XListView)findViewById(R.id.listview_storage);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(CompanyListActivity.this, CompanyDetailActivity.class);
				intent.putExtra("type", "company");
				// Positions are shifted by one, so position 1 maps to goodsList index 0.
				intent.putExtra("id", goodsList.get(position-1).getGoodsId());
				// The permission flags travel as the strings "true" or "false".
				intent.putExtra("look", String.valueOf(p_look_tel));
				intent.putExtra("call", String.valueOf(p_call));
				intent.putExtra("touserid", goodsList.get(position-1).getToUserId());
				startActivity(intent);
			}
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){
				// Example: with first visible row 5 and 8 rows visible, lastItem becomes 13.
				lastItem = firstVisibleItem + visibleItemCount;
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState){
			}
		});
	}
	
	/*
	 * 自定义列表适配器
	 */
	private class ListAdapter extends BaseAdapter{
		public ListAdapter(){
		}
		@Override
		public int getCount() {
			int result = 0;
			if(goodsList != null){
				result = goodsList.size();
			}
			return result;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView != null){
				// Reuses the holder stored in the recycled row's tag. Note that viewHolder is the
				// activity field, so it is reassigned on every call.
				viewHolder = (ViewHolder)convertView.getTag();
			}else{
				viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_company, null); 
                viewHolder.tv_company = (TextView)convertView.findViewById(R.id.tv_company);
                viewHolder.tv_type = (TextView)convertView.findViewById(R.id.tv_type);
                viewHolder.tv_path = (TextView)convertView.findViewById(R.id.tv_path);
                viewHolder.tv_mobile = (TextView)convertView.findViewById(R.id.tv_mobile);
                viewHolder.tv_relasetime = (TextView)convertView.findViewById(R.id.tv_relasetime);
                viewHolder.imgBtn_call = (ImageView)convertView.findViewById(R.id.imgBtn_call);
                convertView.setTag(viewHolder);
			}
			try{
	            viewHolder.tv_company.setText(goodsList.get(position).getGoodsName());
	            String strGoodstype = goodsList.get(position).getGoodsTypeName();
	            // Brackets are added only around a non-empty type.
	            if(!Util.isEmpty(strGoodstype)){
	            	strGoodstype = "[" + strGoodstype + "]";
	            }
	            viewHolder.tv_type.setText(strGoodstype);
	            viewHolder.tv_path.setText(goodsList.get(position).getStartPlace());
	            viewHolder.tv_relasetime.setText(goodsList.get(position).getRelasetime());
	            // Without permission the number goes through Common.SetAsterisk before display.
	            if(!p_look_tel){
	            	viewHolder.tv_mobile.setText("[" + Common.SetAsterisk(goodsList.get(position).getMobileNumber()) + "]");
	            }else{
	            	viewHolder.tv_mobile.setText("[" + goodsList.get(position).getMobileNumber() + "]");
	            }

	            // The listener is set again on every bind so that it captures this row's position,
	            // not that of the recycled row.
	            viewHolder.imgBtn_call.setOnClickListener(new View.OnClickListener() {  
	                @Override  
	                public void onClick(View v) {  
	                	if(!p_call){
	                		showPop();
	                	}else{
	                		// A number of "0" means there is nothing to dial, and the error
	                		// message is shown instead.
	                		if(!goodsList.get(position).getMobileNumber().equals("0")){
		                		Common.Call(CompanyListActivity.this, goodsList.get(position).getMobileNumber());
	                		}else{
	                			Common.alert(CompanyListActivity.this, CompanyListActivity.this.getString(R.string.error_call));
	                		}
	                	}
	                }  
	            });
	            
			}catch(Exception e){
				// If one row fails, the exception is printed and that row is returned half filled.
				System.out.println("*****getView******" + e.getMessage());
			}
            return convertView;  
        }  
	}

	public final class ViewHolder{  
        TextView tv_company;
        TextView tv_type;
        TextView tv_path;
        TextView tv_mobile;
        TextView tv_relasetime;
        ImageView imgBtn_call;
    }  
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
			// This case is reached from the button inside the popup built in showPop, and it dials
			// the number shown there.
			case R.id.imgbtn_vipcall:
				Common.Call(this, tv_viptel.getText().toString());
				break;
			case R.id.btn_search:
				InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(btn_search.getApplicationWindowToken(),0);
				// A new search empties the list and starts again from page 1, so no results from
				// an earlier search stay behind.
				goodsList.clear();
				listAdapter.notifyDataSetChanged();
				nowpage = 1;
				getCompanyList(nowpage);
				break;
			case R.id.et_qytype:
				// The flag must be set before the picker starts, or initSearch will ignore its
				// result on return.
				onChooseQytype = true;
				intent.setClass(this, CommonTypeActivity.class);
				intent.putExtra("type", "companyType");
				startActivity(intent);
				break;
			case R.id.et_qyplace:
				onChooseQyplace = true;
				intent.setClass(this, LocationActivity.class);
				intent.putExtra("type", "start");
				intent.putExtra("isSearch", "1");
				startActivity(intent);
				break;
			case R.id.btn_right:
				startActivity(intent);
				break;
		}
	}
	
	/*
	 * 一次性加载数据
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.companylist);
		//获取权限
		this.initPermisson();
		// goodsList must exist before initList and the first fetch, because the adapter and
		// AsyncGoodsList both use it.
		goodsList = new ArrayList<Goods>();
		//初始化控件
		this.initComponent();
		this.initList();
		Common.initShowName();
		LocationModel.clear();
		nowpage = 1;
		// With no network, no first page is loaded; the list stays empty until a search or a pull.
		if(Common.networkIsAvaiable(this)){
			this.getCompanyList(1);
		}
		
		ScreenManager.getScreenManager().pushActivity(this);
	}

	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// initSearch must run before the flags are cleared, because it reads them.
		this.initSearch();
		onChooseStartLocation = false;
		onChooseEndLocation = false;
		onChooseGoodsType = false;
		onChooseQytype = false;
		onChooseQyplace = false;
		super.onResume();
	}
	
	/**
	 * A new popup and view are built on each call. Its size comes from resource strings, parsed as
	 * ints and scaled by Common.getCalculateSize.
	 */
	public void showPop(){
		viewPop = this.getLayoutInflater().inflate(R.layout.vippop, null);
		vipPop = new PopupWindow(viewPop,Common.getCalculateSize(this,Integer.parseInt(getString(R.string.vippop_width))),
				Common.getCalculateSize(this,Integer.parseInt(getString(R.string.vippop_height))),true);
		viewPop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(vipPop.isShowing()){
					vipPop.dismiss();
				}
			}
			
		});
		imgbtn_vipcall = (ImageButton)viewPop.findViewById(R.id.imgbtn_vipcall);
		// The call button sends its clicks to the activity's onClick, case imgbtn_vipcall.
		imgbtn_vipcall.setOnClickListener(this);
		tv_viptel = (TextView)viewPop.findViewById(R.id.tv_viptel);
		
		// A background drawable lets the focusable popup close on outside touches and on the back
		// key.
		vipPop.setBackgroundDrawable(new BitmapDrawable());
		vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Set by onLoadMore and cleared in onPostExecute, so only a load-more restores the scroll
	 * position.
	 */
	boolean pullLoading = false;
	private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime(new Date().toLocaleString());
    }
    @Override
    public void onRefresh() {
    	// A pull-down also fetches the next page and appends it; it does not reload the list.
    	// Example: with counts 25 and 10 rows per page, the sizes go 10 and 20, then 25 stops
    	// paging.
    	handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	if(goodsList.size() != counts){
            		nowpage = nowpage + 1;
            		getCompanyList(nowpage);
            	}else{
            		Common.alert(CompanyListActivity.this, "没有更多数据");
            	}
                // Called right away, before the request finishes, so the pull indicator stops at
                // once.
                onLoad();
            }
        }, 0);
    }
    
    @Override
    public void onLoadMore() {
    	handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	pullLoading = true;
            	if(goodsList.size() != counts){
            		nowpage = nowpage + 1;
            		getCompanyList(nowpage);
            	}else{
            		// When nothing is left to load, the flag is cleared so that a later refresh
            		// does not move the scroll position.
            		pullLoading = false;
            		Common.alert(CompanyListActivity.this, "没有更多数据");
            	}
                onLoad();
            }
        }, 0);
    }
}
