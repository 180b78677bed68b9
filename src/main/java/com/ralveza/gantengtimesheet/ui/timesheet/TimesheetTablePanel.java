package com.ralveza.gantengtimesheet.ui.timesheet;

import org.jdesktop.swingx.JXPanel;

/**
 * Panel containing the table to display the timesheet records.
 */
public final class TimesheetTablePanel extends JXPanel {

}
