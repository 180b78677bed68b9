/*
 * Checks that filling in default settings adds only the rows that are missing. After one value is
 * changed and the notes row is deleted, a second collection refills the defaults. Six rows remain,
 * the changed value is kept and notes is back at its empty default.
 */
package com.ralveza.gantengtimesheet.db;

import static org.junit.Assert.assertEquals;

import com.ralveza.gantengtimesheet.TestApp;

import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class ConfigEntityCollectionTest {

    @Test
    public void defaultsAreAddedOnlyForMissingRowsAndStoredValuesKept() throws Exception {
        TestApp.start();
        ConfigEntity to = ConfigEntityCollection.getInstance().getConfigEntity("to");
        to.setValue("Kept Ltd");
        to.save();
        PreparedStatement ps = DbManager.getInstance().getConnection()
                .prepareStatement("DELETE FROM configuration WHERE name = ?");
        ps.setString(1, "notes");
        ps.executeUpdate();
        ps.close();

        // A new collection, as at the next start
        Constructor<ConfigEntityCollection> constructor = ConfigEntityCollection.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // A second instance built through the private constructor, beside the shared one.
        ConfigEntityCollection next = constructor.newInstance();
        next.createDefaultConfigIfNecessary();
        // Reloads the shared instance, whose cache no longer matches the rows changed beneath it.
        ConfigEntityCollection.getInstance().loadAll();

        ResultSet rs = DbManager.getInstance().getConnection().createStatement()
                .executeQuery("SELECT COUNT(*) FROM configuration");
        rs.next();
        assertEquals(6, rs.getInt(1));
        assertEquals("Kept Ltd", next.getConfigEntity("to").getValue());
        assertEquals("", next.getConfigEntity("notes").getValue());
    }
}
