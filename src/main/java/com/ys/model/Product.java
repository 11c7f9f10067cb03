/*
 * Plain data holder for one map marker: title, shop name, phone, category id, type and the last
 * latitude and longitude, each read and written only through getters and setters. Nothing is
 * validated; setters store whatever they get, including null strings.
 */
package com.ys.model;

/**
 * 地图上的一个标注点（兴趣点或轨迹点）。type 保存该条目的id。
 */
public class Product {

	private String title;
	private String shopName;
	private String phoneNumber;
	private String catid;
	private int type;
	private double lastLatitude;
	private double lastLongitude;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCatid() {
		return catid;
	}

	public void setCatid(String catid) {
		this.catid = catid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getLastLatitude() {
		return lastLatitude;
	}

	public void setLastLatitude(double lastLatitude) {
		this.lastLatitude = lastLatitude;
	}

	public double getLastLongitude() {
		return lastLongitude;
	}

	public void setLastLongitude(double lastLongitude) {
		this.lastLongitude = lastLongitude;
	}
}
