/*
 * Builds a home screen grid of twelve icon-and-label tiles and sends each tap to another activity.
 * onCreate pairs the parallel images and texts arrays by index into maps, and a SimpleAdapter
 * binds each map to one tile's image and text views. ItemClickListener then picks the target only
 * from the tapped position, so the array order and the switch cases must stay aligned. Three tiles
 * check for a login first and open LocationOverlay with a different "type" extra. The back key is
 * intercepted to ask for confirmation before finishing.
 */
package com.ys.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.ys.AboutActivity;
import com.ys.LocationOverlay;
import com.ys.SetTrackActivity;
import com.ys.common.Common;
import com.ys.company.CompanyListActivity;
import com.ys.goods.GoodsListActivity;
import com.ys.quote.QuoteListActivity;
import com.ys.sell.SellListActivity;
import com.ys.storage.StorageListActivity;
import com.ys.trade.TradeListActivity;
import com.ys.truck.TruckListActivity;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CopyOfTabHomeActivity extends Activity {

	/**
	 * Labels for the grid tiles; entry i labels the icon at images[i], and this array's length
	 * sets how many tiles are built.
	 */
	private String[] texts = null;
	/**
	 * Drawable ids for the tiles, indexed in step with texts; it must hold at least texts.length
	 * entries or the building loop throws ArrayIndexOutOfBoundsException.
	 */
	private int[] images = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhome);
		images = new int[] { R.drawable.icon_goods, R.drawable.icon_car,
				R.drawable.icon_locus, R.drawable.icon_zg,
				R.drawable.icon_lyc, R.drawable.icon_quote,
				R.drawable.icon_storage, R.drawable.icon_sell,
				R.drawable.icon_truck, R.drawable.icon_company,
				R.drawable.icon_search, R.drawable.icon_about };
		texts = new String[] { "货源", "车源", "车辆签到", "蒸罐", "炼油厂", "行情", "仓储",
				"供应", "车辆销售", "企业库", "周边搜索", "联系我们" };
		GridView gridview = (GridView) findViewById(R.id.gridview);
		// 图标
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Each map holds one tile under the keys "itemImage" and "itemText". Those keys must match
		// the from-array given to the SimpleAdapter below, which copies them to R.id.itemImage and
		// R.id.itemText in the same order.
		for (int i = 0; i < texts.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", images[i]);
			map.put("itemText", texts[i]);
			lstImageItem.add(map);
		}

		// 创建SimpleAdapter适配器将数据绑定至item显示控件上
		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.tabhome_item, new String[] { "itemImage", "itemText" },
				new int[] { R.id.itemImage, R.id.itemText });
		gridview.setAdapter(saImageItems);
		gridview.setOnItemClickListener(new ItemClickListener());
	}

	/**
	 * 列表项点击侦听器
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {   
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long rowid) {
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			String itemText = (String) item.get("itemText"); // 文本项
			Object itemImage = item.get("itemImage"); // 图片项
			// Dispatch is by position alone, so index 0 opens GoodsListActivity and index 3 opens
			// the map with type "zg". Reordering texts or images without reordering these cases
			// sends taps to the wrong screen, and positions outside 0 to 11 match no case and do
			// nothing.
			switch (position) {
			case 0:
				startActivity(new Intent(CopyOfTabHomeActivity.this,
						GoodsListActivity.class));
				break;
			case 1:
				startActivity(new Intent(CopyOfTabHomeActivity.this,
						TruckListActivity.class));
				break;
			case 2:
				startActivity(new Intent(CopyOfTabHomeActivity.this,
						SetTrackActivity.class));
				break;
			case 3:
				// Without a login the tap only shows an alert and returns before any intent is
				// built; the same guard repeats for positions 4 and 10.
				if (!Common.isLogin(CopyOfTabHomeActivity.this)) {
					Common.alert(CopyOfTabHomeActivity.this,
							"对不起，登录后才能使用此功能！");
					return;
				}
				Intent intent = new Intent();
				intent.setClass(CopyOfTabHomeActivity.this,
						LocationOverlay.class);
				intent.putExtra("type", "zg");
				startActivity(intent);
				break;
			case 4:
				if (!Common.isLogin(CopyOfTabHomeActivity.this)) {
					Common.alert(CopyOfTabHomeActivity.this,
							"对不起，登录后才能使用此功能！");
					return;
				}
				Intent intent1 = new Intent();
				intent1.setClass(CopyOfTabHomeActivity.this,
						LocationOverlay.class);
				intent1.putExtra("type", "lyc");
				startActivity(intent1);
				break;
			case 5:
				startActivity(new Intent(CopyOfTabHomeActivity.this,
						QuoteListActivity.class));
				break;
			case 6:
				startActivity(new Intent(CopyOfTabHomeActivity.this,
						StorageListActivity.class));
				break;
			case 7:
				startActivity(new Intent(CopyOfTabHomeActivity.this,
						SellListActivity.class));
				break;
			case 8:
				startActivity(new Intent(CopyOfTabHomeActivity.this,
						TradeListActivity.class));
				break;
			case 9:
				startActivity(new Intent(CopyOfTabHomeActivity.this,
						CompanyListActivity.class));
				break;
			case 10:
				if (!Common.isLogin(CopyOfTabHomeActivity.this)) {
					Common.alert(CopyOfTabHomeActivity.this,
							"对不起，登录后才能使用此功能！");
					return;
				}
				Intent intent2 = new Intent();
				intent2.setClass(CopyOfTabHomeActivity.this,
						LocationOverlay.class);
				// Position 10 passes an empty "type", unlike the "zg" and "lyc" values sent by
				// positions 3 and 4.
				intent2.putExtra("type", "");
				startActivity(intent2);
				break;
			case 11:
				startActivity(new Intent(CopyOfTabHomeActivity.this,
						AboutActivity.class));
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key opens the exit dialog; the positive button finishes this activity, and
		// the negative one just dismisses the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("化工物流宝")
					.setMessage("您确定要退出化工物流宝吗？")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface arg0,
										int arg1) {
									finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// Returning true for back consumes the event, so the default back handling never runs
		// without confirmation; every other key returns false and is left unhandled here.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

}
