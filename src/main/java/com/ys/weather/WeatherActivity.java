/*
 * Lets the user pick a city from ConstData.city, pick one from ListOfMyCity, or save the shown
 * city to a shared preferences file. The chosen city lands in curr_city. setToMyCity stores it
 * under the key MyCitys plus the city name, so saving the same city twice overwrites one entry.
 */
package com.ys.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elmerix.R;

/**
 * 天气：选择城市、加入“我的城市”，或从“我的城市”中选择城市
 */
public class WeatherActivity extends Activity {

	/** ListOfMyCity 返回的结果码 */
	public static final int RESULT_CITY = 8;

	private TextView curr_city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_main);
		curr_city = (TextView) findViewById(R.id.curr_city);
		Button btn_city = (Button) findViewById(R.id.btn_city);
		btn_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(WeatherActivity.this).setItems(ConstData.city, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						curr_city.setText(ConstData.city[which]);
					}
				}).show();
			}
		});
		Button btn_mycity = (Button) findViewById(R.id.btn_mycity);
		btn_mycity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CITY is passed here as the request code, while onActivityResult checks it
				// as the result code.
				startActivityForResult(new Intent(WeatherActivity.this, ListOfMyCity.class), RESULT_CITY);
			}
		});
	}

	/** 将当前显示的城市存入“我的城市”（布局中按钮的 onClick） */
	public void setToMyCity(View v) {
		String city = curr_city.getText().toString();
		// Saves nothing when the text view is empty.
		if (city.length() > 0) {
			getSharedPreferences(ListOfMyCity.PREFERENCE_NAME, ListOfMyCity.MODE).edit()
					.putString("MyCitys" + city, city).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a reply with result code RESULT_CITY and a city_code extra changes the shown city;
		// a cancelled pick leaves it as it was.
		if (resultCode == RESULT_CITY && data != null && data.getStringExtra("city_code") != null) {
			curr_city.setText(data.getStringExtra("city_code"));
		}
	}
}
