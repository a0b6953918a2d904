/*
 * Sends 16 kHz 16-bit mono audio to the XunFei dictation WebSocket and reports the joined text
 * through an IRecognitionCallback. Recognize streams a whole WAV file on a new thread. The
 * streaming path is BeforeSendVoiceData, then SendVoiceData for each chunk, then
 * AfterSendVoiceData. These three share the open socket, the next frame's status and an error flag
 * in fields, so an instance streams one recording at a time. If streaming failed,
 * AfterSendVoiceData recognizes the saved file instead, with the reference text and callback kept
 * from BeforeSendVoiceData.
 */
package com.rallevio.speechRecognition.Service;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReadableMap;
import com.rallevio.speechRecognition.Service.XunFeiSpeechRecognitionService.ParamBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 讯飞语音听写 (IAT, WebSocket API v2). Every recording and every file gets its own socket, and
 * each socket its own listener, which joins the words of the results it receives.
 */
public class XunFeiIATSpeechRecognitionService implements ISpeechRecognitionService {
  private static final String TAG = "RNSpeechRecognize XFIAT";

  /**
   * These are the values of data.status. The server also marks its final result with status 2,
   * which IATListener checks.
   */
  public static final int StatusFirstFrame = 0;
  public static final int StatusContinueFrame = 1;
  public static final int StatusLastFrame = 2;
  private static final String hostUrl = "wss://iat-api.xfyun.cn/v2/iat";
  private String appId = "";
  private String apiSecret = "";
  private String apiKey = "";
  private boolean useProxy = false;
  private String proxyAddress = "";
  /**
   * Set when the socket could not be opened or a send threw. It is cleared only by
   * BeforeSendVoiceData.
   */
  private boolean streamSendingError = false;
  /**
   * Kept so that the file fallback in AfterSendVoiceData reports to the same caller as the stream.
   */
  private String tmpReferenceText = null;
  private IRecognitionCallback tmpCallback = null;
  private WebSocket tmpSocket = null;
  /**
   * Status of the next streamed frame: StatusFirstFrame until a send goes through, then
   * StatusContinueFrame.
   */
  private int streamStatus = StatusFirstFrame;

  /**
   * config must hold appId, apiSecret and apiKey. The two proxy keys are optional and keep their
   * defaults when absent.
   */
  XunFeiIATSpeechRecognitionService(ReadableMap config) {
    this.appId = config.getString("appId");
    this.apiSecret = config.getString("apiSecret");
    this.apiKey = config.getString("apiKey");
    if (config.hasKey("useProxy")) {
      this.useProxy = config.getBoolean("useProxy");
    }
    if (config.hasKey("proxyAddress")) {
      this.proxyAddress = config.getString("proxyAddress");
    }
  }

  /**
   * Sends the audio after the 44-byte WAV header in 1280-byte frames (40 ms of 16 kHz 16-bit
   * mono) 40 ms apart, on a thread of its own.
   */
  @Override
  public void Recognize(String referenceText, File wavFile, IRecognitionCallback callback) {
    new Thread(() -> {
      try (FileInputStream fs = new FileInputStream(wavFile)) {
        // The socket is requested before any frame is built, and OkHttp queues sent frames while
        // it connects.
        WebSocket socket = openSocket(callback);
        //忽略wav头
        fs.skip(44);
        byte[] buffer = new byte[1280];
        int status = StatusFirstFrame;
        int len;
        while ((len = fs.read(buffer)) != -1) {
          // Only the first len bytes are encoded. A short last read of, say, 600 bytes sends those
          // 600 and not stale bytes left from the previous frame.
          socket.send(frame(status, buffer, 0, len));
          status = StatusContinueFrame;
          Thread.sleep(40);
        }
        // The buffer and the length 0 are not used here, because frame builds the last frame with
        // empty audio.
        socket.send(frame(StatusLastFrame, buffer, 0, 0));
        Log.i(TAG, "all data is send");
      } catch (Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
        // Failures to open or send reach the callback here. Errors the server reports come through
        // IATListener instead.
        callback.onFailure("Error", e.getMessage());
      }
    }).start();
  }

  @Override
  public void BeforeSendVoiceData(String referenceText, IRecognitionCallback callback) {
    this.tmpReferenceText = referenceText;
    this.tmpCallback = callback;
    this.streamSendingError = false;
    this.streamStatus = StatusFirstFrame;
    try {
      this.tmpSocket = openSocket(callback);
    } catch (Exception e) {
      // Reported once, by the file fallback in AfterSendVoiceData.
      this.streamSendingError = true;
      Log.e(TAG, String.valueOf(e.getMessage()));
    }
  }

  @Override
  public void SendVoiceData(byte[] data, int offset, int length) throws IOException {
    // After a send error the rest of the recording is dropped, and AfterSendVoiceData falls back
    // to the file.
    if (!this.streamSendingError) {
      try {
        // The status moves to continue only after a send that did not throw. After any throw, the
        // flag stops all further sends.
        this.tmpSocket.send(frame(this.streamStatus, data, offset, length));
        this.streamStatus = StatusContinueFrame;
      } catch (Exception e) {
        this.streamSendingError = true;
        Log.e(TAG, "SendVoiceData Error:" + e.getMessage());
      }
    }
  }

