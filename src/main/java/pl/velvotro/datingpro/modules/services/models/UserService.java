/*
 * Model of a service the user already owns. It is filled from a server map by load, where each key
 * is optional and an absent key leaves its field unchanged.
 */
package pl.velvotro.datingpro.modules.services.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class UserService{
	private int id;
	private Date created;
	private Date modified;
	private Date expired;
	private String gid;
	private String name;
	private String description;
	private boolean active;

	/**
	 * Per-instance formatter for the three date fields; text in another pattern leaves that date
	 * null.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public int getId() {
		return id;
	}

	public UserService setId(int id) {
		this.id = id;
		return this;
	}

	public Date getDateCreated() {
		return created;
	}

	public UserService setDateCreated(Date dateCreated) {
		this.created = dateCreated;
		return this;
	}

	public Date getDateModified() {
		return modified;
	}

	public UserService setDateModified(Date dateModified) {
		this.modified = dateModified;
		return this;
	}

	public Date getDateExpired() {
		return expired;
	}

	public UserService setDateExpired(Date dateExpires) {
		this.expired = dateExpires;
		return this;
	}

	public String getGid() {
		return gid;
	}

	public UserService setGid(String gid) {
		this.gid = gid;
		return this;
	}

	public String getName() {
		return name;
	}

	public UserService setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public UserService setDescription(String description) {
		this.description = description;
		return this;
	}

	public boolean isActive() {
		return active;
	}

	public UserService setActive(boolean active) {
		this.active = active;
		return this;
	}

	/**
	 * Returns this so it can follow new UserService() directly; only a non-numeric id makes it
	 * throw.
	 */
	public UserService load(Map<String, Object> serviceData) throws Exception{
		// The id goes through Double first, so "12.0" and "12" both give 12, and "12.7" is
		// truncated to 12.
		if(serviceData.containsKey("id")) this.setId((Double.valueOf(Double.parseDouble(String.valueOf(serviceData.get("id"))))).intValue());
		if(serviceData.containsKey("date_created")){
			try{this.setDateCreated(dateFormat.parse(String.valueOf(serviceData.get("date_created"))));}catch(Exception e){}
		}
		if(serviceData.containsKey("date_modified")){
			try{this.setDateModified(dateFormat.parse(String.valueOf(serviceData.get("date_modified"))));}catch(Exception e){}
		}
		if(serviceData.containsKey("date_expires")){
			try{this.setDateExpired(dateFormat.parse(String.valueOf(serviceData.get("date_expires"))));}catch(Exception e){}
		}
		// The gid is read from "service_gid", not "gid".
		if(serviceData.containsKey("service_gid")) this.setGid(String.valueOf(serviceData.get("service_gid")));
		if(serviceData.containsKey("name")) this.setName(String.valueOf(serviceData.get("name")));
		if(serviceData.containsKey("description")) this.setDescription(String.valueOf(serviceData.get("description")));
		// Boolean.parseBoolean is true only for the text "true" in any case, so "1" gives false.
		if(serviceData.containsKey("is_active")) this.setActive(Boolean.parseBoolean(String.valueOf(serviceData.get("is_active"))));
		return this;
	}
}
