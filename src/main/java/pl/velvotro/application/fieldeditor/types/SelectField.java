package pl.velvotro.application.fieldeditor.types;

import java.util.Map;

import pl.velvotro.application.fieldeditor.BaseField;

/**
 * Single-choice field. value is the shown text and code the chosen option's number.
 */
public class SelectField extends BaseField {

    private String value;
    private int code;
    private Map<String, String> options;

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
    public SelectField setValue(String $value) {
        this.value = $value;

        return this;
    }

    /**
     * get select value code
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
    public SelectField setCode(int $code) {
        this.code = $code;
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
    public SelectField setOptions(Map<String, String> $options) {
        this.options = $options;
        return this;
    }

    /**
     * Display uses the text value, while getCodeValue returns the number boxed as an Integer.
     */
    public String getStringValue() {
        return this.value;
    }

    public Object getCodeValue() {
        return this.code;
    }

}
