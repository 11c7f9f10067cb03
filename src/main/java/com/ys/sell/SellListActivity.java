/*
 * Shows a paged, pull-to-load list of supply listings fetched from a server and filtered by supply
 * place, supply type and keyword. Tapping a filter field opens LocationActivity or
 * CommonTypeActivity and sets a flag; on return, onResume copies the choice out of the static
 * LocationModel or CommonTypeModel fields into the text field and its id. getSellList turns the
 * filters into POST parameters and starts AsyncGoodsList, whose onPostExecute appends the parsed
 * rows to goodsList and refreshes the adapter. Further pages are requested until goodsList holds
 * as many rows as the server's reported total, and login status read in onCreate decides whether
 * numbers are shown and dialled.
 */
package com.ys.sell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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

import com.ys.common.Common;
import com.ys.common.CommonTypeActivity;
import com.ys.common.LocationActivity;
import com.ys.common.ScreenManager;
import com.ys.common.XListView;
import com.ys.common.XListView.IXListViewListener;
import com.ys.model.CommonTypeModel;
import com.ys.model.Goods;
import com.ys.model.LocationModel;
import com.ys.util.HttpUtil;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 供应列表
 */
public class SellListActivity extends Activity implements OnClickListener,
		IXListViewListener {
	private Button btn_back, btn_right;
	private TextView tv_title;
	private EditText et_startplace, et_endplace, et_goodstype, et_gyplace,
			et_gytype, et_keyword;
	private Button btn_search;
	private List<Goods> goodsList;
	private String strStartPlaceNode;// 货物起始地
	private String strEndPlaceNode;// 货物终点
	private String strGoodsTypeNode;
	private String strGytypeNode;
	/**
	 * Region and type ids picked on other screens; getSellList sends strGyPlaceNode as areaid and
	 * strGytypeNode as catid, each only while its text field is non-empty.
	 */
	private String strGyPlaceNode;
	/**
	 * This is the last requested page, counting from 1. It is advanced before each further request,
	 * put back when that request fails, and reset to 1 by onCreate and by a new search.
	 */
	private static int nowpage = 1; // 当前页
	/**
	 * Total row count reported by the server in dataLength; it starts at 0, so if the first load
	 * brings nothing, goodsList.size() (0) equals counts and a pull only shows the no-more-data
	 * alert.
	 */
	private int counts = 0;

	private ListAdapter listAdapter;
	private XListView listview;
	private ViewHolder viewHolder;

	/**
	 * Runs the page-loading Runnables posted by onRefresh and onLoadMore on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}

	};

	/**
	 * Filter fields get click listeners so a tap is handled in onClick, while et_keyword has none
	 * and is typed directly.
	 */
	private void initComponent() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("供应列表");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.str_back));
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.INVISIBLE);
		et_startplace = (EditText) findViewById(R.id.et_startplace);
		et_startplace.setOnClickListener(this);
		et_endplace = (EditText) findViewById(R.id.et_endplace);
		et_endplace.setOnClickListener(this);
		et_goodstype = (EditText) findViewById(R.id.et_goodstype);
		et_goodstype.setOnClickListener(this);
		et_gyplace = (EditText) findViewById(R.id.et_gyplace);
		et_gyplace.setOnClickListener(this);
		et_gytype = (EditText) findViewById(R.id.et_gytype);
		et_gytype.setOnClickListener(this);
		et_keyword = (EditText) findViewById(R.id.et_keyword);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);

		// Stops the soft keyboard from opening by itself when the screen appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * 初始化权限
	 */
	private void initPermisson() {
		// When logged in, full numbers are shown and the call button dials; otherwise the adapter
		// masks numbers with Common.SetAsterisk and the call button opens the popup from showPop.
		if (Common.isLogin(SellListActivity.this)) {
			p_look_tel = true; // 可看号码
			p_call = true; // 可拨号码
		} else {
			p_look_tel = false; // 不可看号码
			p_call = false; // 不可拨号码
		}
	}

	private boolean p_call = false;
	private boolean p_look_tel = false;

	/**
	 * For each flag set, picks the most specific level filled in: a non-empty district gives
	 * province+district text and the district id, else a non-empty city gives province+city and
	 * the city id, else the province alone and its id. For example, province "P", city "C" and an
	 * empty district give the text "PC" and CityId_Start. An empty or null province clears both
	 * the field and the id.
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
						+ LocationModel.DistrictName_Start);
				strStartPlaceNode = LocationModel.DistrictId_Start;
			}
		}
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
						+ LocationModel.DistrictName_End);
				strEndPlaceNode = LocationModel.DistrictId_End;
			}
		}
		if (onChooseGoodsType) {
			// Type fields are cleared only when the name is null, whereas the place fields also
			// treat an empty string as no choice.
			if (CommonTypeModel.GoodsTypeName == null) {
				et_goodstype.setText("");
				strGoodsTypeNode = "";
			} else {
				et_goodstype.setText(CommonTypeModel.GoodsTypeName);
				strGoodsTypeNode = CommonTypeModel.GoodsTypeId;
			}
		}
		if (onChooseGytype) {
			if (CommonTypeModel.GyTypeName == null) {
				et_gytype.setText("");
				strGytypeNode = "";
			} else {
				et_gytype.setText(CommonTypeModel.GyTypeName);
				strGytypeNode = CommonTypeModel.GyTypeId;
			}
		}
		// The supply-place picker is opened with type "start", so its result is read from the
		// _Start fields, the same ones the start location uses.
		if (onChooseGyplace) {
			if (LocationModel.ProvinceName_Start == null
					|| LocationModel.ProvinceName_Start.equals("")) {
				et_gyplace.setText("");
				strGyPlaceNode = "";
			} else if (LocationModel.DistrictName_Start == null
					|| LocationModel.DistrictName_Start.equals("")) {
				if (LocationModel.CityName_Start == null
						|| LocationModel.CityName_Start.equals("")) {
					et_gyplace.setText(LocationModel.ProvinceName_Start);
					strGyPlaceNode = LocationModel.ProvinceId_Start;
				} else {
					et_gyplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.CityName_Start);
					strGyPlaceNode = LocationModel.CityId_Start;
				}
			} else {
				et_gyplace.setText(LocationModel.ProvinceName_Start
						+ LocationModel.DistrictName_Start);
				strGyPlaceNode = LocationModel.DistrictId_Start;
			}
		}
	}

	/**
	 * 查询供应列表
	 */
	public void getSellList(int page) {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();

			String url = "sell.do?action=search";
			url = HttpUtil.getBaseUrl(this) + "yswl/" + url;
			params.put("url", url);
			// The server counts pages from zero, so page 1 is sent as PageIndex "0".
			params.put("PageIndex", String.valueOf(page - 1));
			params.put("PageSize", getString(R.string.str_pagesize));
			// Filters are added only when the visible text is non-empty, so a cleared field is
			// left out even if a stale id remains.
			if (!et_gyplace.getText().toString().equals("")) {
				params.put("areaid", strGyPlaceNode);
			}
			if (!et_gytype.getText().toString().equals("")) {
				params.put("catid", strGytypeNode);
			}
			if (!et_keyword.getText().toString().equals("")) {
				params.put("keyword", et_keyword.getText().toString());
			}
			// The request runs in the background, and its result is handled in
			// AsyncGoodsList.onPostExecute on the main thread.
			new AsyncGoodsList().execute(params);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * 初始化XListView
	 */
	public void initList() {
		listview = (XListView) findViewById(R.id.listview_storage);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(SellListActivity.this);
		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(SellListActivity.this, SellDetailActivity.class);
				intent.putExtra("type", "sell");
				// Rows are read at position - 1, so list row 1 maps to goodsList index 0; the
				// permission flags are passed as the strings "true" or "false".
				intent.putExtra("id", goodsList.get(position - 1).getGoodsId());
				intent.putExtra("look", String.valueOf(p_look_tel));
				intent.putExtra("call", String.valueOf(p_call));
				intent.putExtra("touserid", goodsList.get(position - 1)
						.getToUserId());
				startActivity(intent);
			}
		});

		listview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// One past the last visible row. For example, firstVisibleItem 5 with 10 visible
				// gives 15, and after a load-more onPostExecute selects 14.
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
	}

	/*
	 * 点击事件
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:
			Intent rightIntent = new Intent();
			startActivity(rightIntent);
			break;
		case R.id.imgbtn_vipcall:
			// tv_viptel is assigned only in showPop, which is also where this button gets its
			// listener, so this case runs after a popup has been built.
			Common.Call(this, tv_viptel.getText() + "");
			break;
		case R.id.btn_search:
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btn_search.getApplicationWindowToken(),
					0);
			// A new search empties the rows and resets the page before asking for page 1, so new
			// results are not appended to the old ones.
			goodsList.clear();
			listAdapter.notifyDataSetChanged();
			nowpage = 1;
			getSellList(1);
			break;
		case R.id.et_gyplace:
			// The flag must be set before the picker starts, because onResume reads it to know
			// which field to fill on return.
			onChooseGyplace = true;
			Intent gyPlaceIntent = new Intent();
			gyPlaceIntent.setClass(this, LocationActivity.class);
			gyPlaceIntent.putExtra("type", "start");
			gyPlaceIntent.putExtra("isSearch", "1");
			startActivity(gyPlaceIntent);
			break;
		case R.id.et_gytype:
			onChooseGytype = true;
			Intent gyTypeIntent = new Intent();
			gyTypeIntent.setClass(this, CommonTypeActivity.class);
			gyTypeIntent.putExtra("type", "gyType");
			startActivity(gyTypeIntent);// 进入选择供应类型页面
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selllist);
		// Permissions are read once here, so a login made while this screen is open changes
		// nothing until it is recreated.
		initPermisson();
		// goodsList must exist before initList, because the adapter reads it in getCount and in
		// its item handlers.
		goodsList = new ArrayList<Goods>();
		initComponent();
		initList();
		Common.initShowName();
		// Clears the shared static location choice so that a selection made on an earlier screen
		// is not picked up here.
		LocationModel.clear();
		nowpage = 1;
		// With no network the first page is not requested, and the list stays empty until a search
		// or a pull.
		if (Common.networkIsAvaiable(this)) {
			getSellList(1);
		}
		ScreenManager.getScreenManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	/*
	 * 页面跳转返回
	 */
	@Override
	protected void onResume() {
		// Also runs on first start, when every flag is false and nothing changes. The flags are
		// reset after use so that a later resume does not apply the static picker values again.
		initSearch();
		onChooseStartLocation = false;
		onChooseEndLocation = false;
		onChooseGoodsType = false;
		onChooseGytype = false;
		onChooseGyplace = false;
		super.onResume();
	}

	private boolean onChooseStartLocation = false;
	private boolean onChooseEndLocation = false;
	private boolean onChooseGoodsType = false;
	private boolean onChooseGytype = false;
	private boolean onChooseGyplace = false;

	private int lastItem = 0;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of each request.
	 */
	private ProgressDialog pdialog = null;

	/*
	 * 异步线程查询商品列表
	 */
	private class AsyncGoodsList extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			// Stays null when the request throws.
			String result = null;
			try {
				// 调用查询函数
				result = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String body) {
			if (pdialog.isShowing()) {
				pdialog.dismiss();
			}
			// Failure is detected by matching the body against HttpUtil.getHttp_error(). Any other
			// body goes to JSON parsing, where errors are only printed and nowpage is left as it
			// is.
			if (HttpUtil.getHttp_error().equals(body)) {
				nowpage--;// 请求失败，页码退回，下次重新请求这一页
				Common.alert(SellListActivity.this, "查询数据出错");
			} else {
				try {
					// Element 0 carries dataLength, the server total, and elements 1 onward are
					// listings. An array of 11 elements therefore appends 10 goods, and an empty
					// array changes nothing.
					JSONArray array = new JSONArray(body);
					if (array.length() > 0) {
						handler.sendEmptyMessage(0);
						JSONObject obj = array.getJSONObject(0);
						counts = obj.getInt("dataLength");
						for (int i = 1; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							Goods goods = new Goods();
							goods.setGoodsId(item.getString("itemid"));
							goods
									.setGoodsTypeName(item.getString("catid"));
							goods.setGoodsName(item.getString("title"));
							goods
									.setStartPlace(item.getString("areaid"));
							goods.setMobileNumber(item.getString("mobile"));
							goods
									.setRelasetime(item.getString("editdate"));
							// Rows are appended, never replaced, so pages build up until
							// btn_search clears the list.
							goodsList.add(goods);
						}
						if (listAdapter != null && listview != null) {
							// Setting the adapter again resets the scroll position, so after a
							// load-more the list selects lastItem - 1 to put the user back near
							// where they were.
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
			// Runs on the main thread before doInBackground, so the dialog is showing before the
			// request starts.
			pdialog = Common.showLoadingDialog(SellListActivity.this);
			pdialog.show();
		}
	}

	/*
	 * 初始化listview数据
	 */
	private class ListAdapter extends BaseAdapter {
		public ListAdapter() {
		}

		@Override
		public int getCount() {
			// Returns 0 when goodsList is null, so the list can be drawn before any data exists.
			return goodsList != null ? goodsList.size() : 0;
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
			// Recycled rows reuse the holder stored in their tag, and only new rows inflate
			// item_trade and look up their views. viewHolder is one shared field that is
			// reassigned on every call.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_trade, null);
				viewHolder.tv_trade_title = (TextView) convertView
						.findViewById(R.id.tv_trade_title);
				viewHolder.tv_trade_type = (TextView) convertView
						.findViewById(R.id.tv_trade_type);
				viewHolder.tv_trade_path = (TextView) convertView
						.findViewById(R.id.tv_trade_path);
				viewHolder.tv_trade_mobile = (TextView) convertView
						.findViewById(R.id.tv_trade_mobile);
				viewHolder.tv_trade_relasetime = (TextView) convertView
						.findViewById(R.id.tv_trade_relasetime);
				viewHolder.imgBtn_call = (ImageView) convertView
						.findViewById(R.id.imgBtn_call);
				convertView.setTag(viewHolder);
			}
			try {
				viewHolder.tv_trade_title.setText(goodsList.get(position)
						.getGoodsName());
				viewHolder.tv_trade_type.setText("["
						+ goodsList.get(position).getGoodsTypeName() + "]");
				viewHolder.tv_trade_path.setText(goodsList.get(position)
						.getStartPlace());
				viewHolder.tv_trade_relasetime.setText(goodsList.get(position)
						.getRelasetime());

				// Without permission the number is passed through Common.SetAsterisk before it is
				// shown.
				if (!p_look_tel) {
					viewHolder.tv_trade_mobile.setText("["
							+ Common.SetAsterisk(goodsList.get(position)
									.getMobileNumber()) + "]");
				} else {
					viewHolder.tv_trade_mobile.setText("["
							+ goodsList.get(position).getMobileNumber() + "]");
				}
				// The listener is set again on every bind, so a recycled row dials its current
				// item; position is final so the listener can capture it.
				viewHolder.imgBtn_call.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (!p_call) {
							showPop();// VIP号码
						} else {
							// A mobile of "0" means there is no number, and an error alert is
							// shown instead of dialling.
							if (!goodsList.get(position).getMobileNumber()
									.equals("0")) {
								Common.Call(SellListActivity.this, goodsList
										.get(position).getMobileNumber());
							} else {
								Common.alert(SellListActivity.this,
										getString(R.string.error_call));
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

	public final class ViewHolder {
		TextView tv_trade_title;
		ImageView imgBtn_call;
		TextView tv_trade_type;
		TextView tv_trade_path;
		TextView tv_trade_mobile;
		TextView tv_trade_relasetime;
	}

	private ImageButton imgbtn_vipcall = null;
	private TextView tv_viptel = null;
	private View viewPop = null;
	private PopupWindow vipPop = null;

	/**
	 * Builds a new popup on each call, sized from the vippop_width and vippop_height strings
	 * scaled by Common.getCalculateSize. It is focusable, and it has a background set, which
	 * PopupWindow needs to close on a touch outside. A tap on its content also closes it. Its call
	 * button is handled by the activity's onClick under imgbtn_vipcall, which dials the text of
	 * tv_viptel.
	 */
	public void showPop() {
		viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		vipPop = new PopupWindow(viewPop, Common.getCalculateSize(this,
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
		vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}

	boolean pullLoading = false; // 加载更多进行中,数据返回后定位到原位置

	/**
	 * Ends both the pull-down and load-more animations and shows the current time as the last
	 * refresh. It is called right after a request starts, not when the data arrives.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(new Date().toLocaleString());
	}

	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (goodsList.size() != counts) {
					nowpage++;
					getSellList(nowpage);
				} else {
					Common.alert(SellListActivity.this, "没有更多数据");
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
				// Set before the request so that onPostExecute restores the scroll position, and
				// cleared straight away when there is nothing left to load.
				pullLoading = true;
				if (goodsList.size() != counts) {
					nowpage++;
					getSellList(nowpage);
				} else {
					pullLoading = false;
					Common.alert(SellListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}
}
