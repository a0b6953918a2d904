/*
 * Sends audio to a cloud speech-recognition HTTP endpoint and reports the transcript or an error
 * through IRecognitionCallback. Recognize posts a whole recorded file in one request. The
 * streaming path opens a chunked POST in BeforeSendVoiceData, feeds its body through a pipe writer
 * in SendVoiceData, and ends it in AfterSendVoiceData. If the stream failed, AfterSendVoiceData
 * reruns Recognize on the recorded file instead. These calls must come in that order, and they
 * share the writer, the saved callback and two volatile flags that both the caller's thread and
 * the network callback thread touch.
 */
package com.rallevio.speechRecognition.Service;

import android.util.Log;

import androidx.core.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AliYunIATSpeechRecognitionService implements ISpeechRecognitionService {
    private String appKey = "";
    private String apiKeyId = "";
    private String apiKeySecret = "";
    private boolean punc = false;
    private boolean nunum = false;

    private boolean useProxy = false;
    private String proxyAddress = "";
    /**
     * Sent as the X-NLS-Token header on every request; read from the config in the constructor and
     * replaced only by initializeToken.
     */
    String token = null;
    /**
     * Seconds since the epoch; isTokenValid multiplies it by 1000 before comparing with the clock.
     */
    private long expireTime = 0;

    private static final String TAG = "RNSpeechRecognize AlIAT";
    /**
     * Applied to the connect, read and write timeouts of the new client built for each request on
     * both paths.
     */
    private static final int TIMEOUT_SECONDS = 180;

    /**
     * Volatile because the network callbacks set it while SendVoiceData and AfterSendVoiceData
     * read it on the caller's thread; BeforeSendVoiceData resets it for each session.
     */
    private volatile boolean streamSendingError = false;
    /**
     * Non-null from BeforeSendVoiceData until the normal case of AfterSendVoiceData; while it is
     * null, SendVoiceData writes nothing.
     */
    private RealTimeVoiceDataWriter realTimeVoiceDataWriter = null;
    /**
     * Saved with the callback below only so the fallback in AfterSendVoiceData can hand both to
     * Recognize.
     */
    private String tmpReferenceText = null;
    private IRecognitionCallback tmpCallback = null;
    /**
     * While true, the streaming callbacks log results and errors but do not report them to the
     * caller.
     */
    private volatile boolean isRecording = false;

    /**
     * appKey, token and expireTime are read without checks. punc and nunum become true only when
     * their string is exactly "1", so "0" or any other value leaves them false. The proxy fields
     * keep their defaults when their keys are absent.
     */
    AliYunIATSpeechRecognitionService(ReadableMap config) {
        this.appKey = config.getString("appKey");
        this.token = config.getString("token");
        this.expireTime =config.getInt("expireTime");
        if(config.hasKey("punc")){
            this.punc =Objects.equals(config.getString("punc"), "1");
        }
        if(config.hasKey("nunum")){
            this.nunum =Objects.equals(config.getString("nunum"), "1");
        }

        if (config.hasKey("useProxy")) {
            this.useProxy = config.getBoolean("useProxy");
        }
        if (config.hasKey("proxyAddress")) {
            this.proxyAddress = config.getString("proxyAddress");
        }
    }

    /**
     * Returns as soon as the call is enqueued, and the outcome arrives later on an OkHttp callback
     * thread. An exception while building the request is reported at once through onFailure on the
     * calling thread.
     */
    @Override
    public void Recognize(String tmpReferenceText, File file, IRecognitionCallback callback) {
        try {
            Log.i(TAG, "ajax call start");
            String url = GenerateUrl(appKey, punc, nunum);


            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS); // 设置连接超时时
            builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS); // 设置读取超时时间
            builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS); // 设置写入超时时间

            OkHttpClient client = builder.build();
            RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);

            // This one-shot path, like the streamed request, passes the URL through
            // DynamicServiceHelper with the proxy settings.
            String finalUrl = DynamicServiceHelper.GetUrl(url,4, this.useProxy, this.proxyAddress);
            // Content-Length is known here because the whole file is the body, unlike the streamed
            // request, which omits it.
            Request request = new Request.Builder()
                    .url(finalUrl)
                    .method("POST", body)
                    .addHeader("X-NLS-Token", token)
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("Host", "nls-gateway.cn-shanghai.aliyuncs.com")
                    .addHeader("Content-Length", String.valueOf(file.length()))
                    .addHeader("SendChunked", "true")
                    .build();
            Log.i(TAG, "ajax call build end");
            Call call =client.newCall(request);
            // The call runs asynchronously through the Firebase Performance wrapper, which records
            // its network metrics.
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure("Error", e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "ajax call end");
                    // try-with-resources closes the body on every branch, including when parsing
                    // throws.
                    try (ResponseBody body = response.body()) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Unexpected code " + response.message());
                            callback.onFailure("Error", "Unexpected code " + response.message());
                        } else {
                            if (body != null) {
                                final String result = body.string();
                                Log.i(TAG, "Raw Result :" + result);

                                // An empty body is reported as "Invalid Response". A body that is
                                // not JSON makes parseObject throw, which ends in the catch below
                                // as "Error".
                                if (!result.equals("")) {
                                    JSONObject json = JSON.parseObject(result);
                                    // Success needs both a result key and a status of exactly
                                    // 20000000. Otherwise the service's message field is passed
                                    // on, and fastjson gives null if that field is missing.
                                    if (json.containsKey("result") && json.getIntValue("status") == 20000000) {
                                        callback.onSuccess("", json.getString("result"));
                                    } else {
                                        callback.onFailure("Request Failed", json.getString("message"));
                                    }

                                } else {
                                    callback.onFailure("Request Failed", "Invalid Response");
                                }

                            } else {
                                callback.onFailure("Request Failed", "Empty Response");
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                        callback.onFailure("Error", ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            callback.onFailure("Error", ex.getMessage());
        }
    }

    /**
     * Enqueues the request before any audio exists, so OkHttp's thread uploads whatever
     * SendVoiceData later writes into the pipe. Nothing is returned, and the transcript comes
     * through this callback once AfterSendVoiceData ends the body.
     */
    @Override
    public void BeforeSendVoiceData(String tmpReferenceText, IRecognitionCallback callback) {
        // This is set before anything else so the asynchronous callbacks stay silent until
        // AfterSendVoiceData clears it. Results or errors that arrive while still recording are
        // only logged, and leave the answer to the file fallback.
        isRecording = true;
        try {
            this.tmpReferenceText = tmpReferenceText;//simple tmp save
            // Reset so that a failure flagged in an earlier session does not block this session's
            // writes.
            streamSendingError = false;
            this.tmpCallback = callback;
            Log.i(TAG, "ajax call start");
            String url = GenerateUrl(appKey, punc, nunum);


            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS); // 设置连接超时时
            builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS); // 设置读取超时时间
            builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS); // 设置写入超时时间

            OkHttpClient client = builder.build();

            MediaType mediaType = MediaType.parse("application/octet-stream");
            // A pipe body has no length known in advance, so this request carries no
            // Content-Length and is sent chunked.
            PipeBody pipeBody = new PipeBody(mediaType);

            Request request = new Request.Builder()
                    .url(DynamicServiceHelper.GetUrl(url, 4, this.useProxy, this.proxyAddress))
                    .method("POST", pipeBody)
                    .addHeader("X-NLS-Token", token)
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("Host", "nls-gateway.cn-shanghai.aliyuncs.com")
                    .addHeader("SendChunked", "true")
                    .build();
            Log.i(TAG, "ajax call build end");

            // The writer is created before the call is enqueued, so SendVoiceData can write as
            // soon as this method returns.
            this.realTimeVoiceDataWriter = new RealTimeVoiceDataWriter(pipeBody.sink());
            Log.i(TAG, "realTimeVoiceDataWriter start");

            Call call =client.newCall(request);
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Stream Request onFailure");
                    Log.e(TAG, e.getMessage());
                    // Setting the flag stops further writes and makes AfterSendVoiceData fall back
                    // to the file. The caller hears of the failure only if recording has already
                    // ended.
                    streamSendingError = true;
                    if (!isRecording) {
                        callback.onFailure("Error", e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "ajax call end");
                    // A response while still recording ends the stream early: the flag makes
                    // AfterSendVoiceData answer with the recorded file instead.
                    if (isRecording) {
                        streamSendingError = true;
                    }
                    try (ResponseBody body = response.body()) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Stream Request onResponse response.isSuccessful false");
                            Log.e(TAG, "Unexpected code " + response.message());
                            if (!isRecording) {
                                callback.onFailure("Error", "Unexpected code " + response.message());
                            }
                        } else {
                            if (body != null) {
                                final String result = body.string();


                                if (!result.equals("")) {
                                    Log.i(TAG, "Raw Result :" + result);
                                    // A result is parsed and delivered only once recording has
                                    // ended. One that arrives earlier is just logged, since the
                                    // flag set above already routes the answer to the file
                                    // fallback.
                                    if (isRecording == false) {
                                        JSONObject json = JSON.parseObject(result);
                                        if (json.containsKey("result") && json.getIntValue("status") == 20000000) {
                                            callback.onSuccess("", json.getString("result"));
                                        } else {
                                            callback.onFailure("Request Failed", json.getString("message"));
                                        }
                                    }
                                } else {
                                    if (isRecording == false) {
                                        callback.onFailure("Request Failed", "Invalid Response");
                                    }
                                }

                            } else {
                                if (isRecording == false) {
                                    callback.onFailure("Request Failed", "Empty Response");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Stream Request onResponse exception");
                        Log.e(TAG, ex.getMessage());
                        if (!isRecording) {
                            callback.onFailure("Error", ex.getMessage());
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // isRecording was set at the start of this method, so a setup error is normally only
            // logged here, and AfterSendVoiceData then falls back to the file request.
            Log.e(TAG, ex.getMessage());
            streamSendingError = true;
            if (!isRecording) {
                callback.onFailure("Error", ex.getMessage());
            }
        }
    }

    /**
     * Writes buffer bytes from offset for length bytes into the pipe. It does nothing before
     * BeforeSendVoiceData, after a normal AfterSendVoiceData, or once an error has been flagged. A
     * write exception is caught and flagged rather than thrown, so the recording can continue.
     */
    @Override
    public void SendVoiceData(byte[] buffer, int offset, int length) throws IOException {
        if (realTimeVoiceDataWriter != null && streamSendingError == false) {//stream bad, wait for finish, no send any data in this point
            try {
                realTimeVoiceDataWriter.write(buffer, offset, length);
            } catch (Exception e) {
                streamSendingError = true;
                Log.e(TAG, "SendVoiceData Error:");
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void AfterSendVoiceData(File voiceData) throws IOException {
        // Cleared first so that any callback arriving from now on reports to the caller.
        isRecording = false;
        Log.i(TAG, "AfterSendVoiceData");
        if (realTimeVoiceDataWriter == null || streamSendingError == true) {// stream bad, fall back to a plain HTTP request with the recorded file

            Log.i(TAG, "AfterSendVoiceData Bad Case");
            this.Recognize(this.tmpReferenceText, voiceData, this.tmpCallback);
        }
        else {//normal case, close stream to wait for callback
            Log.i(TAG, "AfterSendVoiceData Normal Case");
            // Stopping the writer ends the request body. The answer then comes through the
            // callback registered in BeforeSendVoiceData, not from this method.
            this.realTimeVoiceDataWriter.stop();
            this.realTimeVoiceDataWriter = null;
        }
    }

    /**
     * Returns true after any stream failure, or after a response that came in while recording,
     * until the next BeforeSendVoiceData resets it.
     */
    @Override
    public boolean IsErrorWhenSendingStream() {
        return this.streamSendingError;
    }

    /**
     * The audio is declared as 16000 Hz PCM.
     */
    private static String GenerateUrl(String appKey, boolean punc, boolean nunum) {
        // With punc true and nunum false, only the punctuation flag is added after the fixed
        // format and sample-rate parameters, and the three voice-detection parameters follow.
        String url = "https://nls-gateway.cn-shanghai.aliyuncs.com/stream/v1/asr?appkey=" + appKey;
        url = url + "&format=pcm";
        url = url + "&sample_rate=16000";
        if (punc) {
            url = url + "&enable_punctuation_prediction=true";
        }
        if (nunum) {
            url = url + "&enable_inverse_text_normalization=true";
        }
        // These three are appended whatever punc and nunum are.
        url += "&enable_voice_detection=true";
        url += "&max_start_silence=60000";
        url += "&max_end_silence=60000";
        return url;
    }

    /**
     * Fetches a new token and expiry through AliYunHelper.GetToken only when the current token is
     * missing or expired; otherwise the fields are left unchanged.
     */
    private void initializeToken(){
        if(!this.isTokenValid()){
            Pair<String,Long> tokenInfo= AliYunHelper.GetToken(this.apiKeyId,this.apiKeySecret);
            this.token=tokenInfo.first;
            this.expireTime=tokenInfo.second;
        }
    }

    private boolean isTokenValid(){
        if(this.token==null){
            return false;
        }
        // Converts seconds to milliseconds. For example, an expireTime of 0 gives the start of the
        // epoch, which is before now, so the token counts as invalid. Because before is strict, an
        // expiry equal to the current instant still counts as valid.
        Date expireDate=new Date(expireTime * 1000L);
        Date currentDate=new Date();

        if(expireDate.before(currentDate)){
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Fixed answer: the network stream for this service is to carry a WAV header.
     */
    @Override
    public boolean NeedSendWavHeaderInNetworkStream() {
        return true;
    }

    @Override
    public void destroy() {

    }
}
