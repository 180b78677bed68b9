package com.ralveza.gantengtimesheet.db;

/**
 * One row of the configuration table. ConfigEntityCollection maps the fields by reflection, so
 * the Id field comes first and every field carries Column.
 */
public class ConfigEntity {
    /**
     * The id column is mapped first and is the Id field; it has no setter, so only the
     * collection's reflective mapping fills it.
     */
    @Id
    @Column(name = "id")
    private Integer id;
    @Column(name = "name")
    private String name;
    @Column(name = "data_type")
    private String dataType;
    @Column(name = "config_value")
    private String value;

    public Integer getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDataType() {
        return dataType;
    }
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    /**
     * Delegates to the shared collection and returns its result.
     */
    public boolean save() {
        return ConfigEntityCollection.getInstance().save(this);
    }
}
