/*
 * Installs one input method, asks PinYinIMEModule for the list, and checks the id, package,
 * service and first subtype's locale and lang it reports.
 */
package com.rallevio.pinYinIME;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.rallevio.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PinYinIMEModuleTest {
  @Test
  public void getIMEListGivesTheInstalledInputMethods() {
    Host.Context context = new Host.Context();
    Host.installInputMethod(context);
    PinYinIMEModule ime = Host.module(Host.modules(context), PinYinIMEModule.class);
    ReadableArray[] list = new ReadableArray[1];
    ime.getIMEList(args -> list[0] = (ReadableArray) args[0]);
    // Runs the work posted to the UI thread, so list[0] is filled before it is read.
    ShadowLooper.idleMainLooper();
    assertEquals(1, list[0].size());
    ReadableMap method = list[0].getMap(0);
    // The id is the short form that ComponentName.flattenToShortString gives: the package, a
    // slash, then the class name with the package part shortened to a leading dot.
    assertEquals("com.example.pinyin/.PinyinIME", method.getString("id"));
    assertEquals("com.example.pinyin", method.getString("package"));
    assertEquals("com.example.pinyin.PinyinIME", method.getString("service"));
    ReadableMap subtype = method.getArray("subtypes").getMap(0);
    assertEquals("zh_CN", subtype.getString("locale"));
    assertEquals("zh-CN", subtype.getString("lang"));
  }
}
