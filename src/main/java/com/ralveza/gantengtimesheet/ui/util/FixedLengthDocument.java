package com.ralveza.gantengtimesheet.ui.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document for JTextFields which accept text up to a fixed length.
 */
public class FixedLengthDocument extends PlainDocument {

  private int maxLength;

  /**
   * Default constructor
   * @param maxLength greatest number of characters the text may hold
   */
  public FixedLengthDocument(int maxLength) {
    this.maxLength = maxLength;
  }

  /**
   * An insertion that would make the text longer than the maximum length is ignored silently.
   */
  @Override
  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    // The whole insertion is refused, not cut short. With three characters left, a five-character
    // paste adds nothing. A null string is ignored.
    if(str != null && this.getLength() + str.length() <= maxLength) {
      super.insertString(offs, str, a);
    }
  }
}
