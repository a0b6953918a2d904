/*
 * Checks that RNFileUtils.exists puts true in result for the app's files directory, and false for
 * a missing path and for null.
 */
package com.rallevio.fileUtils;

import static org.junit.Assert.assertEquals;

import com.rallevio.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsModuleTest {
  @Test
  public void existsTellsWhetherTheFileIsThere() {
    Host.Context context = new Host.Context();
    FileUtilsModule files = Host.module(Host.modules(context), FileUtilsModule.class);
    assertEquals(true, files.exists(context.getFilesDir().getAbsolutePath()).getBoolean("result"));
    assertEquals(false, files.exists("/no/such/file").getBoolean("result"));
    // null counts as absent instead of throwing.
    assertEquals(false, files.exists(null).getBoolean("result"));
  }
}
