package pl.velvotro.application.fieldeditor.types;

import android.text.TextUtils;

import java.util.Map;

import pl.velvotro.application.fieldeditor.BaseField;

/**
 * Field with several choices. value holds labels by key, valuesCode the selected codes as text,
 * and code a single number.
 */
public class MultiselectField extends BaseField {

    private Map<Integer, String> value;
    private int code;
    private Map<String, String> options;
    private String[] valuesCode;

    /**
     * Get field value
     *
     * @return
     */
    public Map<Integer, String> getValue(){
        return this.value;
    }

    /**
     * Set field value
     *
     * @param $value
     * @return
     */
    public MultiselectField setValue(Map<Integer, String> $value) {
        this.value = $value;

        return this;
    }

    /**
     * get multiselect value code
     *
     * @return
     */
    public int getCode() {
        return code;
    }

    /**
     * set code value
     *
     * @param $code
     * @return
     */
    public MultiselectField setCode(int $code) {
        this.code = $code;
        return this;
    }

    /**
     * Get value codes
     *
     * @return
     */
    public String[] getValuesCode() {
        return this.valuesCode;
    }

    /**
     * Set value codes from numbers
     *
     * @param $values
     * @return
     */
    public MultiselectField setValuesCode(Double[] $values) {
        // Each code is truncated to an int and written as text, so 3.0 becomes "3". A null element
        // throws.
        String[] values = new String[$values.length];

        for (int i = 0; i < $values.length; i++) {
            values[i] = String.valueOf($values[i].intValue());
        }

        this.valuesCode = values;

        return this;
    }

    /**
     * Set value codes
     *
     * @param $values
     * @return
     */
    public MultiselectField setValuesCode(String[] $values) {
        this.valuesCode = $values;
        return this;
    }

    /**
     * Get options
     *
     * @return
     */
    public Map<String, String> getOptions() {
        return this.options;
    }

    /**
     * set options
     *
     * @param $options
     * @return
     */
    public MultiselectField setOptions(Map<String, String> $options) {
        this.options = $options;
        return this;
    }

    public String getStringValue() {
        // Labels come first, so {1: "Red", 2: "Blue"} gives "Red, Blue". Otherwise the codes are
        // joined. With no codes the result is "...".
        return this.value != null ? TextUtils.join(", ", this.value.values()) : this.valuesCode != null && this.valuesCode.length > 0 ? TextUtils.join(", ", this.valuesCode) : "...";
    }

    public Object getCodeValue() {
        // Returns the stored array itself, so changing it changes this field.
        return this.valuesCode;
    }

}
