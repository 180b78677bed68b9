/*
 * Owns the single H2 connection the application uses. It first opens the database under the user's
 * home only if that database already exists. If H2 reports it missing, it reconnects without that
 * restriction so H2 creates it, then runs the schema script. A locked database shows an error
 * dialog; any failed connection or schema setup ends the process with status 1.
 */
package com.ralveza.gantengtimesheet.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JOptionPane;

public class DbManager {
    private static DbManager instance;
    private final String connectionString = "jdbc:h2:~/GantengTimesheet/data";
    /**
     * IFEXISTS=TRUE stops H2 from creating a database, which is how a first run is detected
     * through the not-found error code.
     */
    private final String connectionSuffixString = ";IFEXISTS=TRUE";
    private Connection connection;
    private final int DATABASE_IS_LOCKED = 90020;
    private final int DATABASE_NOT_FOUND = 90013;    
    public static synchronized DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager();
        }
        return instance;
    }

    private DbManager() {
        connection = getConnection(connectionString, connectionSuffixString);
        if (connection == null) {
            System.exit(1);            
        }
    }
    private Connection getConnection(String connectionString, String suffix) {
        try {
            return DriverManager.getConnection(connectionString + suffix);          
        } catch (SQLException ex) {
            // The retry uses an empty suffix, so H2 creates the database. The schema must be
            // created before this connection is returned.
            if (ex.getErrorCode() == DATABASE_NOT_FOUND) {
                System.out.println("Database not found. Creating default database...");
                Connection connection = getConnection(connectionString, "");
                if (!initialiseSchema(connection)) {
                    System.exit(1);
                }
                return connection;
            } else if (ex.getErrorCode() == DATABASE_IS_LOCKED) {
                JOptionPane.showMessageDialog(
                        null, 
                        "Database is locked. Possible reason: multiple instance of the application is running. " +
                        "Try only run a single instance of the application instead", 
                        "Error connecting to database", 
                        JOptionPane.ERROR_MESSAGE);                
            }
        }
        return null;
    }
    private boolean initialiseSchema(Connection connection) {
        try {
            // The relative path resolves against the process working directory, so the sql folder
            // must be found from there.
            File file = new File("sql/schema.sql");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append('\n');
                line = reader.readLine();
            }
            reader.close();            
            // The whole script is sent as one statement text. Any exception, including a missing
            // file or a null connection, is printed and reported as false.
            PreparedStatement ps = connection.prepareStatement(sb.toString());
            ps.executeUpdate();
            ps.close();
            return true;
                    
        } catch (Exception ex){
            ex.printStackTrace();            
        }
        return false;        
    }
    public void close() {
        try {
            connection.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every caller gets the same connection; nothing reopens it after close().
     */
    public Connection getConnection() {
        return connection;
    }
}
