/*
 * Startup screen: half a second after creation it prepares the local database and address data,
 * checks network access, then checks the app version and, if the server answered, tries a
 * saved-credential login and syncs code tables and addresses. checkVersion clears serverOK on a
 * connect timeout and opens the main tab screen offline, which skips the remaining server calls.
 * Without a network, a dialog either opens wireless settings, setting afterSetNet so onRestart
 * reruns the server steps on return, or opens the main screen. Code tables sync only when the
 * server reports a newer version, which is stored after all returned SQL runs.
 */
package com.ys.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.animation.Animation;

import com.ys.model.LoginInfo;
import com.ys.common.Common;
import com.ys.dao.DBAdapter;
import com.ys.dao.DatabaseManager;
import com.ys.util.GlobalResource;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 程序入口 */
public class WelcomeActivity extends Activity {
	
	/** 透明度改变的动画效果	 */
	private Animation alphaAnimation = null;
	
	/** 设置网络状态请求码 */
	private static final int MY_REQUEST_SETNET = 1;
	
	/** 是否从设置界面返回 */
	private boolean afterSetNet = false;
	
	/** 是否使用‘手机号+密码’进行登录 */
	private boolean loginValidateWithPhoneNum = false;
	
	/** 代码表 */
	private List<HashMap<String,String>> listType = null;
	
	/**
	 * Set false only by checkVersion on a connect timeout and never set back to true, so once
	 * cleared it also skips the server steps in onRestart.
	 */
	boolean serverOK = true;// 是否可以访问服务器
	
