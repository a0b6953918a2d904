/*
 * Checks PcmToWavUtil's 44-byte header for 16 kHz mono 16-bit, and its cut of a WAV to a range of
 * whole seconds. cut gets files written by Host.writeWav, whose duration Host.learnDuration
 * registers. The tests read each piece back to check its size, its header fields and its first and
 * last samples.
 */
package com.rallevio.speechRecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallevio.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PcmToWavUtilTest {
  @Test
  public void headerOf16kMono16Bit() {
    ByteBuffer expected = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // Worked numbers: 32000 bytes of data, RIFF size 32036 = data + 36, byte rate 16000 × 2 =
    // 32000, block align 2.
    expected.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(32036)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(32000);
    assertArrayEquals(expected.array(), PcmToWavUtil.GetWaveHeader(32000, 32036, 16000, 1, 16));
  }

  @Test
  public void cutKeepsTheWholeSecondsAskedFor() throws Exception {
    // Ten seconds whose bytes hold the number of their second.
    byte[] pcm = new byte[10 * Host.BYTES_PER_SECOND];
    for (int i = 0; i < pcm.length; i++) {
      pcm[i] = (byte) (i / Host.BYTES_PER_SECOND);
    }
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    File wav = Host.writeWav(new File(dir, "ten.wav"), pcm);
    Host.learnDuration(wav);
    String piece = new File(dir, "piece.wav").getPath();

    // Seconds 2 up to 5, end excluded: 3 × 32000 bytes after the header, with first byte 2 and
    // last byte 4.
    assertTrue(PcmToWavUtil.cut(wav, piece, 2, 5));
    byte[] cut = Files.readAllBytes(new File(piece).toPath());
    ByteBuffer header = ByteBuffer.wrap(cut).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(44 + 3 * Host.BYTES_PER_SECOND, cut.length);
    // Offset 4 holds the RIFF size, file length minus 8. Offset 40 holds the data size, and offset
    // 24 the sample rate.
    assertEquals(cut.length - 8, header.getInt(4));
    assertEquals(cut.length - 44, header.getInt(40));
    assertEquals(16000, header.getInt(24));
    assertEquals(Arrays.asList((byte) 2, (byte) 4), Arrays.asList(cut[44], cut[cut.length - 1]));

    // Refused here: an empty range, a negative start, an end past the ten seconds, a .pcm target
    // and a missing source.
    assertFalse(PcmToWavUtil.cut(wav, piece, 5, 5));
    assertFalse(PcmToWavUtil.cut(wav, piece, -1, 3));
    assertFalse(PcmToWavUtil.cut(wav, piece, 8, 11));
    assertFalse(PcmToWavUtil.cut(wav, new File(dir, "piece.pcm").getPath(), 2, 5));
    assertFalse(PcmToWavUtil.cut(new File(dir, "missing.wav"), piece, 2, 5));

    // Three seconds and 4 bytes: 32001 bytes a second, cut back to whole samples of 11 22.
    byte[] samples = new byte[3 * Host.BYTES_PER_SECOND + 4];
    for (int i = 0; i < samples.length; i += 2) {
      samples[i] = 0x11;
      samples[i + 1] = 0x22;
    }
    File odd = Host.writeWav(new File(dir, "odd.wav"), samples);
    Host.learnDuration(odd);
    assertTrue(PcmToWavUtil.cut(odd, piece, 1, 2));
    cut = Files.readAllBytes(new File(piece).toPath());
    assertEquals(Arrays.asList((byte) 0x11, (byte) 0x22), Arrays.asList(cut[44], cut[45]));
  }
}
