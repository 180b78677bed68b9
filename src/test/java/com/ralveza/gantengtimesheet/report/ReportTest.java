/*
 * Exports three unsaved records over 1 to 3 June 2030 to target/report.pdf and checks the text
 * that iText extracts from every page. 2 June has no record, which tests whether empty days are
 * listed.
 */
package com.ralveza.gantengtimesheet.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.ralveza.gantengtimesheet.TestApp;
import com.ralveza.gantengtimesheet.db.RecordEntity;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JProgressBar;

import org.jdesktop.swingx.JXLabel;
import org.junit.Before;
import org.junit.Test;

public class ReportTest {
	private final Date first = TestApp.day(2030, 6, 1);
	private final Date middle = TestApp.day(2030, 6, 2);
	private final Date last = TestApp.day(2030, 6, 3);

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	/**
	 * Records are never saved; the report takes them as a list.
	 */
	private static RecordEntity record(Date date, double duration, double rate, String description) {
		RecordEntity record = new RecordEntity();
		record.setDate(date);
		record.setDuration(duration);
		record.setRate(rate);
		record.setDescription(description);
		return record;
	}

	private String export(boolean skipEmpty) throws Exception {
		File file = new File("target/report.pdf");
		// A null result counts as a failed export; the progress bar and label are throwaway
		// widgets.
		assertNotNull(Report.getInstance().exportToPDF(file, "INV-7", first, last,
				Arrays.asList(record(first, 1.5, 10, "first a"), record(first, 0.5, 20, "first b"),
						record(last, 2, 6, "last day")),
				skipEmpty, new JProgressBar(), new JXLabel()));
		// Every page is read, so the assertions hold however the rows break across pages.
		PdfReader reader = new PdfReader(file.getPath());
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(PdfTextExtractor.getTextFromPage(reader, page));
		}
		reader.close();
		return text.toString();
	}

	@Test
	public void bothEndsAreListedWithDaySumsAndTheGrandTotal() throws Exception {
		String text = export(true);
		assertTrue(text, text.contains("INV-7"));
		assertTrue(text, text.contains("first b"));
		assertTrue(text, text.contains("last day"));
		// 1.5 x 10 + 0.5 x 20 on the first day, 2 x 6 on the last
		assertTrue(text, text.contains("25.00"));
		assertTrue(text, text.contains("12.00"));
		// Total hours: 1.5 + 0.5 + 2.
		assertTrue(text, text.contains("4.00"));
		// Grand total: 25 + 12.
		assertTrue(text, text.contains("37.00"));
	}

	@Test
	public void emptyDaysAreListedUnlessSkipped() throws Exception {
		// Days are printed as a two-digit day and a short month; with skipping on, the empty 2
		// June is left out.
		assertFalse(export(true).contains("02 Jun"));
		assertTrue(export(false).contains("02 Jun"));
	}
}