	/** 服务器代码表版本 */
	private int codeVersion = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);  
		setContentView(R.layout.welcome);
		// 清空登录信息
		Common.clearLoginInfo(this);
		// The handler is created in onCreate, so the work is posted to the main thread and the
		// layout can show first; every network call below runs on the UI thread.
		new Handler().postDelayed( new Runnable(){
			public void run() {
				DatabaseManager dbm = new DatabaseManager(WelcomeActivity.this);
				// The database and address data are set up before any network check, so they exist
				// even when the app goes on offline.
				dbm.initDB();// 初始化数据库
				Common.initArea(WelcomeActivity.this);// 初始化本地地址信息库
				boolean existNet = checkNet();// 检测网络状态
				if(existNet){
					// On a connect timeout this clears serverOK and has already started the main
					// screen.
					checkVersion();// 检测版本更新
					if(serverOK){// 如果可以正常访问服务器，才执行后续操作
						autoLogin();// 自动登录
						getUpdateSQL();// 更新代码表
						Common.updateArea(WelcomeActivity.this);// 同步地址信息库
					}
				}
			}
		},500);
	}
	
	/** 自动登录 */
	public void autoLogin(){
		try{
			// Credentials and the autologin flag come from the private userInfo preferences;
			// missing keys read as the empty string, so a login that was never saved skips the
			// request.
			SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
			String username = sharedPreferences.getString("username", "");
			String pwd = sharedPreferences.getString("password", "");
			String autologin = sharedPreferences.getString("autologin", "");
			if("1".equals(autologin)&& !Util.isEmpty(username) && !Util.isEmpty(pwd)){// 如果有自动登录标记,且用户名和密码都有
				// All spaces are stripped before encoding, e.g. " ab c " is sent as "abc".
				username = username.replaceAll(" ", "");
				pwd = pwd.replaceAll(" ", "");
				
				//url、参数
				String queryString = "username="+URLEncoder.encode(username, "UTF-8")+"&pwd="+URLEncoder.encode(pwd, "UTF-8");
				String url = HttpUtil.getBaseUrl(WelcomeActivity.this)+"yswl/login.do?action=trylogin_android&"+queryString;
				String result = HttpUtil.queryStringForPost(url);
				// A response equal to HttpUtil.getHttp_error() is treated as a failed request and
				// is not parsed.
				if(!HttpUtil.getHttp_error().equals(result)){
					try {
						JSONObject obj = new JSONObject(result);
						result = obj.getString("flag");
						// Only flag 1 counts as success; the session id is stored for later
						// requests before the user fields are read.
						if("1".equals(result)){
							String sessionid = obj.getString("sessionid");
							HttpUtil.setJSESSIONID(sessionid);// 保存sessionid
							String userid = obj.getString("userid");//用户id
							String dlh = obj.getString("loginid");//登录号
							username = obj.getString("username");//用户名
							String groupid = obj.getString("groupid");//用户所属分组
							/** 如果不是游客,执行后续操作 */
							if(!"3".equals(groupid)){
								// Users in group 3 keep the stored session id but get no saved
								// user record and no auto search.
								LoginInfo user = new LoginInfo();
								user.setUserId(userid);
								user.setLoginId(dlh);
								user.setUserName(username);
								GlobalResource.setUser(user);// 保存用户信息
								// The same ids are written to the user preferences as well as held
								// in GlobalResource.
								Common.editPre(this, "user", "userid", userid);
								Common.editPre(this, "user", "loginid", dlh);
								Common.editPre(this, "user", "username", username);
								// 启动自动搜索
								Common.startAutoSearchGoods(this);
							}
						}
					} catch (JSONException e) {
						
					}
				}
			}
		}catch (Exception e) {
			// Any failure, including encoding or network exceptions, ends the attempt with only
			// this log line, and startup continues without a login.
			System.out.println("WelcomeActivity--autologin failed");
		}
	}
	
	/** 获得sql参数值 */
	public void getUpdateSQL(){
		try{
			// Nothing is posted unless the server code version is newer than the stored one;
			// updateCode also puts that version in codeVersion.
			if(updateCode()){
				listType = new ArrayList<HashMap<String,String>>();
				listType = DBAdapter.getTruckType(WelcomeActivity.this);
				// Each local code table is flattened into one string and posted under its own
				// parameter name; the reply is a JSON array of objects, each carrying one SQL
				// statement.
				String truckTypes = getStringForUpdate(listType);
				
				listType.clear();
				listType = DBAdapter.getGoodsType(WelcomeActivity.this);
				String goodsTypes = getStringForUpdate(listType);
				
				listType.clear();
				listType = DBAdapter.getYsType(WelcomeActivity.this);
				String ysTypes = getStringForUpdate(listType);
				
				listType.clear();
				listType = DBAdapter.getWxType(WelcomeActivity.this);
				String wxTypes = getStringForUpdate(listType);
				
				listType.clear();
				listType = DBAdapter.getHwType(WelcomeActivity.this);
				String hwTypes = getStringForUpdate(listType);
				
				listType = DBAdapter.getStorageType(WelcomeActivity.this);
				String storageTypes = getStringForUpdate(listType);
				
				listType = DBAdapter.getClType(WelcomeActivity.this);
				String clTypes = getStringForUpdate(listType);
				
				listType = DBAdapter.getGyType(WelcomeActivity.this);
				String gyTypes = getStringForUpdate(listType);
				
				listType = DBAdapter.getHqType(WelcomeActivity.this);
				String hqTypes = getStringForUpdate(listType);
				
				listType = DBAdapter.getQyType(WelcomeActivity.this);
				String qyTypes = getStringForUpdate(listType);
				
				// The target URL travels inside the params map under the key url, next to the
				// table strings.
				WeakHashMap<String,String> params = new WeakHashMap<String,String>();
				String url = "goods.do?action=getUpdateSQL";
				url = HttpUtil.getBaseUrl(WelcomeActivity.this)+"yswl/"+url;
				params.put("url", url);
				params.put("TruckType", truckTypes.toString());
				params.put("GoodsType", goodsTypes.toString());
				params.put("YsType", ysTypes.toString());
				params.put("WxType", wxTypes.toString());
				params.put("HwType", hwTypes.toString());
				params.put("StorageType", storageTypes.toString());
				params.put("ClType", clTypes.toString());
				params.put("GyType", gyTypes.toString());
				params.put("HqType", hqTypes.toString());
				params.put("QyType", qyTypes.toString());
				
				String body = HttpUtil.queryStringForPost(params);
				if(HttpUtil.getHttp_error().equals(body)){
					Common.alert(this, "无法获取代码表");
				}else{
					JSONArray array = new JSONArray(body);  // 通过获取json节点 
					JSONObject jsonObj;
					if(array.length()>0){
						jsonObj = array.getJSONObject(0);
						String sql;
						// Statements run in array order; a missing sql key throws to the catch
						// below, so the version write is skipped and the next start asks again.
						for (int i = 0; i < array.length(); i++) {
							jsonObj = array.getJSONObject(i);
							sql = jsonObj.getString("sql");
							DBAdapter.execSQL(this, sql);
						}
					}
					// The version recorded is the server version that updateCode found in this
					// run.
					Common.editPre(this, "code", "version", String.valueOf(codeVersion));
				}
			}
		}catch (Exception e) {
			System.out.println("WelcomeActivity--getUpdateSQL:"+e.getMessage());
			listType.clear();
		}
	}
	
	/** 代码表更新 */
	private boolean updateCode(){
		// Returns true only when the server version is greater than the local one; a failed
		// request, an empty array or a JSON error all give false.
		boolean needUpdate = false;
		WeakHashMap<String,String> params = new WeakHashMap<String,String>();
		String url = "goods.do?action=getCodeVersion";
		url = HttpUtil.getBaseUrl(WelcomeActivity.this)+"yswl/"+url;
		params.put("url", url);
		
		String body = HttpUtil.queryStringForPost(params);
		if(HttpUtil.getHttp_error().equals(body)){
			Common.alert(this, "无法获取服务器代码表版本");
		}else{
			try {
				JSONArray array = new JSONArray(body);  // 通过获取json节点 
				JSONObject jsonObj;
				if(array.length()>0){
					jsonObj = array.getJSONObject(0);
					String tmp = jsonObj.getString("serverVersion");
					// An empty or unparsable version on either side counts as 0, so a server
					// reporting 5 against no local entry gives 5 > 0 and an update, while a server
					// reporting 0 never triggers one.
					if(Util.isEmpty(tmp)){
						tmp = "0";
					}
					int serverVersion;
					try {
						serverVersion = Integer.parseInt(tmp);
					} catch (Exception e) {
						serverVersion = 0;
					}
					tmp = Common.getStringFromPre(this, "code", "version");
					int localVersion;
					try {
						localVersion = Integer.parseInt(tmp);
					} catch (Exception e) {
						localVersion = 0;
					}
					if(serverVersion>localVersion){
						needUpdate = true;
						codeVersion = serverVersion;
					}
				}
			} catch (Exception e) {
				
			}
		}
		return needUpdate;
	}
	
	
	/** 获取提交字符串 */
	private String getStringForUpdate(List<HashMap<String,String>> items){
		// Null or empty input gives an empty string.
		if(items==null || items.size()==0 ){
			return "";
		} else {
			// Each entry becomes ###id&&&name, all joined, e.g. ids 1 and 2 named A and B give
			// ###1&&&A###2&&&B.
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < listType.size(); i++) {
				str.append("###");
				str.append(items.get(i).get("id"));
				str.append("&&&");
				str.append(items.get(i).get("name"));
			}
			return str.toString();
		}
	}
	
	/** 如果登录验证方式为“手机号+密码”，则获取标识 */
	protected void getLoginValidateType(){
		// loginValidateWithPhoneNum is set only when the response body is exactly 1; any other
		// body or a failed request leaves it unchanged.
		String url = HttpUtil.getBaseUrl(WelcomeActivity.this)+"UserLogin.do?action=getValidateType";
		String validateFlg = HttpUtil.queryStringForPost(url);
		if(!HttpUtil.getHttp_error().equals(validateFlg)){
			if("1".equals(validateFlg)){
				loginValidateWithPhoneNum = true;
			}
		}
	}
	
	/** 显示登录界面（跳转至主界面） */
	public void showLoginActivity(){
		// Both this and showMainTabActivity open MainTabActivity and finish the welcome screen, so
		// Back does not return to it.
		Intent intent = new Intent(WelcomeActivity.this, MainTabActivity.class);
		startActivity(intent);
		finish();
	}
	
	/** 显示主界面 */
	public void showMainTabActivity(){
		Intent intent = new Intent(WelcomeActivity.this, MainTabActivity.class);
		startActivity(intent);
		finish();
	}
	
	/** 检测版本号 */
	public void checkVersion(){
		try {
			// Run mode 1 is set before the check and is replaced by the offline mode 2 only on a
			// connect timeout.
			GlobalResource.setRunMode("1");
			UpdateManager mUpdateManager = new UpdateManager(WelcomeActivity.this);
			mUpdateManager.checkVersion();
		} catch (ConnectTimeoutException e) {
			// Clearing the flag makes the callers skip login and syncing.
			serverOK = false;
			Common.alert(this, "无法访问服务器");
			GlobalResource.setRunMode("2");// 脱机
			showMainTabActivity();
		}
		
	}
	
	/** 检测网络状态 */
	public boolean checkNet(){
		boolean connected = true;
		// The dialog does not block: false is returned at once, and the user's choice later opens
		// either the network settings or the main screen.
		boolean isAvailable = HttpUtil.isNetworkAvailable(this);
		if (!isAvailable){
			connected = false;
			Common.showConfirm(this,"化工物流宝","当前无可用网络，是否进行网络设置？","确定","取消",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						//判断android型号
						Intent mIntent;
						// Above API level 10 the public wireless settings action is used; older
						// systems target the settings component by its class name.
						if(Build.VERSION.SDK_INT > 10 ){
							mIntent = new Intent( Settings.ACTION_WIRELESS_SETTINGS);
				        }else{
							mIntent = new Intent();
							ComponentName comp = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
							mIntent.setComponent(comp);
							mIntent.setAction("android.intent.action.VIEW");
				        }
						// Set before leaving, so the return is handled in onRestart rather than in
						// onActivityResult.
						afterSetNet = true;
						startActivityForResult(mIntent,MY_REQUEST_SETNET);
						dialog.dismiss();
					}
				},
	            new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showMainTabActivity();// 显示主界面
					}
	            });
		}
		return connected;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Cleared first so later restarts do nothing; the network check is not repeated, so
		// checkVersion runs even if no network was enabled.
		if(afterSetNet){
			afterSetNet = false;
			checkVersion();
			if(serverOK){// 与启动时相同：自动登录并同步代码表和地址信息库
				autoLogin();
				getUpdateSQL();
				Common.updateArea(WelcomeActivity.this);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation and finishes the screen only when the user confirms.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("化工物流宝")// 提示框标题
                   .setMessage("您确定要退出化工物流宝吗？")// 提示框的内容
                   .setIcon(R.drawable.ic_launcher)// 提示框标题图标
                   .setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	finish();
                        }
                   })
			       .setNegativeButton("取消",new android.content.DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
              AlertDialog alert = builder.create();// 生成对话框
              alert.show();// 显示对话框
		}
		return false;
	}
}
