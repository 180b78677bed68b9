package com.ralveza.gantengtimesheet.ui.util;

import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document for JTextFields which only accept numbers as input.
 */
public class NumberDocument extends PlainDocument {

  private boolean nullable;
  private Class<?> number;
  
  /**
   * Default constructor
   * @param nullable boolean indicating whether empty field is allowed or not
   * @param number number class (Integer or Double) the text must parse as
   */
  public NumberDocument(boolean nullable, Class<?> number) {
    this.nullable = nullable;
    this.number = number;
  }

  /**
   * Each insertion is checked by parsing the whole text as the configured number type and is
   * ignored silently if it fails.
   */
  @Override
  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    if((str == null || str.isEmpty()) && nullable) {
      super.insertString(offs, str, a);
    }
    else {
      if(str != null && !str.isEmpty()) {
        try {
          // The new input is placed at offs in the current text, so the check sees the text as it
          // will be after the insertion.
          final String text = new StringBuilder(this.getText(0, this.getLength())).insert(offs, str).toString();
          if(Integer.class.isAssignableFrom(number)) {
            Integer.parseInt(text);
          }
          else if(Double.class.isAssignableFrom(number)) {
            Double.parseDouble(text);
          }
          super.insertString(offs, str, a);
        } catch(NumberFormatException e) {
          // reject input that is not a valid number
        }
      }
      else {
        // Empty input on a non-nullable field shows a message and inserts nothing.
        JOptionPane.showMessageDialog(null, "Text can no be empty");
      }
    }
  }
}
