package com.rallevio.example;

import android.media.MediaMetadataRetriever;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rallevio.RallevioPackage;
import com.rallevio.speechRecognition.PcmToWavUtil;
import com.rallevio.speechRecognition.SpeechRecognitionModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The host's part, as a React Native app on a phone would play it: the app context with its event
 * emitter, the native side of the bridge, the microphone, an input method and the media metadata.
 */
public class Host {
  public static final int BYTES_PER_SECOND = 16000 * 2;

  /** React Native builds these maps in C++; on the JVM the Java-only ones stand in. */
  @Implements(Arguments.class)
  public static class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
      return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
      return new JavaOnlyArray();
    }
  }

  /** PromiseImpl's reject builds its error map in C++; here it is a JavaOnlyMap {code, message}. */
  @Implements(PromiseImpl.class)
  public static class ShadowPromiseImpl {
    @RealObject private PromiseImpl real;

    @Implementation
    protected void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
      Callback reject = ReflectionHelpers.getField(real, "mReject");
      ReflectionHelpers.setField(real, "mResolve", null);
      ReflectionHelpers.setField(real, "mReject", null);
      if (reject != null) {
        reject.invoke(JavaOnlyMap.of("code", code, "message", message));
      }
    }
  }

  /** The app's context: events sent to JavaScript are printed and kept. */
  public static class Context extends ReactApplicationContext {
    public final List<String> events = new CopyOnWriteArrayList<>();

    public Context() {
      super(RuntimeEnvironment.getApplication());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
      // Qualified: inside a ReactContext the simple name is ReactContext's own interface.
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
        System.out.println("  event " + name + " " + data);
        events.add(name + " " + data);
      };
      return (T) emitter;
    }
  }

  /** One of the modules that RallevioPackage created, by its type. */
  public static <T extends NativeModule> T module(List<NativeModule> modules, Class<T> type) {
    for (NativeModule module : modules) {
      if (type.isInstance(module)) {
        return type.cast(module);
      }
    }
    throw new IllegalArgumentException(type.getName());
  }

  /** The host adds RallevioPackage; its UI thread then runs what the modules posted to it. */
  public static List<NativeModule> modules(Context context) {
    List<NativeModule> modules = new RallevioPackage().createNativeModules(context);
    ShadowLooper.idleMainLooper();
    return modules;
  }

  /** The microphone hears the given 16 kHz mono 16-bit PCM in real time, then silence. */
  public static void microphone(byte[] pcm) {
    microphone(pcm, Integer.MAX_VALUE);
  }

  /** As microphone(pcm), giving at most the given bytes a read. */
  public static void microphone(byte[] pcm, int most) {
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      private int position;

      @Override
      public int readInByteArray(byte[] data, int offset, int asked, boolean isBlocking) {
        int size = Math.min(asked, most);
        int n = Math.max(0, Math.min(size, pcm.length - position));
        System.arraycopy(pcm, position, data, offset, n);
        Arrays.fill(data, offset + n, offset + size, (byte) 0);
        position += n;
        try {
          Thread.sleep(size * 1000L / BYTES_PER_SECOND);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return size;
      }
    });
  }

  /** A 440 Hz tone of the given length, as 16 kHz mono 16-bit PCM. */
  public static byte[] tone(double seconds) {
    byte[] pcm = new byte[(int) (seconds * 16000) * 2];
    for (int i = 0; i < pcm.length / 2; i++) {
      short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
      pcm[2 * i] = (byte) sample;
      pcm[2 * i + 1] = (byte) (sample >> 8);
    }
    return pcm;
  }

  /** Writes the 16 kHz mono 16-bit PCM as a WAV file, as the module would. */
  public static File writeWav(File file, byte[] pcm) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(PcmToWavUtil.GetWaveHeader(pcm.length, pcm.length + 36, 16000, 1, 16));
      out.write(pcm);
    }
    return file;
  }

  /** MediaMetadataRetriever learns the WAV's duration from its size. */
  public static void learnDuration(File wav) {
    long ms = (wav.length() - 44) * 1000 / BYTES_PER_SECOND;
    ShadowMediaMetadataRetriever.addMetadata(wav.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
  }

  /** Installs one input method with one subtype. */
  public static void installInputMethod(Context context) {
    InputMethodSubtype subtype = new InputMethodSubtype.InputMethodSubtypeBuilder()
        .setSubtypeLocale("zh_CN").setLanguageTag("zh-CN").build();
    InputMethodInfo info = new InputMethodInfo(
        new InputMethodInfo("com.example.pinyin", "com.example.pinyin.PinyinIME", "PinYin", null),
        Collections.singletonList(subtype));
    InputMethodManager imm = context.getSystemService(InputMethodManager.class);
    ((ShadowInputMethodManager) Shadow.extract(imm))
        .setInputMethodInfoList(Collections.singletonList(info));
  }

  /** init's options: every service's credentials, with serviceType and forReview picking one. */
  public static JavaOnlyMap options(int serviceType, boolean forReview) {
    return JavaOnlyMap.of("serviceType", serviceType, "forReview", forReview,
        "enableSpeechRecognize", true, "appKey", "example", "token", "example-token",
        "expireTime", 2000000000, "timestamp", 1700000000, "userId", "example",
        "signature", "example", "appId", "example", "apiKey", "example", "apiSecret", "example",
        "subscriptionKey", "example", "punc", "1");
  }

  /** startRecognize, the given milliseconds, stopRecognize: what the promise gave. */
  public static String record(SpeechRecognitionModule speech, long millis) throws InterruptedException {
    Outcome outcome = new Outcome();
    speech.startRecognize(outcome.promise);
    Thread.sleep(millis);
    speech.stopRecognize();
    return outcome.await(30);
  }

  /** recognizeFile, with MediaMetadataRetriever knowing the file's duration as a device would. */
  public static String recognizeFile(SpeechRecognitionModule speech, String path) throws InterruptedException {
    if (new File(path).isFile()) {
      learnDuration(new File(path));
    }
    Outcome outcome = new Outcome();
    speech.recognizeFile(path, outcome.promise);
    return outcome.await(60);
  }

  /** What a callback was first called with. */
  public static Object answer(Consumer<Callback> call) {
    Object[] answer = new Object[1];
    call.accept(args -> answer[0] = args[0]);
    return answer[0];
  }

  /**
   * A promise as JavaScript holds it: settled once, then awaited. The answer reaches JavaScript a
   * bridge hop after the native side settled it, as in React Native, so JavaScript's next call
   * never runs before the settling native code has gone on.
   */
  public static class Outcome {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile String text;

    public final PromiseImpl promise = new PromiseImpl(
        args -> settle("resolved " + args[0]),
        args -> settle("rejected " + ((JavaOnlyMap) args[0]).getString("code") + ": "
            + ((JavaOnlyMap) args[0]).getString("message")));

    private void settle(String value) {
      text = value;
      done.countDown();
    }

    /** What the promise gave, or "pending" if it did not settle within the seconds given. */
    public String await(int seconds) throws InterruptedException {
      if (!done.await(seconds, TimeUnit.SECONDS)) {
        return "pending";
      }
      Thread.sleep(100);
      return text;
    }
  }
}
