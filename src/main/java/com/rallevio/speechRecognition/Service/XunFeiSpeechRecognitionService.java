/*
 * Scores spoken audio against a reference text over a signed WebSocket, in either a streaming mode
 * or a WAV-file mode. Both modes open or reuse the socket, queue an authentication frame holding
 * the reference text, then queue base64 audio frames built as JSON. A timer drains that queue one
 * message every 40 ms, but only while a socket exists and is marked open. Streaming needs
 * BeforeSendVoiceData, then repeated SendVoiceData, then AfterSendVoiceData, which queues the end
 * frame or, after a send error, reruns in file mode with the saved reference text and callback.
 * The listener methods report a non-zero server code as a failure and pass the decoded UTF-8
 * result of the final reply to the callback.
 */
package com.rallevio.speechRecognition.Service;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 讯飞语音识别实现
 */
public class XunFeiSpeechRecognitionService extends WebSocketListener implements ISpeechRecognitionService {
  private static final String TAG = "RNSpeechRecognize XFei";

  /**
   * Values of data.status in outgoing frames; onMessage compares the reply status with
   * StatusLastFrame to find the final result. Only the auth frame carries StatusFirstFrame, and
   * every audio frame, even the first, carries StatusContinueFrame.
   */
  public static final int StatusFirstFrame = 0;
  public static final int StatusContinueFrame = 1;
  public static final int StatusLastFrame = 2;
  /**
   * Signed by getAuthUrl before each new connection; sub, ent and category go into the business
   * block of every auth frame.
   */
  private static final String hostUrl = "wss://ise-api.xfyun.cn/v2/open-ise";
  private static final String sub = "ise";
  private static final String ent = "cn_vip";
  private static final String category = "read_sentence";
  private String appId = "";
  private String apiSecret = "";
  private String apiKey = "";
  private boolean useProxy = false;
  private String proxyAddress = "";
  private boolean streamSendingError = false;
  private boolean isInRealTimeMode=true;
  /**
   * Gate for the timer: starts true, set true by onOpen, and set false when the current socket
   * closes or fails.
   */
  private volatile boolean wsOpened = true;
  /**
   * FIFO of serialized JSON frames shared by caller threads, the file reader thread and the timer
   * thread, so offer and poll run concurrently.
   */
  private volatile Queue<String> buffer = new ConcurrentLinkedQueue<String>();
  /**
   * Saved by BeforeSendVoiceData so AfterSendVoiceData can rerun the session in file mode.
   */
  private String tmpReferenceText = null;
  private IRecognitionCallback tmpCallback = null;
  /**
   * Null means the next initWebSocket opens a new connection.
   */
  private WebSocket tmpSocket = null;
  private volatile boolean isRecording = false;
  /**
   * Only zero versus nonzero matters: it picks aus 1 for the first streamed chunk and 2 after.
   */
  private int currentAudioChunk = 0;

  private Timer recordTimer;
  private TimerTask recordTimerTask;

  /**
   * Reads appId, apiSecret and apiKey from the config map plus optional proxy settings, then
   * starts the drain timer that runs until destroy.
   */
  XunFeiSpeechRecognitionService(ReadableMap config) {
    this.appId = config.getString("appId");
    this.apiSecret = config.getString("apiSecret");
    this.apiKey = config.getString("apiKey");
    if (config.hasKey("useProxy")) {
      this.useProxy = config.getBoolean("useProxy");
    }
    if (config.hasKey("proxyAddress")) {
      this.proxyAddress = config.getString("proxyAddress");
    }
    this.recordTimer = new Timer();
    this.buffer = new ConcurrentLinkedQueue<String>();
    this.recordTimerTask = new TimerTask() {
      @Override
      public void run() {
        try {
          // At most one frame per tick, in queue order, so the auth frame queued first reaches the
          // server before any audio; frames wait while no socket exists or it is marked closed.
          if (tmpSocket != null && wsOpened && buffer.size() > 0) {
            Log.i(TAG, "ws send timer send buffer");
            String msg = buffer.poll();
            tmpSocket.send(msg);
          }
        } catch (Exception err) {
          Log.e(TAG, err.getLocalizedMessage());
        }
      }
    };
    // 每 40ms 从缓冲队列中发送一帧，首次延迟 1 秒
    recordTimer.scheduleAtFixedRate(this.recordTimerTask, 1000, 40);
  }

