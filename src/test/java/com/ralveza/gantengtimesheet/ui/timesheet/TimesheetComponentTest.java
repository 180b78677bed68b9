/*
 * Drives the Timesheet tab through its private table, buttons, date pickers and export worker,
 * which are read by reflection. A shown day lists its records, then an empty entry row, then a
 * bold total row. Each helper that changes data waits for the table's reload afterwards, and
 * stored rereads a day from the database, so every assert sees the program's final state. Each
 * test uses its own day in 2030; the export tests drive the file chooser and read the PDF that is
 * written.
 */
package com.ralveza.gantengtimesheet.ui.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.ralveza.gantengtimesheet.TestApp;
import com.ralveza.gantengtimesheet.config.Config;
import com.ralveza.gantengtimesheet.db.ConfigEntity;
import com.ralveza.gantengtimesheet.db.ConfigEntityCollection;
import com.ralveza.gantengtimesheet.db.RecordEntity;
import com.ralveza.gantengtimesheet.db.RecordEntityCollection;
import com.ralveza.gantengtimesheet.db.RecordEntityCollectionListener;
import com.ralveza.gantengtimesheet.ui.timesheet.TimesheetTableModel.Columns;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.JXDatePicker;
import org.junit.Before;
import org.junit.Test;

public class TimesheetComponentTest {
	private TimesheetComponent component;
	private TimesheetTable table;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		// Fetched after start has waited for the table, so each test begins with no reload
		// running.
		component = TimesheetComponent.getInstance();
		table = TestApp.field(component, "table");
	}

	/**
	 * Saves a record as the program does, then lets the reload that its insert starts finish, so
	 * that no two reloads overlap.
	 */
	static RecordEntity save(Date date, double duration, double rate, String description)
			throws Exception {
		RecordEntity record = new RecordEntity();
		record.setDate(date);
		record.setDuration(duration);
		record.setRate(rate);
		record.setDescription(description);
		record.setUpdated(new Date());
		assertTrue(record.save());
		TestApp.waitForTable();
		return record;
	}

	/**
	 * Reads the day's records from the database rather than the cache.
	 */
	static List<RecordEntity> stored(Date date) {
		RecordEntityCollection.getInstance().clearCache();
		return RecordEntityCollection.getInstance().getRecordEntities(date);
	}

	private static void setting(ConfigEntityCollection.Config config, String value) {
		// Stored through the same entity save that the program uses; the export test expects these
		// values in the PDF.
		ConfigEntity entity = ConfigEntityCollection.getInstance().getConfigEntity(config.name);
		entity.setValue(value);
		assertTrue(entity.save());
	}

	private void type(int row, Columns column, String text) throws Exception {
		assertTrue(TestApp.onEdt(() -> {
			// Edits on the event thread; stopCellEditing returns whether the editor accepted the
			// text, and a failed inner assert comes back from onEdt as an exception.
			assertTrue(table.editCellAt(row, column.ordinal()));
			((JTextField) table.getEditorComponent()).setText(text);
			return table.getCellEditor().stopCellEditing();
		}));
		TestApp.waitForTable();
	}

	private Object value(int row, Columns column) {
		return table.getValueAt(row, column.ordinal());
	}

	private void click(String button) throws Exception {
		JXButton target = TestApp.field(component, button);
		// A button with an icon must have loaded it, with a width above 0.
		assertTrue(target.getIcon() == null || target.getIcon().getIconWidth() > 0);
		TestApp.onEdt(() -> {
			target.doClick();
			return null;
		});
		TestApp.waitForTable();
	}

	@Test
	public void dayViewListsTheDaysRecordsAnEntryRowAndABoldTotal() throws Exception {
		Date day = TestApp.day(2030, 1, 10);
		save(day, 1.5, 10, "first");
		save(day, 2, 10, "second");
		save(TestApp.day(2030, 1, 11), 4, 10, "next day");
		TestApp.showDay(day);

		assertEquals("Duration (hr)", table.getColumnName(Columns.DURATION.ordinal()));
		// Two records, the entry row and the total row.
		assertEquals(4, table.getRowCount());
		assertEquals("second", value(1, Columns.DESCRIPTION));
		assertNull(value(2, Columns.DURATION));
		// The total row sums 1.5 and 2, and its renderer shows 3.50 in bold.
		assertEquals(3.5, value(3, Columns.DURATION));
		JLabel total = TestApp.onEdt(() -> (JLabel) table.prepareRenderer(
				table.getCellRenderer(3, Columns.DURATION.ordinal()), 3, Columns.DURATION.ordinal()));
		assertTrue(total.getFont().isBold());
		assertEquals("3.50", total.getText());

		click("btnNext");
		// The next day has one record, so it shows three rows.
		assertEquals(3, table.getRowCount());
		assertEquals("next day", value(0, Columns.DESCRIPTION));
		click("btnPrev");
		assertEquals(4, table.getRowCount());
	}

	@Test
	public void entryRowIsSavedOnceItHasADurationAndARate() throws Exception {
		Date day = TestApp.day(2030, 2, 10);
		save(day, 1, 5, "earlier");
		TestApp.showDay(day);

		type(1, Columns.DURATION, "2.5");
		// A duration alone is not saved, and the total row still shows only the stored 1.0.
		assertEquals(1, stored(day).size());
		assertEquals(1.0, value(2, Columns.DURATION));

		type(1, Columns.RATE, "4");
		List<RecordEntity> records = stored(day);
		assertEquals(2, records.size());
		assertEquals(2.5, records.get(1).getDuration(), 0);
		assertEquals(4.0, records.get(1).getRate(), 0);
		assertEquals(day, records.get(1).getDate());
		// With both values the row is saved: two records, a fresh empty entry row and a total of 1
		// + 2.5.
		assertEquals(4, table.getRowCount());
		assertNull(value(2, Columns.DURATION));
		assertEquals(3.5, value(3, Columns.DURATION));
	}

	@Test
	public void editingASavedRecordSavesTheChange() throws Exception {
		Date day = TestApp.day(2030, 3, 10);
		save(day, 1, 5, "before");
		TestApp.showDay(day);

		type(0, Columns.DESCRIPTION, "after");
		assertEquals("after", stored(day).get(0).getDescription());
	}

	@Test
	public void deleteRowsRemovesTheSelectedRecords() throws Exception {
		Date day = TestApp.day(2030, 4, 10);
		save(day, 1, 5, "one");
		save(day, 2, 5, "two");
		save(day, 3, 5, "kept");
		TestApp.showDay(day);

		// The first item of the table's popup menu.
		JMenuItem delete = (JMenuItem) table.getComponentPopupMenu().getComponent(0);
		assertEquals("Delete row(s)", delete.getText());
		// Holds the event thread after each delete until its reload has read the day, as a busy
		// event thread would, so the next selected row is read after that reload.
		RecordEntityCollectionListener busy = () -> {
			try {
				// loadData is the table's current reload worker, read directly because the test
				// shares its package.
				TestApp.waitUntil(table.loadData::isDone);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		RecordEntityCollection.getInstance().addListener(busy);
		try {
			TestApp.onEdt(() -> {
				// Rows 0 and 1 are records, and row 4 is the total row below three records and the
				// entry row, so only one and two are deleted.
				table.setRowSelectionInterval(0, 1);
				table.addRowSelectionInterval(4, 4);
				delete.doClick();
				return null;
			});
		} finally {
			RecordEntityCollection.getInstance().removeListener(busy);
		}
		TestApp.waitForTable();
		List<RecordEntity> records = stored(day);
		assertEquals(1, records.size());
		assertEquals("kept", records.get(0).getDescription());
		// The kept record, the entry row and the total row.
		assertEquals(3, table.getRowCount());
	}

	@Test
	public void exportWritesTheInvoiceAndRemembersTheFolder() throws Exception {
		Calendar from = Calendar.getInstance();
		JXDatePicker toDate = TestApp.field(component, "toDate");
		// fromDate must be toDate less the default report duration in days; for example, day 20
		// less 14 gives day 6.
		from.setTime(toDate.getDate());
		// Saved on toDate's day so that it falls in the range; 2 hours at 30 give the 60.00
		// checked later.
		save(from.getTime(), 2, 30, "exported work");
		from.add(Calendar.DAY_OF_YEAR, -Config.getDefaultReportDuration());
		assertEquals(from.getTime(), ((JXDatePicker) TestApp.field(component, "fromDate")).getDate());

		setting(ConfigEntityCollection.Config.TO, "Client Co");
		setting(ConfigEntityCollection.Config.NOTES, "Pay within 30 days");
		File folder = new File("target/export").getAbsoluteFile();
		// A fresh, existing folder for the chooser to write into.
		TestApp.deleteTree(folder);
		folder.mkdirs();
		// Chosen without an extension; the file read back is invoice.pdf.
		export(new File(folder, "invoice"));
		// The export runs on a worker, so both the remembered folder and the worker's end are
		// polled for; the folder is compared in the absolute form used here.
		TestApp.waitUntil(() -> folder.getPath().equals(Config.getLastDirectory()));
		TestApp.waitUntil(() -> ((SwingWorker<?, ?>) TestApp.field(component, "exportPDF")).isDone());

		String text = PdfTextExtractor.getTextFromPage(
				new PdfReader(new File(folder, "invoice.pdf").getPath()), 1);
		assertTrue(text, text.contains(Config.getFrom()));
		assertTrue(text, text.contains("Client Co"));
		assertTrue(text, text.contains("Pay within 30 days"));
		assertTrue(text, text.contains("exported work"));
		assertTrue(text, text.contains("60.00"));
	}

	@Test
	public void exportThatCannotWriteTheFileSaysSo() throws Exception {
		// Its parent folder is never created, so the write must fail and a message dialog must
		// appear.
		export(new File("target/missing-folder/invoice").getAbsoluteFile());
		JOptionPane message = TestApp.find(JOptionPane.class);
		assertTrue(message.getMessage().toString().startsWith("Could not export to "));
		TestApp.onEdt(() -> {
			// Disposing the message window keeps it from covering later tests.
			SwingUtilities.getWindowAncestor(message).dispose();
			return null;
		});
	}

	private void export(File file) throws Exception {
		JXButton export = TestApp.field(component, "btnExport");
		// Posted without waiting, so this thread can poll for the chooser; approveSelection then
		// acts as its OK button.
		SwingUtilities.invokeLater(export::doClick);
		JFileChooser chooser = TestApp.find(JFileChooser.class);
		TestApp.onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}
}
