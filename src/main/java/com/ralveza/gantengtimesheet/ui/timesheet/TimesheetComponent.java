/*
 * Builds the timesheet screen as one shared panel with two columns: a daily record table with date
 * navigation and a timer button on the left, and a PDF export form on the right. The private
 * constructor creates every widget first, then lays out the table panel, the export panel and
 * finally the listeners, since the listeners refer to widgets from both panels. The table reloads
 * through this panel's busy indicator. Export runs on a background worker kept in the exportPDF
 * field, which the floating progress window's Cancel button also stops. The timerDialog field is
 * shared between the Timer button and a main-frame state listener that re-shows the dialog.
 */
package com.ralveza.gantengtimesheet.ui.timesheet;

import com.ralveza.gantengtimesheet.config.Config;
import com.ralveza.gantengtimesheet.db.ConfigEntity;
import com.ralveza.gantengtimesheet.db.ConfigEntityCollection;
import com.ralveza.gantengtimesheet.db.RecordEntity;
import com.ralveza.gantengtimesheet.db.RecordEntityCollection;
import com.ralveza.gantengtimesheet.report.Report;
import com.ralveza.gantengtimesheet.ui.MainFrame;
import com.ralveza.gantengtimesheet.ui.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXPanel;

public final class TimesheetComponent extends JXPanel {

    /**
     * Lazily created by getInstance and also assigned inside the constructor, so it is set before
     * the table's first load starts.
     */
    private static TimesheetComponent instance;

    private final JXPanel tablePanel;
    private final TimesheetTable table;
    private final JXDatePicker tableDatePicker;
    private final JXButton btnPrev;
    private final JXButton btnNext;
    private final JXButton btnTimer;
    private final JXBusyLabel busyLabel;

    private final JXPanel exportPanel;
    private final JXDatePicker fromDate;
    private final JXDatePicker toDate;
    private final JXButton btnExport;
    private final JCheckBox chkSkipEmptyRecords;
    private final JTextField txtInvoiceNo;

    /**
     * Latest dialog opened by the Timer button, or null once that dialog is closed; the main-frame
     * listener re-shows only this one.
     */
    private TimerDialog timerDialog;

    /**
     * Current export worker, read by the Cancel button and replaced by each new export; null until
     * the first export.
     */
    SwingWorker<Void, Void> exportPDF;
    private final JWindow processWindow;
    private final JProgressBar progress;
    private final JXButton btnCancelExport;
    private final JXLabel progressLabel;

    /**
     * Synchronized so two threads asking at once can't build two panels; every caller shares the
     * one instance.
     */
    public static synchronized TimesheetComponent getInstance() {
        if (instance == null)
            instance = new TimesheetComponent();
        return instance;
    }

