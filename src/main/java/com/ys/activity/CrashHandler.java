/*
 * Records uncaught exceptions to private files and uploads them at a later start. init installs
 * the singleton as the process-wide default handler and remembers the handler it replaces. On a
 * crash, uncaughtException writes app version, device model, SDK level and the stack trace to a
 * crash-<millis>.cr file, then hands the crash on. sendPreviousReportsToServer posts every .cr
 * file in the files directory and deletes only those the server acknowledges. init must run before
 * either method, since both read mContext.
 */
package com.ys.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.ys.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.WeakHashMap;

import org.json.JSONArray;

/**
 * 程序异常处理：保存未捕获异常的报告，下次启动时发送到服务器
 */
public class CrashHandler implements UncaughtExceptionHandler {

	/**
	 * Suffix that marks report files; sendPreviousReportsToServer skips any file without it.
	 */
	private static final String CRASH_REPORTER_EXTENSION = ".cr";
	private static CrashHandler INSTANCE = new CrashHandler();
	private UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/** 设置为程序的默认异常处理器 */
	public void init(Context context) {
		mContext = context;
		// The check stops a second init call from storing this handler as its own predecessor,
		// which would make uncaughtException call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfoToFile(ex);
		// Passing the crash to the previous handler lets its usual crash handling still run; with
		// no predecessor, only the report is written.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/** 保存错误报告，返回文件名 */
	private String saveCrashInfoToFile(Throwable ex) {
		StringWriter info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		try {
			// If the version lookup fails, the failure is ignored so the report is still written,
			// just without the version lines.
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			printWriter.println("versionName=" + pi.versionName);
			printWriter.println("versionCode=" + pi.versionCode);
		} catch (Exception e) {
		}
		printWriter.println("model=" + Build.MODEL);
		printWriter.println("sdk=" + Build.VERSION.SDK_INT);
		ex.printStackTrace(printWriter);
		printWriter.close();
		try {
			// A millisecond timestamp gives each report its own name, e.g. crash-123.cr.
			String fileName = "crash-" + System.currentTimeMillis() + CRASH_REPORTER_EXTENSION;
			FileOutputStream trace = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			trace.write(info.toString().getBytes("UTF-8"));
			trace.close();
			return fileName;
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing report file", e);
		}
		return null;
	}

	/** 发送以前没发送的报告，发送成功的删除 */
	public void sendPreviousReportsToServer() {
		String[] files = mContext.getFilesDir().list();
		if (files == null) {
			return;
		}
		for (String fileName : files) {
			if (!fileName.endsWith(CRASH_REPORTER_EXTENSION)) {
				continue;
			}
			File cr = new File(mContext.getFilesDir(), fileName);
			try {
				FileInputStream is = new FileInputStream(cr);
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				// Reads the whole file into memory; read returns -1 at the end, which ends the
				// loop.
				while ((n = is.read(buf)) > 0) {
					content.write(buf, 0, n);
				}
				is.close();
				WeakHashMap<String, String> params = new WeakHashMap<String, String>();
				params.put("url", HttpUtil.getBaseUrl(mContext) + "yswl/goods.do?action=saveCrashReport");
				params.put("filename", fileName);
				params.put("content", content.toString("UTF-8"));
				String result = HttpUtil.queryStringForPost(params);
				// A report is deleted only when the reply is not HttpUtil's error marker and its
				// first object has status "1". Any other reply, or a JSON parse error caught
				// below, keeps the file for the next attempt.
				if (!HttpUtil.getHttp_error().equals(result)
						&& "1".equals(new JSONArray(result).getJSONObject(0).getString("status"))) {
					cr.delete();
				}
			} catch (Exception e) {
				Log.e("CrashHandler", "send report failed: " + fileName, e);
			}
		}
	}
}
