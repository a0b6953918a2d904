/*
 * Scores spoken audio against a reference text by posting a multipart form to a sentence-scoring
 * endpoint: a JSON "text" part plus an "audio" part. The audio is either one finished file
 * (Recognize) or a live stream. Streaming needs the order BeforeSendVoiceData, any number of
 * SendVoiceData calls, then AfterSendVoiceData. The first opens the request with a pipe-backed
 * audio part and a writer on its sink, the middle calls feed bytes to that writer, and the last
 * stops the writer or, if streaming failed, re-sends the recorded file through Recognize. The
 * fields streamSendingError, isRecording, tmpReferenceText and tmpCallback carry state between
 * these calls and the asynchronous HTTP callbacks, which parse the JSON reply and hand its
 * "result" string to the callback.
 */
package com.rallevio.speechRecognition.Service;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SingSoundSpeechRecognitionService implements ISpeechRecognitionService {
    private static final String TAG = "RNSpeechRecognize SS";
    /**
     * Used for the connect, read and write timeouts of every client built here, so a stalled
     * request can stay open for up to three minutes per phase.
     */
    private static final int TIMEOUT_SECONDS = 180;
    private String appKey = "";
    private String endpoint = "";
    private String userId = "";
    private String signature = "";
    private boolean useProxy = false;
    private String proxyAddress = "";
    /**
     * Sent three ways: as warrant_id in the query string and as warrantId in both the "connect"
     * and "start" JSON commands.
     */
    String token = null;
    private long expireTime = 0;
    private long timestamp = 0;
    /**
     * Set from OkHttp callback threads and from SendVoiceData, and read by SendVoiceData,
     * AfterSendVoiceData and IsErrorWhenSendingStream; volatile makes a flag raised on one thread
     * visible on the others.
     */
    private volatile boolean streamSendingError = false;
    private RealTimeVoiceDataWriter realTimeVoiceDataWriter = null;
    /**
     * Saved by BeforeSendVoiceData so that AfterSendVoiceData can re-run Recognize with the same
     * text and callback if streaming fails.
     */
    private String tmpReferenceText =null;
    private IRecognitionCallback tmpCallback = null;
    /**
     * True from the start of BeforeSendVoiceData until AfterSendVoiceData. While it is true,
     * stream failures are only flagged and not reported, because the file fallback will produce
     * the result.
     */
    private volatile boolean isRecording = false;

    /**
     * appKey, token, expireTime, timestamp, userId and signature are read without a presence
     * check; useProxy and proxyAddress are optional and keep false and "" when absent.
     */
    SingSoundSpeechRecognitionService(ReadableMap options) {
        appKey = options.getString("appKey");
        token = options.getString("token");
        expireTime = options.getInt("expireTime");
        timestamp = options.getInt("timestamp");
        // The endpoint is fixed and does not come from options; GenerateUrl adds a trailing slash
        // only if it is missing.
        endpoint = "https://ginger-trial.api.cloud.ssapi.cn/";
        userId = options.getString("userId");
        signature = options.getString("signature");
        // 检查是否有 "useProxy" 和 "proxyAddress" 字段
        if (options.hasKey("useProxy")) {
            useProxy = options.getBoolean("useProxy");
        }
        if (options.hasKey("proxyAddress")) {
            proxyAddress = options.getString("proxyAddress");
        }
    }

    @Override
    public void Recognize(String referenceText, File voiceDataFile, IRecognitionCallback callback) {
        try {
            // 准备请求数据
            Log.i(TAG, "ajax call start");
            // A UUID without its four dashes leaves 32 hex characters. The same connect_id goes
            // into the URL and both JSON commands, and request_id goes into the URL and the
            // "start" request block.
            String connect_id = UUID.randomUUID().toString().replace("-", "");
            String request_id = UUID.randomUUID().toString().replace("-", "");
            String url = GenerateUrl(appKey, endpoint, token, request_id, connect_id);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // 设置连接超时时间
            builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            // 设置读取超时时间
            builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            // 设置写入超时时间
            builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            OkHttpClient client = builder.build();
            MediaType mediaType = MediaType.parse("application/octet-stream");

            // Serialises the nested connect/start JSON built by GetParamJson into the form field
            // "text".
            String textParam = GetParamJson(referenceText, request_id, connect_id).toString();
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("text", textParam)
                    .addFormDataPart("audio", voiceDataFile.getName(), RequestBody.create(mediaType, voiceDataFile))
                    .build();

            // This file upload, like the streamed one, is routed through DynamicServiceHelper with
            // the proxy settings.
            String url_use = DynamicServiceHelper.GetUrl(url, 7, useProxy, proxyAddress);

            // The Request-Index and SendChunked headers are sent identically in the streamed
            // variant below.
            Request request = new Request.Builder()
                    .url(url_use)
                    .method("POST", body)
                    .addHeader("Request-Index", "0")
                    .addHeader("Content-Type", "multipart/form-data")
                    .addHeader("SendChunked", "true")
                    .build();
            Log.i(TAG, "ajax call build end");

            Call call = client.newCall(request);
            // The Firebase Performance wrapper enqueues the call and times it. Exactly one of
            // onFailure or onResponse then runs for this call.
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                // 请求失败时的回调函数
                @Override
                public void onFailure(Call call, IOException e) {
                    //在这里处理请求失败的逻辑
                    callback.onFailure("Error", e.getMessage());
                }

                // 请求成功时的回调函数
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "ajax call end");
                    // 在这里处理请求成功的逻辑
                    try (ResponseBody responseBody = response.body()) {
                        // Checks run in this order: non-2xx status, then a missing body, then an
                        // empty body, then JSON with or without "result". Example: a 200 reply of
                        // {"message":"bad"} leads to onFailure("Request Failed", "bad").
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Unexpected code " + response.message());
                            callback.onFailure("Error", "Unexpected code " + response.message());
                        } else if (responseBody != null) {
                            String rawRetVal = responseBody.string();
                            Log.i(TAG, "Raw Result :" + rawRetVal);
                            if (!rawRetVal.equals("")) {
                                // The parsed value is cast to JSONObject, so a reply that is valid
                                // JSON but not an object throws ClassCastException and is reported
                                // as "Error" by the catch below.
                                JSONObject jsonRetVal = (JSONObject) JSONObject.parse(rawRetVal);
                                if(jsonRetVal.containsKey("result")){
                                    // The success code is an empty string, and the value under
                                    // "result" is passed on as text.
                                    callback.onSuccess("", jsonRetVal.getString("result"));
                                } else {
                                    callback.onFailure("Request Failed", jsonRetVal.getString("message"));
                                }
                            } else {
                                callback.onFailure("Request Failed", "Invalid Response");
                            }
                        } else {
                            callback.onFailure("Request Failed", "Empty Response");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        callback.onFailure("Error", e.getMessage());
                    }
                }
            });

        }
        catch (Exception exception){
            Log.e(TAG, exception.getMessage());
            callback.onFailure("Error", exception.getMessage());
        }
    }

    @Override
    public void BeforeSendVoiceData(String referenceText, IRecognitionCallback callback){
        isRecording = true;
        try {
            tmpReferenceText = referenceText;
            // 准备请求数据
            streamSendingError = false;
            tmpCallback = callback;
            Log.i(TAG, "ajax call start");
            String connect_id = UUID.randomUUID().toString().replace("-", "");
            String request_id = UUID.randomUUID().toString().replace("-", "");
            String url = GenerateUrl(appKey, endpoint, token, request_id, connect_id);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // 设置连接超时时间
            builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            // 设置读取超时时间
            builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            // 设置写入超时时间
            builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            MediaType mediaType = MediaType.parse("application/octet-stream");

            // The audio part has no fixed length. Its content arrives later through the pipe, as
            // the file "temp.wav".
            PipeBody pipeBody = new PipeBody(mediaType);

            String textParam = GetParamJson(referenceText, request_id, connect_id).toString();
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("text", textParam)
                    .addFormDataPart("audio", "temp.wav", pipeBody)
                    .build();

            Request request = new Request.Builder()
                    .url(DynamicServiceHelper.GetUrl(url, 7, useProxy, proxyAddress))
                    .method("POST", body)
                    .addHeader("Request-Index", "0")
                    .addHeader("Content-Type", "multipart/form-data")
                    .addHeader("SendChunked", "true")
                    .build();
            Log.i(TAG, "ajax call build end");
            Call call = client.newCall(request);

            // The writer wraps the pipe's sink and is created before the call is enqueued, so
            // SendVoiceData can write as soon as this method returns. If setup throws before this
            // line, the writer stays null and AfterSendVoiceData takes the file path.
            realTimeVoiceDataWriter = new RealTimeVoiceDataWriter(pipeBody.sink());
            Log.i(TAG, "realTimeVoiceDataWriter start");
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                // 请求失败时的回调函数
                @Override
                public void onFailure(Call call, IOException e) {
                    // 在这里处理请求失败的逻辑
                    Log.e(TAG, "Stream Request onFailure");
                    Log.e(TAG, e.getMessage());
                    // If recording is still running, the failure is only flagged.
                    // AfterSendVoiceData will re-send the file through Recognize, which reports
                    // its own outcome, so reporting here too would give the callback two results.
                    // If recording has already stopped, no fallback follows, so the failure is
                    // reported here.
                    streamSendingError = true;
                    if(!isRecording){
                        callback.onFailure("Error", e.getMessage());
                    }
                }

                // 请求成功时的回调函数
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // 在这里处理请求成功的逻辑
                    Log.i(TAG, "ajax call end");
                    // Same reply handling as in Recognize. Here the status, body and parse
                    // failures are reported whether or not recording is still running.
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Unexpected code " + response.message());
                            callback.onFailure("Error", "Unexpected code " + response.message());
                        } else if (responseBody != null) {
                            String rawRetVal = responseBody.string();
                            Log.i(TAG, "Raw Result :" + rawRetVal);
                            if (!rawRetVal.equals("")) {
                                JSONObject jsonRetVal = (JSONObject) JSONObject.parse(rawRetVal);
                                if(jsonRetVal.containsKey("result")){
                                    callback.onSuccess("", jsonRetVal.getString("result"));
                                } else {
                                    callback.onFailure("Request Failed", jsonRetVal.getString("message"));
                                }
                            } else {
                                callback.onFailure("Request Failed", "Invalid Response");
                            }
                        } else {
                            callback.onFailure("Request Failed", "Empty Response");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        callback.onFailure("Error", e.getMessage());
                    }
                }
            });
        }
        catch (Exception exception){
            Log.e(TAG, exception.getMessage());
            // Setup failure is treated like a stream failure: it is flagged, and reported only if
            // recording has already stopped.
            streamSendingError = true;
            if(!isRecording){
                callback.onFailure("Error", exception.getMessage());
            }
        }
    }

    @Override
    public void SendVoiceData(byte[] data, int offset, int length) throws IOException{
        // Writes are dropped when no stream was opened or after the first error, so a failed
        // stream is never written to again.
        if(realTimeVoiceDataWriter != null && !streamSendingError){
            try{
                realTimeVoiceDataWriter.write(data, offset, length);
            } catch (Exception e){
                // Raising the flag here makes AfterSendVoiceData re-send the whole file instead of
                // finishing the stream.
                streamSendingError = true;
                Log.e(TAG, "SendVoiceData Error:");
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void AfterSendVoiceData(File voiceDataFile) throws IOException{
        // Cleared first, so any stream failure arriving from now on is reported directly to the
        // callback.
        isRecording = false;
        Log.i(TAG, "AfterSendVoiceData");
        // Takes the file path when BeforeSendVoiceData never created a writer, or when any step of
        // streaming raised the error flag. It re-sends the complete recording with the saved
        // reference text and callback.
        if(realTimeVoiceDataWriter == null || streamSendingError){
            // 走不通, 等同于录音前的方式
            Log.i(TAG, "AfterSendVoiceData Bad Case");
            Recognize(tmpReferenceText, voiceDataFile, tmpCallback);
        } else {
            Log.i(TAG, "AfterSendVoiceData Normal Case");
            // In the normal case the writer is stopped, and the result arrives through the
            // callback registered in BeforeSendVoiceData. Nulling the writer makes later
            // SendVoiceData calls no-ops until a new session starts.
            realTimeVoiceDataWriter.stop();
            realTimeVoiceDataWriter = null;
        }
    }

    @Override
    public boolean IsErrorWhenSendingStream(){
        // Lets the caller see whether the live stream broke, which also predicts that
        // AfterSendVoiceData will take the file fallback.
        return streamSendingError;
    }

    @Override
    public void destroy(){

    }

    private static String GenerateUrl(String appKey, String endpoint, String token, String request_id, String connect_id) {
        String url = endpoint;
        if(!url.endsWith("/")){
            url = url + "/";
        }
        url = url + "cn.sent.score";
        url = url + "?appkey=" + appKey;
        url = url + "&connect_id=" + connect_id;
        url = url + "&request_id=" + request_id;
        url = url + "&warrant_id=" + token;
        return url;
    }

    /**
     * Builds two command objects under "connect" and "start". Both carry the same credentials and
     * connect_id, while only "start" describes the audio (16000 Hz, 1 channel, 2 bytes per sample,
     * wav) and the request, including the reference text and request_id.
     */
    private ParamBuilder GetParamJson(String referenceText, String request_id, String connect_id){
        ParamBuilder paramBuilder = new ParamBuilder();

        // The timestamp is sent as a decimal string, so a stored 12345 becomes "12345" in both
        // commands.
        String ts = String.valueOf(this.timestamp);
        paramBuilder.add(
            "connect", new ParamBuilder().add(
                "cmd", "connect"
            ).add(
                "param", new ParamBuilder().add(
                    "sdk", new ParamBuilder().add(
                        "version", 1
                    ).add(
                        "source", 1
                    ).add(
                        "protocol", 1
                    ).add(
                        "product", "YiDu"
                    )
                ).add(
                    "app", new ParamBuilder().add(
                        "warrantId", this.token
                    ).add(
                        "applicationId", this.appKey
                    ).add(
                        "timestamp", ts
                    ).add(
                        "signature", this.signature
                    ).add(
                        "userId", this.userId
                    ).add(
                        "connect_id", connect_id
                    )
                )
            )
        );
        paramBuilder.add(
            "start", new ParamBuilder().add(
                "cmd", "start"
            ).add(
                "param", new ParamBuilder().add(
                    "app", new ParamBuilder().add(
                        "warrantId", this.token
                    ).add(
                        "applicationId", this.appKey
                    ).add(
                        "timestamp", ts
                    ).add(
                        "connect_id", connect_id
                    ).add(
                        "signature", this.signature
                    ).add(
                        "userId", this.userId
                    )
                ).add(
                    "audio", new ParamBuilder().add(
                        "sampleRate", 16000
                    ).add(
                        "channel", 1
                    ).add(
                        "sampleBytes", 2
                    ).add(
                        "audioType", "wav"
                    )
                ).add(
                    "request", new ParamBuilder().add(
                        "precision", 1
                    ).add(
                        "outputPhones", 2
                    ).add(
                        "rank", 100
                    ).add(
                        "refText", referenceText
                    ).add(
                        "coreType", "cn.sent.score"
                    ).add(
                        "rateScale", 1.00
                    ).add(
                        "request_id", request_id
                    )
                )
            )
        );
        return paramBuilder;
    }

    @Override
    public boolean NeedSendWavHeaderInNetworkStream(){
        return true;
    }

    @Override
    public boolean getIsSpeechEvaluation(){
        // Results are scores of speech against referenceText rather than free transcription.
        return true;
    }

    /**
     * A fluent wrapper over a fastjson JSONObject. Each add puts one entry and returns this so
     * calls chain. Adding another builder nests that builder's own JSONObject, and adding an
     * existing key replaces its earlier value.
     */
    static public class ParamBuilder {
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

        /**
         * Literals such as 1.00 select this overload and are stored as doubles.
         */
        public ParamBuilder add(String key, double value) {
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
            jsonObject.put(key, value.getJsonObject());
            return this;
        }

        @Override
        public String toString() {
            // Serialises the whole tree, nested builders included, as compact JSON text.
            return jsonObject.toString();
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }
    }
}
