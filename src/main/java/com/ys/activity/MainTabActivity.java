/*
 * Main screen hosting three tabs in a TabHost, each backed by its own activity, with a bottom
 * RadioGroup as the visible tab bar. onCreate registers the tabs under the tags home, login and
 * more, and onCheckedChanged maps each radio button id to one of those tags.
 */
package com.ys.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;

import com.elmerix.R;

/**
 * 主界面：首页、登录、更多三个选项卡，由底部的RadioGroup切换
 */
public class MainTabActivity extends TabActivity implements OnCheckedChangeListener {

	private TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintabs);
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator(getString(R.string.main_home))
				.setContent(new Intent(this, CopyOfTabHomeActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("login").setIndicator(getString(R.string.main_login))
				.setContent(new Intent(this, LoginActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("more").setIndicator(getString(R.string.more))
				.setContent(new Intent(this, TabMoreActivity.class)));
		((RadioGroup) findViewById(R.id.main_radio)).setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than the three buttons leaves the current tab unchanged.
		switch (checkedId) {
		case R.id.radio_button0:
			mTabHost.setCurrentTabByTag("home");
			break;
		case R.id.radio_button1:
			mTabHost.setCurrentTabByTag("login");
			break;
		case R.id.radio_button2:
			mTabHost.setCurrentTabByTag("more");
			break;
		}
	}
}
