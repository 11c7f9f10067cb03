/*
 * Serializable bean holding ten string fields, each starting as an empty string, with a getter and
 * setter apiece and a constructor that sets all of them in one call. getMdLevelLength is the one
 * derived value and reports how many characters mdLevel has.
 */
package com.ys.bean;

public class Program extends BaseBean {
	private String court_no = "";
	private String mdId = "";
	private String mdLevel = "";
	private String mdCaption = "";
	private String mdIcon = "";
	private String mdName = "";
	private String openParm = "";
	private String parmType = "";
	private String notes = "";
	private String phelp = "";

	public Program() {
		
	}
	/**
	 * Arguments are stored as given, so a null here replaces the empty-string default and can
	 * reach getMdLevelLength.
	 */
	public Program(String court_no, String mdId, String mdLevel,
			String mdCaption, String mdIcon, String mdName, String openParm,
			String parmType, String notes, String phelp) {
		super();
		this.court_no = court_no;
		this.mdId = mdId;
		this.mdLevel = mdLevel;
		this.mdCaption = mdCaption;
		this.mdIcon = mdIcon;
		this.mdName = mdName;
		this.openParm = openParm;
		this.parmType = parmType;
		this.notes = notes;
		this.phelp = phelp;
	}
	
	
	public String getMdCaption() {
		return mdCaption;
	}


	public void setMdCaption(String mdCaption) {
		this.mdCaption = mdCaption;
	}


	public String getMdIcon() {
		return mdIcon;
	}


	public void setMdIcon(String mdIcon) {
		this.mdIcon = mdIcon;
	}


	public String getMdId() {
		return mdId;
	}


	public void setMdId(String mdId) {
		this.mdId = mdId;
	}


	public String getMdLevel() {
		return mdLevel;
	}


	public void setMdLevel(String mdLevel) {
		this.mdLevel = mdLevel;
	}


	public String getMdName() {
		return mdName;
	}


	public void setMdName(String mdName) {
		this.mdName = mdName;
	}


	public String getNotes() {
		return notes;
	}


	public void setNotes(String notes) {
		this.notes = notes;
	}


	public String getOpenParm() {
		return openParm;
	}


	public void setOpenParm(String openParm) {
		this.openParm = openParm;
	}


	public String getParmType() {
		return parmType;
	}


	public void setParmType(String parmType) {
		this.parmType = parmType;
	}


	public String getPhelp() {
		return phelp;
	}


	public void setPhelp(String phelp) {
		this.phelp = phelp;
	}


	public String getCourt_no() {
		return court_no;
	}


	public void setCourt_no(String court_no) {
		this.court_no = court_no;
	}
	/**
	 * Returns 0 instead of throwing when mdLevel is null; a four-character level gives 4 and the
	 * default empty string gives 0.
	 */
	public int getMdLevelLength(){
		if(mdLevel != null){
			return mdLevel.length();
		}
		return 0;
	}
}
