/*
 * Holds a Boolean checkbox state, shown as "Yes" or "No" and returned as-is for the code value.
 * setValue(Boolean) only overloads the Object setter of BaseField, so the state lives in this
 * class's own field.
 */
package pl.velvotro.application.fieldeditor.types;

import pl.velvotro.application.fieldeditor.BaseField;

public class CheckboxField extends BaseField {

    private Boolean value;

    /**
     * Get field value
     *
     * @return
     */
    public Boolean getValue() {
        return this.value;
    }

    /**
     * Set field value
     *
     * @param $value
     * @return
     */
    public CheckboxField setValue(Boolean $value) {
        this.value = $value;

        return this;
    }

    public String getStringValue() {
        return this.value ? "Yes" : "No";
    }

    public Object getCodeValue() {
        return this.value;
    }
}
