/*
 * Builds an invoice PDF from timesheet records with iText. exportToPDF stores the date range,
 * invoice number and progress bar in fields, groups the records into one bucket per calendar day,
 * then writes the metadata, a heading block, the day-by-day table and the optional notes in that
 * order. The private helpers read those fields instead of taking arguments, so they rely on
 * exportToPDF having set them first. The shared day map is rebuilt on every export, and the
 * progress bar moves forward in fixed steps as each section is written.
 */
package com.ralveza.gantengtimesheet.report;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.ralveza.gantengtimesheet.config.Config;
import com.ralveza.gantengtimesheet.db.RecordEntity;
import com.ralveza.gantengtimesheet.ui.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JProgressBar;

import org.jdesktop.swingx.JXLabel;

public class Report {

	private static Report instance;

	/**
	 * Lazily creates the one shared instance, and is synchronized so that concurrent first calls
	 * cannot create two. Because all export state lives in fields of this single object,
	 * overlapping exports would share that state.
	 */
	public static synchronized Report getInstance() {
		if (instance == null)
			instance = new Report();
		return instance;
	}

	private Date start;
	private Date end;
	private JProgressBar progress;
	private JXLabel progressLabel;
	private String invoiceNumber;

	/**
	 * TreeMap keeps the day keys in ascending order, so addTable writes the days in date order.
	 */
	private final Map<Date, List<RecordEntity>> map = new TreeMap<Date, List<RecordEntity>>();

	private Report() {}
	
	

