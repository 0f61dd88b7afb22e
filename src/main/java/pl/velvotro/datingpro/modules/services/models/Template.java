/*
 * Data holder for a service template, filled by ServiceFabric.loadTemplate; each setter returns
 * this so calls can be chained.
 */
package pl.velvotro.datingpro.modules.services.models;

import java.util.Date;

public class Template {
	private int id;
	private String gid;
	private String name;
	/**
	 * The three parameter arrays start empty, so their getters return an empty array rather than
	 * null unless a setter was given null.
	 */
	private TemplateParameter[] adminData = new TemplateParameter[]{};
	private TemplateParameter[] userData = new TemplateParameter[]{};
	private TemplateParameter[] membershipData = new TemplateParameter[]{};
	private boolean activateAlert = false;
	private String priceType = null;
	private Date dateCreated;

	public int getId() {
		return id;
	}
	public Template setId(int id) {
		this.id = id;
		return this;
	}
	public String getGid() {
		return gid;
	}
	public Template setGid(String gid) {
		this.gid = gid;
		return this;
	}
	public String getName() {
		return name;
	}
	public Template setName(String name) {
		this.name = name;
		return this;
	}
	/**
	 * Returns the stored array itself, so changes to its elements are visible through this
	 * Template.
	 */
	public TemplateParameter[] getAdminData() {
		return adminData;
	}
	public Template setAdminData(TemplateParameter[] adminData) {
		this.adminData = adminData;
		return this;
	}
	public TemplateParameter[] getUserData() {
		return userData;
	}
	public Template setUserData(TemplateParameter[] userData) {
		this.userData = userData;
		return this;
	}
	public TemplateParameter[] getMembershipData() {
		return membershipData;
	}
	public Template setMembershipData(TemplateParameter[] membershipData) {
		this.membershipData = membershipData;
		return this;
	}
	public boolean isActivateAlert() {
		return activateAlert;
	}
	public Template setActivateAlert(boolean activateAlert) {
		this.activateAlert = activateAlert;
		return this;
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public Template setDateCreated(Date date) {
		this.dateCreated = date;
		return this;
	}

}
