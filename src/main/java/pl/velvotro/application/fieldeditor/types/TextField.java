/*
 * Keeps its text in its own field and returns it unchanged as both display value and code value.
 * setValue(String) only overloads BaseField.setValue(Object), so only this setter changes what
 * getValue returns.
 */
package pl.velvotro.application.fieldeditor.types;

import pl.velvotro.application.fieldeditor.BaseField;

public class TextField extends BaseField {

    private String value;

    /**
     * Get field value
     *
     * @return
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Set field value
     *
     * @param $value
     * @return
     */
    public TextField setValue(String $value) {
        this.value = $value;

        return this;
    }

    public String getStringValue() {
        return this.value;
    }

    public Object getCodeValue() {
        return this.value;
    }
}
