/*
 * Shows a paged, searchable list of storage listings fetched from a server, with pull-to-refresh
 * and load-more paging. onCreate builds the views and requests page 1. getStorageList turns the
 * page number and the filled search fields into a POST request, and AsyncGoodsList parses the JSON
 * reply, appends rows to goodsList and refreshes ListAdapter. The static nowpage, goodsList and
 * counts together decide whether another page exists and which page to ask for. Picker screens
 * hand back choices through static model fields, which onResume copies into the search fields only
 * when the matching onChoose flag was set first.
 */
package com.ys.storage;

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

public class StorageListActivity extends Activity implements
		OnClickListener, IXListViewListener {

	/**
	 * Holder of the row that getView is binding right now; each getView call overwrites it.
	 */
	private ViewHolder viewHolder;
	private List<Goods> goodsList;
	private XListView listview;
	private ListAdapter listAdapter;
	/**
	 * Static, so the page survives across instances of this screen; onCreate resets it to 1, and a
	 * new search does too. A failed request puts it back by one.
	 */
	private static int nowpage = 1;
	/**
	 * Total number of rows the server reports for the current search, read from the first reply
	 * element; it stays 0 until a reply arrives.
	 */
	private int counts = 0;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			default:
				break;
			}
		}
	};
	private TextView tv_title;
	private Button btn_back;// 返回按钮
	private ImageButton imgbtn_vipcall = null;
	private int lastItem = 0;
	/**
	 * 权限判断变量
	 */
	// 拨打电话权限
	private boolean p_call = false;
	private boolean p_look_tel = false;
	private ProgressDialog pdialog = null;
	/**
	 * 设置变量 出发地 目的地 货物类型
	 */
	private boolean onChooseStartLocation = false;
	private boolean onChooseEndLocation = false;
	private boolean onChooseGoodsType = false;
	private boolean onChooseCklx = false;
	/**
	 * 界面控件
	 */
	private Button btn_right = null;// 发布按钮

	private EditText et_startplace = null;// 出发地EditText框

	private EditText et_endplace = null;// 目的地EditText框

	private EditText et_goodstype = null;// 货物类型EditText框

	private EditText et_ckwz = null;// 仓库位置EditText框

	private EditText et_cklx = null;// 仓库类型EditText框

	private EditText et_keyword = null;// 关键字EditText框

	private Button btn_search = null;// 搜索按钮

	private String strStartPlaceNode = null;

	private String strEndPlaceNode = null;

	private String strGoodsTypeNode = null;

	private String strCklxNode = null;
	/**
	 * Vip电话号码PopupWindow
	 */
	private TextView tv_viptel = null;
	private View viewPop = null;
	private PopupWindow vipPop = null;

	/**
	 * 界面初始化
	 */
	private void initComponent() {
		// 可以修改标题文字
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("仓储列表");

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.str_back));
		// 返回按钮
		btn_back.setOnClickListener(new OnClickListener() {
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

		et_ckwz = (EditText) findViewById(R.id.et_ckwz);

		et_cklx = (EditText) findViewById(R.id.et_cklx);
		et_cklx.setOnClickListener(this);

		et_keyword = (EditText) findViewById(R.id.et_keyword);// 关键字EditText框

		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	/**
	 * 设置权限
	 */
	private void initPermisson() {
		// Both flags follow login state alone; the adapter masks phone numbers and the call button
		// opens the VIP popup whenever they are false.
		if (Common.isLogin(this)) {
			p_look_tel = true;
			p_call = true;

		} else {
			p_look_tel = false;
			p_call = false;
		}
	}

	/**
	 * 初始化搜索条件
	 */
	private void initSearch() {
		// Each block runs only if its flag was set before a picker screen opened, so an ordinary
		// resume leaves the fields as they are.
		if (onChooseStartLocation) {
			if (LocationModel.ProvinceName_Start == null
					|| LocationModel.ProvinceName_Start.equals("")) {
				et_startplace.setText("");
				strStartPlaceNode = "";
			} else {
				// The most specific level wins: a district gives province plus district (the city
				// is skipped) and the district id; otherwise a city gives province plus city and
				// the city id; otherwise only the province. For example, province "A", city "B"
				// and an empty district give the text "AB" and CityId_Start.
				if (LocationModel.DistrictName_Start == null
						|| LocationModel.DistrictName_Start.equals("")) {
					if (LocationModel.CityName_Start == null
							|| LocationModel.CityName_Start.equals("")) {
						et_startplace.setText(LocationModel.ProvinceName_Start);
						strStartPlaceNode = LocationModel.ProvinceId_Start;

					} else {
						et_startplace
								.setText(LocationModel.ProvinceName_Start
										+ LocationModel.CityName_Start);
						strStartPlaceNode = LocationModel.CityId_Start;

					}
				} else {
					et_startplace.setText(LocationModel.ProvinceName_Start
							+ LocationModel.DistrictName_Start);
					strStartPlaceNode = LocationModel.DistrictId_Start;

				}
			}
		}
		if (onChooseEndLocation) {
			if (LocationModel.ProvinceName_End == null
					|| LocationModel.ProvinceName_End.equals("")) {
				et_endplace.setText("");
				strEndPlaceNode = "";
			} else {
				if (LocationModel.DistrictName_End == null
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
		}
		if (onChooseGoodsType) {
			if (CommonTypeModel.GoodsTypeName == null) {
				et_goodstype.setText("");
				strGoodsTypeNode = "";
			} else {
				et_goodstype.setText(CommonTypeModel.GoodsTypeName);
				strGoodsTypeNode = CommonTypeModel.GoodsTypeId;

			}
		}
		// strCklxNode is the id that getStorageList sends as catid, while et_cklx only holds the
		// name shown to the user.
		if (onChooseCklx) {
			if (CommonTypeModel.StorageTypeName == null) {
				et_cklx.setText("");
				strCklxNode = "";
			} else {
				et_cklx.setText(CommonTypeModel.StorageTypeName);
				strCklxNode = CommonTypeModel.StorageTypeId;

			}
		}
	}

	private class AsyncGoodsList extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... arg0) {
			String strResult = null;
			try {
				// Any exception becomes a null result, so onPostExecute sees null rather than the
				// error marker.
				strResult = HttpUtil.queryStringForPost(arg0[0]);
			} catch (Exception e) {
				strResult = null;
				System.out.println(e.getMessage());
			}
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pdialog.isShowing())
				pdialog.dismiss();
			// The error marker from HttpUtil rolls back the page increment, so the next refresh or
			// load-more asks for the same page again.
			if (HttpUtil.getHttp_error().equals(result)) {
				nowpage--;// 请求失败，页码退回，下次重新请求这一页
				Common.alert(StorageListActivity.this, "查询数据出错");
			} else {
				try {
					JSONArray jsonarr = new JSONArray(result);
					if (jsonarr.length() > 0) {
						// Element 0 is a header that carries only dataLength; listing rows start
						// at index 1. A reply of 11 elements therefore sets counts from element 0
						// and appends 10 goods.
						handler.sendEmptyMessage(0);
						// search取第一个值获得返回值
						JSONObject json = jsonarr.getJSONObject(0);
						counts = json.getInt("dataLength");// 返回数据总数

						for (int i = 1; i < jsonarr.length(); i++) {
							json = jsonarr.getJSONObject(i);
							Goods goods = new Goods();
							// The server field names differ from the Goods setters: model holds
							// the storage location and standard holds the phone number.
							goods.setGoodsId(json.getString("itemid"));// 货源或仓储ID
							goods.setGoodsTypeName(json.getString("catid"));// 货物类别
							goods.setGoodsName(json.getString("title"));// 货物名称/仓储名称
							goods.setStartPlace(json.getString("model"));
							goods.setMobileNumber(json.getString("standard"));
							goods.setRelasetime(json.getString("editdate"));
							goodsList.add(goods);
						}
						if (listAdapter != null && listview != null) {
							// Setting the adapter again moves the list back to the top, so a
							// load-more then restores the scroll position below.
							listview.setAdapter(listAdapter);

							listAdapter.notifyDataSetChanged();
							// 触底加载判断
							if (pullLoading) {
								// 加载完数据设置为不加载状态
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
			pdialog = Common.showLoadingDialog(StorageListActivity.this);
			pdialog.show();
		}

	}

	public void getStorageList(int PageIndex) {
		try {
			WeakHashMap<String, String> hashclient = new WeakHashMap<String, String>();
			String spurl = "storage.do?action=search";
			spurl = HttpUtil.getBaseUrl(StorageListActivity.this) + "yswl/"
					+ spurl;
			hashclient.put("url", spurl);
			hashclient.put("OrderBy", "editdate desc");
			// nowpage counts from 1 but the server counts from 0, so page 3 is sent as "2".
			hashclient.put("PageIndex", String.valueOf(PageIndex - 1));// 页码从0开始
			hashclient.put("PageSize", getString(R.string.str_pagesize));// 每页显示条数

			// A filter is added only when its field holds text, so empty fields widen the search
			// instead of sending blanks.
			if (!et_ckwz.getText().toString().equals("")) {
				hashclient.put("model", et_ckwz.getText().toString());// 仓储位置
			}

			if (!et_cklx.getText().toString().equals("")) {
				hashclient.put("catid", strCklxNode);// 仓库类型
			}

			if (!et_keyword.getText().toString().equals("")) {
				hashclient.put("keyword", et_keyword.getText().toString());// 关键字
			}

			new AsyncGoodsList().execute(hashclient);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	boolean pullLoading = false;

	public void initList() {
		listview = (XListView) findViewById(R.id.listview_storage);
		// This activity is the XListView listener, so a pull-down calls onRefresh and a pull-up
		// calls onLoadMore.
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				Intent intent = new Intent();
				intent.setClass(StorageListActivity.this,
						StorageDetailActivity.class);
				intent.putExtra("type", "storage");
				// List positions are shifted by one from goodsList, so clicked position 1 opens
				// goodsList index 0.
				intent.putExtra("id", goodsList.get(position - 1).getGoodsId());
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
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Kept on every scroll so onPostExecute can put the view back after a load-more.
				lastItem = (firstVisibleItem + visibleItemCount);

			}

		});
	}

	private class ListAdapter extends BaseAdapter {

		public ListAdapter() {
			super();
		}

		public int getCount() {
			int i = 0;
			if (goodsList != null) {
				i = goodsList.size();
			}
			return i;
		}

		public Object getItem(int position) {
			return goodsList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_storage, null);
				viewHolder.tv_storage_title = (TextView) convertView
						.findViewById(R.id.tv_storage_title);
				viewHolder.tv_storage_type = (TextView) convertView
						.findViewById(R.id.tv_storage_type);
				viewHolder.tv_storage_path = (TextView) convertView
						.findViewById(R.id.tv_storage_path);
				viewHolder.tv_storage_mobile = (TextView) convertView
						.findViewById(R.id.tv_storage_mobile);
				viewHolder.tv_storage_relasetime = (TextView) convertView
						.findViewById(R.id.tv_storage_relasetime);
				viewHolder.imgBtn_call = (ImageView) convertView
						.findViewById(R.id.imgBtn_call);

				convertView.setTag(viewHolder);
			}
			try {
				viewHolder.tv_storage_title.setText(goodsList.get(position)
						.getGoodsName());
				viewHolder.tv_storage_type.setText("["
						+ goodsList.get(position).getGoodsTypeName() + "]");
				viewHolder.tv_storage_path.setText(goodsList.get(position)
						.getStartPlace());
				viewHolder.tv_storage_relasetime.setText(goodsList.get(position)
						.getRelasetime());
				// Without the look permission, the number shown goes through Common.SetAsterisk
				// instead of being shown in full.
				if (!p_look_tel) {
					viewHolder.tv_storage_mobile.setText("["
							+ Common.SetAsterisk(goodsList.get(position)
									.getMobileNumber()) + "]");
				} else {
					viewHolder.tv_storage_mobile.setText("["
							+ goodsList.get(position).getMobileNumber() + "]");
				}
				// A new listener is set on every bind because recycled rows keep the listener from
				// their earlier position.
				viewHolder.imgBtn_call.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!p_call) {
							showPop();
						} else {
							// A phone number of "0" gets an error alert instead of a call.
							if (!goodsList.get(position).getMobileNumber()
									.equals("0")) {
								Common.Call(StorageListActivity.this, goodsList
										.get(position).getMobileNumber());
							} else {
								Common.alert(StorageListActivity.this,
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
		ImageView imgBtn_call;
		TextView tv_storage_title;
		TextView tv_storage_type;
		TextView tv_storage_path;
		TextView tv_storage_mobile;
		TextView tv_storage_relasetime;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:
			Intent intent = new Intent();
			startActivity(intent);

			break;
		case R.id.btn_search:
			// 搜索
			// 关闭软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btn_search.getApplicationWindowToken(),
					0);
			// The list is cleared and redrawn before the request, so rows from the old search are
			// not shown while the new one loads.
			goodsList.clear();
			listAdapter.notifyDataSetChanged();
			nowpage = 1;
			getStorageList(nowpage);

			break;
		case R.id.et_cklx:
			// 仓库类型
			onChooseCklx = true;
			intent = new Intent();
			intent.setClass(StorageListActivity.this, CommonTypeActivity.class);
			intent.putExtra("type", "storageType");
			startActivity(intent);
			break;
		case R.id.imgbtn_vipcall:
			// This button lives in the VIP popup; showPop sets its listener to this activity and
			// fills tv_viptel, which supplies the number dialled.
			Common.Call(StorageListActivity.this, tv_viptel.getText() + "");
			break;

		default:
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storagelist);
		// Permissions are set before the list exists so the first rows are already masked or
		// unmasked correctly.
		initPermisson();
		// goodsList must exist before initList and the first request, because the adapter and
		// onPostExecute read it directly.
		goodsList = new ArrayList<Goods>();
		initComponent();
		initList();
		Common.initShowName();
		LocationModel.clear();
		// 页码为静态变量，新建页面时从第一页开始
		nowpage = 1;
		// With no network nothing is requested, and the list stays empty until the user searches
		// or pulls.
		if (Common.networkIsAvaiable(this)) {
			getStorageList(1);
		}
		ScreenManager.getScreenManager().pushActivity(this);
	}

	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The flags are cleared only after initSearch has read them, so each picker result is
		// applied once and later resumes do not overwrite the fields.
		initSearch();
		onChooseStartLocation = false;
		onChooseEndLocation = false;
		onChooseGoodsType = false;
		onChooseCklx = false;
		super.onResume();
	}

	/**
	 * 显示Vip电话号码MyPopupWindows
	 */
	public void showPop() {
		viewPop = this.getLayoutInflater().inflate(R.layout.vippop, null);
		// A new popup is built on each call, sized from string resources passed through
		// Common.getCalculateSize; the final true makes it focusable.
		vipPop = new PopupWindow(
				viewPop,
				Common.getCalculateSize(
						StorageListActivity.this,
						Integer.parseInt(StorageListActivity.this
								.getString(R.string.vippop_width))),
				Common.getCalculateSize(
						StorageListActivity.this,
						Integer.parseInt(StorageListActivity.this
								.getString(R.string.vippop_height))), true);
		// 点击弹窗可以dismiss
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
		// A background drawable is set so that, on older Android versions, touches outside the
		// popup can dismiss it.
		vipPop.setBackgroundDrawable(new BitmapDrawable());
		vipPop.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 创建下拉刷新，上拉加载，使用 com.ys.common.XListView
	 */

	private void onLoad() {
		// Both indicators stop at once, even while a page request is still running in
		// AsyncGoodsList.
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(new Date().toLocaleString());
	}

	public void onRefresh() {
		// A zero delay still posts the work to the main thread's queue instead of running it
		// inside the listener callback.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 下拉加载
				if (goodsList.size() != counts) {
					nowpage++;
					getStorageList(nowpage);
				} else {
					Common.alert(StorageListActivity.this, "没有更多数据");

				}
				onLoad();
			}
		}, 0);

	}

	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 加载更多
				pullLoading = true;
				if (goodsList.size() != counts) {
					nowpage++;
					getStorageList(nowpage);
				} else {
					pullLoading = false;
					Common.alert(StorageListActivity.this, "没有更多数据");
				}
				onLoad();
			}
		}, 0);
	}

}