    private TimesheetComponent() {
        tablePanel = new JXPanel();
        table = new TimesheetTable();

        tableDatePicker = new JXDatePicker(new Date());

        btnPrev = new JXButton(new ImageIcon("img/left.png"));

        btnNext = new JXButton(new ImageIcon("img/right.png"));

        btnTimer = new JXButton("Timer");
        btnTimer.setMnemonic('T');

        busyLabel = new JXBusyLabel(new Dimension(20, 20));

        busyLabel.setDelay(100);

        // Setting the minimum to the maximum size keeps the layout from squeezing the date field
        // below its full width.
        tableDatePicker.setMinimumSize(tableDatePicker.getMaximumSize());
        tableDatePicker.setFormats(new DateFormat[] { Util.DateFormat });

        btnPrev.setMinimumSize(new Dimension(22, 22));
        btnPrev.setPreferredSize(new Dimension(22, 22));
        btnPrev.setMaximumSize(new Dimension(22, 22));
        btnNext.setMinimumSize(new Dimension(22, 22));
        btnNext.setPreferredSize(new Dimension(22, 22));
        btnNext.setMaximumSize(new Dimension(22, 22));

        exportPanel = new JXPanel();

        fromDate = new JXDatePicker(new Date());
        toDate = new JXDatePicker(new Date());

        fromDate.setMinimumSize(fromDate.getMaximumSize());
        fromDate.setFormats(new DateFormat[] { Util.DateFormat });

        toDate.setMinimumSize(toDate.getMaximumSize());

        toDate.setFormats(new DateFormat[] { Util.DateFormat });

        btnExport = new JXButton("Export To PDF");

        chkSkipEmptyRecords = new JCheckBox("Skip Empty Records");

        txtInvoiceNo = new JTextField();
        txtInvoiceNo.setMinimumSize(new Dimension(120, 20));
        txtInvoiceNo.setPreferredSize(new Dimension(120, 20));
        txtInvoiceNo.setMaximumSize(new Dimension(200, 20));
        // The invoice number defaults to today's date in Util.ReverseDateFormat and can be edited
        // freely before export.
        txtInvoiceNo.setText(Util.ReverseDateFormat.format(new Date()));

        // Undecorated always-on-top window showing a label above a progress bar and Cancel button
        // while an export runs.
        processWindow = new JWindow();
        progress = new JProgressBar();
        btnCancelExport = new JXButton("Cancel");
        progressLabel = new JXLabel();

        processWindow.setAlwaysOnTop(true);
        processWindow.setLayout(new BorderLayout());
        processWindow.add(progressLabel, BorderLayout.NORTH);
        processWindow.add(Util.createBoxLayoutPanel(BoxLayout.X_AXIS, progress,
                btnCancelExport));
        processWindow.setMinimumSize(new Dimension(300, 70));
        processWindow.getRootPane().setBorder(
                BorderFactory.createLineBorder(Color.BLACK));

        btnCancelExport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Acts only while an export is still running; a click after it finished, or before
                // any export, does nothing.
                if (exportPDF != null && !exportPDF.isDone()) {
                    exportPDF.cancel(true);
                    btnExport.setEnabled(true);
                    processWindow.setVisible(false);
                }
            }
        });

        // Setting the instance before building the panels means the worker started by
        // table.reload() in addTablePanel, which calls getInstance().setBusy, gets this panel.
        assert instance == null;
        instance = this;
        setName("Timesheet");

        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // Order matters: addTablePanel puts the table on the left and addExportPanel puts the
        // export form on its right in the X-axis box layout.
        addTablePanel();
        addExportPanel();

        addListeners();
    }

    private void addTablePanel() {
        // The busy label starts disabled and idle; the table's reload worker switches it on and
        // off.
        setBusy(false);

        tablePanel.setLayout(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createTitledBorder("Timesheet"));

        JPanel timesheetNavigationPanel = new JPanel();
        GroupLayout navLayout = new GroupLayout(timesheetNavigationPanel);
        timesheetNavigationPanel.setLayout(navLayout);
        navLayout.setHorizontalGroup(navLayout
                .createSequentialGroup()
                .addComponent(btnPrev)
                .addComponent(tableDatePicker)
                .addComponent(btnNext)
                .addComponent(btnTimer));
        navLayout.setVerticalGroup(navLayout.createParallelGroup()
                .addComponent(btnPrev).addComponent(tableDatePicker)
                .addComponent(btnNext).addComponent(btnTimer));

        tablePanel.add(Util.createPanel(new FlowLayout(FlowLayout.CENTER),
                timesheetNavigationPanel, busyLabel), BorderLayout.NORTH);
        tablePanel.add(new JScrollPane(table));

        // Loads the records for the picker's initial date, today, in the background.
        table.reload();

        tablePanel.setAlignmentY(Component.TOP_ALIGNMENT);
        this.add(tablePanel);
    }

    /**
     * Called by the table's reload worker from both its background thread and done(), with true
     * while records load and false when they are shown.
     */
    protected void setBusy(boolean busy) {
        busyLabel.setEnabled(busy);
        busyLabel.setBusy(busy);
    }

    protected Date getSelectedDate() {
        return tableDatePicker.getDate();
    }

    private void addExportPanel() {
        JXPanel exportDatesPanel = new JXPanel();

        GroupLayout layout = new GroupLayout(exportDatesPanel);
        layout.setAutoCreateGaps(true);

        exportDatesPanel.setLayout(layout);
        exportPanel.setLayout(new BoxLayout(exportPanel, BoxLayout.Y_AXIS));
        exportPanel.setBorder(BorderFactory
                .createTitledBorder("Export Timesheet"));

        JLabel fromDateLabel = new JLabel("From");
        JLabel toDateLabel = new JLabel("To");
        JLabel invoiceNoLabel = new JLabel("Invoice No");

        layout.setHorizontalGroup(layout
                .createSequentialGroup()
                .addGroup(
                        layout.createParallelGroup(Alignment.LEADING).addComponent(fromDateLabel)
                                .addComponent(toDateLabel))
                .addGroup(
                        layout.createParallelGroup(Alignment.LEADING).addComponent(fromDate)
                                .addComponent(toDate)));

        layout.setVerticalGroup(layout
                .createSequentialGroup()
                .addGroup(
                        layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(fromDateLabel).addComponent(fromDate))
                .addGroup(
                        layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(toDateLabel).addComponent(toDate)));

        // The From date defaults to today minus the configured report duration in days, and To
        // stays at today; for a duration of 30 the range covers the last 30 days plus today, and a
        // missing setting counts as 0 so both dates are today.
        Calendar fromDateCal = Calendar.getInstance();
        fromDateCal.setTime(fromDate.getDate());
        Integer defaultReportDuration = Config.getDefaultReportDuration();
        if (defaultReportDuration == null)
            defaultReportDuration = 0;

        fromDateCal.add(Calendar.DAY_OF_YEAR, -defaultReportDuration);
        fromDate.setDate(fromDateCal.getTime());

        exportDatesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        btnExport.setMnemonic('x');
        btnExport.setAlignmentX(Component.LEFT_ALIGNMENT);
        chkSkipEmptyRecords.setMnemonic('s');
        chkSkipEmptyRecords.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Empty records are skipped by default; the flag is passed unchanged to the report export.
        chkSkipEmptyRecords.setSelected(true);

        txtInvoiceNo.setAlignmentX(Component.LEFT_ALIGNMENT);
        invoiceNoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        exportPanel.add(invoiceNoLabel);
        exportPanel.add(txtInvoiceNo);
        exportPanel.add(Box.createVerticalStrut(3));
        exportPanel.add(exportDatesPanel);
        exportPanel.add(chkSkipEmptyRecords);
        exportPanel.add(btnExport);

        // Put the export panel at the top of the parent panel.
        exportPanel.setAlignmentY(TOP_ALIGNMENT);
        this.add(exportPanel);
    }

    private void addListeners() {
        btnTimer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click opens a new dialog and replaces the reference; an earlier dialog
                // stays open but is no longer re-shown by the state listener.
                timerDialog = new TimerDialog();
                timerDialog.setLocationRelativeTo(TimesheetComponent.this);

                timerDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Clearing the reference stops the window-state listener below from
                        // re-showing a dialog that has been closed. A newer dialog keeps it.
                        if (e.getWindow() == timerDialog)
                            timerDialog = null;
                    }
                });
                timerDialog.setVisible(true);
            }
        });

        // Choosing a date in the picker reloads the table for that date.
        tableDatePicker.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                table.reload();
            }
        });

        MainFrame.getInstance().addWindowStateListener(new WindowStateListener() {

            @Override
            public void windowStateChanged(WindowEvent e) {
                // When the main frame returns to its normal state, for example after being
                // restored from an icon, the timer dialog that is still open is shown again.
                if (e.getNewState() == JFrame.NORMAL
                        && timerDialog != null) {
                    timerDialog.setVisible(true);
                }
            }
        });

        btnExport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File initialFile = null;

                // The chooser starts in the saved last directory, or in LAST_DIRECTORY's default
                // value when nothing is saved or the saved path is blank.
                if (Config.getLastDirectory() == null
                        || Config.getLastDirectory().trim().isEmpty()) {
                    initialFile = new File(ConfigEntityCollection.Config.LAST_DIRECTORY.value);
                }

                else
                    initialFile = new File(Config.getLastDirectory());

                // A saved path that no longer exists or is a plain file also falls back to the
                // default directory.
                if (!initialFile.exists() || !initialFile.isDirectory())
                    initialFile = new File(ConfigEntityCollection.Config.LAST_DIRECTORY.value);

                JFileChooser fc = new JFileChooser(initialFile);
                // The suggested name is "Invoice - " plus today's date in
                // Util.ReverseDateDashFormat, without an extension; the check below adds ".pdf".
                fc.setSelectedFile(new File("Invoice - "
                        + Util.ReverseDateDashFormat.format(new Date())));

                FileNameExtensionFilter filter = new FileNameExtensionFilter(
                        "Portable Document Format (*.pdf)", "pdf");
                fc.setFileFilter(filter);

                if (fc.showSaveDialog(TimesheetComponent.this) == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = fc.getSelectedFile().getAbsoluteFile();

                    // The match is case-sensitive, so "Invoice" becomes "Invoice.pdf" and
                    // "report.PDF" becomes "report.PDF.pdf".
                    if (!selectedFile.getName().endsWith(".pdf"))
                        selectedFile = new File(selectedFile.getAbsolutePath()
                                + ".pdf");

                    // Only an explicit No stops the export; Yes, or closing the prompt, overwrites
                    // the existing file.
                    if (selectedFile.exists()
                            && JOptionPane
                            .showConfirmDialog(
                                    TimesheetComponent.this,
                                    "File already exists. Overwrite?",
                                    "Confirmation",
                                    JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                        return;

                    // The export runs asynchronously, so the directory below is saved as soon as
                    // it starts, whether or not the export later succeeds.
                    exportPDF(selectedFile, chkSkipEmptyRecords.isSelected());

                    // Stores the chosen file's folder so the next export's chooser opens there.
                    ConfigEntity lastDirectory = ConfigEntityCollection
                            .getInstance().getConfigEntity(
                                    ConfigEntityCollection.Config.LAST_DIRECTORY.name);
                    lastDirectory.setValue(selectedFile.getParent());
                    lastDirectory.save();
                }
            }
        });

        // One listener serves both arrow buttons; its Calendar is reused across clicks and reset
        // from the picker each time.
        ActionListener changeDateNavigationButtons = new ActionListener() {
            Calendar cal = Calendar.getInstance();

            @Override
            public void actionPerformed(ActionEvent e) {
                // Stepping through Calendar rolls over month and year, so Next on the last day of
                // a month gives the first day of the next month.
                cal.setTime(tableDatePicker.getDate());
                if (e.getSource() == btnPrev)
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                else if (e.getSource() == btnNext)
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                else
                    return;
                tableDatePicker.setDate(cal.getTime());
                // A ParseException from committing the picker's edit is only printed and the new
                // date stays set.
                try {
                    tableDatePicker.commitEdit();
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
        };

        btnPrev.addActionListener(changeDateNavigationButtons);
        btnNext.addActionListener(changeDateNavigationButtons);
    }

    /**
     * Delegates to the table: the second-to-last loaded record, or null when only one is loaded.
     */
    public RecordEntity getLastRowRecordEntity() {
        return table.getLastRowRecordEntity();
    }

    /**
     * Delegates to the table: the last record in its loaded data.
     */
    public RecordEntity getNewRecordEntity() {
        return table.getNewRecordEntity();
    }

    /**
     * Exports the records between the From and To dates to the given file in the background, then
     * opens it with the desktop's default application.
     */
    private void exportPDF(final File selectedFile,
                           final boolean skipEmptyRecords) {
        // Starting a new export first cancels one still running, so only the newest worker fills
        // the shared progress window.
        if (exportPDF != null && !exportPDF.isDone())
            exportPDF.cancel(true);
        exportPDF = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // The export button stays disabled until done() runs, which also happens after a
                // cancel.
                btnExport.setEnabled(false);

                processWindow.setVisible(true);
                processWindow.setLocationRelativeTo(TimesheetComponent.this);
                progress.setValue(0);
                progressLabel.setText("Loading records from database");

                // Records are read for the From and To dates as they are when the worker runs, not
                // when the file was chosen.
                List<RecordEntity> recordEntities = RecordEntityCollection
                        .getInstance().getRecordEntities(fromDate.getDate(),
                                toDate.getDate());
                progress.setValue(100);

                // The same bar is reset for the second phase; exportToPDF receives the bar and
                // label and reports its own progress on them.
                progress.setValue(0);
                progressLabel.setText("Exporting records to pdf");
                // The report answers a failure with null, which is thrown here for done().
                if (Report.getInstance().exportToPDF(selectedFile,
                        txtInvoiceNo.getText(), fromDate.getDate(),
                        toDate.getDate(), recordEntities, skipEmptyRecords,
                        progress, progressLabel) == null)
                    throw new IOException("Could not write " + selectedFile);
                progress.setValue(100);

                return null;
            }

            @Override
            protected void done() {
                // Re-enables the button and hides the progress window on every outcome, including
                // a cancel.
                btnExport.setEnabled(true);
                processWindow.setVisible(false);

                // A cancelled export leaves no finished file to open.
                if (isCancelled())
                    return;

                // get() rethrows what failed in doInBackground, so a failed export is shown
                // instead of opening a missing or partial file.
                try {
                    get();
                    // The file is opened only after get() returned without an exception, meaning
                    // exportToPDF returned non-null.
                    Desktop.getDesktop().open(selectedFile);
                }  catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException | ExecutionException e) {
                    // A failure inside doInBackground, including the IOException thrown for a null
                    // report result, arrives here wrapped in ExecutionException and produces an
                    // error dialog, while an IOException from opening the file only reaches the
                    // catch above and is printed.
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(TimesheetComponent.this,
                            "Could not export to " + selectedFile, "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        exportPDF.execute();
    }
}
