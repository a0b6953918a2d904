/*
 * Exposes a JavaScript module named RNPinYinIME that lists the installed input methods. getIMEList
 * queries InputMethodManager on the UI thread and builds an array with one map per input method,
 * holding id, package, service and a subtypes array of locale/lang maps. It hands that array to
 * the callback as the sole argument.
 */
package com.rallevio.pinYinIME;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class PinYinIMEModule extends ReactContextBaseJavaModule {

  private static final String TAG = "PinYinIMEModule";

  public static final String REACT_CLASS = "RNPinYinIME";

  private ReactApplicationContext mReactContext = null;

  public PinYinIMEModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mReactContext = reactContext;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @ReactMethod
  public void getIMEList(final Callback callbackFn) {
    // With a null callback nothing is scheduled and no result is produced.
    if (callbackFn != null) {
      UiThreadUtil.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          WritableArray result = Arguments.createArray();
          // If the query or a later step throws, the entries built so far are kept, and the
          // callback still receives the partial or empty array.
          try {
            InputMethodManager imm =
                    (InputMethodManager) mReactContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            for (InputMethodInfo method : imm.getInputMethodList()) {
              WritableMap obj = Arguments.createMap();

              obj.putString("id", method.getId());
              obj.putString("package", method.getPackageName());
              obj.putString("service", method.getServiceName());
              WritableArray subtypes = Arguments.createArray();
              int count = method.getSubtypeCount();
              for (int i = 0; i < count; ++i) {
                WritableMap st = Arguments.createMap();
                InputMethodSubtype t = method.getSubtypeAt(i);
                String locale, lang;
                // Each getter is guarded separately with Throwable, because getLanguageTag exists
                // only from API 24 and older platforms throw NoSuchMethodError, an Error rather
                // than an Exception. A failing field becomes "" so the subtype entry is still
                // pushed.
                try {
                  locale = t.getLocale();
                } catch (Throwable e) {
                  e.printStackTrace();
                  locale = "";
                }
                try {
                  lang = t.getLanguageTag();
                } catch (Throwable e) {
                  e.printStackTrace();
                  lang = "";
                }
                st.putString("locale", locale);
                st.putString("lang", lang);
                subtypes.pushMap(st);
              }
              obj.putArray("subtypes", subtypes);

              result.pushMap(obj);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          // Runs once per getIMEList call that has a non-null callback, on the UI thread, after
          // the loop or after an exception.
          callbackFn.invoke(result);
        }
      });
    }

  }

}