  @Override
  public void AfterSendVoiceData(File wavFile) throws IOException {
    if (!this.streamSendingError) {
      // This frame tells the server the audio is over; the text then arrives at the listener, not
      // here.
      this.tmpSocket.send(frame(StatusLastFrame, null, 0, 0));
    } else {
      //网络流模式出错，改用文件识别
      this.Recognize(this.tmpReferenceText, wavFile, this.tmpCallback);
    }
  }

  @Override
  public boolean NeedSendWavHeaderInNetworkStream() {
    // Frames declare raw audio/L16 data, so streamed chunks carry no WAV header, just as Recognize
    // skips it in files.
    return false;
  }

  @Override
  public boolean IsErrorWhenSendingStream() {
    return this.streamSendingError;
  }

  @Override
  public void destroy() {
    // Closes only the streaming socket. Sockets opened by Recognize are closed by their listener
    // on the final result or on an error code.
    if (this.tmpSocket != null) {
      this.tmpSocket.close(1000, null);
      this.tmpSocket = null;
    }
  }

  /**
   * The first frame carries common and business, the last one only status 2 and no audio.
   */
  private String frame(int status, byte[] audio, int offset, int length) {
    ParamBuilder data = new ParamBuilder().add("status", status);
    if (status == StatusLastFrame) {
      // For the last frame, data holds only the status and an empty audio string, wrapped as
      // {data: ...}; audio, offset and length are not read.
      return new ParamBuilder().add("data", data.add("audio", "")).toString();
    }
    data.add("format", "audio/L16;rate=16000")
      .add("encoding", "raw")
      .add("audio", Base64.encodeToString(audio, offset, length, Base64.NO_WRAP));
    ParamBuilder frame = new ParamBuilder();
    if (status == StatusFirstFrame) {
      frame.add("common", new ParamBuilder().add("app_id", appId))
        .add("business", new ParamBuilder()
          .add("language", "zh_cn")
          .add("domain", "iat")
          .add("accent", "mandarin"));
    }
    return frame.add("data", data).toString();
  }

  private WebSocket openSocket(IRecognitionCallback callback) throws Exception {
    // getAuthUrl signs the host URL with apiKey and apiSecret. GetUrl then gets 3, XunFeiIAT's
    // ServiceType number, and the proxy settings.
    String url = XunFeiSpeechRecognitionService.getAuthUrl(hostUrl, apiKey, apiSecret);
    url = DynamicServiceHelper.GetUrl(url, 3, this.useProxy, this.proxyAddress);
    OkHttpClient client = new OkHttpClient.Builder().build();
    Request request = new Request.Builder().url(url).build();
    return client.newWebSocket(request, new IATListener(callback));
  }

  private static class IATListener extends WebSocketListener {
    private final IRecognitionCallback callback;
    /**
     * Each listener belongs to one socket, so words from different recordings never mix.
     */
    private final StringBuilder text = new StringBuilder();

    IATListener(IRecognitionCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
      // response is null when no HTTP answer came, as with a refused connection; the message is
      // then connect fail.
      callback.onFailure("Error", (response != null) ? response.message() : "connect fail");
    }

    @Override
    public void onMessage(WebSocket webSocket, String message) {
      JSONObject resp = JSON.parseObject(message);
      // Any non-zero code ends recognition: code, message and sid go to onFailure, and the socket
      // is closed.
      if (resp.getIntValue("code") != 0) {
        String msg = "code=>" + resp.getIntValue("code") + " error=>" + resp.getString("message") + " sid=" + resp.getString("sid");
        Log.i(TAG, msg);
        callback.onFailure("Error", msg);
        webSocket.close(1000, null);
        return;
      }
      JSONObject data = resp.getJSONObject("data");
      // A message without data adds no words and is not the final one.
      if (data == null) {
        return;
      }
      JSONObject result = data.getJSONObject("result");
      JSONArray ws = (result != null) ? result.getJSONArray("ws") : null;
      // ws lists words, each with candidates in cw, and every candidate's w is appended. For
      // example, [{cw:[{w:"你"}]},{cw:[{w:"好"}]}] adds 你好.
      for (int i = 0; ws != null && i < ws.size(); i++) {
        JSONArray cw = ws.getJSONObject(i).getJSONArray("cw");
        for (int j = 0; j < cw.size(); j++) {
          text.append(cw.getJSONObject(j).getString("w"));
        }
      }
      // Only at data.status 2 is the joined text reported, once, and the socket closed.
      if (data.getIntValue("status") == StatusLastFrame) {
        Log.i(TAG, "sid:" + resp.getString("sid") + " 最终识别结果" + text);
        callback.onSuccess("", text.toString());
        webSocket.close(1000, null);
      }
    }
  }
}
