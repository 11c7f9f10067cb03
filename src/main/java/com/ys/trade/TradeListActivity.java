/*
 * Shows a paged, searchable list of trade entries fetched from the server, and opens a detail
 * screen when an entry is tapped. onCreate builds the views and requests page 1. getTradeList
 * packs the filters into a parameter map and hands it to AsyncGoodsList, whose onPostExecute
 * appends parsed Goods to goodsList and refreshes ListAdapter. A filter is picked in another
 * screen: onClick sets an onChoose flag and starts the picker, then onResume's initSearch copies
 * the picked name and id from the static fields of LocationModel or CommonTypeModel before the
 * flags are cleared. Pull refresh and load-more both advance nowpage until goodsList holds as many
 * rows as the server-reported total in counts.
 */
package com.ys.trade;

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

public class TradeListActivity extends Activity implements OnClickListener, XListView.IXListViewListener {
	private ListAdapter listAdapter;
	private XListView listview;// 列表

	private TextView tv_title;// 标题
	private Button btn_back;// 返回按钮
	private Button btn_right;// 发布按钮

	private EditText et_startplace;// 出发地(产地)
	private EditText et_endplace;// 目的地
	private EditText et_goodstype;// 货物类型
	private EditText et_clplace;// 所在地
	private EditText et_cltype;// 车辆类型
	private EditText et_keyword;// 关键字
	private Button btn_search;// 查询按钮

	private ViewHolder viewHolder;// 自定义视图
	/**
	 * Holds rows from every page loaded so far; only a search clears it, and ListAdapter indexes
	 * it directly by row position.
	 */
	private List<Goods> goodsList;// 加载列表

	/**
	 * Ids of the chosen filters, filled by initSearch; getTradeList sends the location and
	 * vehicle-type ids only when the matching text field is non-empty.
	 */
	private String strStartPlaceNode;// 出发地(产地)节点
	private String strEndPlaceNode;// 目的地节点
	private String strGoodsTypeNode;// 货物类型
	private String strClPlaceNode;// 所在地
	private String strCltypeNode;// 车辆类型

	/**
	 * Static, so the page number is shared by every instance of this screen and outlives it;
	 * onCreate and a search reset it to 1, and a failed request puts it back by one.
	 */
	private static int nowpage = 1;// 当前加载的页数

