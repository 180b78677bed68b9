package com.ralveza.gantengtimesheet.ui.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.BoxLayout;

import org.jdesktop.swingx.JXPanel;

/**
 * Utility class for UI helpers.
 */
public final class Util {

  /**
   * Date format used in this application.
   */
  public static final SimpleDateFormat DateFormat = new SimpleDateFormat("dd MMM yyyy");
  
  /**
   * Reverse date format.
   */
  public static final SimpleDateFormat ReverseDateFormat = new SimpleDateFormat("yyyyMMdd");
  
  /**
   * Reverse date format using dash.
   */
  public static final SimpleDateFormat ReverseDateDashFormat = new SimpleDateFormat("yyyy-MM-dd");
  
  /**
   * Date format using dash.
   */
  public static final SimpleDateFormat DateFormatDash = new SimpleDateFormat("dd-MM-yyyy");
  
  /**
   * Default date format used for reports.
   */
  public static final SimpleDateFormat ReportDateFormat = new SimpleDateFormat("dd MMM yyyy");
  
  /**
   * Decimal number format
   */
  public static final DecimalFormat DecimalFormat = new DecimalFormat("#,##0.00"); 
  
  /**
   * Currency format
   */
  public static final DecimalFormat CurrencyFormat = new DecimalFormat("\u00A4#,##0.00");
  
  /**
   * Private constructor to prevent instantiation.
   */
  private Util() {
  }
  
  /**
   * Creates a JXPanel which contains the specified components listed in a layout
   * @param manager layout manager
   * @param components components to be put inside the panel
   * @return the created JXPanel
   */
  public static JXPanel createPanel(LayoutManager manager, Component ... components) {
    // Components are added in argument order, and the layout decides how that order is shown.
    final JXPanel panel = new JXPanel();
    panel.setLayout(manager);
    for(Component component : components) {
      panel.add(component);
    }
    return panel;
  }

  /**
   * Creates a JXPanel which contains the specified components organized in a BoxLayout.
   * @param axis BoxLayout axis
   * @param components components to be put inside the panel
   * @return the created JXPanel
   */
  public static JXPanel createBoxLayoutPanel(int axis, Component ... components) {
    final JXPanel panel = new JXPanel();
    // BoxLayout needs the panel it lays out as its target, so it can only be built after the panel
    // exists.
    panel.setLayout(new BoxLayout(panel, axis));
    for(Component component : components) {
      panel.add(component);
    }
    return panel;
  }
  
  /**
   * Sets the component's size to be fixed to the specified {@link Dimension}.
   * @param component component to apply the size to
   * @param dimension size to be applied
   */
  public static void setFixedSize(Component component, Dimension dimension) {
    // Setting all three sizes to the same value stops layout managers from growing or shrinking
    // the component.
    component.setMinimumSize(dimension);
    component.setPreferredSize(dimension);
    component.setMaximumSize(dimension);
  }
}
