/*
 * Base class for the module tests. One SpeechServiceStandIn is started before a test class and
 * stopped after it, shared through a static field. Before each test, the microphone is set to one
 * second of tone, and a fresh Host.Context is created to collect the emitted events. A fresh
 * SpeechRecognitionModule is then built from that context.
 */
package com.rallevio.speechRecognition;

import com.rallevio.example.Host;
import com.rallevio.stubs.SpeechServiceStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RallevioPackage's RNSpeechRecognize for each test; the speech stand-in once for the class. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithSpeechServices {
  protected static SpeechServiceStandIn standIn;
  protected Host.Context context;
  protected SpeechRecognitionModule speech;

  @BeforeClass
  public static void startStandIn() throws Exception {
    standIn = SpeechServiceStandIn.start();
  }

  @AfterClass
  public static void stopStandIn() throws Exception {
    standIn.stop();
  }

  @Before
  public void createModule() {
    Host.microphone(Host.tone(1));
    context = new Host.Context();
    speech = Host.module(Host.modules(context), SpeechRecognitionModule.class);
  }
}
