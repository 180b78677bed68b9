/*
 * Shows a day's records as table rows, then a blank placeholder record, then a row holding the
 * total duration. reload fetches the records for the date selected in TimesheetComponent and, on
 * the event thread, appends the placeholder and swaps the list in. setValueAt parses an edit into
 * the row's record and saves it once canSave allows, stamping the selected date and the update
 * time.
 */
package com.ralveza.gantengtimesheet.ui.timesheet;

import com.ralveza.gantengtimesheet.db.RecordEntity;
import com.ralveza.gantengtimesheet.db.RecordEntityCollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * TableModel implementation to display the time sheet.
 */
public class TimesheetTableModel extends DefaultTableModel {

  /**
   * Blank record kept as the last element of data, so the user can type a new entry into it.
   */
  private RecordEntity newRecord;
  protected List<RecordEntity> data;
  
  /**
   * Default constructor
   */
  public TimesheetTableModel() {
    super();
    this.newRecord = new RecordEntity();
    this.data = new ArrayList<>();
  }

  @Override
  public int getColumnCount() {
    return Columns.values().length;
  }

  @Override
  public String getColumnName(int column) {
    // The column index is the enum ordinal, so the order of the constants fixes the column order.
    return Columns.values()[column].getName();
  }

  @Override
  public int getRowCount() {
    if(data == null) {
      return 0;
    }
    // The extra row lies past the end of data and shows the total. For example, two saved records
    // plus the placeholder give a size of 3 and four rows.
    return data.size()+1;
  }

  @Override
  public Object getValueAt(int row, int column) {
    final Columns columns = Columns.values()[column];
    // When row equals data.size() there is no record, so that row is the total row.
    final RecordEntity record = (row < data.size()) ? data.get(row) : null;
    Object result = null;
    if(record == null) {
      switch(columns) {
        case NO: {
          result = null;
        } break;
        case DURATION: {
          double total = 0.0;
          for(RecordEntity aRecord : data) {
            // The placeholder is new, so its duration is left out of the total.
            if(!aRecord.isNew()) {
              total += aRecord.getDuration();
            }
          }
          result = total;
        } break;
        case RATE: {
          result = null;
        } break;
        case DESCRIPTION: {
          result = null;
        } break;
      }
    }
    else {
      switch(columns) {
        case NO: {
          // Row numbers are shown one-based.
          result = row+1;
        } break;
        case DURATION: {
          result = record.getDuration();
        } break;
        case RATE: {
          result = record.getRate();
        } break;
        case DESCRIPTION: {
          result = record.getDescription();
        } break;
      }
    }
    return result;
  }
  
  @Override
  public void setValueAt(Object aValue, int row, int column) {
    final Columns columns = Columns.values()[column];
    final RecordEntity record = data.get(row);
    
    switch(columns) {
      case DURATION: {
        try {
          // The edited value is cast to String. Text that does not parse clears the duration
          // instead of keeping the old value.
          record.setDuration(Double.valueOf((String)aValue));
        } catch(NumberFormatException e) {
          record.setDuration(null);
        }
      } break;
      case RATE: {
        try {
          record.setRate(Double.valueOf((String)aValue));
        } catch(NumberFormatException e) {
          record.setRate(null);
        }
      } break;
      case DESCRIPTION: {
        record.setDescription((String)aValue);
      } break;
    }
    
    // Only records that pass canSave are written, and the date is the one selected at the time of
    // the edit.
    if(record.canSave()) {
      record.setDate(TimesheetComponent.getInstance().getSelectedDate());
      record.setUpdated(new Date());
      if(record.isNew()) {
        record.save();
        // The saved placeholder is now an ordinary row, so a new blank one is appended after it.
        newRecord = new RecordEntity();
        data.add(newRecord);
      }
      else {
        record.save();
      }
    }
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    // Only the number column is read-only.
    return (column != Columns.NO.ordinal());
  }

  /**
   * Reloads the time sheet data.
   */
  public void reload() {
     final List<RecordEntity> records = RecordEntityCollection.getInstance().getRecordEntities(TimesheetComponent.getInstance().getSelectedDate());
     // The rows are swapped on the event thread, which paints, edits and deletes them, so they
     // never change in the middle of that work.
     SwingUtilities.invokeLater(new Runnable() {
       @Override
       public void run() {
         // A placeholder that was saved since the last reload is replaced, so the appended row is
         // blank.
         if(!newRecord.isNew()) {
           newRecord = new RecordEntity();
         }
         records.add(newRecord);
         data = records;
       }
     });
  }
  
  /**
   * Timesheet columns.
   */
  protected enum Columns {
    NO("No", 40, Integer.class), 
    DURATION("Duration (hr)", 80, Double.class), 
    RATE("Rate", 80, Double.class), 
    DESCRIPTION("Description", 200, String.class);
    
    private final String name;
    private final int width;
    private final Class<?> clazz;
    
    private Columns(String name, int width, Class<?> clazz) {
      this.name = name;
      this.width = width;
      this.clazz = clazz;
    }

    public String getName() {
      return name;
    }

    public int getWidth() {
      return width;
    }

    public Class<?> getClazz() {
      return clazz;
    }
  }
}
