/*
 * Drives a two-stage account screen: registration of a phone-number login, followed on the same
 * screen by a profile form. onCreate wires the views and hides every profile field. The
 * registration submit runs validate, then posts to the regedit_validate endpoint through
 * AsyncRegedit. On success wszl switches czlx to "2" and reveals the fields for the chosen member
 * type. The same submit button then posts the profile to saveMore through AsyncSaveMore, which
 * closes the activity on success. The SMS code flow and the area picker feed shared fields (yzm,
 * yzmSjh, strGsszdqNode) that validate and the submit methods read later.
 */
package com.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ys.common.Common;
import com.ys.common.LocationActivity;
import com.ys.model.LocationModel;
import com.ys.util.HttpUtil;
import com.ys.util.SIMCardInfo;
import com.ys.util.Util;
import com.elmerix.R;

import java.security.SecureRandom;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also its own OnClickListener, used only for the area field; the other buttons get the dedicated
 * anonymous listeners declared below.
 */
public class RegeditActivity extends Activity implements OnClickListener{

	/**
	 * One dialog is shared by both background tasks: each task's onPreExecute creates and shows
	 * it, and its onPostExecute dismisses it, so only one request at a time keeps it consistent.
	 */
	private ProgressDialog proDialog;
	/**
	 * Nothing in this class assigns it, so back() passes whatever value it holds, which is null
	 * here, as the result data.
	 */
	private Intent parentIntent;
	
	private RadioGroup hylxRadioGroup;
	private RadioButton hylx1;
	private RadioButton hylx2;
	private RadioButton hylx3;
	private RadioGroup xbRadioGroup;
	private RadioButton xb1;
	private RadioButton xb2;
	private RadioGroup hz_typeRadioGroup;
	private RadioButton hz_type1;
	private RadioButton hz_type2;

	private TextView yzmButtonText;
	private Button hqyzmBtn;
	private Button regeditBtn;
	private Button cancelBtn;
	
	private TextView hylxText;
	private EditText userEditText;
	private EditText yzmEditText;
	private EditText pwdEditText;
	private EditText pwdEditText2;
	
	private TextView zsxmText;
	private EditText zsxmEditText;
	private TextView xsnvText;
	private TextView szdqText;
	private EditText szdqEditText;
	
	private TextView cz_careerText;
	private EditText cz_careerEditText;
	private TextView cz_addressText;
	private EditText cz_addressEditText;
	private TextView cz_qqText;
	private EditText cz_qqEditText;
	private TextView cz_departmentText;
	private EditText cz_departmentEditText;
	private TextView cz_telephoneText;
	private EditText cz_telephoneEditText;
	private TextView cz_buyText;
	private EditText cz_buyEditText;
	private TextView cz_postcodeText;
	private EditText cz_postcodeEditText;
	private TextView cz_msnText;
	private EditText cz_msnEditText;
	private TextView cz_mobileText;
	private EditText cz_mobileEditText;
	
	private TextView hz_departmentText;
	private EditText hz_departmentEditText;
	private TextView hz_typeText;
	private TextView hz_addressText;
	private EditText hz_addressEditText;
	private TextView hz_telephoneText;
	private EditText hz_telephoneEditText;
	private TextView hz_faxText;
	private EditText hz_faxEditText;
	private TextView hz_qqText;
	private EditText hz_qqEditText;
	private TextView hz_buyText;
	private EditText hz_buyEditText;
	private TextView hz_sellText;
	private EditText hz_sellEditText;
	
	private TextView phz_departmentText;
	private EditText phz_departmentEditText;
	private TextView phz_telephoneText;
	private EditText phz_telephoneEditText;
	private TextView phz_faxText;
	private EditText phz_faxEditText;
	private TextView phz_addressText;
	private EditText phz_addressEditText;
	private TextView phz_qqText;
	private EditText phz_qqEditText;
	
	private TextView pwdText;
	private TextView pwdText2;
	private TextView yzmText;
	/**
	 * Member type code chosen by the radio group: "5" for the first option, "6" and "9" for the
	 * other two. wszl, toSaveMoreInformation and validate all branch on it after registration.
	 */
	private String hylx = "5";
	private String xb = "1";
	
	/**
	 * Area id picked through LocationActivity and copied in onResume; it stays empty until a
	 * location is chosen and is sent as "areaid".
	 */
	private String strGsszdqNode="";
	
	/**
	 * Never null after onCreate. When it matches the typed login, validate skips the SMS code
	 * check.
	 */
	private String nativeSjhm = "";//本机手机号码
	
