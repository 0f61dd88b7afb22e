/*
 * Holds one editor section: a numeric id and sorter, a gid, a name, an editor type gid and an
 * array of loaded fields, all with non-null defaults. Setters return the section for chaining.
 * load copies each entry found in a parsed data map onto these members. It turns the fields map
 * into typed field objects through FieldFabric.loadField and keeps the map's iteration order.
 */
package pl.velvotro.application.fieldeditor;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class Section {

    private int id = 0;
    private String gid = "";
    private String name = "";
    private String editorType = "";
    private int sorter = 0;
    /**
     * This starts empty, so getFields gives a non-null array unless setFields is passed null.
     */
    private BaseField[] fields = new BaseField[0];

    /**
     * Get section id
     *
     * @return
     */
    public int getId() {
        return this.id;
    }

    /**
     * Set section id
     *
     * @param $id
     * @return
     */
    public Section setId(int $id) {
        this.id = $id;

        return this;
    }

    /**
     * Get section gid
     *
     * @return
     */
    public String getGid() {
        return this.gid;
    }

    /**
     * Set section gid
     *
     * @param $gid
     * @return
     */
    public Section setGid(String $gid) {
        this.gid = $gid;

        return this;
    }

    /**
     * Get section name
     *
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set section name
     *
     * @param $name
     * @return
     */
    public Section setName(String $name) {
        this.name = $name;

        return this;
    }

    /**
     * Get section editor type
     *
     * @return
     */
    public String getEditorType() {
        return this.editorType;
    }

    /**
     * Set section editor type
     *
     * @param $editorType
     * @return
     */
    public Section setEditorType(String $editorType) {
        this.editorType = $editorType;

        return this;
    }

    /**
     * Get section sorter
     *
     * @return
     */
    public int getSorter() {
        return this.sorter;
    }

    /**
     * Set section sorter
     *
     * @param $sorter
     * @return
     */
    public Section setSorter(int $sorter) {
        this.sorter = $sorter;

        return this;
    }


    /**
     * Get section fields
     *
     * @return
     */
    public BaseField[] getFields() {
        return this.fields;
    }

    /**
     * Set section fields
     *
     * @param $fields
     * @return
     */
    public Section setFields(BaseField[] $fields) {
        this.fields = $fields;

        return this;
    }

    /**
     * Missing keys leave current values untouched, so a second call overwrites only the members
     * whose keys it finds.
     */
    public Section load(Map<String, Object> data) throws Exception {
        if (data.containsKey("id")) {
            // The number goes through its text, so 7.0 from a JSON parse gives 7 and 7.9 also
            // gives 7. Text that is not numeric throws NumberFormatException out of load.
            this.setId(Double.valueOf(Double.parseDouble(String.valueOf(data.get("id")))).intValue());
        }

        if (data.containsKey("gid")) {
            this.setGid(String.valueOf(data.get("gid")));
        }

        if (data.containsKey("name")) {
            this.setName(String.valueOf(data.get("name")));
        }

        if (data.containsKey("gid")) {
            this.setGid(String.valueOf(data.get("gid")));
        }

        if (data.containsKey("editor_type_gid")) {
            this.setEditorType(String.valueOf(data.get("editor_type_gid")));
        }

        if (data.containsKey("sorter")) {
            this.setSorter(Double.valueOf(Double.parseDouble(String.valueOf(data.get("sorter")))).intValue());
        }

        if (data.containsKey("fields")) {
            Map<String, Map<String, Object>> fields = null;

            try {
                // The generic cast checks only for Map. A non-map value such as a list throws
                // ClassCastException, which is swallowed here and leads to an empty field array; a
                // null value does the same through the check below.
                fields = (Map<String, Map<String, Object>>)data.get("fields");
            } catch (Exception e) { }

            if (null == fields) {
                fields = new LinkedTreeMap<>();
            }

            // fields that fail to load are skipped
            ArrayList<BaseField> f = new ArrayList<>();
            // Map keys are ignored; only each entry's value map is read.
            for (Map.Entry<String, Map<String, Object>> ff : fields.entrySet()) {
                try {
                    f.add(FieldFabric.loadField(ff.getValue()));
                } catch (Exception e) { }
            }

            // This replaces any earlier fields. Without a fields key, the current array is kept.
            this.setFields(f.toArray(new BaseField[0]));
        }

        return this;
    }

}
