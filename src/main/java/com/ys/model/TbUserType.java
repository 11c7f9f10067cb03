/*
 * Row holder for a local user-type table, with the table name and its create statement kept as
 * static strings. The statement's four varchar columns match the four String fields by name.
 */
package com.ys.model;

public class TbUserType {
	private String UserTypeId;
	private String ParentId;
	private String UserTypeName;
	private String UpdateTime;

	public static String TbName = "UserType";
	/**
	 * Built once when the class initialises, so assigning TbName later does not change this SQL.
	 */
	public static String TableSQL = "create table if not exists "
			+ TbName
			+ "(UserTypeId varchar(5),ParentId varchar(5),UserTypeName varchar(30),UpdateTime varchar(30))";

	public String getParentId() {
		return ParentId;
	}

	public String getUpdateTime() {
		return UpdateTime;
	}

	public String getUserTypeId() {
		return UserTypeId;
	}

	public String getUserTypeName() {
		return UserTypeName;
	}

	public void setParentId(String parentId) {
		ParentId = parentId;
	}

	public void setUpdateTime(String updateTime) {
		UpdateTime = updateTime;
	}

	public void setUserTypeId(String userTypeId) {
		UserTypeId = userTypeId;
	}

	public void setUserTypeName(String userTypeName) {
		UserTypeName = userTypeName;
	}

}
