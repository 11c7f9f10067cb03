/*
 * Tests login and logout on the login tab of the main tab screen against the test server. Each
 * test checks the toasts, the tab shown and what is stored in the "user" and "userInfo" preference
 * files. loginTab creates the tab host once per test and switches to the login tab, so one test's
 * steps share one host. The welcome screen's auto-login is checked through the same preferences.
 * withoutServer, awaitToast, text and pref are also called from other test classes.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elmerix.R;
import com.ys.activity.LoginActivity;
import com.ys.activity.MainTabActivity;
import com.ys.activity.WelcomeActivity;
import com.ys.util.HttpUtil;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private MainTabActivity main;

	@BeforeClass
	public static void server() {
		// The server is started once for the class, before any test runs.
		TestSupport.startServer();
	}

	/** Logging out keeps the HTTP session id (static); later tests start without it. */
	@After
	public void dropSession() {
		HttpUtil.setJSESSIONID("");
	}

	@Test
	public void memberLogsInIsRememberedAutoLoggedInAtNextStartAndLogsOut() {
		LoginActivity login = loginTab();
		// A fresh start shows an empty user name.
		assertEquals("", text(login, R.id.userEdit));
		type(login, "13900139000", "pw+2024");
		// Remember and auto-login are ticked before the login, since they decide what is stored on
		// success.
		login.findViewById(R.id.rememberPwd).performClick();
		login.findViewById(R.id.autoLogin).performClick();
		login.findViewById(R.id.loginButton).performClick();
		awaitToast("恭喜您，登录成功");
		assertEquals("home", main.getTabHost().getCurrentTabTag());
		assertEquals("1003", pref("user", "userid"));
		assertEquals("李娜", pref("user", "username"));
		assertEquals("13900139000", pref("userInfo", "username"));
		assertEquals("pw+2024", pref("userInfo", "password"));
		// Auto-login is stored as "1"; the guest test sees "0" when it is not set.
		assertEquals("1", pref("userInfo", "autologin"));

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Building the welcome screen clears the stored user id at once. The wait then shows
		// auto-login restoring it from the remembered credentials before the screen closes.
		assertEquals("", pref("user", "userid"));
		TestSupport.waitUntil(welcome::isFinishing);
		assertEquals("1003", pref("user", "userid"));

		login = loginTab();
		assertEquals("13900139000", text(login, R.id.userEdit));
		assertEquals("pw+2024", text(login, R.id.pwdEdit));
		assertTrue(((CheckBox) login.findViewById(R.id.autoLogin)).isChecked());
		login.findViewById(R.id.offlineButton).performClick();
		// The logout toast is read without waiting, as no request is awaited.
		assertEquals("恭喜您，注销成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", pref("user", "userid"));
		assertEquals("home", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void guestWrongPasswordEmptyNameAndNoServerEachGetTheirMessage() throws Exception {
		LoginActivity login = loginTab();
		login.findViewById(R.id.loginButton).performClick();
		// With no user name, the alert dialog answers and no request is sent.
		assertEquals("请输入用户名！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		type(login, "guest", "guest");
		login.findViewById(R.id.loginButton).performClick();
		awaitToast("对不起，游客不能使用此功能");
		assertEquals("", pref("user", "userid"));
		assertEquals("", pref("userInfo", "username"));
		// The guest is refused before anything is stored, and the host stays on the login tab.
		assertEquals("0", pref("userInfo", "autologin"));
		assertEquals("login", main.getTabHost().getCurrentTabTag());

		type(login, "13800138000", "654321");
		login.findViewById(R.id.loginButton).performClick();
		awaitToast("用户名或密码错误");
		assertEquals("", pref("user", "userid"));

		// The same credentials fail here only because the server cannot be reached.
		withoutServer(() -> {
			type(login, "13800138000", "123456");
			login.findViewById(R.id.loginButton).performClick();
			awaitToast("连接服务器失败！");
		});
		assertEquals("", pref("user", "userid"));
	}

	@Test
	public void backAsksBeforeClosing() {
		MoreTabTest.back(loginTab());
	}

	/** The login tab as the tab host shows it after the bottom "登录" button. */
	private LoginActivity loginTab() {
		// JUnit makes a new instance for each test, so main is null at each test's start and is
		// built here once.
		if (main == null) {
			main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		}
		main.findViewById(R.id.radio_button1).performClick();
		assertEquals("login", main.getTabHost().getCurrentTabTag());
		return TestSupport.currentTab(main, LoginActivity.class);
	}

	private static void type(Activity a, String user, String pwd) {
		((EditText) a.findViewById(R.id.userEdit)).setText(user);
		((EditText) a.findViewById(R.id.pwdEdit)).setText(pwd);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String pref(String file, String key) {
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences(file, 0);
		// A missing key reads as "", the value the tests compare against.
		return p.getString(key, "");
	}

	/** Runs the steps with the app's server address pointing where nothing answers. */
	static void withoutServer(Runnable steps) throws Exception {
		// The server address is a static field, so it is set with a null target; reflection
		// reaches it although it is not public.
		Field base = HttpUtil.class.getDeclaredField("BASE_URL");
		base.setAccessible(true);
		base.set(null, "http://127.0.0.1:1/");
		try {
			steps.run();
		} finally {
			// The finally step clears the field even when a step throws.
			base.set(null, null);
		}
	}

	static void awaitToast(String text) {
		// Resetting first stops an earlier toast with the same text from ending the wait at once.
		ShadowToast.reset();
		TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
