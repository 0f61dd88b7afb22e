package pl.velvotro.application.fieldeditor;

/**
 * Common data for an editor field. FieldFabric creates a subclass from the types package and sets
 * type, name, gid and field after the type-specific value. Each subclass keeps its own value.
 */
public class BaseField {

    private String name;
    private String gid;
    private String type;
    private String field;
    private Object value;

    /**
     * Get field name
     *
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set field name
     *
     * @param $name
     * @return
     */
    public BaseField setName(String $name) {
        this.name = $name;

        return this;
    }

    /**
     * Get field gid
     *
     * @return
     */
    public String getGid() {
        return this.gid;
    }

    /**
     * Set field gid
     *
     * @param $gid
     * @return
     */
    public BaseField setGid(String $gid) {
        this.gid = $gid;

        return this;
    }

    /**
     * Get field key
     *
     * @return
     */
    public String getField() {
        return this.field;
    }

    /**
     * Set field key
     *
     * @param $field
     * @return
     */
    public BaseField setField(String $field) {
        this.field = $field;

        return this;
    }

    /**
     * Get field type
     *
     * @return
     */
    public String getType() {
        return this.type;
    }

    /**
     * Set field type
     *
     * @param $type
     * @return
     */
    public BaseField setType(String $type) {
        this.type = $type;

        return this;
    }

    /**
     * Get field value
     *
     * @return
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * Set field value
     *
     * @param $value
     * @return
     */
    public BaseField setValue(Object $value) {
        // The subclasses shown declare their own value and override getValue. A value set through
        // this method is therefore not what their getValue returns.
        this.value = $value;

        return this;
    }

    /**
     * The default display text is an empty string. Each field type overrides this.
     */
    public String getStringValue() {
        return "";
    }

    public Object getCodeValue() {
        return "";
    }

}
