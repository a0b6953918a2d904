/*
 * Checks that XunFeiASRSpeechRecognitionService.getContent joins every w under
 * cn.st.rt[].ws[].cw[] in document order, and returns the raw message when rt is missing.
 */
package com.rallevio.speechRecognition.Service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XunFeiASRSpeechRecognitionServiceTest {
  @Test
  public void getContentJoinsTheWordsInOrder() {
    // The first rt entry has two ws entries (a and b, then c), and the second has d, so the joined
    // result is abcd.
    String message = "{\"cn\":{\"st\":{\"rt\":[{\"ws\":[{\"cw\":[{\"w\":\"a\"},{\"w\":\"b\"}]},{\"cw\":[{\"w\":\"c\"}]}]},"
        + "{\"ws\":[{\"cw\":[{\"w\":\"d\"}]}]}],\"type\":\"0\"}}}";
    assertEquals("abcd", XunFeiASRSpeechRecognitionService.getContent(message));
  }

  @Test
  public void getContentGivesTheMessageBackWhenALevelIsMissing() {
    String message = "{\"cn\":{\"st\":{\"type\":\"0\"}}}";
    assertEquals(message, XunFeiASRSpeechRecognitionService.getContent(message));
  }
}
