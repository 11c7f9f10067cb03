/*
 * Plain data holder for one goods listing, with a getter and setter for each field and no checks
 * or conversions. Every value is a String, including price, quantity, state and the release time,
 * so callers must parse them. Implementing Serializable lets instances go through Java
 * serialization, for example as a Serializable extra between components.
 */
package com.ys.model;

import java.io.Serializable;

public class Goods implements Serializable {

	private String GoodsId;
	private String GoodsName;
	private String StartPlace;
	private String EndPlace;
	private String goodsNum;
	private String price;
	private String userId;
	private String goodsTypeId;
	private String goodsState;
	private String toUserId;
	private String MobileNumber;
	private String intro;
	/**
	 * Release time, held as text with no format enforced here.
	 */
	private String relasetime;

	/**
	 * Type name kept beside goodsTypeId; nothing in this class keeps the two consistent.
	 */
	private String GoodsTypeName;
	/**
	 * startPlaceNum and endPlaceNum are separate strings from StartPlace and EndPlace and are set
	 * independently.
	 */
	private String startPlaceNum;
	private String endPlaceNum;

	public String getEndPlace() {
		return EndPlace;
	}

	public String getEndPlaceNum() {
		return endPlaceNum;
	}

	public String getGoodsId() {
		return GoodsId;
	}

	public String getGoodsName() {
		return GoodsName;
	}

	public String getGoodsNum() {
		return goodsNum;
	}

	public String getGoodsState() {
		return goodsState;
	}

	public String getGoodsTypeId() {
		return goodsTypeId;
	}

	public String getGoodsTypeName() {
		return GoodsTypeName;
	}

	public String getIntro() {
		return intro;
	}

	public String getMobileNumber() {
		return MobileNumber;
	}

	public String getPrice() {
		return price;
	}

	public String getRelasetime() {
		return relasetime;
	}

	public String getStartPlace() {
		return StartPlace;
	}

	public String getStartPlaceNum() {
		return startPlaceNum;
	}

	public String getToUserId() {
		return toUserId;
	}

	public String getUserId() {
		return userId;
	}

	public void setEndPlace(String endPlace) {
		EndPlace = endPlace;
	}

	public void setEndPlaceNum(String endPlaceNum) {
		this.endPlaceNum = endPlaceNum;
	}

	public void setGoodsId(String goodsId) {
		GoodsId = goodsId;
	}

	public void setGoodsName(String goodsName) {
		GoodsName = goodsName;
	}

	public void setGoodsNum(String goodsNum) {
		this.goodsNum = goodsNum;
	}

	public void setGoodsState(String goodsState) {
		this.goodsState = goodsState;
	}

	public void setGoodsTypeId(String goodsTypeId) {
		this.goodsTypeId = goodsTypeId;
	}

	public void setGoodsTypeName(String goodsTypeName) {
		GoodsTypeName = goodsTypeName;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setMobileNumber(String mobileNumber) {
		MobileNumber = mobileNumber;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setRelasetime(String relasetime) {
		this.relasetime = relasetime;
	}

	public void setStartPlace(String startPlace) {
		StartPlace = startPlace;
	}

	public void setStartPlaceNum(String startPlaceNum) {
		this.startPlaceNum = startPlaceNum;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
