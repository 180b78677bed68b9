/*
 * Keeps an in-memory map from setting name to ConfigEntity, backed by the configuration table. At
 * startup createDefaultConfigIfNecessary loads every row, then inserts a row for each enum setting
 * not yet stored, using that setting's type and default text. Insert and update SQL is built by
 * reflection over ConfigEntity's fields: fields with @Column but no @Id become columns, and the
 * @Id field receives the generated key after an insert. Reads come only from the map, so a name
 * never loaded or inserted gives null.
 */
package com.ralveza.gantengtimesheet.db;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class ConfigEntityCollection {
    private static ConfigEntityCollection instance;
    /**
     * Entries are added by loadAll and by default inserts and are never removed.
     */
    private Map<String, ConfigEntity> cache = new HashMap<String, ConfigEntity>();
    private final String LOAD_SQL = "SELECT * FROM configuration";
    private final String INSERT_SQL= "INSERT INTO configuration ";
    private final String UPDATE_SQL= "UPDATE configuration SET";
    /**
     * Lazily created singleton; synchronized so that concurrent first calls still create only one
     * instance.
     */
    public static synchronized ConfigEntityCollection getInstance() {
        if (instance == null) {
            instance = new ConfigEntityCollection();
        }
        return instance;
    }
    private ConfigEntityCollection() {

    }
    
    /**
     * Puts one entity per row into the cache, replacing any entry with the same name. On
     * SQLException the trace is printed and rows already read stay cached.
     */
    public void loadAll() {
        try {
            PreparedStatement ps = DbManager.getInstance().getConnection().prepareStatement(LOAD_SQL);
            ResultSet rs = ps.executeQuery();

            while(rs.next()) {
                ConfigEntity configEntity = createConfigEntity(rs);
                cache.put(configEntity.getName(), configEntity);
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }        
    }
    public void createDefaultConfigIfNecessary() {
        // Loading first means stored values win; only enum settings absent from the table get
        // their defaults.
        loadAll();
        for (Config configuration : Config.values()) {
            if (!cache.containsKey(configuration.name)) {
                ConfigEntity configEntity = new ConfigEntity();
                configEntity.setName(configuration.name);
                configEntity.setDataType(configuration.type);
                configEntity.setValue(configuration.value);
                insert(configEntity);
                // The entity is cached whether or not the insert succeeded, because insert reports
                // failures only by printing them.
                cache.put(configEntity.getName(), configEntity);
            }
        }        
    }
    private void insert(ConfigEntity configEntity) {
        StringBuilder sbStatement = new StringBuilder();
        StringBuilder sbCols = new StringBuilder();
        Field[] fields = ConfigEntity.class.getDeclaredFields();
        try {
            int noOfCols = 0;
            sbStatement.append('(');
            Field idField = null;
            for (int i=0; i<fields.length; i++) {
                Field f = fields[i];
                Column column = f.getAnnotation(Column.class);
                Id id = f.getAnnotation(Id.class);
                
                if (id == null && column != null) {
                    sbStatement.append(column.name());
                    if (i < fields.length - 1) {
                        sbStatement.append(',');
                    }
                    noOfCols++;
                } else if (id != null) {
                    idField = f;
                }
            }
            sbStatement.append(") VALUES(");
            for (int i=0; i<noOfCols; i++) {
                sbStatement.append('?');
                if (i < noOfCols - 1) {
                    sbStatement.append(',');
                }
            }
            sbStatement.append(')');
            PreparedStatement ps = DbManager.getInstance().getConnection().
                    prepareStatement(INSERT_SQL + sbStatement.toString(), Statement.RETURN_GENERATED_KEYS);
            for (int i=0; i<fields.length; i++) {
                Field f = fields[i];
                f.setAccessible(true);
                Column column = f.getAnnotation(Column.class);
                Id id = f.getAnnotation(Id.class);
                
                if (id == null && column != null) {
                    ps.setObject(i, f.get(configEntity));
                } 
            }
            ps.executeUpdate();
            ResultSet generatedRs = ps.getGeneratedKeys();
            // Reads the first generated key column as an int; the cursor must be advanced first.
            generatedRs.next();
            idField.setAccessible(true);
            //set the generated id to the config entity
            idField.set(configEntity, generatedRs.getInt(1));
            generatedRs.close();            
            ps.close();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }        
    }    

    public boolean save(ConfigEntity configEntity) {
        StringBuilder sbStatement = new StringBuilder();
        Field[] fields = ConfigEntity.class.getDeclaredFields();
        try {
            for (int i=0; i<fields.length; i++) {
                Field f = fields[i];
                Column column = f.getAnnotation(Column.class);
                Id id = f.getAnnotation(Id.class);
                if (id == null && column != null) {
                    sbStatement.append(' ');
                    sbStatement.append(column.name());
                    sbStatement.append("=?");
                    if (i < fields.length - 1) {
                        sbStatement.append(',');
                    }
                } 
            }
            sbStatement.append(" WHERE id = " + configEntity.getId());
            PreparedStatement ps = DbManager.getInstance().getConnection().
                    prepareStatement(UPDATE_SQL + sbStatement.toString());
            for (int i=0; i<fields.length; i++) {
                Field f = fields[i];
                f.setAccessible(true);
                Column column = f.getAnnotation(Column.class);
                Id id = f.getAnnotation(Id.class);
                
                if (id == null && column != null) {
                    ps.setObject(i, f.get(configEntity));
                } 
            }
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;        
    }    
 
    private ConfigEntity createConfigEntity(ResultSet rs) throws SQLException {
        ConfigEntity configEntity = new ConfigEntity();
        Field[] fields = ConfigEntity.class.getDeclaredFields();
               
        for (Field f : fields) {
            Column column = f.getAnnotation(Column.class);
            assert(column != null);
            f.setAccessible(true);
            Class c = f.getType();
            try {
                f.set(configEntity, c.cast(rs.getObject(column.name())));
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }
        return configEntity;        
    }
    
    /**
     * Returns null when no entity with this name is cached.
     */
    public ConfigEntity getConfigEntity(String name) {
        return cache.get(name);
    }
    /**
     * Each constant holds the stored name, the Java class name recorded as its data type, and the
     * default value text written on first run. FROM takes the JVM's user.name property, read when
     * the enum is initialised.
     */
    public enum Config {
        DEFAULT_RATE("default_rate", Double.class.getName(), "1"),
        DEFAULT_REPORT_DURATION("default_report_duration", Integer.class.getName(), "14"),
        FROM("from", String.class.getName(), System.getProperty("user.name")),
        TO("to", String.class.getName(), ""),
        LAST_DIRECTORY("last_directory", String.class.getName(), "~"),
        NOTES("notes", String.class.getName(), "");

        public final String name;
        public final String type;
        public final String value;
        Config(String name, String type, String value) {
            this.name = name; 
            this.type = type;
            this.value = value;
        }
    }
}
