/*
 * Plain data holder for one truck listing, with a getter and setter for each field and no checks
 * or conversions. Every value is a String, including length, weight, state and release time, so
 * callers must parse them. Unlike Goods, this class does not implement Serializable. The getters
 * return exactly what was set, or null if the setter was never called.
 */
package com.ys.model;

public class Truck {
	private String TruckId;
	/**
	 * The type name is held beside truckTypeId; setting one does not update the other.
	 */
	private String TruckTypeName;
	private String LicenseNumber;
	private String driverName;
	private String truckTypeId;
	/**
	 * Length and weight are text, with no unit or numeric range enforced here.
	 */
	private String truckLength;
	private String truckWeight;
	/**
	 * Release time, stored as whatever text the caller supplies.
	 */
	private String relaseTime;
	private String toUserId;
	private String userId;
	private String MobileNumber;
	private String StartPlace;
	private String EndPlace;
	/**
	 * sourceAddress is a separate field from StartPlace and EndPlace and is set on its own.
	 */
	private String sourceAddress;
	private String truckNeed;
	private String truckState;
	/**
	 * TruckTitle is set only through setTruckTitle; it is not derived from the other fields.
	 */
	private String TruckTitle;

	public String getDriverName() {
		return driverName;
	}

	public String getEndPlace() {
		return EndPlace;
	}

	public String getLicenseNumber() {
		return LicenseNumber;
	}

	public String getMobileNumber() {
		return MobileNumber;
	}

	public String getRelaseTime() {
		return relaseTime;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public String getStartPlace() {
		return StartPlace;
	}

	public String getToUserId() {
		return toUserId;
	}

	public String getTruckId() {
		return TruckId;
	}

	public String getTruckLength() {
		return truckLength;
	}

	public String getTruckNeed() {
		return truckNeed;
	}

	public String getTruckState() {
		return truckState;
	}

	public String getTruckTitle() {
		return TruckTitle;
	}

	public String getTruckTypeId() {
		return truckTypeId;
	}

	public String getTruckTypeName() {
		return TruckTypeName;
	}

	public String getTruckWeight() {
		return truckWeight;
	}

	public String getUserId() {
		return userId;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setEndPlace(String endPlace) {
		EndPlace = endPlace;
	}

	public void setLicenseNumber(String licenseNumber) {
		LicenseNumber = licenseNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		MobileNumber = mobileNumber;
	}

	public void setRelaseTime(String relaseTime) {
		this.relaseTime = relaseTime;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public void setStartPlace(String startPlace) {
		StartPlace = startPlace;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public void setTruckId(String truckId) {
		TruckId = truckId;
	}

	public void setTruckLength(String truckLength) {
		this.truckLength = truckLength;
	}

	public void setTruckNeed(String truckNeed) {
		this.truckNeed = truckNeed;
	}

	public void setTruckState(String truckState) {
		this.truckState = truckState;
	}

	public void setTruckTitle(String truckTitle) {
		TruckTitle = truckTitle;
	}

	public void setTruckTypeId(String truckTypeId) {
		this.truckTypeId = truckTypeId;
	}

	public void setTruckTypeName(String truckTypeName) {
		TruckTypeName = truckTypeName;
	}

	public void setTruckWeight(String truckWeight) {
		this.truckWeight = truckWeight;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
