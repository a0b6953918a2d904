/*
 * Drives SpeechRecognitionModule's bridge methods (init, recording start and stop, file
 * recognition, path queries and destroy). It checks what each call resolves or rejects, the
 * onStatChange events emitted, and the WAV files left under the app's files folder. Answers such
 * as "heard 1760000 bytes." are computed by SpeechServiceStandIn from the audio it received, so
 * the byte counts show how much audio reached the service. A recording ends with state 2, which
 * states() waits for before reading the events.
 */
package com.rallevio.speechRecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.rallevio.example.Host;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** RNSpeechRecognize's jobs, through RallevioPackage's module, against the speech stand-in. */
public class SpeechRecognitionModuleTest extends WithSpeechServices {
  /**
   * Absolute path of the context's files folder; relative wav paths given to the module, with or
   * without a leading slash, resolve under it.
   */
  private String files;

  @Before
  public void setUp() {
    files = context.getFilesDir().getAbsolutePath();
  }

  /**
   * With enableSpeechRecognize off, a recording resolves with {} instead of a recognition answer.
   * A null argument leaves wavFilePath unset, so the recording goes to azureTemp/temp.wav.
   */
  private static JavaOnlyMap withoutRecognition(String wavFilePath) {
    JavaOnlyMap options = Host.options(4, false);
    options.putBoolean("enableSpeechRecognize", false);
    if (wavFilePath != null) {
      options.putString("wavFilePath", wavFilePath);
    }
    return options;
  }

  /** A WAV of the given seconds of tone in the files folder. */
  private File wav(String name, double seconds) throws Exception {
    return Host.writeWav(new File(files, name), Host.tone(seconds));
  }

  /** The onStatChange events, once the recording's last one (state 2) has come. */
  private List<String> states() throws InterruptedException {
    // Polls up to 50 times at 100 ms, about five seconds. If the final event never comes, the list
    // is returned anyway and the caller's assertion fails on it.
    for (int i = 0; i < 50 && !context.events.contains("onStatChange {Stats=2.0}"); i++) {
      Thread.sleep(100);
    }
    // An event reads like onStatChange {Stats=1.0}; cutting the prefix and the closing brace
    // leaves 1.0.
    return context.events.stream().filter(e -> e.startsWith("onStatChange"))
        .map(e -> e.substring("onStatChange {Stats=".length(), e.length() - 1)).collect(Collectors.toList());
  }

  @Test
  public void recordingWithoutRecognitionWritesTheWav() throws Exception {
    speech.init(withoutRecognition("rec/first.wav"));
    // The path set here replaces the one given to init, so first.wav is never written, as asserted
    // below.
    speech.setWavFilePath("/rec/second.wav");
    assertEquals("resolved {}", Host.record(speech, 1500));
    assertEquals(Arrays.asList("1.0", "0.0", "2.0"), states());
    assertFalse(new File(files, "rec/first.wav").exists());
    byte[] wav = Files.readAllBytes(new File(files, "rec/second.wav").toPath());
    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    // More than half a second of audio after the 44-byte header, for a record call given 1500.
    assertTrue(wav.length > 44 + Host.BYTES_PER_SECOND / 2);
    assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
    // RIFF size at offset 4 counts everything after its own 8 bytes, the sample rate sits at
    // offset 24, and the data size at offset 40 counts everything after the 44-byte header.
    assertEquals(wav.length - 8, header.getInt(4));
    assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
    assertEquals(16000, header.getInt(24));
    assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
    assertEquals(wav.length - 44, header.getInt(40));
  }

  @Test
  public void setAutoStopSecEndsTheRecordingByItself() throws Exception {
    speech.init(withoutRecognition(null));
    speech.setAutoStopSec(1);
    Host.Outcome recording = new Host.Outcome();
    speech.startRecognize(recording.promise);
    assertEquals("resolved {}", recording.await(10));
    // WAV length less the 44-byte header is the number of audio bytes.
    long audio = new File((String) Host.answer(speech::getLastWavFilePath)).length() - 44;
    // setAutoStopSec(1) must end the recording after one to one and a half seconds, that is
    // BYTES_PER_SECOND to 1.5 times that many bytes.
    assertTrue(String.valueOf(audio), audio >= Host.BYTES_PER_SECOND && audio <= Host.BYTES_PER_SECOND * 3 / 2);
    assertEquals(Arrays.asList("1.0", "0.0", "2.0"), states());
  }