  /**
   * 识别wav文件中的语音
   */
  @Override
  public void Recognize(String referenceText, File wavFile, IRecognitionCallback callback) {
    try {
      this.isInRealTimeMode=false;
      //保存当前的回调及连接，用于error处理
      this.tmpCallback = callback;
      currentAudioChunk = 0;
      //产生鉴权的websocket
      initWebSocket();
      //初次连接需要发送鉴权包
      sendAuthFrame(referenceText);
      //分块读取wav文件
      new Thread(() -> {
        // 1280 bytes of 16-bit samples at 16000 Hz is 40 ms of mono audio, matching the 40 ms
        // sleep and the timer period.
        int frameSize = 1280; //每一帧音频的大小
        int status = StatusFirstFrame; // 音频的状态
        byte[] buffer = new byte[frameSize];
        // Runs on its own thread so Recognize returns at once; results and errors reach the caller
        // only through callback.
        try (FileInputStream fs = new FileInputStream(wavFile)) {
          //忽略wav头
          fs.skip(44);
          int len = 0;
          while (true) {
            // Example: 3000 data bytes after the header read as 1280, 1280 and 440, then -1;
            // copyOf trims the third frame to 440 bytes so no bytes of the previous read are
            // resent. A file with no data after the header goes straight to the end frame.
            len = fs.read(buffer);
            if (len == -1) {
              status = StatusLastFrame;  //文件读完，改变status 为 2
            }
            switch (status) {
              case StatusFirstFrame:
                // The first audio frame uses aus 1, later frames aus 2, and the end frame aus 4
                // with empty data.
                send(1, StatusContinueFrame, Base64.encodeToString(Arrays.copyOf(buffer, len), Base64.NO_WRAP));
                status = StatusContinueFrame;  //发送完第一帧改变status 为 1
                break;
              case StatusContinueFrame:
                send(2, StatusContinueFrame, Base64.encodeToString(Arrays.copyOf(buffer, len), Base64.NO_WRAP));
                break;
              case StatusLastFrame:
                send(4, StatusLastFrame, "");
                Log.i(TAG, "Send wav file last frame");
                Log.e(TAG, "all data is send");
                return;
            }
            // Paces queueing at the timer's rate so the queue does not run far ahead of sending.
            Thread.sleep(40);
          }
        } catch (FileNotFoundException e) {
          Log.e(TAG, e.getMessage());
          callback.onFailure("Error", e.getMessage());
        } catch (IOException e) {
          Log.e(TAG, e.getMessage());
          callback.onFailure("Error", e.getMessage());
        } catch (Exception e) {
          Log.e(TAG, e.getMessage());
          callback.onFailure("Error", e.getMessage());
        }
      }).start();
    } catch (Exception e) {
      // Catches setup errors raised on the calling thread, before the reader thread starts.
      Log.e(TAG, e.getMessage());
      callback.onFailure("Error", e.getMessage());
    }
  }

  @Override
  public void BeforeSendVoiceData(String referenceText, IRecognitionCallback callback) {
    // Must run before SendVoiceData: it resets the chunk count, saves state for the fallback, and
    // queues the auth frame the server needs first.
    try {
      //保存当前的回调及连接，用于error处理
      this.tmpReferenceText = referenceText;
      this.tmpCallback = callback;
      this.currentAudioChunk = 0;
      //产生鉴权的websocket
      initWebSocket();
      this.isRecording = true;
      this.isInRealTimeMode=true;
      //初次连接需要发送鉴权包
      sendAuthFrame(referenceText);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      callback.onFailure("Error", e.getMessage());
    }
  }

