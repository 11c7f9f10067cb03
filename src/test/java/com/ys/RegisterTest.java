/*
 * Walks RegeditActivity through registration and the profile step that follows it, checking each
 * outcome by the toast the register button shows. open starts the activity straight from an
 * intent, and type sets a field's text. submit clears old toasts, clicks the button and waits for
 * one exact message, so a toast from an earlier step cannot satisfy a later check. The device's
 * own number is set through the shadow TelephonyManager before open. The picked place lives in
 * LocationModel's static fields, which clearPick resets after every test. assertMember asks the
 * server's login endpoint directly to confirm what was stored.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.elmerix.R;
import com.ys.activity.RegeditActivity;
import com.ys.common.LocationActivity;
import com.ys.model.LocationModel;
import com.ys.util.HttpUtil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private ActivityController<RegeditActivity> controller;
	private RegeditActivity reg;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/**
	 * LocationModel is static, so a place set in one test would otherwise still be there in the
	 * next.
	 */
	@After
	public void clearPick() {
		LocationModel.clearStartP();
	}

	@Test
	public void shipperRegistersWithSmsCodeAndCompletesProfile() {
		open();
		reg.findViewById(R.id.hylx2).performClick();
		type(R.id.userEdit, "13900139501");
		// Asking for a code first shows a confirmation whose message holds the typed number in
		// parentheses.
		reg.findViewById(R.id.hqyzmButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("(13900139501)"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs any work the confirm posted, so the shadow SmsManager holds the sent message
		// by the time it is read.
		shadowOf(Looper.getMainLooper()).idle();
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13900139501", sms.getDestinationAddress());
		assertTrue(sms.getText().matches("您在化工物流宝注册的验证码为\\d{4}"));
		// The last four characters are the digits the pattern above allows, and they are typed
		// back as the code.
		type(R.id.yzmEdit, sms.getText().substring(sms.getText().length() - 4));
		type(R.id.pwdEdit, "abc123");
		type(R.id.pwdEdit2, "abc123");
		// The code was sent to the first number, so submitting it with another number is refused.
		type(R.id.userEdit, "13900139503");
		submit("请输入正确的验证码");
		type(R.id.userEdit, "13900139501");
		submit("恭喜您，注册成功。请继续完善资料。");
		// After registering, the same button saves the profile: its label changes, the code button
		// hides, and only this member type's fields show.
		assertEquals("保    存", LoginTest.text(reg, R.id.regeditButton));
		assertEquals(View.GONE, reg.findViewById(R.id.hqyzmButton).getVisibility());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.hz_typeRadioGroup).getVisibility());
		assertEquals(View.GONE, reg.findViewById(R.id.cz_careerEdit).getVisibility());

		reg.findViewById(R.id.szdq).performClick();
		Intent pick = shadowOf(reg).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("gsszdq", pick.getStringExtra("type"));
		// Writing LocationModel and then cycling pause/resume stands in for the place picker
		// returning. The field then shows province and city joined.
		LocationModel.ProvinceName_Start = "江苏省";
		LocationModel.ProvinceId_Start = "320000";
		LocationModel.CityName_Start = "南京市";
		LocationModel.CityId_Start = "320100";
		controller.pause().resume();
		assertEquals("江苏省南京市", LoginTest.text(reg, R.id.szdq));
		type(R.id.zsxm, "李四");
		reg.findViewById(R.id.hz_type2).performClick();
		type(R.id.hz_addressEdit, "南京市鼓楼区中山路1号");
		// Name and address are already filled, so the company phone is the field the save reports
		// as missing.
		submit("请输入公司电话");
		type(R.id.hz_telephoneEdit, "025-83000000");
		submit("恭喜您，保存成功。");
		assertTrue(reg.isFinishing());
		// Group "6" is what the server stored for this member type.
		assertMember("13900139501", "abc123", "李四", "6");
	}

	@Test
	public void stationOnItsOwnPhoneNeedsNoSmsCode() {
		// With the line number +8613900139502 the user field shows 13900139502, without the
		// country prefix, and registration goes through without an SMS code.
		nativeNumber("+8613900139502");
		open();
		assertEquals("13900139502", LoginTest.text(reg, R.id.userEdit));
		reg.findViewById(R.id.hylx3).performClick();
		type(R.id.pwdEdit, "pw9");
		type(R.id.pwdEdit2, "pw9");
		submit("恭喜您，注册成功。请继续完善资料。");
		assertEquals(View.VISIBLE, reg.findViewById(R.id.phz_telephoneEdit).getVisibility());
		// The profile save is refused for lack of a real name. The member is still stored, with
		// the phone number as its name and group "9".
		submit("请输入真实姓名");
		assertMember("13900139502", "pw9", "13900139502", "9");
	}

	@Test
	public void emptyNameMismatchedPasswordsWrongCodeAndTakenNameAreRefused() {
		open();
		// Refusals come in order: an empty name, then a name that is not a phone number (which
		// blocks the code request), then mismatched passwords, then a code that was never sent.
		type(R.id.userEdit, "");
		submit("请输入会员名");
		type(R.id.userEdit, "guest");
		reg.findViewById(R.id.hqyzmButton).performClick();
		assertEquals("会员名必须为手机号", ShadowToast.getTextOfLatestToast());
		type(R.id.userEdit, "13800138000");
		type(R.id.pwdEdit, "123456");
		type(R.id.pwdEdit2, "123465");
		submit("输入密码不一致");
		type(R.id.pwdEdit2, "123456");
		type(R.id.yzmEdit, "1234");
		submit("请输入正确的验证码");

		nativeNumber("13800138000");
		open();
		type(R.id.pwdEdit, "123456");
		type(R.id.pwdEdit2, "123456");
		// A number the server already holds is refused, and the button keeps its register label.
		submit("会员名13800138000已被注册，请换一个");
		assertEquals("注册", LoginTest.text(reg, R.id.regeditButton));
	}

	private static void nativeNumber(String number) {
		// Runs before open in the tests, so the number is already set when the activity fills its
		// user field.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}

	/** Nothing in the app opens the register screen; it is declared and started by intent. */
	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegeditActivity.class);
		controller = Robolectric.buildActivity(RegeditActivity.class, intent).setup();
		reg = controller.get();
	}

	private void type(int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}

	private void submit(String toast) {
		// Without this reset, an identical toast left from an earlier step would end the wait at
		// once.
		ShadowToast.reset();
		reg.findViewById(R.id.regeditButton).performClick();
		TestSupport.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The server's login answer for the member: its name and group. */
	private static void assertMember(String user, String pwd, String name, String group) {
		String answer = HttpUtil.queryStringForPost(HttpUtil.getBaseUrl(RuntimeEnvironment.getApplication())
				+ "yswl/login.do?action=trylogin_android&username=" + user + "&pwd=" + pwd);
		// The raw answer is matched for the two JSON pairs, and it doubles as the failure message.
		assertTrue(answer, answer.contains("\"username\":\"" + name + "\"") && answer.contains("\"groupid\":\"" + group + "\""));
	}
}
