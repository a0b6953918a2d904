/*
 * Runs each recognition and scoring service through one recording and one recognizeFile of the
 * resulting WAV. Both answers must carry the audio byte count of that WAV, as SpeechServiceStandIn
 * computes it. The recognizes helper does both steps. Further tests cover the proxy path, a
 * microphone given a read size, an error answer, and several XunFei ASR sessions in a row on one
 * init.
 */
package com.rallevio.speechRecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.rallevio.example.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Each service, through RallevioPackage's module and the stand-in: a recording with recognition on,
 * then recognizeFile on the recorded WAV, both answered from the audio that the WAV holds.
 */
public class SpeechServicesTest extends WithSpeechServices {
  /** Records, then recognizes the file; expected is the answer's text for N bytes of audio. */
  private void recognizes(JavaOnlyMap options, String expected) throws Exception {
    speech.init(options);
    // Set for every service; only the scoring services put it in their answer.
    speech.setReferenceText("hello world");
    String recording = Host.record(speech, 1500);
    String path = (String) Host.answer(speech::getLastWavFilePath);
    // Fills %d with the WAV size less its 44-byte header; for example, a 48044-byte file expects
    // "heard 48000 bytes.".
    String heard = String.format(expected, new File(path).length() - 44);
    // Checks containment rather than equality, so answers that embed the text among other content
    // still pass.
    assertTrue(recording, recording.startsWith("resolved ") && recording.contains(heard));
    String file = Host.recognizeFile(speech, path);
    assertTrue(file, file.startsWith("resolved ") && file.contains(heard));
  }

  @Test
  public void aliYunIat() throws Exception {
    recognizes(Host.options(4, false), "resolved heard %d bytes.");
  }

  @Test
  public void aliYunIntIat() throws Exception {
    recognizes(Host.options(5, false), "resolved heard %d bytes.");
  }

  @Test
  public void azureIat() throws Exception {
    recognizes(Host.options(6, false), "resolved heard %d bytes.");
  }

  @Test
  public void xunFeiAsr() throws Exception {
    recognizes(Host.options(2, false), "resolved heard %d bytes.");
  }

  @Test
  public void xunFeiIat() throws Exception {
    recognizes(Host.options(3, false), "resolved heard %d bytes.");
  }

  @Test
  public void azureReview() throws Exception {
    recognizes(Host.options(0, true), "read 'hello world': heard %d bytes.");
  }

  @Test
  public void xunFeiReview() throws Exception {
    recognizes(Host.options(1, true), "resolved read 'hello world': heard %d bytes.");
  }

  @Test
  public void singSoundReview() throws Exception {
    recognizes(Host.options(7, true), "read 'hello world': heard %d bytes.");
  }

  @Test
  public void httpAndWebSocketServicesThroughTheProxy() throws Exception {
    // Covers both HTTP and WebSocket services; type 3 goes over ws.
    for (int serviceType : new int[] {6, 3, 5}) {
      int before = standIn.proxiedRequests();
      JavaOnlyMap options = Host.options(serviceType, false);
      options.putBoolean("useProxy", true);
      options.putString("proxyAddress", standIn.proxyAddress());
      recognizes(options, "resolved heard %d bytes.");
      // The recording's stream and the file's request.
      assertEquals(before + 2, standIn.proxiedRequests());
    }
  }

  @Test
  public void xunFeiAsrSendsOnlyWhatTheMicrophoneRead() throws Exception {
    // One second of tone with 1280 as the second argument. The expected count still comes from the
    // WAV, so what the service received must equal what was written.
    Host.microphone(Host.tone(1), 1280);
    recognizes(Host.options(2, false), "resolved heard %d bytes.");
  }

  @Test
  public void xunFeiIatReportsTheServiceError() throws Exception {
    speech.init(Host.options(3, false));
    // A WAV with no audio after its header, so the service counts zero bytes and answers with code
    // 10163.
    File empty = Host.writeWav(new File(RuntimeEnvironment.getApplication().getFilesDir(), "empty.wav"), new byte[0]);
    String answer = Host.recognizeFile(speech, empty.getPath());
    // The rejection carries the service's code, message and session id.
    assertTrue(answer, answer.startsWith("rejected Error: code=>10163 error=>no audio sid="));
  }

  @Test
  public void xunFeiAsrAnswersEverySession() throws Exception {
    JavaOnlyMap options = Host.options(2, false);
    options.putString("wavFilePath", "first.wav");
    speech.init(options);
    // Three recordings and one file recognition run in a row on one init. Each answer must match
    // its own WAV, so a result left over from an earlier session would fail.
    String answer = Host.record(speech, 1000);
    String firstWav = (String) Host.answer(speech::getLastWavFilePath);
    assertEquals(heard(firstWav), answer);
    speech.setWavFilePath("second.wav");
    answer = Host.record(speech, 2000);
    assertEquals(heard((String) Host.answer(speech::getLastWavFilePath)), answer);
    assertEquals(heard(firstWav), Host.recognizeFile(speech, firstWav));
    answer = Host.record(speech, 1000);
    assertEquals(heard((String) Host.answer(speech::getLastWavFilePath)), answer);
  }

  /**
   * Expected answer for a WAV; for example, a 32044-byte file gives "resolved heard 32000 bytes.".
   */
  private static String heard(String wav) {
    return "resolved heard " + (new File(wav).length() - 44) + " bytes.";
  }
}
