/*
 * A data holder for a purchasable service whose setters return this, so a Service can be built in
 * one chain, for example new Service().setId(1).setName(name).setPrice(9.5). Fields not set keep
 * Java defaults: 0, false or null.
 */
package pl.velvotro.datingpro.modules.services.models;

import java.util.Date;

/**
 * Catalogue service built by ServiceFabric. Setters return this so calls can be chained.
 */
public class Service {
	/**
	 * TARIFF is the only kind defined.
	 */
	public enum Type{
		TARIFF
	}
	private int id;
	private String gid;
	private String name;
	private String description;
	/**
	 * Stored as a double; the class does no rounding or currency handling.
	 */
	private double price;
	private boolean enabled;
	private String alert;
	/**
	 * False until setPurchased(true).
	 */
	private boolean purchased;
	private Type type;
	private Date dateCreated;
	/**
	 * Null until setTemplate is called.
	 */
	private Template template;

	public Service setId(int id) {
		this.id = id;
		return this;
	}
	public String getGid() {
		return gid;
	}
	public Service setGid(String gid) {
		this.gid = gid;
		return this;
	}
	public String getName() {
		return name;
	}
	public Service setName(String name) {
		this.name = name;
		return this;
	}
	public String getDescription() {
		return description;
	}
	public Service setDescription(String description) {
		this.description = description;
		return this;
	}
	public double getPrice() {
		return price;
	}
	public Service setPrice(double price) {
		this.price = price;
		return this;
	}
	public Service setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
	public Service setAlert(String alert) {
		this.alert = alert;
		return this;
	}
	public boolean getPurchased() {
		return purchased;
	}
	public Service setPurchased(boolean purchased) {
		this.purchased = purchased;
		return this;
	}
	public Service setType(Type type) {
		this.type = type;
		return this;
	}
	public Service setDateCreated(Date date) {
		this.dateCreated = date;
		return this;
	}
	public Template getTemplate() {
		return template;
	}
	public Service setTemplate(Template template) {
		this.template = template;
		return this;
	}
}
