/*
 * Builds a menu screen whose table rows each open another screen, send a share SMS, check for
 * updates or show the installed version. Rows that open LocationOverlay first check Common.isLogin
 * and show an alert to anonymous users instead. Help content is loaded in stages: getAboutNameList
 * shows a progress dialog and starts a worker thread that fetches the help file list into
 * aboutNameList, then messages mHandler on the main thread, which dismisses the dialog and either
 * toasts the error text or shows the view built by createHelpView. Dialogs are anchored to
 * getParent(), the activity embedding this one. Every web view built here prunes the cache
 * directory when the network is up and then prefers cached pages.
 */
package com.ys.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.ys.AboutActivity;
import com.ys.LocationOverlay;
import com.ys.common.Common;
import com.ys.company.CompanyListActivity;
import com.ys.sell.SellListActivity;
import com.ys.storage.StorageListActivity;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.io.File;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class TabMoreActivity extends Activity{
	/**
	 * Created by getAboutNameList and dismissed by mHandler; it stays null until then, so mHandler
	 * checks it before dismissing.
	 */
	private ProgressDialog proDialog; 
	public static final String TAG="manage_list";
	/**
	 * Stays empty if the package lookup fails. In that case the version row does nothing and
	 * createHelpView adds no extra pages. It is also sent in the help list query and used to build
	 * the about page name.
	 */
	private String versionName="";
	/**
	 * Written by the worker thread and read on the main thread only after mHandler receives its
	 * message; null before the first successful fetch.
	 */
	private String[] aboutNameList;
	@Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.more);
        initView();
	}
	
	private void initView(){
		try {
			// Flag 0 asks for no extra package details, since only versionName is read.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		TableRow lyc = (TableRow)findViewById(R.id.lyc);
		lyc.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if(!Common.isLogin(TabMoreActivity.this)){
					Common.alert(TabMoreActivity.this,"对不起，登录后才能使用此功能！");
				}else{
					Intent intent = new Intent();
					intent.setClass(TabMoreActivity.this, LocationOverlay.class);
					// Both this row and the poisearch row open LocationOverlay and differ only in
					// the "type" extra, "lyc" here and an empty string there.
					intent.putExtra("type", "lyc");
					startActivity(intent);
				}
			}
		});	
		
		TableRow storage = (TableRow)findViewById(R.id.storage);
		storage.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				startActivity(new Intent(TabMoreActivity.this, StorageListActivity.class));
			}
		});	
		TableRow sell = (TableRow)findViewById(R.id.sell);
		sell.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				startActivity(new Intent(TabMoreActivity.this, SellListActivity.class));
			}
		});	
		
		TableRow company = (TableRow)findViewById(R.id.company);
		company.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {				
				startActivity(new Intent(TabMoreActivity.this, CompanyListActivity.class));
			}
		});
		
		TableRow poisearch = (TableRow)findViewById(R.id.poisearch);
		poisearch.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if(!Common.isLogin(TabMoreActivity.this)){
					Common.alert(TabMoreActivity.this,"对不起，登录后才能使用此功能！");
				}else{
					Intent intent = new Intent();
					intent.setClass(TabMoreActivity.this, LocationOverlay.class);
					intent.putExtra("type", "");
					startActivity(intent);
				}
			}
		});
		
		TableRow tofriends = (TableRow)findViewById(R.id.tofriends);
		tofriends.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				String msg="化工物流宝----随时随地为您找车、配货！我在用，挺好的！下载地址：http://download.example/android/app.apk";
				Common.sendSms(TabMoreActivity.this, msg);
			}
		});
		
		TableRow check_update = (TableRow)findViewById(R.id.check_update);
		check_update.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The Handler is created on the main thread inside the click, so the check below
				// runs on the main thread one second after the tap.
				Handler mUpdateHandler = new Handler();
				mUpdateHandler.postDelayed(new Runnable() {
					public void run() {
						// 延时检查更新
						UpdateManager mUpdateManager = new UpdateManager(getParent());
						try {
							if(!HttpUtil.isNetworkAvailable(TabMoreActivity.this)){
								Common.alert(getParent(),"对不起，网络不可用");
							}else{
								// A true result means the local build is already current and only
								// then is an alert shown here; on false this code shows nothing
								// itself.
								boolean isMostNew = mUpdateManager.checkVersion();
								if(isMostNew){
									Common.alert(getParent(),"本地已经是最新版本");
								}
							}
						} catch (ConnectTimeoutException e) {
						    Log.e("版本检查", e.getMessage());
						}
					}
				}, 1000);
			}
		});
		
		TableRow about = (TableRow)findViewById(R.id.about);
		about.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(TabMoreActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		TableRow version = (TableRow)findViewById(R.id.version);
		version.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if (!"".equals(versionName)) {
					Common.info(getParent(),"版本号", "当前版本：V " + versionName + "\r\n"+
						"研发单位：示例科技公司");
				}
			}
		});
	}
	/**
	 * Created as a field while the activity is constructed, so handleMessage runs on the main
	 * thread. The "msg" string is error text when non-empty and an empty string on success.
	 */
	Handler mHandler = new Handler() { 
		public void handleMessage(Message msg) { 
			Bundle data=msg.getData(); 
			String result = data.getString("msg"); 
			if(proDialog!=null){
				proDialog.dismiss(); 
			}
			if(!Util.isEmpty(result)) { 
				Toast.makeText(TabMoreActivity.this, result, Toast.LENGTH_SHORT).show();
			} else{ 
			   // Reached only on success, when aboutNameList has already been filled by the
			   // worker.
			   Common.info_html(getParent(),"帮助",createHelpView()); 
			} 
		} 
	};  
	
	/**
	 * Inflates the web layout, loads the main help page into its built-in WebView, then adds one
	 * extra WebView per entry in aboutNameList, stacked in list order. The first page to finish
	 * loading hides the async_begin indicator.
	 */
	private View createHelpView() {
		LayoutInflater inflater = getParent().getLayoutInflater();
		View helpView = inflater.inflate(R.layout.web,null);
		LinearLayout scrollview = (LinearLayout)helpView.findViewById(R.id.scrollview);
	    final WebView webview = (WebView)helpView.findViewById(R.id.webview1);
	    webview.setVisibility(View.VISIBLE);
		final LinearLayout async_begin = (LinearLayout)helpView.findViewWithTag("async_begin");
		WebSettings setting = webview.getSettings();
		setting.setLightTouchEnabled(true);
		// 先清除过期的缓存
        if (HttpUtil.isNetworkAvailable(this)) {
        	// Using the current time as the cutoff deletes every cached file last modified before
        	// now, so almost the whole cache is cleared each time.
        	clearCacheFolder(getCacheDir(), System.currentTimeMillis());
        }
        // Pages come from the cache even when it is stale, and from the network only on a cache
        // miss; clearing first forces fresh pages while online.
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 加载网页同时显示加载进度条 
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            	async_begin.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

        });
		// With a base URL of B, this loads B + "help/help.html".
		String content = HttpUtil.getBaseUrl(getApplicationContext())+"help/help.html";
	    webview.loadUrl(content);
	    if (!"".equals(versionName)) {
	    	// The null check in the loop condition means no extra pages are added before a
	    	// successful fetch.
	    	for(int i=0;aboutNameList!=null && i<aboutNameList.length;i++){
	    	    final WebView webview1 = new WebView(TabMoreActivity.this);
	    	    webview1.setVisibility(View.VISIBLE);
	    		WebSettings setting1 = webview1.getSettings();
	    		setting1.setLightTouchEnabled(true);
	    		// 先清除过期的缓存
	            if (HttpUtil.isNetworkAvailable(this)) {
	            	// The cache is cleared again for every extra page, before that page's loadUrl.
	            	clearCacheFolder(getCacheDir(), System.currentTimeMillis());
	            }
	            setting1.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	            // 加载网页同时显示加载进度条 
	            webview1.setWebViewClient(new WebViewClient() {
	    
	                @Override
	                public void onPageFinished(WebView view, String url) {
	                	async_begin.setVisibility(View.GONE);
	                    super.onPageFinished(view, url);
	                }
	    
	    			@Override
	    			public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    				super.onPageStarted(view, url, favicon);
	    			}
	    
	            });
	    		// For a list entry "a.html" this loads B + "help/a.html".
	    		String aboutStr = HttpUtil.getBaseUrl(getApplicationContext())+"help/"+aboutNameList[i];
	    		webview1.loadUrl(aboutStr);
			    scrollview.addView(webview1);
	    	}
	    }
	    return helpView;
	}
	
	
	/**
	 * Must be called on the main thread because it creates and shows a ProgressDialog. The result
	 * arrives later through mHandler.
	 */
	private void getAboutNameList() {
		proDialog = new ProgressDialog(getParent()); 
  	    proDialog.setMessage("正在提取帮助数据，请稍后...");
  	    proDialog.show();
		Thread getThread = new Thread(new getAboutNameListHandler());
		getThread.start(); 
	}
	
	/**
	 * Runs off the main thread. Each of its three paths ends by sending one message to mHandler,
	 * which is what dismisses the progress dialog.
	 */
	public class getAboutNameListHandler implements Runnable { 
        public void run() { 
            // versionName is appended as is, without URL encoding.
            String url = "manage.do?action=help_list&versionName="+versionName;
            String http_url= HttpUtil.getBaseUrl(TabMoreActivity.this)+"esandroidServer/"+url;
            String result = HttpUtil.queryStringForPost(http_url);
            // HttpUtil.getHttp_error() is the sentinel string returned when the request fails.
            if(HttpUtil.getHttp_error().equals(result)){
            	Message msg = new Message(); 
     			Bundle bundle = new Bundle(); 
     			bundle.putString("msg", "读取帮助数据时发生错误。");
     			msg.setData(bundle);
     			mHandler.sendMessage(msg);
            }else {
            	try {
    				JSONArray jsonArray = new JSONArray(result);
    				// The array is assigned before it is filled. If a later object lacks
    				// "filename", getString throws, the field keeps a partly null array and the
    				// catch sends the error text.
    				aboutNameList = new String[jsonArray.length()];
    				for (int i = 0; i < jsonArray.length(); i++) {
    					JSONObject json = jsonArray.getJSONObject(i);
    					aboutNameList[i] = json.getString("filename");
    				} 
    				Message msg = new Message(); 
    			    Bundle bundle = new Bundle(); 
    			    bundle.putString("msg", "");
    			    msg.setData(bundle);
    			    mHandler.sendMessage(msg);
    			} catch (Exception e) {
    				Message msg = new Message(); 
         			Bundle bundle = new Bundle(); 
         			bundle.putString("msg", "读取帮助数据时发生错误。");
         			msg.setData(bundle);
         			mHandler.sendMessage(msg);
    			}
            }
        } 
 	} 
	
	/**
	 * Builds the same web layout as createHelpView but loads a single page named from the version.
	 * For example, versionName "1.2" gives B + "help/about1.2.html".
	 */
	private View createAboutView() {
		LayoutInflater inflater = getParent().getLayoutInflater();
		View aboutView = inflater.inflate(R.layout.web,null);
		LinearLayout layout = (LinearLayout)aboutView.findViewById(R.id.scrollview);
	    final WebView webview = (WebView)aboutView.findViewById(R.id.webview1);
	    webview.setVisibility(View.VISIBLE);
		final LinearLayout async_begin = (LinearLayout)aboutView.findViewWithTag("async_begin");
		WebSettings setting = webview.getSettings();
		setting.setLightTouchEnabled(true);
		// 先清除过期的缓存
        if (HttpUtil.isNetworkAvailable(this)) {
        	clearCacheFolder(getCacheDir(), System.currentTimeMillis());
        }
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 加载网页同时显示加载进度条 
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            	async_begin.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

        });
		String aboutStr = HttpUtil.getBaseUrl(getApplicationContext())+"help/about"+versionName+".html";
	    webview.loadUrl(aboutStr);
	    return aboutView;
	}
	/**
	 * 递归删除目录中最后修改时间早于 cutoffTime（毫秒时间戳）的文件，返回删除的文件数。
	 */
	private int clearCacheFolder(File dir, long cutoffTime) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                // If listFiles returns null, the loop throws and the catch returns the count so
                // far.
                for (File child:dir.listFiles()) {
                    if (child.isDirectory()) {
                        // Children are cleared before the directory itself is tested, because
                        // File.delete removes a directory only when it is empty.
                        deletedFiles += clearCacheFolder(child, cutoffTime);
                    }
                    // Directories are counted and deleted by this same test once their contents
                    // are gone.
                    if (child.lastModified() < cutoffTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		if (keyCode == KeyEvent.KEYCODE_BACK) {				
			// Back opens a confirmation dialog and does not close the activity right away.
			Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("化工物流宝").setMessage("您确定要退出化工物流宝吗？").setIcon(R.drawable.ic_launcher)
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int id){
						finish();
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int id) {
								// Cancelling only closes the dialog, and the activity stays open.
								dialog.dismiss();
							}
						});
				AlertDialog dialog = alert.create();
				dialog.show();
		}
		// Back is reported as handled, so only the confirmation's "确定" closes this activity; other
		// keys are reported unhandled.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}
