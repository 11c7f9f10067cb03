/*
 * Checks the server for a newer build, then downloads and installs an APK. checkVersion compares
 * the server's serverVersion with the installed versionCode and either continues to the main tab
 * or shows a notice dialog. Accepting opens the progress dialog, which starts downApkRunnable on a
 * worker thread. The worker streams the file into savePath and posts progress codes to mHandler,
 * which updates the dialog and, at the end, launches the package installer or reports failure. The
 * setters choose between updating this app and fetching another APK by name, and must be called
 * before showDownloadDialog.
 */
package com.ys.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.ys.common.Common;
import com.ys.util.HttpUtil;
import com.elmerix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 版本更新：检查服务器上的最新版本，下载并安装新的安装包
 */
public class UpdateManager {

	/**
	 * Message codes the download thread sends to mHandler.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;

	private Context mContext;
	/** true：更新本程序；false：下载安装其它程序（otherApkName） */
	private boolean updateYswlApk = true;
	private String otherApkName = "";
	private String progressTitle = "软件版本更新";
	private String apkName = "yswl.apk";
	private String savePath = Environment.getExternalStorageDirectory().getPath() + "/yswl/";

	private AlertDialog downloadDialog;
	private ProgressBar mProgress;
	private int progress;
	/**
	 * Set by the Cancel button and read by the download loop, which then stops reading and skips
	 * the install step.
	 */
	private boolean interceptFlag = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds UpdateManager, so
	 * these cases run there and may touch the dialog; the worker thread only sends codes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// progress is written by the worker just before it sends this message.
				mProgress.setProgress(progress);
				downloadDialog.setMessage(mContext.getString(R.string.download_file_alert_size, progress));
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_ERROR:
				downloadDialog.dismiss();
				Common.alert(mContext, "下载失败");
				showMainTab();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void setUpdateYswlApk(boolean updateYswlApk) {
		this.updateYswlApk = updateYswlApk;
	}

	public void setOtherApkName(String otherApkName) {
		this.otherApkName = otherApkName;
	}

	public void setProgressTile(String progressTitle) {
		this.progressTitle = progressTitle;
	}

	/**
	 * 检查版本：已是最新版本返回true；否则提示更新并返回false
	 * @throws ConnectTimeoutException 无法访问服务器
	 */
	public boolean checkVersion() throws ConnectTimeoutException {
		String url = HttpUtil.getBaseUrl(mContext) + "yswl/goods.do?action=getApkVersion";
		String result = HttpUtil.queryStringForPost(url);
		// HttpUtil reports an unreachable server by returning its error marker string, which is
		// turned into an exception for the caller.
		if (HttpUtil.getHttp_error().equals(result)) {
			throw new ConnectTimeoutException("无法访问服务器");
		}
		// If the reply can't be parsed, serverVersion stays 0, so after the alert the comparison
		// below treats the app as current.
		int serverVersion = 0;
		try {
			JSONObject obj = new JSONArray(result).getJSONObject(0);
			serverVersion = Integer.parseInt(obj.getString("serverVersion"));
			apkName = obj.getString("apkName");
		} catch (Exception e) {
			Common.alert(mContext, "无法获取最新版本信息");
		}
		// If the installed versionCode can't be read it stays 0, so any positive server version
		// brings up the update prompt.
		int localVersion = 0;
		try {
			localVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		// Equal versions count as current: server 5 with local 5 goes straight on, while server 6
		// with local 5 shows the prompt.
		if (serverVersion <= localVersion) {
			showMainTab();
			return true;
		}
		showNoticeDialog();
		return false;
	}

	/** 从欢迎界面检查时，不更新则进入主界面 */
	private void showMainTab() {
		// Only WelcomeActivity moves on to the main tab; from any other context the dialogs simply
		// close.
		if (mContext instanceof WelcomeActivity) {
			((WelcomeActivity) mContext).showMainTabActivity();
		}
	}

	private void showNoticeDialog() {
		Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage("发现新版本，是否下载更新？");
		builder.setPositiveButton("立即更新", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showMainTab();
			}
		});
		builder.create().show();
	}

	/** 显示下载进度并开始下载 */
	public void showDownloadDialog() {
		Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(progressTitle);
		builder.setMessage(mContext.getString(R.string.download_file_alert_size, 0));
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		builder.setNegativeButton("取消", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
				showMainTab();
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		// The dialog must exist before the thread starts, because the handler updates and
		// dismisses it.
		new Thread(downApkRunnable).start();
	}

	private String getApkName() {
		// apkName may already hold the server's value from checkVersion; otherApkName is used when
		// updateYswlApk is false.
		return updateYswlApk ? apkName : otherApkName;
	}

	private Runnable downApkRunnable = new Runnable() {
		public void run() {
			try {
				// Fetches the file from apkUpdate/ under the base URL and saves it under the same
				// name in savePath.
				URL url = new URL(HttpUtil.getBaseUrl(mContext) + "apkUpdate/" + getApkName());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				new File(savePath).mkdirs();
				FileOutputStream fos = new FileOutputStream(new File(savePath, getApkName()));
				int count = 0;
				byte[] buf = new byte[1024];
				int numread;
				while (!interceptFlag && (numread = is.read(buf)) > 0) {
					count += numread;
					// Percentage of bytes read: 512000 of 2048000 gives 25. When the server sends
					// no length (-1), progress stays 0.
					progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					fos.write(buf, 0, numread);
				}
				fos.close();
				is.close();
				// A cancelled download sends no message, since the Cancel handler already
				// dismissed the dialog.
				if (!interceptFlag) {
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
			} catch (Exception e) {
				// Any failure, from opening the connection to creating the file, ends in
				// DOWN_ERROR.
				mHandler.sendEmptyMessage(DOWN_ERROR);
			}
		}
	};

	/** 安装下载的安装包 */
	private void installApk() {
		File apkfile = new File(savePath, getApkName());
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when mContext is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
