/*
 * Checks start-up from outside the program. The first start in this JVM, made through TestApp,
 * must leave a database file and six configuration rows, and must show a main window with three
 * tabs in a fixed order. For restarts, run launches Restart twice in child JVMs that share one
 * home folder. The first child stores notes, and the second must find the database and print those
 * notes. Restart is the child's entry point and ends by closing the main window, so its JVM can
 * exit with code 0.
 */
package com.ralveza.gantengtimesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralveza.gantengtimesheet.config.Config;
import com.ralveza.gantengtimesheet.db.ConfigEntity;
import com.ralveza.gantengtimesheet.db.ConfigEntityCollection;
import com.ralveza.gantengtimesheet.db.DbManager;
import com.ralveza.gantengtimesheet.ui.MainFrame;
import com.ralveza.gantengtimesheet.ui.about.AboutComponent;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLabel;
import org.junit.Test;

public class MainTest {

    @Test
    public void firstStartCreatesTheDatabaseAndOpensThreeTabs() throws Exception {
        TestApp.start();
        assertTrue(new File(System.getProperty("user.home"), "GantengTimesheet/data.mv.db").isFile());
        ResultSet rs = DbManager.getInstance().getConnection().createStatement()
                .executeQuery("SELECT COUNT(*) FROM configuration");
        rs.next();
        // Six is the number of default settings; ConfigEntityCollectionTest expects the same count
        // after the defaults are refilled.
        assertEquals(6, rs.getInt(1));

        // The tab pane is a private field, so it is read by reflection.
        JTabbedPane tabs = TestApp.field(MainFrame.getInstance(), "tabbedPane");
        assertEquals(3, tabs.getTabCount());
        assertEquals("Timesheet", tabs.getTitleAt(0));
        assertEquals("Configuration", tabs.getTitleAt(1));
        assertEquals("About", tabs.getTitleAt(2));
        assertTrue(MainFrame.getInstance().isShowing());
    }

    @Test
    public void aboutTabShowsTheVersionBesideTheIcon() throws Exception {
        TestApp.start();
        AboutComponent about = AboutComponent.getInstance();
        assertTrue(((JXLabel) about.getComponent(0)).getIcon().getIconWidth() > 0);
        assertTrue(((JXLabel) about.getComponent(1)).getText().contains("Ganteng Timesheet 1.04"));
    }

    @Test
    public void laterStartsReuseTheDatabaseAndClosingExits() throws Exception {
        // A home folder of its own under target keeps the child runs away from this JVM's
        // database, and deleting it first makes the first run a true first start.
        File home = new File("target/restart-home");
        TestApp.deleteTree(home);
        String first = run(home, "kept");
        assertTrue(first, first.contains("Database not found"));
        // No argument here, so Restart gets an empty string and only prints the notes that the
        // first run stored.
        String second = run(home);
        assertFalse(second, second.contains("Database not found"));
        assertTrue(second, second.contains("notes=kept"));
    }

    /**
     * Runs Restart in a JVM of its own and returns its output; it must exit with 0.
     */
    private static String run(File home, String... args) throws Exception {
        // The log sits beside the home folder rather than in it, so deleting the home leaves it
        // alone; writing to a file means the child never waits on an undrained pipe.
        File log = new File(home.getParentFile(), "restart.log");
        // Restart always receives exactly one argument, an empty one when none is given, because
        // it reads args[0] unconditionally.
        String[] command = {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-ea",
            "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
            Restart.class.getName(), args.length > 0 ? args[0] : ""
        };
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(log).start();
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        // Kills a child that is still running after 60 seconds; the output is read before the
        // asserts so that any failure message includes it.
        process.destroyForcibly();
        String output = new String(Files.readAllBytes(log.toPath()));
        assertTrue(output, exited);
        // Reached only when exited is true, so exitValue cannot throw for a running process.
        assertEquals(output, 0, process.exitValue());
        return output;
    }

    /**
     * Starts the program, prints the stored notes, stores its argument as the new notes when it
     * has one, then closes the main window as a user does.
     */
    public static class Restart {
        public static void main(String[] args) {
            Main.main(args);
            System.out.println("notes=" + Config.getNotes());
            if (!args[0].isEmpty()) {
                ConfigEntity notes = ConfigEntityCollection.getInstance()
                        .getConfigEntity(ConfigEntityCollection.Config.NOTES.name);
                notes.setValue(args[0]);
                notes.save();
            }
            SwingUtilities.invokeLater(() -> MainFrame.getInstance().dispatchEvent(
                    new WindowEvent(MainFrame.getInstance(), WindowEvent.WINDOW_CLOSING)));
        }
    }
}