	/**
	 * Last generated SMS code; empty until the user confirms sending, and compared against the
	 * code field in validate.
	 */
	private String yzm = "";
	
	private String yzmSjh = "";//验证码发往的手机号
	
	/**
	 * Starts at "1"; wszl sets it to "2" after a successful registration, which changes what the
	 * submit button and validate do.
	 */
	private String czlx = "1";//操作类型(1：注册；2：完善资料)
	
	/**
	 * The default matches the first option of hz_typeRadioGroup, so the value sent is correct even
	 * if the user never touches the group.
	 */
	private String hz_type = "贸易型";//货主类型
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regedit);
		//获取本机手机号码
		SIMCardInfo siminfo = new SIMCardInfo(this);
		nativeSjhm = siminfo.getNativePhoneNumber();
		// Normalising null to "" lets validate call isEmpty and equals on it without a null check.
		if(Util.isEmpty(nativeSjhm)){
			nativeSjhm = "";
		}else{
			// replace removes every occurrence, e.g. "+8612345" becomes "12345", so the number can
			// be compared directly with a login typed without the prefix.
			nativeSjhm = nativeSjhm.replace("+86", "");
		}
		
		userEditText = (EditText)findViewById(R.id.userEdit);
		// Prefilling with the device number means that, unless the user edits it, validate will
		// not demand an SMS code.
		userEditText.setText(nativeSjhm);
		yzmText = (TextView)findViewById(R.id.yzmText);
		yzmEditText = (EditText)findViewById(R.id.yzmEdit);
		pwdText = (TextView)findViewById(R.id.pwdText);
		pwdEditText = (EditText)findViewById(R.id.pwdEdit);
		pwdText2 = (TextView)findViewById(R.id.pwdText2);
		pwdEditText2 = (EditText)findViewById(R.id.pwdEdit2);
		zsxmText = (TextView)findViewById(R.id.zsxmText);
		zsxmEditText = (EditText)findViewById(R.id.zsxm);
		// Every profile-stage field starts hidden; only wszl makes them visible, and only the
		// group matching hylx.
		zsxmText.setVisibility(View.GONE);
		zsxmEditText.setVisibility(View.GONE);
		szdqText = (TextView)findViewById(R.id.szdqText);
		szdqEditText = (EditText)findViewById(R.id.szdq);
		szdqText.setVisibility(View.GONE);
		szdqEditText.setVisibility(View.GONE);
		
		cz_careerText = (TextView)findViewById(R.id.cz_careerText);
		cz_careerEditText = (EditText)findViewById(R.id.cz_careerEdit);
		cz_careerText.setVisibility(View.GONE);
		cz_careerEditText.setVisibility(View.GONE);
		cz_addressText = (TextView)findViewById(R.id.cz_addressText);
		cz_addressEditText = (EditText)findViewById(R.id.cz_addressEdit);
		cz_addressText.setVisibility(View.GONE);
		cz_addressEditText.setVisibility(View.GONE);
		cz_qqText = (TextView)findViewById(R.id.cz_qqText);
		cz_qqEditText = (EditText)findViewById(R.id.cz_qqEdit);
		cz_qqText.setVisibility(View.GONE);
		cz_qqEditText.setVisibility(View.GONE);
		cz_departmentText = (TextView)findViewById(R.id.cz_departmentText);
		cz_departmentEditText = (EditText)findViewById(R.id.cz_departmentEdit);
		cz_departmentText.setVisibility(View.GONE);
		cz_departmentEditText.setVisibility(View.GONE);
		cz_telephoneText = (TextView)findViewById(R.id.cz_telephoneText);
		cz_telephoneEditText = (EditText)findViewById(R.id.cz_telephoneEdit);
		cz_telephoneText.setVisibility(View.GONE);
		cz_telephoneEditText.setVisibility(View.GONE);
		cz_buyText = (TextView)findViewById(R.id.cz_buyText);
		cz_buyEditText = (EditText)findViewById(R.id.cz_buyEdit);
		cz_buyText.setVisibility(View.GONE);
		cz_buyEditText.setVisibility(View.GONE);
		cz_postcodeText = (TextView)findViewById(R.id.cz_postcodeText);
		cz_postcodeEditText = (EditText)findViewById(R.id.cz_postcodeEdit);
		cz_postcodeText.setVisibility(View.GONE);
		cz_postcodeEditText.setVisibility(View.GONE);
		cz_msnText = (TextView)findViewById(R.id.cz_msnText);
		cz_msnEditText = (EditText)findViewById(R.id.cz_msnEdit);
		cz_msnText.setVisibility(View.GONE);
		cz_msnEditText.setVisibility(View.GONE);
		cz_mobileText = (TextView)findViewById(R.id.cz_mobileText);
		cz_mobileEditText = (EditText)findViewById(R.id.cz_mobileEdit);
		cz_mobileText.setVisibility(View.GONE);
		cz_mobileEditText.setVisibility(View.GONE);
		
		hz_departmentText = (TextView)findViewById(R.id.hz_departmentText);
		hz_departmentEditText = (EditText)findViewById(R.id.hz_departmentEdit);
		hz_departmentText.setVisibility(View.GONE);
		hz_departmentEditText.setVisibility(View.GONE);
		hz_typeText = (TextView)findViewById(R.id.hz_typeText);
		hz_typeRadioGroup = (RadioGroup)findViewById(R.id.hz_typeRadioGroup);
		hz_type1 = (RadioButton)findViewById(R.id.hz_type1);
		hz_type2 = (RadioButton)findViewById(R.id.hz_type2);
		hz_typeText.setVisibility(View.GONE);
		hz_typeRadioGroup.setVisibility(View.GONE);
		// Stores the chosen shipper type as its display text, which is later sent as "type" for
		// hylx "6".
		hz_typeRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==hz_type1.getId()){//贸易型
					hz_type = "贸易型";
				}else if(checkedId==hz_type2.getId()){//生产型
					hz_type = "生产型";
				}
			}
		});
		hz_addressText = (TextView)findViewById(R.id.hz_addressText);
		hz_addressEditText = (EditText)findViewById(R.id.hz_addressEdit);
		hz_addressText.setVisibility(View.GONE);
		hz_addressEditText.setVisibility(View.GONE);
		hz_telephoneText = (TextView)findViewById(R.id.hz_telephoneText);
		hz_telephoneEditText = (EditText)findViewById(R.id.hz_telephoneEdit);
		hz_telephoneText.setVisibility(View.GONE);
		hz_telephoneEditText.setVisibility(View.GONE);
		hz_faxText = (TextView)findViewById(R.id.hz_faxText);
		hz_faxEditText = (EditText)findViewById(R.id.hz_faxEdit);
		hz_faxText.setVisibility(View.GONE);
		hz_faxEditText.setVisibility(View.GONE);
		hz_qqText = (TextView)findViewById(R.id.hz_qqText);
		hz_qqEditText = (EditText)findViewById(R.id.hz_qqEdit);
		hz_qqText.setVisibility(View.GONE);
		hz_qqEditText.setVisibility(View.GONE);
		hz_buyText = (TextView)findViewById(R.id.hz_buyText);
		hz_buyEditText = (EditText)findViewById(R.id.hz_buyEdit);
		hz_buyText.setVisibility(View.GONE);
		hz_buyEditText.setVisibility(View.GONE);
		hz_sellText = (TextView)findViewById(R.id.hz_sellText);
		hz_sellEditText = (EditText)findViewById(R.id.hz_sellEdit);
		hz_sellText.setVisibility(View.GONE);
		hz_sellEditText.setVisibility(View.GONE);
		
		phz_departmentText = (TextView)findViewById(R.id.phz_departmentText);
		phz_departmentEditText = (EditText)findViewById(R.id.phz_departmentEdit);
		phz_departmentText.setVisibility(View.GONE);
		phz_departmentEditText.setVisibility(View.GONE);
		phz_telephoneText = (TextView)findViewById(R.id.phz_telephoneText);
		phz_telephoneEditText = (EditText)findViewById(R.id.phz_telephoneEdit);
		phz_telephoneText.setVisibility(View.GONE);
		phz_telephoneEditText.setVisibility(View.GONE);
		phz_faxText = (TextView)findViewById(R.id.phz_faxText);
		phz_faxEditText = (EditText)findViewById(R.id.phz_faxEdit);
		phz_faxText.setVisibility(View.GONE);
		phz_faxEditText.setVisibility(View.GONE);
		phz_addressText = (TextView)findViewById(R.id.phz_addressText);
		phz_addressEditText = (EditText)findViewById(R.id.phz_addressEdit);
		phz_addressText.setVisibility(View.GONE);
		phz_addressEditText.setVisibility(View.GONE);
		phz_qqText = (TextView)findViewById(R.id.phz_qqText);
		phz_qqEditText = (EditText)findViewById(R.id.phz_qqEdit);
		phz_qqText.setVisibility(View.GONE);
		phz_qqEditText.setVisibility(View.GONE);

		
		// Taps on the area field go to this activity's onClick, which opens the location picker;
		// the chosen value comes back through onResume.
		szdqEditText.setOnClickListener(this);
		pwdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pwdEditText2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		
		hylxText = (TextView)findViewById(R.id.hylxText);
		hylxRadioGroup = (RadioGroup)findViewById(R.id.hylxRadioGroup);
		hylx1 = (RadioButton)findViewById(R.id.hylx1);
		hylx2 = (RadioButton)findViewById(R.id.hylx2);
		hylx3 = (RadioButton)findViewById(R.id.hylx3);
		// The selection is read when the profile stage starts, since wszl hides this group and
		// uses the hylx value held at that moment.
		hylxRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==hylx1.getId()){
					hylx = "5";
				}else if(checkedId==hylx2.getId()){//货主
					hylx = "6";
				}else if(checkedId==hylx3.getId()){//配货站
					hylx = "9";
				}
			}
		});
		xsnvText = (TextView)findViewById(R.id.xsnvText);
		xbRadioGroup = (RadioGroup)findViewById(R.id.xbRadioGroup);
		xsnvText.setVisibility(View.GONE);
		xbRadioGroup.setVisibility(View.GONE);
		xb1 = (RadioButton)findViewById(R.id.xb1);
		xb2 = (RadioButton)findViewById(R.id.xb2);
		xbRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==xb1.getId()){//男
					xb = "1";
				}else if(checkedId==xb2.getId()){//女
					xb = "2";
				}
			}
		});
		
		yzmButtonText = (TextView)findViewById(R.id.yzmButtonText);
		hqyzmBtn = (Button)findViewById(R.id.hqyzmButton);
		regeditBtn = (Button)findViewById(R.id.regeditButton);
		cancelBtn = (Button)findViewById(R.id.cancelButton);
		
		// Get-code, submit and cancel use separate listener fields; the activity's own onClick
		// handles only the area field.
		hqyzmBtn.setOnClickListener(hqyzmListener);
		regeditBtn.setOnClickListener(regeditListener);
		cancelBtn.setOnClickListener(cancelListener);
	}
	
	/**
	 * 完善资料界面进入
	 */
	public void wszl(){
		// Switching czlx makes regeditListener call toSaveMoreInformation and makes validate check
		// the profile fields instead of the login and password.
		czlx = "2";
		regeditBtn.setText("保    存");
		// The login is frozen so it keeps matching yzmSjh and nativeSjhm, which validate still
		// checks in this stage.
		userEditText.setEnabled(false);
		userEditText.setFocusable(false);
		hylxText.setVisibility(View.GONE);
		hylxRadioGroup.setVisibility(View.GONE);
		yzmButtonText.setVisibility(View.GONE);
		hqyzmBtn.setVisibility(View.GONE);
		yzmText.setVisibility(View.GONE);
		yzmEditText.setVisibility(View.GONE);
		pwdText.setVisibility(View.GONE);
		pwdText2.setVisibility(View.GONE);
		pwdEditText.setVisibility(View.GONE);
		pwdEditText2.setVisibility(View.GONE);
		zsxmText.setVisibility(View.VISIBLE);
		zsxmEditText.setVisibility(View.VISIBLE);
		xsnvText.setVisibility(View.VISIBLE);
		xbRadioGroup.setVisibility(View.VISIBLE);
		szdqText.setVisibility(View.VISIBLE);
		szdqEditText.setVisibility(View.VISIBLE);
		// Exactly one field group is revealed, chosen by the member type picked during
		// registration; for any other code none is shown.
		if(hylx=="5"){
			cz_careerText.setVisibility(View.VISIBLE);
			cz_careerEditText.setVisibility(View.VISIBLE);
			cz_addressText.setVisibility(View.VISIBLE);
			cz_addressEditText.setVisibility(View.VISIBLE);
			cz_qqText.setVisibility(View.VISIBLE);
			cz_qqEditText.setVisibility(View.VISIBLE);
			cz_departmentText.setVisibility(View.VISIBLE);
			cz_departmentEditText.setVisibility(View.VISIBLE);
			cz_telephoneText.setVisibility(View.VISIBLE);
			cz_telephoneEditText.setVisibility(View.VISIBLE);
			cz_buyText.setVisibility(View.VISIBLE);
			cz_buyEditText.setVisibility(View.VISIBLE);
			cz_postcodeText.setVisibility(View.VISIBLE);
			cz_postcodeEditText.setVisibility(View.VISIBLE);
			cz_msnText.setVisibility(View.VISIBLE);
			cz_msnEditText.setVisibility(View.VISIBLE);
			cz_mobileText.setVisibility(View.VISIBLE);
			cz_mobileEditText.setVisibility(View.VISIBLE);
		}else if(hylx=="6"){//货主
			hz_departmentText.setVisibility(View.VISIBLE);
			hz_departmentEditText.setVisibility(View.VISIBLE);
			hz_typeText.setVisibility(View.VISIBLE);
			hz_typeRadioGroup.setVisibility(View.VISIBLE);
			hz_addressText.setVisibility(View.VISIBLE);
			hz_addressEditText.setVisibility(View.VISIBLE);
			hz_telephoneText.setVisibility(View.VISIBLE);
			hz_telephoneEditText.setVisibility(View.VISIBLE);
			hz_faxText.setVisibility(View.VISIBLE);
			hz_faxEditText.setVisibility(View.VISIBLE);
			hz_qqText.setVisibility(View.VISIBLE);
			hz_qqEditText.setVisibility(View.VISIBLE);
			hz_buyText.setVisibility(View.VISIBLE);
			hz_buyEditText.setVisibility(View.VISIBLE);
			hz_sellText.setVisibility(View.VISIBLE);
			hz_sellEditText.setVisibility(View.VISIBLE);
		}else if(hylx=="9"){//配货站
			phz_departmentText.setVisibility(View.VISIBLE);
			phz_departmentEditText.setVisibility(View.VISIBLE);
			phz_telephoneText.setVisibility(View.VISIBLE);
			phz_telephoneEditText.setVisibility(View.VISIBLE);
			phz_faxText.setVisibility(View.VISIBLE);
			phz_faxEditText.setVisibility(View.VISIBLE);
			phz_addressText.setVisibility(View.VISIBLE);
			phz_addressEditText.setVisibility(View.VISIBLE);
			phz_qqText.setVisibility(View.VISIBLE);
			phz_qqEditText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 获取验证码
	 */
	private OnClickListener hqyzmListener=new OnClickListener(){
        @Override
        public void onClick(View v) {
        	// The raw field text is checked with Common.yzsjh before any code is generated, so a
        	// non-phone login never triggers an SMS.
        	String logid = userEditText.getText().toString();
        	if(!Common.yzsjh(logid)){
        		Common.alert(RegeditActivity.this,"会员名必须为手机号");
        	}else{
        		Common.showConfirm(RegeditActivity.this, 
        				"获取验证码", 
        				"系统将以短信的形式发送验证码到您输入的手机上("+userEditText.getText()+")，接收到短信后请将验证码输入到'验证码'框中，是否发送？", 
        				"立即发送", 
        				"取  消", 
        				new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
				        		//自动生成4位验证码
								String msg = String.valueOf(new SecureRandom().nextInt(9000)+1000);
								yzm = msg;
							    msg = "您在化工物流宝注册的验证码为" + msg;
			        		    String sjh = userEditText.getText().toString();
			        		    // The number the code was sent to is remembered, so changing the
			        		    // login afterwards makes validate reject the old code.
			        		    yzmSjh = sjh;
			        		    // The code is stored locally before the SMS goes out; validate
			        		    // compares against this stored value.
			        		    Common.autoSendSms(RegeditActivity.this, msg, sjh);
							}
						}, 
        				new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
        		);
        	}
		}
    };
    
    /**
     * 注册：提交
     */
    private OnClickListener regeditListener=new OnClickListener(){
        @Override
        public void onClick(View v) {
        	// One button serves both stages; czlx decides whether it registers or saves the
        	// profile.
        	if("1".equals(czlx)){//注册
        		toRegedit();
        	}else{//完善资料
        		toSaveMoreInformation();
        	}
		}
    };
    
    /**
     * 注册：取消
     */
    private OnClickListener cancelListener=new OnClickListener(){
        @Override
        public void onClick(View v) {
        	back();
		}
    };
	
    /**
     * 提交注册
     */
    public void toRegedit(){
    	if(validate()){//验证通过
    		WeakHashMap<String, String> params = new WeakHashMap<String, String>();
    		
    		String url = "login.do?action=regedit_validate";
    		url = HttpUtil.getBaseUrl(this) + "yswl/"+url;
    		// The endpoint travels inside the parameter map under "url", next to the form fields,
    		// for HttpUtil.queryStringForPost.
    		params.put("url", url);
    		
    		String loginid = userEditText.getText().toString();
    		String pwd = pwdEditText.getText().toString();
    		String zsxm = zsxmEditText.getText().toString();
    		String szdq = szdqEditText.getText().toString();
    		if("6".equals(hylx)){
    		}
    		
    		// All spaces are stripped from the login, e.g. "12 34" is sent as "1234".
    		loginid = loginid.replaceAll(" ", "");
    		
    		params.put("regid", hylx);
    		params.put("username", loginid);
    		params.put("password", pwd);
    		params.put("truename", zsxm);
    		// Usually still empty at registration, because the area field is hidden in this stage
    		// and strGsszdqNode is set only after the picker is used.
    		params.put("areaid", strGsszdqNode);
    		
    		// The map is handed to the task, which posts it off the UI thread and reports back
    		// through onPostExecute.
    		new AsyncRegedit().execute(params);
    	}
    }
    
    /**
     * 提交完善资料
     */
    public void toSaveMoreInformation(){
    	// In this stage validate checks the name, the area and the type-specific required fields,
    	// plus the SMS code rule.
    	if(validate()){//验证通过
    		WeakHashMap<String, String> params = new WeakHashMap<String, String>();
    		
    		String url = "login.do?action=saveMore";
    		url = HttpUtil.getBaseUrl(this) + "yswl/"+url;
    		params.put("url", url);
    		
    		String loginid = userEditText.getText().toString();
    		loginid = loginid.replaceAll(" ", "");
    		// The password fields are hidden in this stage but still hold the text typed at
    		// registration, so the same password is sent again.
    		String pwd = pwdEditText.getText().toString();
    		String zsxm = zsxmEditText.getText().toString();
    		String szdq = szdqEditText.getText().toString();
    		
    		params.put("regid", hylx);
    		params.put("username", loginid);
    		params.put("password", pwd);
    		params.put("truename", zsxm);
    		params.put("areaid", strGsszdqNode);
    		// Gender code from xbRadioGroup: "1" by default, "2" when the second option is chosen.
    		params.put("gender", xb);
    		
    		// The extra keys depend on the member type. Several keys, such as address and
    		// telephone, are shared across types but filled from that type's own fields.
    		if("5".equals(hylx)){
    			params.put("career", cz_careerEditText.getText().toString());
    			params.put("address", cz_addressEditText.getText().toString());
    			params.put("qq", cz_qqEditText.getText().toString());
    			params.put("department", cz_departmentEditText.getText().toString());
    			params.put("telephone", cz_telephoneEditText.getText().toString());
    			params.put("buy", cz_buyEditText.getText().toString());
    			params.put("postcode", cz_postcodeEditText.getText().toString());
    			params.put("msn", cz_msnEditText.getText().toString());
    			params.put("mobile", cz_mobileEditText.getText().toString());
    		}else if("6".equals(hylx)){//货主
    			params.put("department", hz_departmentEditText.getText().toString());
    			params.put("type", hz_type);
    			params.put("address", hz_addressEditText.getText().toString());
    			params.put("telephone", hz_telephoneEditText.getText().toString());
    			params.put("fax", hz_faxEditText.getText().toString());
    			params.put("qq", hz_qqEditText.getText().toString());
    			params.put("buy", hz_buyEditText.getText().toString());
    			params.put("sell", hz_sellEditText.getText().toString());
    		}else{//配货站
    			params.put("department", phz_departmentEditText.getText().toString());
    			params.put("telephone", phz_telephoneEditText.getText().toString());
    			params.put("fax", phz_faxEditText.getText().toString());
    			params.put("address", phz_addressEditText.getText().toString());
    			params.put("qq", phz_qqEditText.getText().toString());
    		}
    		new AsyncSaveMore().execute(params);
    	}
    }
	
	public void onClick(View v) {
		
		// Only the area field is registered with this listener; other ids fall through and do
		// nothing.
		switch(v.getId()){
			
			case R.id.szdq:{
				Intent intent = new Intent();
				intent.setClass(this, LocationActivity.class);
				// "gsszdq" and isSearch "0" are passed as strings to LocationActivity; the result
				// is read back from LocationModel's static fields.
				intent.putExtra("type", "gsszdq");
				intent.putExtra("isSearch", "0");
				startActivity(intent);
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		//省
		if(LocationModel.ProvinceName_Start!=null && !LocationModel.ProvinceName_Start.equals("")){
			szdqEditText.setText(LocationModel.ProvinceName_Start);
			strGsszdqNode = LocationModel.ProvinceId_Start;
		}
		//市
		if(LocationModel.ProvinceName_Start!=null && !LocationModel.ProvinceName_Start.equals("")){
			if(LocationModel.DistrictName_Start!=null && !LocationModel.DistrictName_Start.equals("")){//最小级别选到区
				szdqEditText.setText(LocationModel.ProvinceName_Start+LocationModel.CityName_Start+LocationModel.DistrictName_Start);
				strGsszdqNode = LocationModel.DistrictId_Start;
			}else if(LocationModel.CityName_Start!=null && !LocationModel.CityName_Start.equals("")){//最小级别选到市
				szdqEditText.setText(LocationModel.ProvinceName_Start+LocationModel.CityName_Start);
				strGsszdqNode = LocationModel.CityId_Start;
			}else{//最小级别选到省
				szdqEditText.setText(LocationModel.ProvinceName_Start);
				strGsszdqNode = LocationModel.ProvinceId_Start;
			}
		}
		// The base class is called after the fields are updated.
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 验证用户输入
	 */
	public boolean validate(){
		boolean isValidate = false;
		
		// Registration checks, in order: login present, login is a phone number, both passwords
		// present and equal; the first failure alerts and returns false.
		if("1".equals(czlx)){//注册
			
			//会员名
			String logid = userEditText.getText().toString();
			if("".equals(logid)){
				Common.alert(this,"请输入会员名");
				return isValidate;
			}
			if(!Common.yzsjh(logid)){
				Common.alert(this,"会员名必须为手机号");
				return isValidate;
			}
			
			//密码
			String pwd = pwdEditText.getText().toString();
			if("".equals(pwd)){
				Common.alert(this,"请输入密码");
				return isValidate;
			}
			String pwd2 = pwdEditText2.getText().toString();
			if("".equals(pwd2)){
				Common.alert(this,"请重复输入密码");
				return isValidate;
			}
			if(!pwd.equals(pwd2)){
				Common.alert(this,"输入密码不一致");
				return isValidate;
			}
		}
		
		// Profile checks run only after wszl; the name and the area text are required for every
		// member type.
		if("2".equals(czlx)){//完善资料
			
			//真实姓名
			String zsxm = zsxmEditText.getText().toString();
			if("".equals(zsxm)){
				Common.alert(this,"请输入真实姓名");
				return isValidate;
			}
			
			//所在地区
			String szdq = szdqEditText.getText().toString();
			if("".equals(szdq)){
				Common.alert(this,"请输入所在地区");
				return isValidate;
			}
			
			// Type "5" needs nothing beyond name and area. "6" also needs address and telephone,
			// and any other type needs station telephone and address.
			if(!"5".equals(hylx)){
				if("6".equals(hylx)){//货主
					//公司地址
					String gsdz = hz_addressEditText.getText().toString();
					if("".equals(gsdz)){
						Common.alert(this,"请输入公司地址");
						return isValidate;
					}
					//公司电话
					String gsdh = hz_telephoneEditText.getText().toString();
					if("".equals(gsdh)){
						Common.alert(this,"请输入公司电话");
						return isValidate;
					}
				}else{//配货站
					//配货站电话
					String gsdh = phz_telephoneEditText.getText().toString();
					if("".equals(gsdh)){
						Common.alert(this,"请输入配货站电话");
						return isValidate;
					}
					//详细地址
					String gsdz = phz_addressEditText.getText().toString();
					if("".equals(gsdz)){
						Common.alert(this,"请输入详细地址");
						return isValidate;
					}
				}
			}
		}
    	
    	//验证码
    	if(Util.isEmpty(nativeSjhm) || !nativeSjhm.equals(userEditText.getText().toString())){
	    	// This check applies in both stages and is skipped only when nativeSjhm is non-empty
	    	// and equals the current login. Example: device number "12345" and login "12345" means
	    	// no code is needed.
	    	if(Util.isEmpty(yzmEditText.getText().toString())){
				Common.alert(this,"请输入验证码，点击“获取验证码”按钮获取");
				return isValidate;
			}else{
				// Both the code and the number it was sent to must match, so a code for "111"
				// fails once the login is changed to "222".
				if(!yzmEditText.getText().toString().equals(yzm) || !yzmSjh.equals(userEditText.getText().toString())){
					Common.alert(this,"请输入正确的验证码");
					return isValidate;
				}
			}
    	}
    	
		// Reached only when every applicable check passed; each failure has already shown its own
		// alert.
		isValidate = true;
		return isValidate;
	}
	
	/**
	 * Handles the registration response. A first JSON object with flag "1" moves the screen to the
	 * profile stage; otherwise the server's "data" text or a numbered failure message is shown.
	 */
	private class AsyncRegedit extends AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String result = null;
			try {
				// Exceptions are printed and swallowed, leaving result null for onPostExecute.
				result = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String str) {
			// Dismissed before any alert, so the loading dialog never stays under an error
			// message.
			if (proDialog.isShowing()) {
				proDialog.dismiss();
			}
			// HttpUtil signals transport and session failures through sentinel strings, which are
			// compared before any JSON parsing.
			if (HttpUtil.getHttp_error().equals(str)) {
				Common.alert(RegeditActivity.this, "对不起，注册失败1");
			} else if (HttpUtil.getSession_error().equals(str)) {
				Common.alert(RegeditActivity.this, "您未登录或登录超时，请重新登录");
			} else {
				try {
					// Expects a JSON array whose first element holds "flag" and, on failure,
					// "data"; any parse or missing-key error goes to the catch and shows failure
					// 5.
					JSONArray jsonArr = new JSONArray(str);
					if (jsonArr.length()<=0) {
						Common.alert(RegeditActivity.this, "对不起，注册失败2");
					} else {
						JSONObject json = jsonArr.getJSONObject(0);
						String flag = json.getString("flag");
						if("1".equals(flag)){//提交成功
							Toast.makeText(RegeditActivity.this,"恭喜您，注册成功。请继续完善资料。", Toast.LENGTH_LONG).show();
							// The activity stays open and switches to the profile form instead of
							// finishing.
							wszl();//注册成功，继续添加完善资料
						}else{//提交失败
							String data = json.getString("data");
							if(Util.isEmpty(data)){
								Common.alert(RegeditActivity.this, "对不起，注册失败4");
							}else{
								Common.alert(RegeditActivity.this, data);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Common.alert(RegeditActivity.this, "对不起，注册失败5");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created on the UI thread before doInBackground starts, so
			// onPostExecute can always dismiss it.
			proDialog = Common.showLoadingDialog(RegeditActivity.this);
			proDialog.show();
		}
	}
	
	/**
	 * Same request and response handling as AsyncRegedit, with "save" messages. Success finishes
	 * the activity instead of advancing the stage.
	 */
	private class AsyncSaveMore extends AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String result = null;
			try {
				result = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String str) {
			if (proDialog.isShowing()) {
				proDialog.dismiss();
			}
			if (HttpUtil.getHttp_error().equals(str)) {
				Common.alert(RegeditActivity.this, "对不起，保存失败1");
			} else if (HttpUtil.getSession_error().equals(str)) {
				Common.alert(RegeditActivity.this, "您未登录或登录超时，请重新登录");
			} else {
				try {
					JSONArray jsonArr = new JSONArray(str);
					if (jsonArr.length()<=0) {
						Common.alert(RegeditActivity.this, "对不起，保存失败2");
					} else {
						JSONObject json = jsonArr.getJSONObject(0);
						String flag = json.getString("flag");
						if("1".equals(flag)){//提交成功
							Toast.makeText(RegeditActivity.this,"恭喜您，保存成功。", Toast.LENGTH_LONG).show();
							// Profile saving is the last step, so the screen closes without
							// setting a result.
							finish();
						}else{//提交失败
							String data = json.getString("data");
							if(Util.isEmpty(data)){
								Common.alert(RegeditActivity.this, "对不起，保存失败4");
							}else{
								Common.alert(RegeditActivity.this, data);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Common.alert(RegeditActivity.this, "对不起，保存失败5");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			proDialog = Common.showLoadingDialog(RegeditActivity.this);
			proDialog.show();
		}
	}
	
	/**
	 * 重写物理后退按钮的事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of the back key runs back(); key repeats and up events are
		// ignored.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			back();
		}
		// Returns false for every key, including back after back() has run.
		return false;
	}
	
	protected void back(){
		// Reports RESULT_CANCELED whether the user cancels during registration or during the
		// profile stage.
		this.setResult(RESULT_CANCELED, parentIntent);
		finish();
	}
}
