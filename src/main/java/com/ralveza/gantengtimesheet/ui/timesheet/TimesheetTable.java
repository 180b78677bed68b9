/*
 * Shows the records of TimesheetTableModel in an unsorted JXTable whose last row is bold and
 * cannot be edited or deleted. Rows reload on a background SwingWorker whenever the record
 * collection reports a change, and TimesheetComponent's busy label runs during the load. Editing
 * is blocked while a load is in progress. Number and rate columns have their own renderers and
 * editors, and a rate with no value shows the configured default rate in light-gray text. A
 * context menu deletes the selected records, and the resulting collection change triggers the
 * reload.
 */
package com.ralveza.gantengtimesheet.ui.timesheet;

import com.ralveza.gantengtimesheet.config.Config;
import com.ralveza.gantengtimesheet.db.RecordEntity;
import com.ralveza.gantengtimesheet.db.RecordEntityCollection;
import com.ralveza.gantengtimesheet.db.RecordEntityCollectionListener;
import com.ralveza.gantengtimesheet.ui.timesheet.TimesheetTableModel.Columns;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.concurrent.ExecutionException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

public class TimesheetTable extends JXTable {
	/**
	 * Holds the row data; data holds one RecordEntity per row apart from the last table row.
	 */
	private TimesheetTableModel model;
	private final DecimalFormat formatter;

	/**
	 * The running or last load worker; reload cancels it and isCellEditable checks it.
	 */
	SwingWorker<Void, Void> loadData;

	public TimesheetTable() {
		model = new TimesheetTableModel();
		formatter = new DecimalFormat("0.00");

		this.setSortable(false);

		this.setModel(model);

		// Every column except the last gets a fixed width from Columns in enum order; the last
		// column is left free and takes up the width that remains under AUTO_RESIZE_LAST_COLUMN.
		for (int i = 0; i < this.getColumnCount() - 1; i++) {
			TableColumn column = getColumnModel().getColumn(i);
			column.setPreferredWidth(Columns.values()[i].getWidth());
			column.setMinWidth(Columns.values()[i].getWidth());
			column.setMaxWidth(Columns.values()[i].getWidth());
		}

		this.setCellSelectionEnabled(true);

		this.setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);

		configureColumns();

		RecordEntityCollection.getInstance().addListener(
				new RecordEntityCollectionListener() {
					@Override
					public void collectionChanged() {
						reload();
					}
				});

