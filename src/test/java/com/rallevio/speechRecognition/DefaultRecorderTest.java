/*
 * Checks that DefaultRecorder, started again right after a stop, calls onPre and onPost in strict
 * pairs, so the second recording's onPre comes only after the first one's onPost. The microphone
 * plays one second of tone and each recording lasts half a second. The final second of sleep lets
 * the last onPost arrive before the list is compared.
 */
package com.rallevio.speechRecognition;

import static org.junit.Assert.assertEquals;

import com.rallevio.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DefaultRecorderTest {
  @Test
  public void aStartRightAfterAStopWaitsForTheLastRecordingToEnd() throws Exception {
    Host.microphone(Host.tone(1));
    List<String> calls = new CopyOnWriteArrayList<>();
    DefaultRecorder recorder = new DefaultRecorder(new RecorderCallbackWithStatus() {
      @Override
      public void onPre() {
        calls.add("pre");
      }

      @Override
      public void onPost() {
        calls.add("post");
      }

      @Override
      public void onVoiceData(byte[] data, int size) {
      }

      @Override
      public void onVoiceVolume(int volume) {
      }
    });
    recorder.start();
    Thread.sleep(500);
    recorder.stop();
    recorder.start();
    Thread.sleep(500);
    recorder.stop();
    Thread.sleep(1000);
    assertEquals(Arrays.asList("pre", "post", "pre", "post"), calls);
  }
}