  @Test
  public void startRecognizeBeforeInitRejectsAndRecordsNothing() throws Exception {
    Host.Outcome recording = new Host.Outcome();
    speech.startRecognize(recording.promise);
    assertEquals("rejected Error: Please init first", recording.await(1));
    // Waits a second so that a recording started in spite of the rejection would show in
    // isRecording, the events or temp.wav.
    Thread.sleep(1000);
    assertEquals(false, Host.answer(speech::getIsRecording));
    assertTrue(context.events.isEmpty());
    // azureTemp/temp.wav is where a recording without a set path lands, as pathAndStateCalls
    // shows.
    assertFalse(new File(files, "azureTemp/temp.wav").exists());
  }

  @Test
  public void recognizeFileCutsLongFilesForRecognitionOnly() throws Exception {
    File wav = wav("long.wav", 60);
    speech.init(Host.options(4, false));
    // With service 4, the 60-second file (1920000 bytes at 32000 per second) is sent in two
    // pieces: 1760000 bytes (55 s), then 160000 bytes (5 s). The answers are joined in that order.
    assertEquals("resolved heard 1760000 bytes.heard 160000 bytes.", Host.recognizeFile(speech, wav.getPath()));
    // The pieces are written to azureTemp with names starting long.wav_, and each must be deleted
    // afterwards.
    assertEquals(0, new File(files, "azureTemp").list((dir, name) -> name.startsWith("long.wav_")).length);
    // With options(7, true), the same file is sent whole, so the answer counts all 1920000 bytes.
    speech.init(Host.options(7, true));
    String whole = Host.recognizeFile(speech, wav.getPath());
    assertTrue(whole, whole.contains(": heard 1920000 bytes."));
  }

  @Test
  public void recognizeFileRejectsBeforeInitAndWithoutAFile() throws Exception {
    wav("short.wav", 0.5);
    // short.wav exists, so this rejection comes only from the missing init.
    assertEquals("rejected Error: Please init first", Host.recognizeFile(speech, "short.wav"));
    speech.init(Host.options(4, false));
    assertEquals("rejected Error: Empty file path", Host.recognizeFile(speech, ""));
    // A file that does not exist is rejected with the same message as an empty path.
    assertEquals("rejected Error: Empty file path", Host.recognizeFile(speech, "missing.wav"));
  }

  @Test
  public void recognizeMultiFileJoinsTheResultsInTheOrderOfThePaths() throws Exception {
    wav("a.wav", 0.5);
    wav("b.wav", 1);
    speech.init(Host.options(4, false));
    Host.Outcome outcome = new Host.Outcome();
    // Null, empty and missing entries are skipped. b.wav (1 s, 32000 bytes) is answered before
    // a.wav (0.5 s, 16000 bytes), so the join follows the order of the paths.
    speech.recognizeMultiFile(JavaOnlyArray.of("/b.wav", null, "", "missing.wav", "a.wav"), outcome.promise);
    assertEquals("resolved heard 32000 bytes.heard 16000 bytes.", outcome.await(30));
    Host.Outcome none = new Host.Outcome();
    // A list with no usable file rejects just like recognizeFile with an empty path.
    speech.recognizeMultiFile(JavaOnlyArray.of("missing.wav"), none.promise);
    assertEquals("rejected Error: Empty file path", none.await(5));
  }

