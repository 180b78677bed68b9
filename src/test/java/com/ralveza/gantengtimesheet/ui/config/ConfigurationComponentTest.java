/*
 * Checks that a setting typed in the Configuration tab is stored when its field loses focus, and
 * that the program then uses it. The default rate must appear in the Timesheet entry row and the
 * notes must read back. The report duration field must refuse extra text. The rate is restored in
 * finally because every test in the JVM shares one database.
 */
package com.ralveza.gantengtimesheet.ui.config;

import static org.junit.Assert.assertEquals;

import com.ralveza.gantengtimesheet.TestApp;
import com.ralveza.gantengtimesheet.config.Config;
import com.ralveza.gantengtimesheet.db.DbManager;
import com.ralveza.gantengtimesheet.ui.timesheet.TimesheetComponent;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class ConfigurationComponentTest {

	/**
	 * Reads straight from the table, so the check does not pass through any cache.
	 */
	private static String stored(String name) throws Exception {
		PreparedStatement ps = DbManager.getInstance().getConnection()
				.prepareStatement("SELECT config_value FROM configuration WHERE name = ?");
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		rs.next();
		String value = rs.getString(1);
		ps.close();
		return value;
	}

	/**
	 * Types into the field as a user does after selecting its text, then moves the focus away.
	 */
	private static void enter(JTextComponent field, String text) throws Exception {
		TestApp.onEdt(() -> {
			field.setText("");
			// Inserting through the document keeps any limit that the field's document sets, as
			// real typing would.
			field.getDocument().insertString(0, text, null);
			// Focus listeners are called directly, so the test does not need the window to hold
			// real focus.
			for (FocusListener listener : field.getFocusListeners()) {
				listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
			return null;
		});
	}

	@Test
	public void aSettingIsSavedWhenItsFieldLosesFocusAndIsUsed() throws Exception {
		TestApp.start();
		ConfigurationComponent component = ConfigurationComponent.getInstance();
		// Kept so the finally block can put the previous default rate back.
		String rate = component.txtDefaultRate.getText();
		try {
			enter(component.txtDefaultRate, "12.5");
			assertEquals("12.5", stored("default_rate"));
			assertEquals(12.5, Config.getDefaultRate(), 0);

			JTable table = TestApp.field(TimesheetComponent.getInstance(), "table");
			// The entry row is second to last, above the total row; its column 2 must render the
			// new default.
			int entryRow = table.getRowCount() - 2;
			JLabel shown = TestApp.onEdt(() -> (JLabel) table.prepareRenderer(
					table.getCellRenderer(entryRow, 2), entryRow, 2));
			assertEquals("12.5", shown.getText());

			enter(component.txtNotes, "Thank you");
			assertEquals("Thank you", Config.getNotes());
			assertEquals("Thank you", stored("notes"));

			Document duration = component.txtDefaultReportDuration.getDocument();
			TestApp.onEdt(() -> {
				duration.insertString(duration.getLength(), ".5", null);
				return null;
			});
			// The appended .5 is refused, so the text stays at 14.
			assertEquals("14", component.txtDefaultReportDuration.getText());
		} finally {
			enter(component.txtDefaultRate, rate);
		}
	}
}
