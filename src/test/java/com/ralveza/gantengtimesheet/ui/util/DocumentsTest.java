/*
 * Types strings into each document type and reads the content back, checking that inserts which
 * would leave invalid text are dropped.
 */
package com.ralveza.gantengtimesheet.ui.util;

import static org.junit.Assert.assertEquals;

import javax.swing.text.Document;

import org.junit.Test;

public class DocumentsTest {

  private static String typed(Document document, String... inputs) throws Exception {
    for(String input : inputs) {
      document.insertString(document.getLength(), input, null);
    }
    return document.getText(0, document.getLength());
  }

  @Test
  public void numberDocumentRefusesTextThatDoesNotParseAsItsType() throws Exception {
    // "2.5x" and "2.5." don't parse as a Double, so those two inserts are refused.
    assertEquals("2.5", typed(new NumberDocument(false, Double.class), "2", ".5", "x", "."));
    assertEquals("14", typed(new NumberDocument(false, Integer.class), "1", "4", ".5", "x"));
  }

  @Test
  public void fixedLengthDocumentRefusesTextPastItsLength() throws Exception {
    // "def" would make six characters and is refused whole rather than cut short, so "d" and "e"
    // still fit.
    assertEquals("abcde", typed(new FixedLengthDocument(5), "abc", "def", "d", "e", "f"));
  }
}