  @Test
  public void stopRecognizeStopsARecordingThatTheServiceHasAnswered() throws Exception {
    JavaOnlyMap options = Host.options(2, false);
    options.putBoolean("useProxy", true);
    // The port is bound only to learn a free number and is released when the block closes, so the
    // proxy connection is refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      options.putString("proxyAddress", "127.0.0.1:" + closed.getLocalPort());
    }
    speech.init(options);
    Host.Outcome recording = new Host.Outcome();
    speech.startRecognize(recording.promise);
    // The refused connection rejects the start promise. stopRecognize must still end the recording
    // and emit the final state 2.
    assertEquals("rejected Error: connect fail", recording.await(10));
    speech.stopRecognize();
    assertEquals(Arrays.asList("1.0", "0.0", "2.0"), states());
    assertEquals(false, Host.answer(speech::getIsRecording));
  }

  @Test
  public void pathAndStateCalls() throws Exception {
    String temp = files + "/azureTemp/temp.wav";
    speech.init(withoutRecognition(null));
    // Before any recording, both the empty-path query and the last-path query give an empty
    // string.
    assertEquals("", Host.answer(cb -> speech.getWavFilePath("", cb)));
    assertEquals("", Host.answer(speech::getLastWavFilePath));
    Host.Outcome recording = new Host.Outcome();
    speech.startRecognize(recording.promise);
    // A second into the recording, isRecording, state 1 and a volume above zero must all be
    // visible.
    Thread.sleep(1000);
    assertEquals(true, Host.answer(speech::getIsRecording));
    assertEquals(1, Host.answer(speech::getCurrentState));
    assertTrue((Double) Host.answer(speech::getCurrentVolume) > 0);
    speech.stopRecognize();
    assertEquals("resolved {}", recording.await(10));
    // Waits for the final state event so the state and volume read next are settled.
    states();
    assertEquals(false, Host.answer(speech::getIsRecording));
    assertEquals(2, Host.answer(speech::getCurrentState));
    assertEquals(0.0, Host.answer(speech::getCurrentVolume));

    // An empty path, the absolute path and the path relative to the files folder all find the last
    // recording.
    assertEquals(true, Host.answer(cb -> speech.getHasWavFile("", cb)));
    assertEquals(true, Host.answer(cb -> speech.getHasWavFile(temp, cb)));
    assertEquals(true, Host.answer(cb -> speech.getHasWavFile("azureTemp/temp.wav", cb)));
    assertEquals(false, Host.answer(cb -> speech.getHasWavFile("/missing.wav", cb)));
    assertEquals(temp, Host.answer(cb -> speech.getWavFilePath("/azureTemp/temp.wav", cb)));
    // For a missing file, getWavFilePath falls back to the last recording. getWavFilePathNoCheck
    // just joins the name to the files folder and falls back only for an empty name.
    assertEquals(temp, Host.answer(cb -> speech.getWavFilePath("missing.wav", cb)));
    assertEquals(files + "/missing.wav", Host.answer(cb -> speech.getWavFilePathNoCheck("missing.wav", cb)));
    assertEquals(temp, Host.answer(cb -> speech.getWavFilePathNoCheck("", cb)));
    assertEquals(temp, Host.answer(speech::getLastWavFilePath));
    // Setting a new path clears the last recording's path.
    speech.setWavFilePath("other.wav");
    assertEquals("", Host.answer(speech::getLastWavFilePath));
  }

  @Test
  public void setReferenceTextReachesTheScoringService() throws Exception {
    File wav = wav("read.wav", 0.5);
    speech.init(Host.options(7, true));
    // The reference text must come back inside service 7's answer, next to the byte count.
    speech.setReferenceText("good morning");
    String answer = Host.recognizeFile(speech, wav.getPath());
    assertTrue(answer, answer.contains("read 'good morning': heard 16000 bytes."));
  }

  @Test
  public void destroyReleasesTheServiceAndALaterInitWorks() throws Exception {
    speech.init(withoutRecognition(null));
    Host.Outcome ended = new Host.Outcome();
    speech.startRecognize(ended.promise);
    Thread.sleep(1000);
    // Calling destroy during a recording ends it and resolves the start promise with {}.
    speech.destroy();
    assertEquals("resolved {}", ended.await(10));
    speech.init(Host.options(2, false));
    assertTrue(Host.record(speech, 1000).startsWith("resolved heard "));
    speech.destroy();
    // After another destroy, init with a third service must work. Its answer's byte count must
    // equal the audio size of the new WAV.
    speech.init(Host.options(4, false));
    String answer = Host.record(speech, 1000);
    long audio = new File((String) Host.answer(speech::getLastWavFilePath)).length() - 44;
    assertEquals("resolved heard " + audio + " bytes.", answer);
  }
}
