/*
 * Starts the timesheet application. It sets the platform look and feel, makes sure every
 * configuration setting has a stored value, and builds and shows the main window. When the window
 * is closing, it closes the database connection before exiting.
 */
package com.ralveza.gantengtimesheet;

import com.ralveza.gantengtimesheet.db.ConfigEntityCollection;
import com.ralveza.gantengtimesheet.db.DbManager;
import com.ralveza.gantengtimesheet.ui.MainFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.UIManager;

public final class Main {
    public static void main(String[] args) {
        //Use the system look and feel
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is the first database use, so it also opens or creates the database. It runs before
        // the window is built, so later Config lookups find a cached entity for each setting.
        ConfigEntityCollection.getInstance().createDefaultConfigIfNecessary();        
        MainFrame.getInstance().init();
        MainFrame.getInstance().addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                DbManager.getInstance().close();
                System.exit(0);
            }
        });
        MainFrame.getInstance().setVisible(true);
    }
}
