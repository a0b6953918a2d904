/*
 * Hands React Native the three native modules, all built on the one application context the host
 * passes in, and no view managers. The host calls both methods when it adds the package.
 */
package com.rallevio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.rallevio.fileUtils.FileUtilsModule;
import com.rallevio.pinYinIME.PinYinIMEModule;
import com.rallevio.speechRecognition.SpeechRecognitionModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers RNSpeechRecognize, RNFileUtils and RNPinYinIME with the app's React Native host.
 */
public class RallevioPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
        new SpeechRecognitionModule(reactContext),
        new FileUtilsModule(reactContext),
        new PinYinIMEModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Empty because none of the modules draws a view.
    return Collections.emptyList();
  }
}
