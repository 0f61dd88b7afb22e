/*
 * Builds a typed field object from one field's data map, such as a Gson LinkedTreeMap, for
 * Section.load. loadField picks the subclass by reflection from the "field_type" entry. A switch
 * then fills the value members that each type needs. After that it sets the type string and the
 * optional name, gid and field key on the shared BaseField part. Numbers are read through their
 * text and truncated to int, so a parsed 3.0 becomes 3.
 */
package pl.velvotro.application.fieldeditor;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.application.fieldeditor.types.CheckboxField;
import pl.velvotro.application.fieldeditor.types.MultiselectField;
import pl.velvotro.application.fieldeditor.types.SelectField;
import pl.velvotro.application.fieldeditor.types.TextField;
import pl.velvotro.application.fieldeditor.types.TextareaField;

public class FieldFabric {

    public static BaseField loadField(Map<String, Object> fieldData) throws Exception {
        BaseField field;
        // A missing entry becomes the text "null" through String.valueOf, so the lookup below then
        // searches for a class named NullField.
        String type = String.valueOf(fieldData.get("field_type"));

        // The three checked reflection exceptions are rethrown as a plain Exception that carries
        // only the message. An empty type string fails earlier at charAt with an unchecked
        // StringIndexOutOfBoundsException, which passes straight through.
        try {
            // class name is built from the field type, e.g. "select" -> SelectField
            String className = Character.toString(type.charAt(0)).toUpperCase() + type.substring(1) + "Field";
            field = (BaseField)Class.forName("pl.velvotro.application.fieldeditor.types." + className).newInstance();
        } catch (InstantiationException e) {
            throw new Exception(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new Exception(e.getMessage());
        } catch (ClassNotFoundException e) {
            throw new Exception(e.getMessage());
        }

        // Types without a case here keep only the shared members that are set after the switch.
        switch (type) {
            case "select":
                SelectField selectField = (SelectField)field;
                selectField.setValue(String.valueOf(fieldData.get("value")));

                // When value_int is present it decides the code, while value keeps its label text;
                // for example 2.0 gives code 2.
                if (fieldData.containsKey("value_int")) {
                    selectField.setCode(Double.valueOf(Double.parseDouble(String.valueOf(fieldData.get("value_int")))).intValue());
                } else {
                    // The value is read as a number like value_int, so 3.0 gives 3. A label text
                    // gives the key of the option that shows it, or 0 when no option does.
                    try {
                        selectField.setCode(Double.valueOf(Double.parseDouble(String.valueOf(fieldData.get("value")))).intValue());
                    } catch (NumberFormatException e) {
                        Map<String, String> labels = fieldData.containsKey("options") ? (Map<String, String>)((Map)fieldData.get("options")).get("option") : new LinkedTreeMap<String, String>();
                        // If several options show the same label, the loop does not stop, so the
                        // last matching key in map order sets the code.
                        for (Map.Entry<String, String> entry : labels.entrySet()) {
                            if (selectField.getValue().equals(entry.getValue())) {
                                selectField.setCode(Integer.parseInt(entry.getKey()));
                            }
                        }
                    }
                }

                // Options sit one level down, under options then option, as a key-to-label map.
                // Without them an empty map is set, so getOptions is not null after loading.
                if (fieldData.containsKey("options")) {
                    Map<String, String> opts = (Map<String, String>)((Map)fieldData.get("options")).get("option");

                    for (Map.Entry<String, String> entry : opts.entrySet()) {
                    }

                    selectField.setOptions(opts);
                } else {
                    selectField.setOptions(new LinkedTreeMap<String, String>());
                }
                break;
            case "text":
                TextField textField = (TextField)field;
                textField.setValue(String.valueOf(fieldData.get("value")));
                break;
            case "textarea":
                TextareaField textareaField = (TextareaField)field;
                textareaField.setValue(String.valueOf(fieldData.get("value")));
                break;
            case "multiselect":
                MultiselectField multiselectField = (MultiselectField)field;

                // Codes are kept as whole-number strings, so [1.0, 4.0] becomes {"1", "4"}.
                if (fieldData.containsKey("value_array")) {
                    multiselectField.setValuesCode(((ArrayList<Double>)fieldData.get("value_array")).toArray(new Double[0]));
                } else {
                    multiselectField.setValuesCode(new String[0]);
                }

                // A list under value replaces the codes just taken from value_array. Otherwise
                // value is taken as the selected key-to-label map, and those codes stay.
                if (fieldData.get("value").getClass().equals(ArrayList.class)) {
                    multiselectField.setValuesCode(((ArrayList<Double>)fieldData.get("value")).toArray(new Double[0]));
                } else {
                    multiselectField.setValue((Map<Integer, String>)fieldData.get("value"));
                }

                // value_dec, truncated, gives the code; without it the code is 0.
                if (fieldData.containsKey("value_dec")) {
                    multiselectField.setCode(Double.valueOf(Double.parseDouble(String.valueOf(fieldData.get("value_dec")))).intValue());
                } else {
                    multiselectField.setCode(0);
                }

                if (fieldData.containsKey("options")) {
                    multiselectField.setOptions((Map<String, String>)((Map)fieldData.get("options")).get("option"));
                } else {
                    multiselectField.setOptions(new LinkedTreeMap<String, String>());
                }
                break;
            case "checkbox":
                CheckboxField checkboxField = (CheckboxField)field;
                // This is true only when the number truncates to 1, so 1 and 1.5 give true, while
                // 0 and 2 give false.
                checkboxField.setValue(Double.valueOf(Double.parseDouble(String.valueOf(fieldData.get("value")))).intValue() == 1);
                break;
        }

        // The type is always set. Name, gid and field key are set only when present and stay null
        // otherwise.
        field.setType(type);

        if (fieldData.containsKey("name")) {
            field.setName(String.valueOf(fieldData.get("name")));
        }

        if (fieldData.containsKey("gid")) {
            field.setGid(String.valueOf(fieldData.get("gid")));
        }

        if (fieldData.containsKey("field_name")) {
            field.setField(String.valueOf(fieldData.get("field_name")));
        }

       return field;

    }

}
