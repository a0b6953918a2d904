/*
 * Drives the package's three modules through Host the way the app's JavaScript would, and prints
 * each result. Microphone audio and an input method are installed before the modules are created.
 * The run then checks file existence and the input method list. For each row of SERVICES it calls
 * init, records for two seconds, recognizes the saved WAV and calls destroy.
 */
package com.rallevio.example;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.rallevio.fileUtils.FileUtilsModule;
import com.rallevio.pinYinIME.PinYinIMEModule;
import com.rallevio.speechRecognition.SpeechRecognitionModule;
import com.rallevio.stubs.SpeechServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The host app's part, run by `mvn test -Dtest=ExampleApp` (-Dwav=FILE plays a 16 kHz mono 16-bit
 * WAV into the microphone, else one second of a tone): it calls the three modules as the app's
 * JavaScript would, against the speech-services stand-in, and prints what each call gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
  /**
   * Each row holds serviceType, forReview and a printed label. The numbers follow ServiceType when
   * forReview is false and ReviewServiceType when it is true.
   */
  private static final Object[][] SERVICES = {
      {4, false, "AliYunIAT"}, {5, false, "AliYunIntIAT"}, {6, false, "AzureIAT"},
      {2, false, "XunFeiASR"}, {3, false, "XunFeiIAT"},
      {0, true, "Azure (review)"}, {1, true, "XunFei (review)"}, {7, true, "SingSound (review)"}};

  @Test
  public void run() throws Exception {
    String wav = System.getProperty("wav");
    // A given file's first 44 bytes, its WAV header, are dropped so the microphone hears only
    // samples. Without -Dwav it hears one second of tone, then silence.
    byte[] pcm = wav == null ? Host.tone(1)
        : Arrays.copyOfRange(Files.readAllBytes(new File(wav).toPath()), 44, (int) new File(wav).length());
    Host.microphone(pcm);
    Host.Context context = new Host.Context();
    Host.installInputMethod(context);
    List<NativeModule> modules = Host.modules(context);
    // Started before any module call and stopped in finally, so it ends even when a call throws.
    SpeechServiceStandIn standIn = SpeechServiceStandIn.start();
    try {
      FileUtilsModule files = Host.module(modules, FileUtilsModule.class);
      String existing = context.getFilesDir().getAbsolutePath();
      System.out.println("RNFileUtils.exists(" + existing + ") = " + files.exists(existing));
      System.out.println("RNFileUtils.exists(/no/such/file) = " + files.exists("/no/such/file"));
      Host.module(modules, PinYinIMEModule.class)
          .getIMEList(args -> System.out.println("RNPinYinIME.getIMEList() = " + args[0]));
      ShadowLooper.idleMainLooper(); // the UI thread runs what was posted to it

      SpeechRecognitionModule speech = Host.module(modules, SpeechRecognitionModule.class);
      for (Object[] service : SERVICES) {
        System.out.println(service[2] + " (serviceType " + service[0] + ", forReview " + service[1] + ")");
        JavaOnlyMap options = Host.options((Integer) service[0], (Boolean) service[1]);
        options.putString("wavFilePath", "example/record.wav");
        speech.init(options);
        speech.setReferenceText("hello world");
        System.out.println("  startRecognize ... stopRecognize: " + Host.record(speech, 2000));
        // Host.answer keeps the first argument the callback gets, the path that recognizeFile is
        // then given.
        String path = (String) Host.answer(speech::getLastWavFilePath);
        System.out.println("  recognizeFile(" + path + ", " + new File(path).length() + " bytes): "
            + Host.recognizeFile(speech, path));
        speech.destroy();
      }
    } finally {
      standIn.stop();
    }
  }
}
