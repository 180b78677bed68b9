/*
 * Gives typed read access to stored settings. Each static getter looks up one cached entity by its
 * enum name in ConfigEntityCollection and returns its stored text value, converted to the return
 * type where needed.
 */
package com.ralveza.gantengtimesheet.config;

import com.ralveza.gantengtimesheet.db.ConfigEntity;
import com.ralveza.gantengtimesheet.db.ConfigEntityCollection;

public class Config {
    private Config() {
        
    }
    public static Integer getDefaultReportDuration() {
        ConfigEntity configEntity = ConfigEntityCollection.getInstance().
                getConfigEntity(ConfigEntityCollection.Config.DEFAULT_REPORT_DURATION.name);
        // This check runs only with assertions enabled. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException, and a setting absent from the cache gives a
        // NullPointerException on the entity.
        assert configEntity.getDataType().equals(Integer.class.getName());
        return Integer.valueOf(configEntity.getValue());
    }
    public static String getFrom() {
        return ConfigEntityCollection.getInstance().
                getConfigEntity(ConfigEntityCollection.Config.FROM.name).getValue();
    }
    public static String getTo() {
        return ConfigEntityCollection.getInstance().
                getConfigEntity(ConfigEntityCollection.Config.TO.name).getValue();
    }
    
    public static Double getDefaultRate() {
        ConfigEntity configEntity = ConfigEntityCollection.getInstance().
                getConfigEntity(ConfigEntityCollection.Config.DEFAULT_RATE.name);
        // As above, the check needs assertions; the text must parse as a double, for example the
        // default "1" gives 1.0.
        assert configEntity.getDataType().equals(Double.class.getName());
        return Double.valueOf(configEntity.getValue());
    }
    
    public static String getLastDirectory() {
        return ConfigEntityCollection.getInstance().
                getConfigEntity(ConfigEntityCollection.Config.LAST_DIRECTORY.name).getValue();
    }     
    
    public static String getNotes() {
        return ConfigEntityCollection.getInstance().
                getConfigEntity(ConfigEntityCollection.Config.NOTES.name).getValue();
    }
}
