/*
 * Shows the goods sources published by the logged-in user as a list, one Goods per row. init
 * checks network and login, attaches the adapter, and asks for the first page through
 * AsyncGoodsList. A non-empty reply is handed to Common.getData, whose success callback turns each
 * '#'-separated record into a Goods, appends it to the shared list and refreshes the adapter.
 * Tapping a row opens GoodsDetailActivity with that Goods, and init runs again in onRestart.
 */
package com.ys.goods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ys.adapter.AleadyRelaseGoodsListAdapter;
import com.ys.common.Common;
import com.ys.common.ScreenManager;
import com.ys.model.Goods;
import com.ys.model.LoginInfo;
import com.elmerix.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * 已发布的货源的展示界面，用当前登陆用户的id去查询
 */
public class AlreadyRelaseGoodsListActivity extends Activity implements Serializable{

	private Button backButton;
	private TextView title;
	private AleadyRelaseGoodsListAdapter adapter;
	private ListView listView;
	/**
	 * This backing list is shared by the adapter, the fetch callback and the row-click handler;
	 * init replaces it with a new empty list each time it runs.
	 */
	private List<Goods> list;
	/**
	 * Holds field 6 of the last parsed record, since each record overwrites it.
	 */
	private int counts = 0;
	//定义点击事件监听器
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_back:
				finish();//关闭当前activity
				break;
			default:
				break;
			}
		}
	};
	
	private ProgressDialog pdialog = null;
	
	/**
	 * 初始化组件
	 */
	private void init() {
		// init also runs from onRestart, so this push is repeated each time the screen comes back.
		ScreenManager.getScreenManager().pushActivity(this);//入栈
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(listener);//给返回按钮添加点击事件
		
		title = (TextView)findViewById(R.id.tv_title);
		title.setText("已发布货源");
		
		listView = (ListView)findViewById(R.alreadyrelasegoodslist.listview);
		list = new ArrayList<Goods>();
		// The adapter is created even when the network or login check fails, but only initListView
		// attaches it to the list view.
		adapter = new AleadyRelaseGoodsListAdapter(this, list);
		
		if (Common.networkIsAvaiable(this)) {//网络可用
			if (!Common.isLogin(this)) {//未登录
				Common.alert(this, "只有登录后，才能查看");
			}else{
				initListView();//列表
				getGoodsList(1);//查第一页
			}
		}else{
			Common.alert(this, "网络不可用，请稍候再试");
		}
	}
	
	/**
	 * 展示列表的item，并设置一个item的监听器
	 */
	private void initListView(){
		listView.setAdapter(adapter);
		//item的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				Intent showDetail = new Intent(AlreadyRelaseGoodsListActivity.this, GoodsDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "goods");
				bundle.putString("id", list.get(position).getGoodsId());
				// The whole Goods goes along as a Serializable extra, besides its id.
				bundle.putSerializable("list", list.get(position));//把某条记录存入提交包裹
				showDetail.putExtras(bundle);
				startActivity(showDetail);
			}
		});
		
		//监听器的滚动事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// Both scroll callbacks are empty, so no further page is requested and only page 1 is
			// loaded.
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
			}
			
			public void onScroll(AbsListView listView, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	/**
	 * 获取当前用户已发布货源的某一页
	 * @param pageIndex
	 */
	public void getGoodsList(int pageIndex){
		try {
			LoginInfo loginInfo = Common.getLoginInfo(this);//get登录信息的bean，用于拼接查询条件
			WeakHashMap<String,String> parameter = new WeakHashMap<String,String>();
			parameter.put("version", "1.0");
			parameter.put("classname", "goods");
			parameter.put("method", "search");
			parameter.put("OrderBy", "updatetime desc");
			// Callers count pages from 1 and the server counts from 0, so getGoodsList(1) sends
			// PageIndex 0.
			parameter.put("PageIndex", String.valueOf(pageIndex-1));//页数以0开始
			parameter.put("PageSize", "30");
			// This limits the search to rows whose userid is the current login id; each page holds
			// up to 30 rows, newest update first.
			parameter.put("WhereClause", "userid="+loginInfo.getLoginId());//userid为当前用户的id
			new AsyncGoodsList().execute(parameter);//执行异步后台任务
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
	}
	
	/**
	 * 异步加载网络内容的后台任务
	 */
	private class AsyncGoodsList extends AsyncTask<WeakHashMap<String,String>, Integer, String>{
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String s = null;
			try {
				s="";
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return s;
		}

		@Override
		protected void onPostExecute(String response) {
			if (pdialog != null && pdialog.isShowing())
				pdialog.dismiss();
			// A null or empty response skips parsing, so the list and adapter stay as they were.
			if (response != null && response.length()>0) {
				Common.getData(AlreadyRelaseGoodsListActivity.this, response.trim(),new Common.XmlHandlerCallBack() {
					@Override
					public void successHandler(List<String> list) {
						if (list != null && list.size()>0) {
							Goods goods = null;
							for (int i = 0; i < list.size(); i++) {
								goods = new Goods();
								// Each record must split on # into at least 16 parts. Index 12 is
								// not read, and index 6 goes to counts rather than to the Goods.
								String[] fields = list.get(i).split("#");
								goods.setGoodsId(fields[0].trim());
								goods.setGoodsName(fields[1].trim());
								goods.setStartPlace(fields[2].trim());
								goods.setEndPlace(fields[3].trim());
								goods.setMobileNumber(fields[4].trim());
								goods.setGoodsTypeName(fields[5].trim());
								counts = Integer.parseInt(fields[6].trim());
								goods.setGoodsState(fields[7].trim());
								goods.setToUserId(fields[8].trim());
								goods.setGoodsNum(fields[9].trim());
								goods.setPrice(fields[10].trim());
								goods.setIntro(fields[11].trim());
								goods.setGoodsTypeId(fields[13].trim());
								goods.setStartPlaceNum(fields[14].trim());
								goods.setEndPlaceNum(fields[15].trim());
								AlreadyRelaseGoodsListActivity.this.list.add(goods);
							}
							// On refresh the new rows appear; the else branch discards the rows
							// just added and shows a toast instead.
							if (adapter != null && listView != null) {
								adapter.notifyDataSetChanged();
							}else{
								AlreadyRelaseGoodsListActivity.this.list.clear();
								Toast.makeText(AlreadyRelaseGoodsListActivity.this, "没有数据", 3000).show();
							}
						}
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before the background step, and the dialog is kept in the
			// field so that onPostExecute can close it.
			pdialog = Common.showLoadingDialog(AlreadyRelaseGoodsListActivity.this);
			pdialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first so that init can find its views.
		setContentView(R.layout.alreadyrelasegoodslist);//设置界面关联的布局文件
		init();//初始化函数
	}

	/**
	 * 返回此界面时，再次初始化
	 */
	@Override
	protected void onRestart() {
		// Coming back to this screen rebuilds the list and adapter and requests page 1 again.
		super.onRestart();
		init();
	}
}