  @Override
  public void SendVoiceData(byte[] data, int offset, int length) throws IOException {
    // Once a send error has happened, later chunks are dropped; AfterSendVoiceData then replays
    // the whole recording from the file.
    if (this.streamSendingError == false) {
      try {
        // 第一块音频 aus 为 1，之后为 2
        int aus = 1;
        if (this.currentAudioChunk == 0) {
          aus = 1;
        } else {
          aus = 2;
        }
        send(aus, StatusContinueFrame, Base64.encodeToString(Arrays.copyOf(data, length), Base64.NO_WRAP));
        this.currentAudioChunk++;
      } catch (Exception e) {
        // The flag stays set, so IsErrorWhenSendingStream reports it and AfterSendVoiceData takes
        // the file path.
        this.streamSendingError = true;
        Log.e(TAG, "SendVoiceData Error:");
        Log.e(TAG, e.getMessage());
      }
    }
  }

  @Override
  public void AfterSendVoiceData(File wavFile) throws IOException {
    this.isRecording = false;
    Log.i(TAG, "AfterSendVoiceData");
    if (this.streamSendingError == false) {
      Log.i(TAG, "AfterSendVoiceData Normal Case");
      // Queued behind any audio frames still waiting, so the end frame goes out last.
      send(4, StatusLastFrame, "");
    } else {
      //网络流模式出错，改用文件识别
      Log.i(TAG, "AfterSendVoiceData Bad Case");
      // Recognize reuses the socket if it is still set, and sendAuthFrame clears frames still
      // waiting in the queue, so the file run starts with a fresh auth frame.
      this.Recognize(this.tmpReferenceText, wavFile, this.tmpCallback);
    }
  }


  /**
   * @return 通知到底层，需不需要发送wav头信息
   */
  @Override
  public boolean NeedSendWavHeaderInNetworkStream() {
    // Streamed audio is raw PCM without a WAV header, matching aue raw; file mode skips the
    // 44-byte header itself.
    return false;
  }

  /**
   * @return 流发送模式下，发送流的过程是否出错
   */
  @Override
  public boolean IsErrorWhenSendingStream() {
    return this.streamSendingError;
  }

  @Override
  public void destroy() {
    if (this.tmpSocket != null) {
      // 1000 is the normal-closure code.
      this.tmpSocket.close(1000, null);
      this.tmpSocket = null;
    }
    // Stops the task and the timer; a cancelled Timer cannot be rescheduled, so queued frames are
    // never sent after destroy.
    clearTask();
    if (this.recordTimer != null) {
      this.recordTimer.purge();
      this.recordTimer.cancel();
      this.recordTimer = null;
    }
  }

  @Override
  public void onClosed(WebSocket webSocket, int code, String reason) {
    super.onClosed(webSocket, code, reason);
    // Only the current socket clears state; a socket already replaced after a final result closes
    // without touching wsOpened.
    if (tmpSocket == webSocket) {
      tmpSocket = null;
      this.wsOpened = false;
    }
  }

