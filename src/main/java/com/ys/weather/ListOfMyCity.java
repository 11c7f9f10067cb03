/*
 * Shows the user's saved cities in a list, read from a private SharedPreferences file. Tapping a
 * city looks up its id through DBAdapter, stores it as DefaultCity and returns it to
 * WeatherActivity as a result. A long press opens a dialog that either deletes the saved entry or
 * only stores it as DefaultCity. Saved cities and the default share one preferences file, and init
 * rebuilds the list from it after each deletion.
 */
package com.ys.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ys.dao.DBAdapter;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListOfMyCity extends Activity {
	/**
	 * Name of the preferences file holding both the saved city entries and DefaultCity.
	 */
	public static final String PREFERENCE_NAME = "city_forecase_data";
	public static int MODE = MODE_PRIVATE;

	private TextView tv_title;
	private Button btn_back;
	private Button btn_right;
	public final int DELETEMYCITY = 4;
	SharedPreferences sharedPreferences = null;
	SharedPreferences.Editor editor = null;
	/**
	 * list and idList are parallel: at each position, list has the preference value shown on
	 * screen and idList the key it was stored under.
	 */
	List<String> list = null;
	List<String> idList = null;
	
	ListView lv = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_citylist);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("我的城市");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.str_back));
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
		list = new ArrayList();
		idList = new ArrayList();
		lv = (ListView) findViewById(R.id.listview_weathercity);
		sharedPreferences = this.getSharedPreferences(PREFERENCE_NAME, MODE);// 获取配置
		editor = sharedPreferences.edit();
	
		// init needs lv and sharedPreferences, so it runs only after both are assigned above.
		init();
		// 设置项目触及事件列表
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent it = new Intent(ListOfMyCity.this, WeatherActivity.class);
				// arg2 is the tapped row's position, which matches list because the adapter was
				// built on that same list.
				String cityName = list.get(arg2);
				List<HashMap<String, String>> data_list = DBAdapter.getWeatherCity(ListOfMyCity.this,cityName);
				//获取所选城市的code
				if(data_list!=null&&data_list.size()>=1){
					// Only the first matching row's id is used; if the lookup finds nothing, the
					// result still goes back without a city_code extra.
					editor.putString("DefaultCity", data_list.get(0).get("id"));
					editor.commit();
					it.putExtra("city_code", data_list.get(0).get("id"));
				}
				setResult(WeatherActivity.RESULT_CITY, it);
				finish();
			}

		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				showDialog(arg2);
				// Returning true consumes the long press, so the short-click handler above does
				// not also fire.
				return true;
			}
		});
	}
	public void init(){
		list.clear();
		idList.clear();
		Map<String, String> para = (Map<String, String>) sharedPreferences.getAll();
		Iterator<Map.Entry<String, String>> iter = para.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			// Only keys containing MyCitys are listed, which keeps DefaultCity out of the list;
			// row order follows the iteration order of the map returned by getAll.
			if(entry.getKey().indexOf("MyCitys")!=-1){
				list.add(entry.getValue());
				idList.add(entry.getKey());
			}
		}
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_expandable_list_item_1, list);
		lv.setAdapter(adapter);
}
	@Override
    protected Dialog onCreateDialog(final int id) {
        return new AlertDialog.Builder(this)
            .setIcon(R.drawable.warming)
            .setTitle("提示")
            .setMessage("请选择要执行的动作")
            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	String str = list.get(id);
                	String cityID = idList.get(id);
                	// Removes the entry by its preference key, then init reloads both lists and
                	// sets a fresh adapter so the row disappears.
                	editor.remove(cityID);
                	editor.commit();
                	init();
                }
            })
            .setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                // The negative button keeps the entry and only saves its city id as DefaultCity,
                // without returning a result or closing the screen.
                public void onClick(DialogInterface dialog, int whichButton) {
                	String cityName = list.get(id);
    				List<HashMap<String, String>> data_list = DBAdapter.getWeatherCity(ListOfMyCity.this,cityName);
    				//获取所选城市的code
    				if(data_list!=null&&data_list.size()>=1){
    					editor.putString("DefaultCity", data_list.get(0).get("id"));
    					editor.commit();
    				}
                }
            })
            .create();
    }
}