	/**
	 * Total row count reported in the first element of each response; loading stops once
	 * goodsList.size() equals it.
	 */
	private int counts = 0;// 总长度

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};

	private ImageButton imgbtn_vipcall = null;// VIP管家图像按钮

	/**
	 * Index one past the last visible row, updated on every scroll and used to restore the
	 * position after a pulled load.
	 */
	private int lastItem = 0;

	/**
	 * Both flags follow the login state; p_look_tel decides whether numbers are masked in the
	 * rows, and p_call decides between dialing and showing the VIP popup.
	 */
	private boolean p_call = false;// 是否有调取电话权限
	private boolean p_look_tel = false;// 是否有查看号码权限

	private ProgressDialog pdialog = null;

	/**
	 * Each flag is set just before its picker is launched, so that onResume overwrites only the
	 * field being chosen; onResume clears them all afterwards.
	 */
	private boolean onChooseStartLocation = false;
	private boolean onChooseEndLocation = false;
	private boolean onChooseGoodsType = false;
	private boolean onChooseCltype = false;
	private boolean onChooseClplace = false;

	private TextView tv_viptel = null;

	private View viewPop = null;// VIP客户经理View
	private PopupWindow vipPop = null;// VIP客户经理Pop

	/**
	 * 初始化组件
	 */
	private void initComponent() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("车辆列表");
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
		et_startplace.setOnClickListener(this);// 出发地(产地)
		et_endplace = (EditText) findViewById(R.id.et_endplace);
		et_endplace.setOnClickListener(this);// 目的地
		et_goodstype = (EditText) findViewById(R.id.et_goodstype);
		et_goodstype.setOnClickListener(this);// 货物类型
		et_clplace = (EditText) findViewById(R.id.et_clplace);
		et_clplace.setOnClickListener(this);// 所在地
		et_cltype = (EditText) findViewById(R.id.et_cltype);
		et_cltype.setOnClickListener(this);// 车辆类型
		et_keyword = (EditText) findViewById(R.id.et_keyword);// 关键字
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);// 搜索
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * 初始化权限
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
	 * 初始化查询
	 */
	private void initSearch() {
		// 出发地(产地)
		if (onChooseStartLocation) {
			// Uses the most specific level present: province plus district gives province+district
			// text and the district id, province plus city gives the city id, and province alone
			// gives the province id.
			if (LocationModel.ProvinceName_Start != null && !LocationModel.ProvinceName_Start.equals("")) {
				if (LocationModel.DistrictName_Start != null && !LocationModel.DistrictName_Start.equals("")) {
					et_startplace.setText(LocationModel.ProvinceName_Start + LocationModel.DistrictName_Start);
					strStartPlaceNode = LocationModel.DistrictId_Start;
				} else if (LocationModel.CityName_Start != null && !LocationModel.CityName_Start.equals("")) {
					et_startplace.setText(LocationModel.ProvinceName_Start + LocationModel.CityName_Start);
					strStartPlaceNode = LocationModel.CityId_Start;
				} else {
					et_startplace.setText(LocationModel.ProvinceName_Start);
					strStartPlaceNode = LocationModel.ProvinceId_Start;
				}
			} else {
				// No province means no selection, so both the text and the id are emptied.
				et_startplace.setText("");
				strStartPlaceNode = "";
			}
		}

		// 目的地
		if (onChooseEndLocation) {
			if (LocationModel.ProvinceName_End != null && !LocationModel.ProvinceName_End.equals("")) {
				if (LocationModel.DistrictName_End != null && !LocationModel.DistrictName_End.equals("")) {
					et_endplace.setText(LocationModel.ProvinceName_End + LocationModel.DistrictName_End);
					strEndPlaceNode = LocationModel.DistrictId_End;
				} else if (LocationModel.CityName_End != null && !LocationModel.CityName_End.equals("")) {
					et_endplace.setText(LocationModel.ProvinceName_End + LocationModel.CityName_End);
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

		// 货物类型
		if (onChooseGoodsType) {
			// Type names are checked only for null, so an empty name still fills the field with
			// empty text and the matching id.
			if (CommonTypeModel.GoodsTypeName != null) {
				et_goodstype.setText(CommonTypeModel.GoodsTypeName);
				strGoodsTypeNode = CommonTypeModel.GoodsTypeId;
			} else {
				et_goodstype.setText("");
				strGoodsTypeNode = "";
			}
		}

		// 车辆类型
		if (onChooseCltype) {
			if (CommonTypeModel.ClTypeName != null) {
				et_cltype.setText(CommonTypeModel.ClTypeName);
				strCltypeNode = CommonTypeModel.ClTypeId;
			} else {
				et_cltype.setText("");
				strCltypeNode = "";
			}
		}

		// 所在地
		if (onChooseClplace) {
			// The vehicle location reads the same _Start fields as the start place, because
			// onClick launches its picker with type "start".
			if (LocationModel.ProvinceName_Start != null && !LocationModel.ProvinceName_Start.equals("")) {
				if (LocationModel.DistrictName_Start != null && !LocationModel.DistrictName_Start.equals("")) {
					et_clplace.setText(LocationModel.ProvinceName_Start + LocationModel.DistrictName_Start);
					strClPlaceNode = LocationModel.DistrictId_Start;
				} else if (LocationModel.CityName_Start != null && !LocationModel.CityName_Start.equals("")) {
					et_clplace.setText(LocationModel.ProvinceName_Start + LocationModel.CityName_Start);
					strClPlaceNode = LocationModel.CityId_Start;
				} else {
					et_clplace.setText(LocationModel.ProvinceName_Start);
					strClPlaceNode = LocationModel.ProvinceId_Start;
				}
			} else {
				et_clplace.setText("");
				strClPlaceNode = "";
			}
		}
	}

	/**
	 * 调用查询
	 * 
	 * @param pagenum
	 */
	public void getTradeList(int pagenum) {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			String BASE_URL = "trade.do?action=search";
			BASE_URL = HttpUtil.getBaseUrl(TradeListActivity.this) + "yswl/" + BASE_URL;
			params.put("url", BASE_URL);
			// The server's page index starts at zero, so page 1 is sent as "0" and page 3 as "2".
			params.put("PageIndex", String.valueOf(pagenum - 1));// 页数
			params.put("PageSize", getString(R.string.str_pagesize));// 每页显示条数
			// A filter is added only when its visible text is non-empty, so a field showing no
			// text adds no filter even if its id field still holds a value.
			if (!et_clplace.getText().toString().equals("")) {
				params.put("areaid", strClPlaceNode);// 所在地
			}
			if (!et_cltype.getText().toString().equals("")) {
				params.put("catid", strCltypeNode);// 车辆类型
			}
			if (!et_keyword.getText().toString().equals("")) {
				params.put("keyword", et_keyword.getText().toString());
			}
			// The request runs off the UI thread; results arrive in AsyncGoodsList.onPostExecute,
			// which appends them to goodsList.
			new AsyncGoodsList().execute(params);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * 初始化列表
	 */
	public void initList() {
		listview = (XListView) findViewById(R.id.listview_storage);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, final View convertView, final int position, long id) {
				Intent intent = new Intent();
				intent.setClass(TradeListActivity.this, TradeDetailActivity.class);
				intent.putExtra("type", "trade");
				// The click position is lowered by one before indexing goodsList, so position 1
				// opens the first goods entry.
				intent.putExtra("id", goodsList.get(position - 1).getGoodsId());
				// The permissions travel as the strings "true" or "false", not as booleans.
				intent.putExtra("look", String.valueOf(p_look_tel));
				intent.putExtra("call", String.valueOf(p_call));
				intent.putExtra("touserid", goodsList.get(position - 1).getToUserId());
				startActivity(intent);
			}
		});

		listview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With rows 10 to 17 visible, firstVisibleItem 10 plus visibleItemCount 8 gives
				// 18.
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:// 查询
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btn_search.getApplicationWindowToken(), 0);
			// Clearing the rows and resetting nowpage before asking for page 1 makes a search
			// replace the list instead of appending to it.
			goodsList.clear();
			listAdapter.notifyDataSetChanged();
			nowpage = 1;
			getTradeList(1);
			break;
		case R.id.btn_right:// 发布
			Intent intent = new Intent();
			startActivity(intent);
			break;
		// This button belongs to the popup built by showPop, which registers this activity as its
		// click listener.
		case R.id.imgbtn_vipcall:
			Common.Call(this, String.valueOf(tv_viptel.getText()));
			break;
		case R.id.et_clplace:// 所在地
			onChooseClplace = true;
			intent = new Intent();
			intent.setClass(TradeListActivity.this, LocationActivity.class);
			intent.putExtra("type", "start");
			// The picker returns nothing through the intent; its choice is read from LocationModel
			// in onResume.
			intent.putExtra("isSearch", "1");
			startActivity(intent);
			break;
		case R.id.et_cltype:// 车辆类型
			onChooseCltype = true;
			intent = new Intent();
			intent.setClass(TradeListActivity.this, CommonTypeActivity.class);
			intent.putExtra("type", "clType");
			startActivity(intent);
			break;
		}
	}

	/**
	 * 界面创建
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tradelist);
		// Permissions are read before the list is built, so the first rows are already masked or
		// unmasked as they should be.
		initPermisson();
		goodsList = new ArrayList<Goods>();
		initComponent();
		initList();
		Common.initShowName();// 初始化显示名称
		LocationModel.clear();// 初始化参数
		nowpage = 1;
		// Without a network the first page is not requested, and the list stays empty until a
		// search or a pull.
		if (Common.networkIsAvaiable(this)) {
			getTradeList(1);
		}
		// 添加Activity到堆栈
		ScreenManager.getScreenManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// initSearch must run before the flags are cleared, because it reads only the pickers
		// whose flag is set.
		initSearch();
		onChooseStartLocation = false;
		onChooseEndLocation = false;
		onChooseGoodsType = false;
		onChooseCltype = false;
		onChooseClplace = false;
		super.onResume();
	}

	/**
	 * 显示VIP客户经理信息
	 */
	public void showPop() {
		viewPop = getLayoutInflater().inflate(R.layout.vippop, null);
		// Width and height come from string resources parsed as integers and scaled by
		// Common.getCalculateSize; the final true makes the popup focusable.
		vipPop = new PopupWindow(viewPop, Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_width))), Common.getCalculateSize(this, Integer.parseInt(getString(R.string.vippop_height))), true);
		// Tapping anywhere on the popup body closes it.
		viewPop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (vipPop.isShowing()) {
					vipPop.dismiss();
				}
			}
		});
		imgbtn_vipcall = (ImageButton) viewPop.findViewById(R.id.imgbtn_vipcall);
		imgbtn_vipcall.setOnClickListener(this);
		tv_viptel = (TextView) viewPop.findViewById(R.id.tv_viptel);
		vipPop.setBackgroundDrawable(new BitmapDrawable());
		// The popup is anchored at the bottom of the screen's root layout.
		vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Stops both list indicators and stamps the refresh time; callers run it right after starting
	 * a request, not when the response arrives.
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
				// With counts 35 and 20 rows loaded, nowpage goes from 1 to 2 and PageIndex "1" is
				// sent; with counts still 0 and an empty list, the sizes match and only the alert
				// is shown.
				if (goodsList.size() != counts) {
					nowpage++;
					getTradeList(nowpage);
				} else {
					Common.alert(TradeListActivity.this, "没有更多数据");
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
				// pullLoading tells onPostExecute to scroll back to lastItem - 1 after appending;
				// it is reset at once when nothing is left to load.
				pullLoading = true;
				if (goodsList.size() != counts) {
					nowpage++;
					getTradeList(nowpage);
				} else {
					pullLoading = false;
					Common.alert(TradeListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}

	// 列表对象
	private class ListAdapter extends BaseAdapter {
		public ListAdapter() {

		}

		/**
		 * Returns 0 while goodsList is still null, before onCreate has created it.
		 */
		public int getCount() {
			int count = 0;
			if (goodsList != null) {
				count = goodsList.size();
			}
			return count;
		}

		public Object getItem(int position) {
			return goodsList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				// A recycled row view carries its ViewHolder in its tag, set when the view was
				// first inflated below.
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_trade, null);
				viewHolder.tv_trade_title = (TextView) convertView.findViewById(R.id.tv_trade_title);
				viewHolder.tv_trade_type = (TextView) convertView.findViewById(R.id.tv_trade_type);
				viewHolder.tv_trade_path = (TextView) convertView.findViewById(R.id.tv_trade_path);
				viewHolder.tv_trade_mobile = (TextView) convertView.findViewById(R.id.tv_trade_mobile);
				viewHolder.tv_trade_relasetime = (TextView) convertView.findViewById(R.id.tv_trade_relasetime);
				viewHolder.imgBtn_call = (ImageView) convertView.findViewById(R.id.imgBtn_call);
				convertView.setTag(viewHolder);
			}

			try {
				viewHolder.tv_trade_title.setText(goodsList.get(position).getGoodsName());

				viewHolder.tv_trade_type.setText("[" + goodsList.get(position).getGoodsTypeName() + "]");

				viewHolder.tv_trade_path.setText(goodsList.get(position).getStartPlace());

				viewHolder.tv_trade_relasetime.setText(goodsList.get(position).getRelasetime());

				// Without the view-number permission, the number shown is the result of
				// Common.SetAsterisk rather than the raw value.
				if (!p_look_tel) {
					viewHolder.tv_trade_mobile.setText("[" + Common.SetAsterisk(goodsList.get(position).getMobileNumber()) + "]");
				} else {
					viewHolder.tv_trade_mobile.setText("[" + goodsList.get(position).getMobileNumber() + "]");
				}

				// The listener is replaced on every bind, so the captured position always matches
				// the row currently shown in this view.
				viewHolder.imgBtn_call.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!p_call) {
							showPop();
						} else {
							// A number of "0" counts as no number, and an error alert is shown
							// instead of dialing.
							if (!goodsList.get(position).getMobileNumber().equals("0")) {
								Common.Call(TradeListActivity.this, goodsList.get(position).getMobileNumber());
							} else {
								Common.alert(TradeListActivity.this, getString(R.string.error_call));
							}
						}
					}
				});
			} catch (Exception ex) {
				System.out.println("*****getView******" + ex.getMessage());
			}
			return convertView;
		}
	}

	/**
	 * Runs one search request in the background; each call of getTradeList creates a new instance.
	 */
	private class AsyncGoodsList extends AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String body = null;
			try {
				// Failures are printed and swallowed, leaving body null for onPostExecute.
				body = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}

			return body;
		}

		@Override
		protected void onPostExecute(String body) {
			if (pdialog.isShowing()) {
				pdialog.dismiss();
			}
			// A body equal to HttpUtil's error value means the request failed, and nowpage is
			// stepped back so the next pull asks for the same page again.
			if (HttpUtil.getHttp_error().equals(body)) {
				nowpage--;// 请求失败，页码退回，下次重新请求这一页
				Common.alert(TradeListActivity.this, "查询数据出错");
			} else {
				try {
					// The first element carries dataLength, the total number of matches, and every
					// later element is one row; an array of 11 elements sets counts and appends 10
					// goods.
					JSONArray jsonArray = new JSONArray(body);
					if (jsonArray.length() > 0) {
						JSONObject jo = null;
						// Sends message 0, which the handler's empty switch does not act on.
						handler.sendEmptyMessage(0);
						jo = jsonArray.getJSONObject(0);
						counts = jo.getInt("dataLength");
						for (int i = 1; i < jsonArray.length(); i++) {
							jo = jsonArray.getJSONObject(i);
							Goods goods = new Goods();
							goods.setGoodsId(jo.getString("itemid"));
							goods.setGoodsTypeName(jo.getString("catid"));
							goods.setGoodsName(jo.getString("title"));
							goods.setStartPlace(jo.getString("areaid"));
							// The row's phone number is taken from the "model" key, and its type
							// name from "catid".
							goods.setMobileNumber(jo.getString("model"));
							goods.setRelasetime(jo.getString("editdate"));
							goodsList.add(goods);
						}
						if (listAdapter != null && listview != null) {
							// The adapter is set again before notifying, then the pulled position
							// is restored once and the flag is cleared.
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
			// The dialog is created and shown before the request starts and is dismissed first
			// thing in onPostExecute.
			pdialog = Common.showLoadingDialog(TradeListActivity.this);
			pdialog.show();
		}
	}

	/**
	 * One holder is made per inflated row view and stored as its tag, so getView can skip the
	 * findViewById lookups when the view is reused.
	 */
	public final class ViewHolder {
		// 货品
		TextView tv_trade_title;// 标题
		TextView tv_trade_type;// 货物类型
		TextView tv_trade_path;// 产地

		// 货主
		TextView tv_trade_mobile;// 联系电话
		ImageView imgBtn_call;// 拨打电话图像按钮
		TextView tv_trade_relasetime;// 最后更新时间
	}
}
