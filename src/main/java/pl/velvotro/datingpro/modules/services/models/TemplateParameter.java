/*
 * One named parameter of a template: its gid, display name, an optional value of any type, and a
 * type tag. Setters return this for chaining.
 */
package pl.velvotro.datingpro.modules.services.models;

public class TemplateParameter {
	public enum Type{
		Integer, String
	}
	private String gid = "";
	private String name = "";
	private Object value = null;
	/**
	 * Defaults: empty gid and name, no value, and type Integer.
	 */
	private Type type = Type.Integer;

	public String getGid() {
		return gid;
	}
	public TemplateParameter setGid(String gid) {
		this.gid = gid;
		return this;
	}
	public String getName() {
		return name;
	}
	public TemplateParameter setName(String name) {
		this.name = name;
		return this;
	}
	public Object getValue() {
		return value;
	}
	public TemplateParameter setValue(Object value) {
		this.value = value;
		return this;
	}
	public Type getType() {
		return type;
	}
	public TemplateParameter setType(Type type) {
		this.type = type;
		return this;
	}
}
