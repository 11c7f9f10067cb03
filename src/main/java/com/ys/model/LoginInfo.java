/*
 * Per-instance login record, unlike the static models beside it. Its fields are public and also
 * have getters and setters, so they can be changed either way. IsShow starts at 0 and UserRankId
 * at 2.
 */
package com.ys.model;

public class LoginInfo {

	public int IsShow = 0;												//是否显示电话
	public String MobileNumber;
	public String RankName;
	public String UserId;									//用户id
	public String LoginId;									//登录Id
	public String UserName;
	public int UserRankId = 2;
	public String UserType;									//会员类型（当前实际使用）
	public String UserTypeName;
	
	/**
	 * Resets IsShow, UserId, LoginId and UserName only; MobileNumber, RankName, UserRankId,
	 * UserType and UserTypeName keep their values.
	 */
	public void clear(){
		IsShow = 0;
		UserId = "";
		LoginId = "";
		UserName = "";
	}
	
	public int getIsShow() {
		return IsShow;
	}
	public void setIsShow(int isShow) {
		IsShow = isShow;
	}
	public String getMobileNumber() {
		return MobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		MobileNumber = mobileNumber;
	}
	public String getRankName() {
		return RankName;
	}
	public void setRankName(String rankName) {
		RankName = rankName;
	}
	public String getUserId() {
		return UserId;
	}
	public void setUserId(String userId) {
		UserId = userId;
	}
	public String getLoginId() {
		return LoginId;
	}
	public void setLoginId(String loginId) {
		LoginId = loginId;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	public int getUserRankId() {
		return UserRankId;
	}
	public void setUserRankId(int userRankId) {
		UserRankId = userRankId;
	}
	public String getUserType() {
		return UserType;
	}
	public void setUserType(String userType) {
		UserType = userType;
	}
	public String getUserTypeName() {
		return UserTypeName;
	}
	public void setUserTypeName(String userTypeName) {
		UserTypeName = userTypeName;
	}
	
}