	/**
	 * Returns the written file, or null when any step throws. The exception's trace is printed and
	 * not rethrown, so callers must check for null.
	 */
	public File exportToPDF(final File file, final String invoiceNumber, final Date start, final Date end,
			List<RecordEntity> list, Boolean skipEmpty, JProgressBar progress, JXLabel progressLabel) {

		try {
			this.start = start;
			this.end = end;
			this.progress = progress;
			this.progressLabel = progressLabel;
			this.invoiceNumber = invoiceNumber;

			// Must run before addTable, which reads only the map and never the list.
			processMap(list);

			// A4 page with 20-point left and right margins and 10-point top and bottom margins.
			Document document = new Document(PageSize.A4, 20, 20, 10, 10);
			PdfWriter.getInstance(document, new FileOutputStream(file));
			document.open();
			addMetaData(document);
			addTitle(document);
			addTable(document, skipEmpty);
			addNotes(document);
			document.close();

			return file;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Creates an empty list for each day from start to end, stepping one day at a time from
	 * start's time of day, then files each record under its date.
	 */
	private void processMap(final List<RecordEntity> list) {
		// Drops the previous export's buckets, because the same instance is reused.
		map.clear();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);

		// Testing before-or-equal keeps end inclusive. For example, start and end three days apart
		// give four keys, while a start after end gives none.
		while (calendar.getTime().before(end) || calendar.getTime().equals(end)) {
			map.put(calendar.getTime(), new ArrayList<RecordEntity>());
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		// Each record's date must equal one of the keys exactly, including the time of day.
		// Otherwise get returns null, the add throws, and the export ends in exportToPDF's catch.
		for (RecordEntity entity : list) {
			map.get(entity.getDate()).add(entity);
		}
	}

	/**
	 * Writes a five-column table: a header row, then for each day its record rows, a Sum row and a
	 * spacer row, and finally a borderless grand-total row. Totals are kept both per day and
	 * overall.
	 */
	private void addTable(final Document document, Boolean skipEmpty) throws DocumentException {
		double percentage = 20.0;
		progress.setValue((int)percentage);
		
		PdfPTable table;
		PdfPCell cell;

		table = new PdfPTable(5);
		table.setWidthPercentage(100);
		// These are relative widths, so Description gets 150 of the 280 units, about 54% of the
		// table.
		table.setWidths(new int[] { 30, 30, 30, 40, 150 });

		table.addCell(new Paragraph("Date", getDefaultBoldFont()));

		table.addCell(new Paragraph("Duration (hr)", getDefaultBoldFont()));

		table.addCell(new Paragraph("Rate per Hour", getDefaultBoldFont()));

		table.addCell(new Paragraph("Total", getDefaultBoldFont()));

		table.addCell(new Paragraph("Description", getDefaultBoldFont()));

		double totalDuration = 0;
		double totalAmount = 0;
		
		
		// Each day moves the bar by an equal share of the 60 steps from the 20 above to the 80 set
		// by addNotes, e.g. 30 days gives 2 per day.
		double difference = 60.0 / map.size();
		
		
		for (Date date : map.keySet()) {
			percentage = (percentage + difference);
			progress.setValue((int)percentage);
			
			// Skipped days still move the bar forward above, so it ends near 80 either way.
			if (skipEmpty && map.get(date).isEmpty()) {
				continue;
			}

			cell = new PdfPCell(new Paragraph(Util.ReportDateFormat.format(date), getDefaultFont()));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);

			// Spanning the date over the record rows leaves each record to fill only columns two
			// to five. For example, a day with 2 records gets a date cell two rows tall beside two
			// rows of four cells.
			if (!map.get(date).isEmpty()) {
				cell.setRowspan(map.get(date).size());
			}

			table.addCell(cell);

			double totalDurationInDay = 0;
			double totalInDay = 0;

			for (RecordEntity entity : map.get(date)) {
				cell = new PdfPCell(new Paragraph(Util.DecimalFormat.format(entity.getDuration()), getDefaultFont()));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				table.addCell(cell);

				cell = new PdfPCell(new Paragraph(Util.CurrencyFormat.format(entity.getRate()), getDefaultFont()));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				table.addCell(cell);

				// The line total is duration times rate, so 1.5 h at a rate of 20 gives 30.
				cell = new PdfPCell(new Paragraph(Util.CurrencyFormat.format(entity.getDuration()
						* entity.getRate()), getDefaultFont()));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				table.addCell(cell);

				cell = new PdfPCell(new Paragraph(entity.getDescription(), getDefaultFont()));
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.addCell(cell);
				

				totalDurationInDay += entity.getDuration();
				totalInDay += entity.getDuration() * entity.getRate();
			}

			// An empty day's date cell has no rowspan, so four blank cells complete its row.
			if (map.get(date).isEmpty()) {
				table.addCell(new Paragraph(""));

				table.addCell(new Paragraph(""));

				table.addCell(new Paragraph(""));

				table.addCell(new Paragraph(""));
			} else {
				// Once the spanned rows are full, the next cell lands in column one again. For
				// example, records of 3 h and 1.5 h at a rate of 10 give a Sum row of 4.5 and 45.
				cell = new PdfPCell(new Paragraph("Sum", getDefaultBoldFont()));
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.addCell(cell);

				cell = new PdfPCell(new Paragraph(Util.DecimalFormat.format(totalDurationInDay),
						getDefaultBoldFont()));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				table.addCell(cell);

				cell = new PdfPCell(new Paragraph("", getDefaultBoldFont()));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				table.addCell(cell);

				cell = new PdfPCell(new Paragraph(Util.CurrencyFormat.format(totalInDay), getDefaultBoldFont()));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				table.addCell(cell);

				cell = new PdfPCell(new Paragraph("", getDefaultBoldFont()));
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.addCell(cell);
				
				// The spacer row is left out only after the day equal to end, so that day runs
				// straight into the grand-total row.
				if(!date.equals(end)){
					cell = new PdfPCell(new Paragraph("\n\n", getDefaultFont()));
					cell.setColspan(5);
					table.addCell(cell);
				}
			}


			// Empty days add zero to both totals.
			totalDuration += totalDurationInDay;
			totalAmount += totalInDay;
		}

		// grand total row, drawn without borders
		cell = new PdfPCell(new Paragraph("Total", getDefaultBoldFont()));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorder(PdfPCell.NO_BORDER);
		table.addCell(cell);

		cell = new PdfPCell(new Paragraph(Util.DecimalFormat.format(totalDuration), getDefaultBoldFont()));
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorder(PdfPCell.NO_BORDER);
		table.addCell(cell);

		cell = new PdfPCell(new Paragraph("", getDefaultBoldFont()));
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorder(PdfPCell.NO_BORDER);
		table.addCell(cell);

		cell = new PdfPCell(new Paragraph(Util.CurrencyFormat.format(totalAmount), getDefaultBoldFont()));
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorder(PdfPCell.NO_BORDER);
		table.addCell(cell);

		cell = new PdfPCell(new Paragraph("", getDefaultBoldFont()));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorder(PdfPCell.NO_BORDER);
		table.addCell(cell);
		
		document.add(table);
	}

	/**
	 * The PDF title uses the same text as the heading in addTitle, and the configured sender
	 * serves as both author and creator.
	 */
	private void addMetaData(final Document document) {
		
		progress.setValue(5);
		
		document.addTitle("Invoice (" + Util.ReportDateFormat.format(start) + " - "
				+ Util.ReportDateFormat.format(end) + ")");
		document.addKeywords("Invoice");
		document.addAuthor(Config.getFrom());
		document.addCreator(Config.getFrom());
	}

	/**
	 * Writes the sender line above a full-width rule, then a label/value block with the invoice
	 * number, date and recipient, then the centered invoice title for the period, with blank lines
	 * between them.
	 */
	private void addTitle(final Document document) throws DocumentException {
		progress.setValue(10);
		
		Paragraph from = new Paragraph(Config.getFrom(), getDefaultFont());
		from.setAlignment(Element.ALIGN_CENTER);
		from.add(new Chunk("\n"));
		from.add(new Chunk(new LineSeparator(1, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0)));
		from.add(new Chunk("\n\n"));

		document.add(from);

		// header
		PdfPTable table = new PdfPTable(2);

		Paragraph invoiceNoLabel = new Paragraph("Invoice No", getDefaultBoldFont());
		Paragraph invoiceNo = new Paragraph(invoiceNumber, getDefaultFont());
		Paragraph dateLabel = new Paragraph("Date", getDefaultBoldFont());
		// This shows the day the export runs, not the invoiced range.
		Paragraph date = new Paragraph(Util.ReportDateFormat.format(new Date()), getDefaultFont());
		Paragraph toLabel = new Paragraph("To", getDefaultBoldFont());
		Paragraph to = new Paragraph(Config.getTo(), getDefaultFont());

		// Cells added from a Paragraph take the default cell's settings, so this removes their
		// borders.
		table.getDefaultCell().setBorder(0);
		table.setWidths(new int[] { 15, 100 });
		table.addCell(invoiceNoLabel);
		table.addCell(invoiceNo);
		table.addCell(dateLabel);
		table.addCell(date);
		table.addCell(toLabel);
		table.addCell(to);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		document.add(table);

		// blank space
		document.add(new Paragraph("\n", getDefaultFont()));

		String title = "Invoice (" + Util.ReportDateFormat.format(start) + " - "
				+ Util.ReportDateFormat.format(end) + ")";

		Font font = getDefaultBoldFont();
		font.setSize(14);

		Paragraph paragraph = new Paragraph(title, font);
		paragraph.setAlignment(Element.ALIGN_CENTER);
		document.add(paragraph);

		// blank space
		document.add(new Paragraph("\n", getDefaultFont()));
	}

	/**
	 * Both font helpers return 10-point Helvetica, one regular and one bold.
	 */
	private Font getDefaultFont() {
		return FontFactory.getFont(FontFactory.HELVETICA, 10);
	}

	private Font getDefaultBoldFont() {
		return FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10);
	}

	/**
	 * The bar is set to 80 even when the early return skips the notes. When notes exist, they are
	 * laid out as a borderless label/value table like the header block, placed below a rule.
	 */
	private void addNotes(final Document document) throws DocumentException {
		
		progress.setValue(80);
		
		if (Config.getNotes().isEmpty()) {
			return;
		}

		PdfPTable table = new PdfPTable(2);

		Paragraph notesLabel = new Paragraph("Notes", getDefaultBoldFont());
		Paragraph notes = new Paragraph(Config.getNotes(), getDefaultFont());

		table.getDefaultCell().setBorder(0);
		table.setWidths(new int[] { 15, 100 });
		table.addCell(notesLabel);
		table.addCell(notes);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);

		document.add(new Paragraph("\n"));
		document.add(new LineSeparator(1, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0));
		document.add(table);
		document.add(new Paragraph("\n", getDefaultFont()));
	}
}
