/*
 * Shows a paged, searchable list of quotes fetched from the server and opens a quote's detail
 * screen when a row is tapped. getQuoteList builds POST parameters from the search fields and runs
 * AsyncGoodsList, which shows a loading dialog, posts through HttpUtil and appends the parsed rows
 * to goodsList for ListAdapter to draw. Pull-to-refresh and load-more both move the static nowpage
 * forward and fetch again until goodsList holds as many rows as the server's total, counts.
 * Choices made in other screens come back through static fields on LocationModel and
 * CommonTypeModel, which onResume copies in only for fields whose onChoose flag was raised before
 * leaving. Login state, read once in onCreate, decides whether a row's call button dials or opens
 * the VIP popup.
 */
package com.ys.quote;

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
 * Acts as the click listener for search, the VIP call button in the popup and the quote-type
 * field, and as the XListView listener supplying onRefresh and onLoadMore.
 */
public class QuoteListActivity extends Activity implements OnClickListener,
		IXListViewListener {
	private Button btn_back;
	private TextView tv_title;
	private Button btn_right;

	private XListView listview;
	private ListAdapter listAdapter;

	private EditText et_startplace;
	private EditText et_endplace;
	private EditText et_hqtype;
	private EditText et_goodstype;

	/**
	 * Ids of the chosen place and type nodes, filled by initSearch; of these, getQuoteList only
	 * sends strHqtypeNode, and only when the quote-type text is not empty.
	 */
	private String strStartPlaceNode;
	private String strEndPlaceNode;
	private String strHqtypeNode;
	private String strGoodsTypeNode;

	private EditText et_keyword;
	private Button btn_search;

	private ViewHolder viewHolder; // 自定义控件集合

	private List<Goods> goodsList;

	/**
	 * Static, so the page counter is shared by every instance of this activity; onCreate and a
	 * search reset it to 1, and a failed request puts it back by one.
	 */
	private static int nowpage = 1;
	/** 数据总条数 */
	private int counts = 0;

	/**
	 * Created on the UI thread, so the runnables posted with zero delay in onRefresh and
	 * onLoadMore run there and may touch views; message 0 sent after a successful parse has no
	 * effect.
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

	private ImageButton imgbtn_vipcall = null;

	// 定义ListView最后可见条目的索引
	private int lastItem = 0;
	// 标记位
	private boolean p_call = false;// 是否可以拨打电话
	/**
	 * Both flags follow login state and are passed on to the detail screen as the strings "true"
	 * or "false".
	 */
	private boolean p_look_tel = false;// 是否可以查看电话

	/** 进度条窗口 */
	private ProgressDialog pdialog = null;

	/** 选择开始地点、结束地点、货物类型、行情类型 */
	private boolean onChooseStartLocation = false, onChooseEndLocation = false,
			onChooseGoodsType = false, onChooseHqtype = false;

	private TextView tv_viptel = null;

	/** 定义popwin一些参数 */
	private View viewPop = null;
	private PopupWindow vipPop = null;

	/**
	 * Set by onLoadMore so that the next successful response scrolls back to where the user was;
	 * cleared once that scroll is done or when nothing more is left to load.
	 */
	boolean pullLoading = false;

	private void initComponent() {
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText("行情列表");
		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setText(this.getString(R.string.str_back));
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				QuoteListActivity.this.finish();
			}
		});
		btn_right = (Button) this.findViewById(R.id.btn_right);
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.INVISIBLE);

		et_startplace = (EditText) this.findViewById(R.id.et_startplace);
		et_startplace.setOnClickListener(this);
		et_endplace = (EditText) this.findViewById(R.id.et_endplace);
		et_endplace.setOnClickListener(this);
		et_goodstype = (EditText) this.findViewById(R.id.et_goodstype);
		et_goodstype.setOnClickListener(this);
		et_hqtype = (EditText) this.findViewById(R.id.et_hqtype);
		et_hqtype.setOnClickListener(this);

		et_keyword = (EditText) this.findViewById(R.id.et_keyword);
		btn_search = (Button) this.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
	}

	private void initPermisson() {

		// Login is checked only here, in onCreate, so logging in while this screen stays open does
		// not change the flags.
		if (Common.isLogin(this)) {
			p_look_tel = true;
			p_call = true;
		} else {
			p_look_tel = false;
			p_call = false;
		}
	}

	/** 搜索条件 */
	private void initSearch() {
		// For each side the most specific name present wins: with province and city set but
		// district empty, the text becomes province plus city and the node becomes the city id; an
		// empty province clears both text and node.
		if (onChooseStartLocation) {
			if (LocationModel.ProvinceName_Start != null
					&& !LocationModel.ProvinceName_Start.equals("")) {
				if (LocationModel.DistrictName_Start != null
						&& !LocationModel.DistrictName_Start.equals("")) {
					et_startplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.DistrictName_Start);
					strStartPlaceNode = LocationModel.DistrictId_Start;
				} else {
					if (LocationModel.CityName_Start != null
							&& !LocationModel.CityName_Start.equals("")) {
						et_startplace.setText(LocationModel.ProvinceName_Start
								+ LocationModel.CityName_Start);
						strStartPlaceNode = LocationModel.CityId_Start;
					} else {
						et_startplace.setText(LocationModel.ProvinceName_Start);
						strStartPlaceNode = LocationModel.ProvinceId_Start;
					}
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
							+ LocationModel.DistrictName_End);
					strEndPlaceNode = LocationModel.DistrictId_End;
				} else {
					if (LocationModel.CityName_End != null
							&& !LocationModel.CityName_End.equals("")) {
						et_endplace.setText(LocationModel.ProvinceName_End
								+ LocationModel.CityName_End);
						strEndPlaceNode = LocationModel.CityId_End;
					} else {
						et_endplace.setText(LocationModel.ProvinceName_End);
						strEndPlaceNode = LocationModel.ProvinceId_End;
					}
				}
			} else {
				et_endplace.setText("");
				strEndPlaceNode = "";
			}
		}
		// A null type name clears the field and node, so returning from the picker without a
		// choice empties any earlier filter.
		if (onChooseGoodsType) {
			if (CommonTypeModel.GoodsTypeName != null) {
				et_goodstype.setText(CommonTypeModel.GoodsTypeName);
				strGoodsTypeNode = CommonTypeModel.GoodsTypeId;
			} else {
				et_goodstype.setText("");
				strGoodsTypeNode = "";
			}
		}
		if (onChooseHqtype) {
			if (CommonTypeModel.HqTypeName != null) {
				et_hqtype.setText(CommonTypeModel.HqTypeName);
				strHqtypeNode = CommonTypeModel.HqTypeId;
			} else {
				et_hqtype.setText("");
				strHqtypeNode = "";
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void getQuoteList(int pageIndex) {
		try {
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			String url = "quote.do?action=search";
			url = HttpUtil.getBaseUrl(this) + "yswl/" + url;
			params.put("url", url);
			// Pages count from 1 here but from 0 on the server: page 1 is sent as "0" and page 3
			// as "2".
			params.put("PageIndex", String.valueOf(pageIndex - 1));
			params.put("PageSize", this.getString(R.string.str_pagesize));
			if (!et_hqtype.getText().toString().equals("")) {
				params.put("catid", strHqtypeNode);
			}
			if (!et_keyword.getText().toString().equals("")) {
				params.put("keyword", et_keyword.getText().toString());
			}
			// The request runs off the UI thread, so goodsList and counts change later in
			// onPostExecute, not when this method returns.
			new AsyncGoodsList().execute(params);

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/** 列表初始化 */
	public void initList() {
		listview = (XListView) this.findViewById(R.id.listview_storage);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);

		listAdapter = new ListAdapter();

		listview.setAdapter(listAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(QuoteListActivity.this,
						QuoteDetailActivity.class);
				intent.putExtra("type", "quote");
				// Subtracts one because list position 1 maps to goodsList index 0 (the XListView
				// puts another row at position 0).
				intent.putExtra("id", goodsList.get(position - 1).getGoodsId());
				intent.putExtra("look", String.valueOf(p_look_tel));
				intent.putExtra("call", String.valueOf(p_call));
				intent.putExtra("touserid", goodsList.get(position - 1).getToUserId());
				startActivity(intent);

			}

		});

		listview.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Records the index just past the last visible row, for example 11 when rows 3
				// through 10 are shown; onPostExecute uses it to keep the view in place after a
				// load-more.
				lastItem = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:

			// 当搜索时，隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btn_search.getApplicationWindowToken(),
					0);

			// Clears the old rows and refreshes the adapter before the request is sent, so stale
			// results do not stay on screen while the new search loads.
			goodsList.clear();
			listAdapter.notifyDataSetChanged();
			nowpage = 1;
			this.getQuoteList(nowpage);

			break;
		case R.id.btn_right:
			Intent intent = new Intent();
			this.startActivity(intent);
			break;
		case R.id.imgbtn_vipcall:

			// Dials whatever number the popup's tv_viptel shows; that view is set only by showPop,
			// which is the only place this button gets its listener.
			Common.Call(this, String.valueOf(tv_viptel.getText()));
			break;
		

		case R.id.et_hqtype:
			// Raising the flag before starting the picker makes onResume copy CommonTypeModel's
			// quote type into the field when this screen returns.
			onChooseHqtype = true;
			intent = new Intent();
			intent.setClass(this, CommonTypeActivity.class);
			intent.putExtra("type", "hqType");
			startActivity(intent);
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.quotelist);
		this.initPermisson();

		this.goodsList = new ArrayList<Goods>();
		this.initComponent();
		this.initList();

		// 标示还原初始值
		Common.initShowName();

		// 清空选择的地点
		LocationModel.clear();
		// Resets the shared page counter because it is static and could still hold the page
		// reached by an earlier instance of this screen.
		nowpage = 1;
		if (Common.networkIsAvaiable(this)) {
			this.getQuoteList(1);
		}
		// 将activity放入自定义的栈当中
		ScreenManager.getScreenManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		// Runs before the flags are cleared, so only a choice made since the last pause is
		// applied; a later resume with no new choice leaves the fields as they are.
		initSearch();
		onChooseStartLocation = false;
		onChooseEndLocation = false;
		onChooseGoodsType = false;
		onChooseHqtype = false;

		super.onResume();
	}

	/**
	 * 显示PopWindow，点击后关闭
	 * */
	@SuppressWarnings("deprecation")
	public void showPop() {
		// 将布局文件转成View对象，popwin才能使用
		viewPop = this.getLayoutInflater().inflate(R.layout.vippop, null);
		// 得到View后，还要创建PopupWindow对象
		vipPop = new PopupWindow(viewPop,
				Common.getCalculateSize(this, Integer.parseInt(this
						.getString(R.string.vippop_width))),
				Common.getCalculateSize(this, Integer.parseInt(this
						.getString(R.string.vippop_height))), true);

		// Tapping anywhere on the popup's own view closes it.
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

		vipPop.setBackgroundDrawable(new BitmapDrawable());
		vipPop.showAtLocation((View) this.findViewById(R.id.layout), Gravity.BOTTOM,
				0, 0);
	}

	// -----------------------------XListView--------------------------------------------//
	private void onLoad() {
		// Stops both the refresh and the load-more indicators, since onRefresh and onLoadMore both
		// end here.
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(new Date().toLocaleString());
	}

	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Compares rows held with the server total: with counts 25 and 10 rows loaded, the
				// next page is requested; at 25 rows the user is told there is no more data.
				// onLoad runs right away in either case, not after the response arrives.
				if (goodsList.size() != counts) {
					nowpage = nowpage + 1;
					getQuoteList(nowpage);
				} else {
					Common.alert(QuoteListActivity.this, "没有更多数据");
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
				pullLoading = true;

				// Same test as onRefresh, but it also marks a pull-load so that the response
				// restores the scroll position.
				if (goodsList.size() != counts) {
					nowpage = nowpage + 1;
					getQuoteList(nowpage);
				} else {
					pullLoading = false;
					Common.alert(QuoteListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}

	// -----------------------------XListView--------------------------------------------//


	private class AsyncGoodsList extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected void onPostExecute(String result) {
			// pdialog is the dialog created in onPreExecute of this same task, so it is closed
			// before the result is checked.
			if (pdialog.isShowing()) {
				pdialog.dismiss();
			}
			if (HttpUtil.getHttp_error().equals(result)) {
				// Moves the page back by one so that the next refresh or load-more asks for the
				// same page again.
				nowpage--;// 请求失败，页码退回，下次重新请求这一页
				Common.alert(QuoteListActivity.this, "查询数据出错");
				return;
			}
			try {
				JSONArray jArray = new JSONArray(result);
				if (jArray.length() > 0) {
					handler.sendEmptyMessage(0);
					JSONObject jo;
					// The first array element holds only the total row count; the quote items
					// start at index 1, so the loop starts there.
					jo = jArray.getJSONObject(0);
					counts = jo.getInt("dataLength");

					for (int i = 1; i < jArray.length(); ++i) {
						JSONObject item = jArray.getJSONObject(i);
						Goods goods = new Goods();
						goods.setGoodsId(item.getString("itemid"));
						goods.setGoodsTypeName(item.getString("catid"));
						goods.setGoodsName(item.getString("title"));
						goods.setRelasetime(item.getString("adddate"));
						// Every item gets the mobile number "0", which is the value the row's call
						// button treats as having no number.
						goods.setMobileNumber("0");
						goodsList.add(goods);
					}

					if (listAdapter != null && listview != null) {
						listview.setAdapter(listAdapter);
						listAdapter.notifyDataSetChanged();
						// 停留在刚刚刷新出来的数据的位置处
						if (pullLoading) {
							// With lastItem 11 this selects row 10, keeping the row that was last
							// visible before loading in view after the new rows are appended.
							listview.setSelection((lastItem - 1));
							pullLoading = false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			pdialog = Common.showLoadingDialog(QuoteListActivity.this);
			pdialog.show();
		}

		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			// Stays null when the post throws, and that null is passed on to onPostExecute.
			String result = null;
			try {
				result = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return result;
		}
	}

	/**
	 * ListView Adapter
	 */

	private class ListAdapter extends BaseAdapter {

		public ListAdapter() {

		}

		@Override
		public int getCount() {
			int count = 0;

			// A null list counts as empty, so the adapter draws no rows before goodsList is
			// created.
			if (goodsList != null) {
				count = goodsList.size();
			}
			return count;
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
			if (convertView != null) {
				// Reuses the holder stored in the recycled row's tag; the holder goes into the
				// activity field viewHolder, which therefore always refers to the row bound most
				// recently.
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = QuoteListActivity.this.getLayoutInflater()
						.inflate(R.layout.item_quote, null);

				viewHolder.tv_quote_title = (TextView) convertView
						.findViewById(R.id.tv_quote_title);
				viewHolder.tv_quote_type = (TextView) convertView
						.findViewById(R.id.tv_quote_type);
				viewHolder.imgBtn_call = (ImageView) convertView
						.findViewById(R.id.imgBtn_call);

				convertView.setTag(viewHolder);

			}

			try {
				viewHolder.tv_quote_title.setText(goodsList.get(position)
						.getGoodsName());
				// Shows the row's release time and type id together in brackets, e.g. "[time
				// catid]".
				viewHolder.tv_quote_type.setText("["
						+ goodsList.get(position).getRelasetime() + " "
						+ goodsList.get(position).getGoodsTypeName() + "]");

				// A new listener is set on every bind so that it captures this row's position, not
				// the position the recycled view held before.
				viewHolder.imgBtn_call.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Logged-in users get either a dial or an error alert depending on the
						// row's number; everyone else gets the VIP popup.
						if (p_call) {
							if (!goodsList.get(position).getMobileNumber()
									.equals("0")) {
								Common.Call(QuoteListActivity.this, goodsList
										.get(position).getMobileNumber());
							} else {
								Common.alert(QuoteListActivity.this,
										getString(R.string.error_call));
							}
						} else {
							QuoteListActivity.this.showPop();
						}

					}
				});

			} catch (Exception e) {
				System.out.println("*****getView******" + e.getMessage());
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so that a recycled row is not searched again with findViewById;
	 * tv_quote_relasetime is never assigned by getView.
	 */
	public final class ViewHolder {
		TextView tv_quote_title;
		TextView tv_quote_type;
		TextView tv_quote_relasetime;
		ImageView imgBtn_call;
	}

}
