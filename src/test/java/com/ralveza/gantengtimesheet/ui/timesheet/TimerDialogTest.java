/*
 * Drives the timer dialog opened from the Timesheet tab for a chosen day. Each test starts and
 * pauses the stopwatch, closes the dialog as a user would, and checks the day's stored records.
 * Each test uses its own day in May 2030, so their records stay apart.
 */
package com.ralveza.gantengtimesheet.ui.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralveza.gantengtimesheet.TestApp;
import com.ralveza.gantengtimesheet.config.Config;
import com.ralveza.gantengtimesheet.db.RecordEntity;
import com.ralveza.gantengtimesheet.ui.MainFrame;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class TimerDialogTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	private static TimerDialog open(Date day) throws Exception {
		TestApp.showDay(day);
		AbstractButton timer = TestApp.field(TimesheetComponent.getInstance(), "btnTimer");
		// Posted without waiting, so this thread is free to poll for the dialog with find.
		SwingUtilities.invokeLater(timer::doClick);
		return TestApp.find(TimerDialog.class);
	}

	private static void click(TimerDialog dialog, String button) throws Exception {
		AbstractButton target = TestApp.field(dialog, button);
		TestApp.onEdt(() -> {
			target.doClick();
			return null;
		});
	}

	/**
	 * Starts the stopwatch and pauses it once at least a second is counted.
	 */
	private static void count(TimerDialog dialog) throws Exception {
		// btnStart both starts and pauses; the second click pauses once getElapsed is above 0.
		click(dialog, "btnStart");
		TestApp.waitUntil(() -> dialog.getElapsed() > 0);
		click(dialog, "btnStart");
	}

	private static void close(TimerDialog dialog) throws Exception {
		TestApp.onEdt(() -> {
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// Closing may save a record, and the reload that follows must finish before the day is
		// read.
		TestApp.waitForTable();
	}

	@Test
	public void closingWithTimeCountedSavesANewRecordAtTheDefaultRate() throws Exception {
		Date day = TestApp.day(2030, 5, 10);
		TimerDialog dialog = open(day);
		JTextField description = TestApp.field(dialog, "txtDescription");
		TestApp.onEdt(() -> {
			description.setText("timed work");
			return null;
		});
		count(dialog);

		MainFrame frame = MainFrame.getInstance();
		click(dialog, "btnMinimize");
		assertFalse(dialog.isVisible());
		assertEquals(Frame.ICONIFIED, frame.getState());
		// setState alone restores the frame; the dispatched WINDOW_STATE_CHANGED reaches the
		// frame's window listeners, which the test expects to show the dialog again.
		SwingUtilities.invokeLater(() -> {
			frame.setState(Frame.NORMAL);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_STATE_CHANGED,
					Frame.ICONIFIED, Frame.NORMAL));
		});
		TestApp.waitUntil(dialog::isShowing);
		close(dialog);

		List<RecordEntity> records = TimesheetComponentTest.stored(day);
		assertEquals(1, records.size());
		// Elapsed counts seconds and duration counts hours, so 3 seconds give 3 / 3600, about
		// 0.000833.
		assertEquals(dialog.getElapsed() / 3600.0, records.get(0).getDuration(), 1e-9);
		// Compared as Double objects, so the rate must equal the default exactly.
		assertEquals(Config.getDefaultRate(), records.get(0).getRate());
		assertEquals("timed work", records.get(0).getDescription());
		assertEquals(day, records.get(0).getDate());
	}

	@Test
	public void tickedBoxAddsTheTimeToTheDaysLastRecord() throws Exception {
		Date day = TestApp.day(2030, 5, 11);
		TimesheetComponentTest.save(day, 1, 7, "first");
		TimesheetComponentTest.save(day, 2, 8, "last");
		TimerDialog dialog = open(day);
		click(dialog, "chkUpdate");
		// Ticking the box loads the day's last record, whose description fills the field.
		assertEquals("last", ((JTextField) TestApp.field(dialog, "txtDescription")).getText());
		count(dialog);
		close(dialog);

		List<RecordEntity> records = TimesheetComponentTest.stored(day);
		assertEquals(2, records.size());
		assertEquals(1.0, records.get(0).getDuration(), 0);
		// Only the last record grows, for example from 2 to 2 + 3 / 3600 after 3 seconds, and it
		// keeps its rate of 8; the first record stays at 1.
		assertEquals(2 + dialog.getElapsed() / 3600.0, records.get(1).getDuration(), 1e-9);
		assertEquals(8.0, records.get(1).getRate(), 0);
	}

	@Test
	public void closingWithNoTimeCountedSavesNothing() throws Exception {
		Date day = TestApp.day(2030, 5, 12);
		// Nothing is counted before closing.
		close(open(day));
		assertTrue(TimesheetComponentTest.stored(day).isEmpty());
	}
}