  @Override
  public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    super.onFailure(webSocket, t, response);
    if (this.tmpCallback != null) {
      // Uses the HTTP response message when the handshake got a response, else a fixed text.
      this.tmpCallback.onFailure("Error", (response != null) ? response.message() : "connect fail");

    }
    if (tmpSocket == webSocket) {
      tmpSocket = null;
      this.wsOpened = false;
    }
  }

  @Override
  public void onOpen(WebSocket webSocket, Response response) {
    super.onOpen(webSocket, response);
    this.wsOpened = true;
  }

  @Override
  public void onMessage(WebSocket webSocket, String text) {
    super.onMessage(webSocket, text);
    // Fastjson fills code, message, sid and the nested data block through the setters of the
    // private classes.
    IseNewResponseData resp = JSON.parseObject(text, IseNewResponseData.class);
    if (resp != null) {
      if (resp.getCode() != 0) {
        String msg = "code=>" + resp.getCode() + " error=>" + resp.getMessage() + " sid=" + resp.getSid();
        Log.i(TAG, msg);
        if (this.tmpCallback != null) {
          this.tmpCallback.onFailure("Error", msg);
        }
        return;
      }
      if (resp.getData() != null) {
        // Replies with any other status are ignored; only the final one carries the result.
        if (resp.getData().getStatus() == StatusLastFrame) {
          // The session is over: the next one opens a new socket, even before this one is closed.
          tmpSocket = null;
          try {
            // The result is base64-encoded UTF-8 text, as requested by rstcd utf8 in the auth
            // frame.
            String t = new String(Base64.decode(resp.getData().getData(),
              Base64.NO_WRAP), StandardCharsets.UTF_8);
            Log.i(TAG, "sid:" + resp.getSid() + " 最终识别结果" + t);
            if (this.tmpCallback != null) {
              this.tmpCallback.onSuccess("", t);
            }
          } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (this.tmpCallback != null) {
              this.tmpCallback.onFailure("Error", e.getMessage());
            }
          }
          // Closed even when decoding failed, so every final reply ends the session.
          webSocket.close(1000, null);
        }
      }
    }
  }

  /**
   * Builds an auw command frame and only queues it; the timer does the sending.
   */
  private void send(int aus, int status, String voiceData) {
    ParamBuilder data = new ParamBuilder()
      .add("business", new ParamBuilder()
        .add("cmd", "auw")
        .add("aus", aus)
        .add("aue", "raw"))
      //上传用户音频：base 64
      .add("data", new ParamBuilder()
        .add("status", status)
        .add("data", voiceData)
        .add("data_type", 1)
        .add("encoding", "raw"));
    this.buffer.offer(data.toString());
  }

  private void sendAuthFrame(String text) {
    // Drops frames left from an earlier session so the auth frame is at the head of the queue.
    buffer.clear();
    ParamBuilder common = new ParamBuilder()
      .add("common",
        new ParamBuilder().add("app_id", appId));
    // The reference text goes out prefixed with U+FEFF, the byte order mark character.
    String base = "\ufeff" + text;
    ParamBuilder business = new ParamBuilder()
      .add("category", category)
      .add("rstcd", "utf8")
      .add("rst", "entirety")
      .add("sub", sub)
      .add("ent", ent)
      .add("tte", "utf-8")
      .add("cmd", "ssb")
      .add("auf", "audio/L16;rate=16000")
      .add("aue", "raw")
      .add("text", base);

    ParamBuilder data = new ParamBuilder()
      .add("status", StatusFirstFrame)
      .add("data", "");
    // Resulting shape: common with app_id, business with the ssb command and text, and data with
    // status 0 and empty data.
    String str = common.add("business", business).add("data", data).toString();
    this.buffer.offer(str);
  }

  private void initWebSocket() {
    // An existing socket is reused. tmpSocket becomes null once a session's final result arrives,
    // and in onClosed, onFailure or destroy for the current socket.
    if (tmpSocket == null) {
      //构建鉴权url
      try {
        //创建新的之前，清除缓存的消息内容
        buffer.clear();
        Log.i(TAG, "ajax call start");
        String url = getAuthUrl(hostUrl, apiKey, apiSecret);
        // The signed URL passes through DynamicServiceHelper.GetUrl with the proxy settings before
        // use.
        url = DynamicServiceHelper.GetUrl(url, 1, this.useProxy, this.proxyAddress);
        OkHttpClient client = new OkHttpClient
          .Builder()
          .build();
        Request request = new Request.Builder().url(url).build();
        Log.i(TAG, "ajax call build end");

        Log.i(TAG, "websocket start");
        // This object is the listener, so onOpen, onMessage, onClosed and onFailure all update
        // this instance's shared state.
        this.tmpSocket = client.newWebSocket(request, this);
      } catch (Exception e) {
        // Failures are only logged; tmpSocket stays null, so the timer keeps queued frames unsent.
        Log.e(TAG, e.getMessage());
      }
    }
  }

  //关闭定时任务
  private void clearTask() {
    if (this.recordTimerTask != null) {
      this.recordTimerTask.cancel();
      this.recordTimerTask = null;
    }
  }

  /**
   * 鉴权方法
   * return okhttp 所需要的url  wss://ise-api.xfyun.cn/v2/open-ise?authorization=****&##
   */
  static String getAuthUrl(String hostUrl, String apiKey, String apiSecret) throws Exception {
    // Example: the host URL becomes https so URL can parse it, giving host ise-api.xfyun.cn and
    // path /v2/open-ise.
    String httpHostUrl = hostUrl.replace("ws://", "http://").replace("wss://", "https://");
    URL url = new URL(httpHostUrl);
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    // The GMT date is both signed and sent as the date query parameter, so both use the same
    // value.
    String date = format.format(new Date());
    String host = url.getHost();
    String path = url.getPath();
    // Three lines in the order named by headers: host, date, then the request line.
    String preStr = "host: " + host + "\n" +
      "date: " + date + "\n" +
      "GET " + path + " HTTP/1.1";
    Charset charset = StandardCharsets.UTF_8;
    Mac mac = Mac.getInstance("hmacsha256");
    SecretKeySpec spec = new SecretKeySpec(apiSecret.getBytes(charset), "hmacsha256");
    mac.init(spec);
    // The raw HMAC-SHA256 bytes keyed by apiSecret.
    byte[] signature = mac.doFinal(preStr.getBytes(charset));

    //对签名进行base64编码，得到签名base64_sign
    String sign = Base64.encodeToString(signature, Base64.NO_WRAP);
    // This text is itself base64-encoded before it becomes the authorization query parameter.
    String authorization = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"", apiKey, "hmac-sha256", "host date request-line", sign);

    HttpUrl httpUrl = HttpUrl.parse("https://" + url.getHost() + url.getPath()).newBuilder().
      addQueryParameter("authorization", Base64.encodeToString(authorization.getBytes(charset), Base64.NO_WRAP)).
      addQueryParameter("date", date).
      addQueryParameter("host", url.getHost()).
      build();
    String realUrl = httpUrl.toString();
    // HttpUrl keeps the query values URL-encoded; only the scheme is turned back to wss.
    realUrl = realUrl.replace("http://", "ws://").replace("https://", "wss://");
    return realUrl;
  }

  //拼接json格式请求参数用的方法
  public static class ParamBuilder {
    /**
     * Each builder wraps one fastjson object; every add returns this so calls chain.
     */
    private JSONObject jsonObject;

    public ParamBuilder() {
      jsonObject = new JSONObject();
    }

    public ParamBuilder add(String key, String value) {
      jsonObject.put(key, value);
      return this;
    }

    public ParamBuilder add(String key, int value) {
      jsonObject.put(key, value);
      return this;
    }


    public ParamBuilder add(String key, boolean value) {
      jsonObject.put(key, value);
      return this;
    }


    public ParamBuilder add(String key, float value) {
      jsonObject.put(key, value);
      return this;
    }

    public ParamBuilder add(String key, JSONObject value) {
      jsonObject.put(key, value);
      return this;
    }

    public ParamBuilder add(String key, ParamBuilder value) {
      // Nests the child's own object, so later adds to that child also appear in the parent.
      jsonObject.put(key, value.jsonObject);
      return this;
    }

    @Override
    public String toString() {
      return jsonObject.toString();
    }
  }

  /**
   * Mirrors the data block of a server reply: its status and base64 payload.
   */
  private static class Data {
    private int status;
    private String data;//数据

    public int getStatus() {
      return status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public String getData() {
      return data;
    }

    public void setData(String data) {
      this.data = data;
    }
  }

  /**
   * Envelope of every server reply; onMessage reads code first, then data.
   */
  private static class IseNewResponseData {
    private int code;      //错误码，0表示正常，非0表示出错
    private String message;//错误描述
    private String sid;    //本次会话的id
    private Data data;        //数据

    public int getCode() {
      return code;
    }

    public void setCode(int code) {
      this.code = code;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public String getSid() {
      return sid;
    }

    public void setSid(String sid) {
      this.sid = sid;
    }

    public Data getData() {
      return data;
    }

    public void setData(Data data) {
      this.data = data;
    }

  }

  @Override
  public boolean getIsSpeechEvaluation() {
      // Always true for this implementation.
      return true;
  }
}