		JPopupMenu popupMenu = new JPopupMenu();
		final JMenuItem delete = new JMenuItem("Delete row(s)");
		delete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each selected row is deleted through its entity, and the totals row, which has
				// none, is skipped. Deletion changes the collection, which triggers reload()
				// through the listener above.
				for (int selectedRow : getSelectedRows()) {
					final int rowIndex = convertRowIndexToModel(selectedRow);
					if (rowIndex < 0 || rowIndex >= model.data.size())
						continue;

					model.data.get(rowIndex).delete();
				}
			}
		});

		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Only the lead selected row is checked: the item is disabled when nothing is
				// selected or that row is the last one.
				int rowIndex = convertRowIndexToModel(getSelectedRow());
				boolean enable = rowIndex >= 0
						&& rowIndex != getRowCount() - 1;

				delete.setEnabled(enable);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		popupMenu.add(delete);

		this.setComponentPopupMenu(popupMenu);
	}

	@Override
	public boolean editCellAt(int row, int column, EventObject e) {
		// The editor's text is selected right away and again after queued events run, so typing
		// replaces the whole old value.
		boolean result = super.editCellAt(row, column, e);
		selectAll(e);
		return result;
	}

	private void selectAll(EventObject e) {
		final Component editor = getEditorComponent();
		if (editor != null && editor instanceof JTextComponent) {
			((JTextComponent) editor).selectAll();
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					((JTextComponent) editor).selectAll();
				}
			});
			return;
		}
	}

	private void configureColumns() {
		NumberCellRenderer numRenderer = new NumberCellRenderer();

		this.getColumnModel()
				.getColumn(Columns.NO.ordinal())
				.setCellRenderer(numRenderer);
		this.getColumnModel()
				.getColumn(Columns.DURATION.ordinal())
				.setCellRenderer(numRenderer);
		this.getColumnModel().getColumn(Columns.RATE.ordinal())
				.setCellRenderer(new RateCellRenderer());

		// Works with RateCellRenderer: a null rate is shown as the default rate, and this
		// highlighter paints that text light gray (null background, gray foreground) to mark it as
		// not set on the record.
		@SuppressWarnings("serial")
		HighlightPredicate rateNullPredicate = new HighlightPredicate() {
			@Override
			public boolean isHighlighted(Component component,
					ComponentAdapter adapter) {
				int modelIndex = convertColumnIndexToModel(adapter.column);
				if (modelIndex != Columns.RATE.ordinal())
					return false;

				Object rateObj = adapter.getValueAt(adapter.row, adapter.column);
				if (rateObj == null)
					return true;
				return false;
			}
		};
		ColorHighlighter colorHighlighter = new ColorHighlighter(
				rateNullPredicate, null, Color.LIGHT_GRAY);
		setHighlighters(new Highlighter[] { colorHighlighter });

		this.getColumnModel().getColumn(Columns.DURATION.ordinal())
				.setCellEditor(new NumberEditor());
		this.getColumnModel().getColumn(Columns.RATE.ordinal())
				.setCellEditor(new NumberEditor());
	}

	/**
	 * Any earlier unfinished load is cancelled first, so rapid date changes leave only the newest
	 * worker to refresh the table.
	 */
	public void reload() {
		if (loadData != null && !loadData.isDone())
			loadData.cancel(true);

		loadData = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				TimesheetComponent.getInstance().setBusy(true);

				// The model reloads on the worker thread; the table is told about the change only
				// in done().
				model.reload();
				return null;
			}

			@Override
			protected void done() {
				// A cancelled load has been replaced by a newer one, whose done() refreshes the
				// table and clears the busy state.
				if (isCancelled())
					return;

				// get() rethrows what failed in doInBackground, so a failed load is shown instead
				// of leaving the previous rows under the new date.
				try {
					get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(TimesheetTable.this, "Could not load the records",
							"Error", JOptionPane.ERROR_MESSAGE);
				}

				// The row index is saved before fireTableDataChanged and selected again only if it
				// is still in range; with row 5 selected and 3 rows afterwards, nothing is
				// selected.
				int origSelectedRow = getSelectedRow();

				model.fireTableDataChanged();

				if (origSelectedRow > -1 && origSelectedRow < getRowCount()) {
					getSelectionModel().setSelectionInterval(origSelectedRow,
							origSelectedRow);
				}

				TimesheetComponent.getInstance().setBusy(false);
			}
		};
		loadData.execute();
	}

	/**
	 * The number column, the last row and every cell during a load are read-only, so edits never
	 * reach rows that are being replaced.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		if (column == Columns.NO.ordinal())
			return false;

		if (row == model.getRowCount() - 1)
			return false;

		if (loadData != null && !loadData.isDone())
			return false;

		return true;
	}

	protected RecordEntity getNewRecordEntity() {
		return model.data.get(model.data.size() - 1);
	}

	/**
	 * Returns the second-to-last data entry, the one before getNewRecordEntity's, or null when
	 * data holds a single entry.
	 */
	protected RecordEntity getLastRowRecordEntity() {
		if (model.data.size() == 1)
			return null;

		return model.data.get(model.data.size() - 2);
	}

	/**
	 * Right-aligns its cell, formats Double values with two decimals (1.5 shows as "1.50") and
	 * bolds the last row.
	 */
	private class NumberCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);
			renderer.setHorizontalAlignment(SwingConstants.RIGHT);
			if (value instanceof Double)
				renderer.setText(formatter.format(value));

			if (row == getRowCount() - 1)
				renderer.setFont(renderer.getFont().deriveFont(Font.BOLD));

			return renderer;
		}
	}

	private class RateCellRenderer extends NumberCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// The default rate text is skipped on the last row, so that row's null rate stays
			// blank.
			if (row < getRowCount() - 1)
				if (table.getValueAt(row, column) == null)
					this.setText(Config.getDefaultRate() + "");

			return this;
		}

	}
}
