/*
 * Exposes a JavaScript module named RNFileUtils with one synchronous check of whether a filesystem
 * path exists, answered as a map whose "result" key holds the boolean.
 */
package com.rallevio.fileUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

public class FileUtilsModule extends ReactContextBaseJavaModule {

  private static final String TAG = "FileUtilsModule";

  public static final String REACT_CLASS = "RNFileUtils";

  private ReactApplicationContext mReactContext = null;

  public FileUtilsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mReactContext = reactContext;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }


  /**
   * Blocking synchronous means the JavaScript caller gets the map as the return value, not through
   * a promise or callback.
   */
  @ReactMethod(isBlockingSynchronousMethod=true)
  public WritableMap exists(String path) {
    WritableMap wm = Arguments.createMap();

    // Any exception, such as the NullPointerException from a null path, yields result false, the
    // same answer as a missing file.
    try {
      File file = new File(path);
      boolean exists = file.exists();
      wm.putBoolean("result", exists);
    } catch (Exception e) {
      e.printStackTrace();
      wm.putBoolean("result", false);
    }

    return wm;
  }
}
