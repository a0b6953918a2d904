/*
 * Sends recorded speech to a cloud recognition gateway over HTTP and reports either the transcript
 * or an error through IRecognitionCallback. Recognize uploads a finished audio file in one POST.
 * BeforeSendVoiceData, SendVoiceData and AfterSendVoiceData instead stream audio into a piped
 * request body while recording runs, and must be called in that order. Two volatile flags,
 * isRecording and streamSendingError, are shared between the recording thread and OkHttp callback
 * threads. Together they decide whether the streamed request answers the caller or whether
 * AfterSendVoiceData re-sends the whole file through Recognize, using the saved reference text and
 * callback.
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

public class AliYunIntIATSpeechRecognitionService implements ISpeechRecognitionService {

    private static final String TAG = "RNSpeechRecognize AlI2";
    /**
     * The same limit applies to connect, read and write alike, so a slow upload or a long wait for
     * the transcript can each last up to three minutes before OkHttp fails the call.
     */
    private static final int TIMEOUT_SECONDS = 180;
    private String appKey = "";
    private String apiKeyId = "";
    private String apiKeySecret = "";
    /**
     * Both flags add optional query parameters in GenerateUrl; the constructor sets each one only
     * when its parameter string is exactly "1", and a missing key leaves it false.
     */
    private boolean punc = false;
    private boolean nunum = false;
    private boolean useProxy = false;
    private String proxyAddress = "";
    /**
     * Sent as the X-NLS-Token header on every request; initializeToken replaces it when
     * isTokenValid rejects it.
     */
    String token = null;
    /**
     * Holds the expiry in seconds; isTokenValid multiplies it by 1000 to compare it with the clock
     * in milliseconds.
     */
    private long expireTime = 0;
    /**
     * Set when streaming cannot continue: a write fails, the request fails, or the server answers
     * before recording ends. It is volatile because callback threads set it while the recording
     * thread reads it.
     */
    private volatile boolean streamSendingError = false;
    private RealTimeVoiceDataWriter realTimeVoiceDataWriter = null;
    /**
     * Saved by BeforeSendVoiceData so that AfterSendVoiceData can repeat the request as a file
     * upload with the same text and callback.
     */
    private String tmpReferenceText = null;
   private IRecognitionCallback tmpCallback = null;
    /**
     * True between BeforeSendVoiceData and AfterSendVoiceData; while it is true, the stream
     * callbacks only mark the stream as failed and tell the caller nothing.
     */
    private volatile boolean isRecording = false;

    AliYunIntIATSpeechRecognitionService(ReadableMap params) {
        appKey = params.getString("appKey");
        token = params.getString("token");
        expireTime = params.getInt("expireTime");
        if(params.hasKey("punc")) {
            punc = Objects.equals(params.getString("punc"), "1");
        }
        if(params.hasKey("nunum")) {
            nunum = Objects.equals(params.getString("nunum"), "1");
        }
        if(params.hasKey("useProxy")) {
            useProxy = params.getBoolean("useProxy");
        }
        if(params.hasKey("proxyAddress")) {
            proxyAddress = params.getString("proxyAddress");
        }
    }
    /**
     * Uploads a complete audio file and returns before the answer arrives; the callback then runs
     * on an OkHttp thread. AfterSendVoiceData also uses this method as its fallback.
     */
    @Override
    public void Recognize(String referenceText, File voiceData, IRecognitionCallback callback) {
        try {
            Log.i(TAG, "ajax call start");
            String serverURL = GenerateUrl(appKey, punc, nunum);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            final MediaType MEDIA_TYPE =
                    MediaType.parse("application/octet-stream");
            // The whole file is the body, so its length is known and can be sent as Content-Length
            // below.
            RequestBody body = RequestBody.create(MEDIA_TYPE, voiceData);
            // DynamicServiceHelper may rewrite the URL depending on useProxy and proxyAddress,
            // while the Host header below stays fixed either way.
            serverURL = DynamicServiceHelper.GetUrl(serverURL,5, useProxy, proxyAddress);
            Request request = new Request.Builder()
                    .url(serverURL)
                    .method("POST", body)
                    .addHeader("X-NLS-Token", token)
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("Host", "nls-gateway-ap-southeast-1.aliyuncs.com")
                    .addHeader("Content-Length", String.valueOf(voiceData.length()))
                    .addHeader("SendChunked", "true")
                    .build();
            Log.i(TAG, "ajax call build end");
            Call task = client.newCall(request) ;
            FirebasePerfOkHttpClient.enqueue(task,new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure("Error",e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "ajax call end");
                    try (
                            ResponseBody rb =  response.body()
                    ){
                        // A non-2xx reply gives "Unexpected code", a null body gives "Empty
                        // Response" and an empty string gives "Invalid Response". A JSON body
                        // succeeds only when it has a result key and its status equals 20000000;
                        // otherwise the server's message is passed on, and parse errors fall to
                        // the catch below.
                        if (!response.isSuccessful()) {
                            Log.e(TAG,"Unexpected code " + response.message());
                            callback.onFailure("Error","Unexpected code " + response.message());
                        }
                        else if(rb != null)
                        {
                            String result = rb.string();
                            Log.i(TAG,"Raw Result :" + result);
                            if(!result.equals("")) {
                                JSONObject resultJsonBody = JSON.parseObject(result);
                                if (resultJsonBody.containsKey("result") && resultJsonBody.getIntValue("status") == 20000000) {
                                    callback.onSuccess("",resultJsonBody.getString("result"));
                                } else {
                                    callback.onFailure("Request Failed",resultJsonBody.getString("message"));
                                }
                            }
                            else
                            {
                                callback.onFailure("Request Failed", "Invalid Response");
                            }
                        }
                        else
                        {
                            callback.onFailure("Request Failed", "Empty Response");
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG,e.getMessage());
                        callback.onFailure("Error",e.getMessage());
                    }
                }
            });
        }
        catch (Exception e){
            // Exceptions raised while building or enqueuing the request, such as an invalid URL,
            // are reported at once on the calling thread.
            Log.e(TAG,e.getMessage());
            callback.onFailure("Error",e.getMessage());
        }
    }

    /**
     * Opens a streamed POST whose body is fed by later SendVoiceData calls, after resetting the
     * error flag and saving the text and callback for the fallback.
     */
    @Override
    public void BeforeSendVoiceData(String tmpReferenceText, IRecognitionCallback callback) {
        // The flag is set before anything can fail, so the catch below and any early callback hold
        // their errors back for the file fallback.
        isRecording = true;
        try {
            this.tmpReferenceText = tmpReferenceText;
            streamSendingError = false;
            tmpCallback = callback;
            Log.i(TAG, "ajax call start");
            String serverURL = GenerateUrl(appKey, punc, nunum);
            serverURL = DynamicServiceHelper.GetUrl(serverURL,5, useProxy, proxyAddress);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            final MediaType MEDIA_TYPE =
                    MediaType.parse("application/octet-stream");
            // A piped body has no length known in advance, so, unlike Recognize, no Content-Length
            // header is sent.
            PipeBody body = new PipeBody(MEDIA_TYPE) ;
            Request request = new Request.Builder()
                    .url(serverURL)
                    .method("POST", body)
                    .addHeader("X-NLS-Token", token)
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("Host", "nls-gateway-ap-southeast-1.aliyuncs.com")
                    .addHeader("SendChunked", "true")

                    .build();

            Log.i(TAG, "ajax call build end");
            // The writer exists before the call is enqueued, so SendVoiceData can start filling
            // the pipe immediately.
            realTimeVoiceDataWriter = new RealTimeVoiceDataWriter(body.sink());
            Log.i(TAG, "realTimeVoiceDataWriter start");
            Call task = client.newCall(request) ;
            FirebasePerfOkHttpClient.enqueue(task,new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG,"Stream Request onFailure");
                    Log.e(TAG,e.getMessage());
                    // During recording the failure is only recorded and AfterSendVoiceData retries
                    // with the file; once recording has ended, the caller is told directly.
                    streamSendingError = true;
                    if(!isRecording) {
                        callback.onFailure("Error",e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "ajax call end");
                    // A response while still recording ends the stream early: the flag makes
                    // AfterSendVoiceData answer with the recorded file instead.
                    if(isRecording) {
                        streamSendingError = true;
                    }
                    try (
                            ResponseBody rb =  response.body()
                    ){
                        if (!response.isSuccessful()) {
                            Log.e(TAG,"Stream Request onResponse response.isSuccessful false");
                            Log.e(TAG,"Unexpected code " + response.message());
                            if(!isRecording) {
                                callback.onFailure("Error","Unexpected code " + response.message());
                            }

                        }
                        else if(rb != null)
                        {
                            String result = rb.string();
                            if(!result.equals("")) {
                                Log.i(TAG, "Raw Result :" + result);
                                // A result that arrives while still recording is discarded; the file
                                // fallback answers instead.
                                if(!isRecording) {
                                    JSONObject resultJsonBody = JSON.parseObject(result);
                                    if (resultJsonBody.containsKey("result") && resultJsonBody.getIntValue("status") == 20000000) {
                                        callback.onSuccess("",resultJsonBody.getString("result"));
                                    } else {
                                        callback.onFailure("Request Failed",resultJsonBody.getString("message"));
                                    }
                                }

                            }
                            else
                            {
                                if(!isRecording) {
                                    callback.onFailure("Request Failed", "Invalid Response");
                                }
                            }
                        }
                        else
                        {
                            if(!isRecording) {
                                callback.onFailure("Request Failed", "Empty Response");
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG,"Stream Request onResponse exception");
                        Log.e(TAG,e.getMessage());
                        if(!isRecording) {
                            callback.onFailure("Error",e.getMessage());
                        }

                    }
                }
            });
        }
        catch (Exception e){
            Log.e(TAG,e.getMessage());
            // Marking the error sends AfterSendVoiceData down the file path; because isRecording
            // is already true here, the callback below is skipped.
            streamSendingError = true;
            if(!isRecording) {
                callback.onFailure("Error",e.getMessage());
            }

        }
    }

    /**
     * Forwards captured audio to the open stream. Once streamSendingError is set, every later
     * chunk is dropped, since the file fallback will carry the audio; a write exception is
     * swallowed and only sets the flag.
     */
    @Override
    public void SendVoiceData(byte[] buffer, int offset, int length) throws IOException {
        if(realTimeVoiceDataWriter != null && !streamSendingError) {
            try {
                realTimeVoiceDataWriter.write(buffer,offset,length);
            }
            catch (Exception e)
            {
                streamSendingError = true;
                Log.e(TAG,"SendVoiceData Error:");
                Log.e(TAG,e.getMessage());
            }
        }
    }

    @Override
    public void AfterSendVoiceData(File voiceFile) throws IOException {
        // The flag is cleared before the check, so any stream callback that arrives from now on
        // reports to the caller. A live writer with no error is stopped, and the streamed request
        // answers; otherwise voiceFile is re-sent through Recognize.
        isRecording = false;
        Log.i(TAG, "AfterSendVoiceData");
        if(realTimeVoiceDataWriter != null  && !streamSendingError)
        {
            Log.i(TAG, "AfterSendVoiceData Normal Case");
            realTimeVoiceDataWriter.stop();
            // Cleared so that SendVoiceData writes nothing until the next BeforeSendVoiceData.
            realTimeVoiceDataWriter = null;
        }
        else
        {
            Log.i(TAG, "AfterSendVoiceData Bad Case");
            Recognize(tmpReferenceText, voiceFile, tmpCallback);
        }
    }

    /**
     * Returns true, telling the caller to begin the streamed audio with a WAV header.
     */
    public boolean NeedSendWavHeaderInNetworkStream()
    {
        return true;
    }

    @Override
    public boolean IsErrorWhenSendingStream() {
        return streamSendingError;
    }



    /**
     * Builds the query string from fixed settings plus the two optional flags. For example, punc
     * true and nunum false adds only the punctuation flag, alongside pcm format, 16000 sample
     * rate, voice detection and both 60000 silence limits.
     */
    private static String GenerateUrl(String appKey, boolean punc, boolean nunum)
    {
        String url = "https://nls-gateway-ap-southeast-1.aliyuncs.com/stream/v1/asr?appkey=" + appKey;
        url += "&format=pcm";
        url += "&sample_rate=16000";
        if (punc) url += "&enable_punctuation_prediction=true";
        if (nunum) url += "&enable_inverse_text_normalization=true";
        url += "&enable_voice_detection=true";
        url += "&max_start_silence=60000";
        url += "&max_end_silence=60000";
        return url;
    }

    /**
     * Fetches a new token and expiry through AliYunHelper only when the current token is missing
     * or expired.
     */
    private void initializeToken() {
        if (!isTokenValid()) {
            Pair<String, Long> tokenInfo = AliYunHelper.GetToken(apiKeyId, apiKeySecret);
            this.token = tokenInfo.first;
            this.expireTime = tokenInfo.second;
        }
    }

    /**
     * The token stays valid up to and including its expiry instant. For example, expireTime 1000
     * becomes 1000000 ms, which is still valid at that millisecond and invalid one millisecond
     * later.
     */
    private boolean isTokenValid() {
        if (this.token == null) {
            return false;
        }
        Date expireDate = new Date(this.expireTime * 1000);
        return !expireDate.before(new Date());
    }

    public void destroy() {

    }

}
