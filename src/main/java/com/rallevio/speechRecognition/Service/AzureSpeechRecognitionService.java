/*
 * Sends 16 kHz PCM WAV audio to a pronunciation-scoring HTTP endpoint and passes the service's
 * reply text to an IRecognitionCallback. There are two paths. Recognize uploads a finished file in
 * one POST. The streaming path is BeforeSendVoiceData, which opens a POST whose body is a pipe,
 * then repeated SendVoiceData calls that push chunks through a RealTimeVoiceDataWriter, then
 * AfterSendVoiceData, which closes the pipe. The volatile isRecording and streamSendingError flags
 * are shared between the caller's thread and OkHttp's callback threads: while recording, stream
 * results are withheld, and any stream error makes AfterSendVoiceData redo the job as a file
 * upload with the text and callback saved earlier.
 */
package com.rallevio.speechRecognition.Service;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AzureSpeechRecognitionService implements ISpeechRecognitionService {
    private static final String TAG = "RNSpeechRecognize Azure";
    /**
     * Read from the "subscriptionKey" entry of the config map and sent as a header on every
     * request.
     */
    private String subscriptionKey = "";
    /**
     * Set by any failure in the streaming path, and by a response that arrives mid-recording; only
     * BeforeSendVoiceData clears it. Once set, SendVoiceData drops chunks and AfterSendVoiceData
     * falls back to a whole-file upload.
     */
    private volatile boolean streamSendingError = false;
    /**
     * Non-null from BeforeSendVoiceData until a normal AfterSendVoiceData; while null,
     * SendVoiceData does nothing.
     */
    private RealTimeVoiceDataWriter realTimeVoiceDataWriter = null;

    /**
     * Saved by BeforeSendVoiceData so that AfterSendVoiceData can replay the session through
     * Recognize.
     */
    private String tmpReferenceText = null;
    private IRecognitionCallback tmpCallback = null;

    /**
     * True between BeforeSendVoiceData and AfterSendVoiceData; while true, the stream callbacks
     * report nothing to the caller.
     */
    private volatile boolean isRecording = false;

    AzureSpeechRecognitionService(ReadableMap map) {
        subscriptionKey = map.getString("subscriptionKey");
    }

    @Override
    public void Recognize(String referenceText, File file, IRecognitionCallback callback) {
        try {
            Log.i(TAG, "ajax call start");
            String url = GenerateUrl(referenceText);
            OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
            // The declared format is not checked against the file's actual contents.
            MediaType mediaType = MediaType.parse("audio/wav; codecs=audio/pcm; samplerate=16000");
            RequestBody body = RequestBody.create(mediaType, file);
            Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
                .addHeader("Content-Type", "audio/wav; codecs=audio/pcm; samplerate=16000")
                .addHeader("Accept", "application/json;text/xml")
                .addHeader("SendChunked", "true")
                .build();
            Log.i(TAG, "ajax call build end");
            // Returns at once; the outcome arrives later on an OkHttp thread, and Firebase
            // Performance wraps the call to measure it.
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure("Error", e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "ajax call end");
                    // Try-with-resources closes the response body on every branch below.
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Unexpected code " + response.message());
                            callback.onFailure("Error", "Unexpected code " + response.message());
                        } else {
                            if (responseBody != null) {
                                String result = responseBody.string();
                                // A success status with an empty body is still reported as a
                                // failure.
                                if (!result.equals("")) {
                                    callback.onSuccess("", result);
                                } else {
                                    callback.onFailure("Request Failed", "Invalid Response");
                                }
                            } else {
                                callback.onFailure("Request Failed", "Empty Response");
                            }
                        }
                    } catch(Exception e) {
                        Log.e(TAG, e.getMessage());
                        callback.onFailure("Error", e.getMessage());
                    }
                }
            });
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
            callback.onFailure("Error", e.getMessage());
        }
    }

    @Override
    public void BeforeSendVoiceData(String referenceText, IRecognitionCallback callback) {
        // Set before anything is enqueued, so a callback that fires during setup already sees
        // recording as active and stays silent.
        isRecording = true;
        try {
            this.tmpReferenceText = referenceText;
            // Clears an error left over from the previous session.
            this.streamSendingError = false;
            this.tmpCallback = callback;
            Log.i(TAG, "ajax call start");
            String url = GenerateUrl(referenceText);
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            MediaType mediaType = MediaType.parse("audio/wav; codecs=audio/pcm; samplerate=16000");
            // The pipe lets the request start before any audio exists: OkHttp drains the pipe's
            // source while SendVoiceData fills its sink.
            PipeBody body = new PipeBody(mediaType);

            Request request = new Request.Builder()
                    .url(url)
                    .method("POST", body)
                    .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
                    .addHeader("Content-Type", "audio/wav; codecs=audio/pcm; samplerate=16000")
                    .addHeader("Accept", "application/json;text/xml")
                    .addHeader("SendChunked", "true")
                    .build();
            Log.i(TAG, "ajax call build end");
            // Created before the call is enqueued, and wraps the same sink that the request body
            // reads from.
            realTimeVoiceDataWriter = new RealTimeVoiceDataWriter(body.sink());
            Log.i(TAG, "realTimeVoiceDataWriter start");

            FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Stream Request onFailure");
                    Log.e(TAG, e.getMessage());
                    streamSendingError = true;

                    // A failure during recording stays silent here and is recovered by
                    // AfterSendVoiceData's fallback; a failure after recording ended is reported
                    // directly.
                    if (!isRecording)
                        callback.onFailure("Error", e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "ajax call end");
                    // A response while still recording ends the stream early: the flag makes
                    // AfterSendVoiceData answer with the recorded file instead.
                    if (isRecording) {
                        streamSendingError = true;
                    }
                    // Each branch below reports to the caller only if recording has ended;
                    // otherwise the outcome is dropped and the fallback upload answers instead.
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Stream Request onResponse response.isSuccessful false");
                            Log.e(TAG, "Unexpected code " + response.message());

                            if (!isRecording)
                                callback.onFailure("Error", "Unexpected code " + response.message());
                        } else {
                            if (responseBody != null) {
                                String result = responseBody.string();
                                if (!result.equals("")) {
                                    Log.i(TAG, "Raw Result :" + result);

                                    if (!isRecording)
                                        callback.onSuccess("", result);
                                } else {
                                    if (!isRecording)
                                        callback.onFailure("Request Failed", "Invalid Response");
                                }
                            } else {
                                if (!isRecording)
                                    callback.onFailure("Request Failed", "Empty Response");
                            }
                        }
                    } catch(Exception e) {
                            Log.e(TAG, "Stream Request onResponse exception");
                            Log.e(TAG, e.getMessage());
                            if (!isRecording)
                                callback.onFailure("Error", e.getMessage());
                    }
                }
            });
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
            // isRecording was set at the start of this method, so this error is normally not
            // reported here; AfterSendVoiceData sees the flag and uploads the file instead.
            this.streamSendingError = true;
            if (!isRecording)
                callback.onFailure("Error", e.getMessage());
        }
    }

    @Override
    public void SendVoiceData(byte[] bytes,int offset, int length) throws IOException {
        // After the first write error, later chunks are dropped without an exception.
        if (this.realTimeVoiceDataWriter != null && !streamSendingError) {
            try {
                this.realTimeVoiceDataWriter.write(bytes, offset, length);
            }
            catch (Exception e) {
                // The exception is swallowed so recording can go on; the error surfaces only
                // through the flag.
                this.streamSendingError = true;
                Log.e(TAG, "SendVoiceData Error:");
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void AfterSendVoiceData(File file) throws IOException {
        // Cleared first, so that stream callbacks arriving from now on report to the caller.
        isRecording = false;
        Log.i(TAG, "AfterSendVoiceData");
        if (this.realTimeVoiceDataWriter == null || streamSendingError) {
            //此时本次录音没有形成有效输入或者出现异常，需要进行一次普通请求
            Log.i(TAG, "AfterSendVoiceData Bad Case");
            // This also covers an early server response during recording: the whole file is
            // uploaded with the saved text and callback, so the caller still gets an answer.
            Recognize(this.tmpReferenceText, file, this.tmpCallback);
        } else {
            Log.i(TAG, "AfterSendVoiceData Normal Case");
            // Closing the sink ends the pipe, which lets the request body's writeAll finish so the
            // server can reply.
            this.realTimeVoiceDataWriter.stop();
            this.realTimeVoiceDataWriter = null;
        }
    }

    @Override
    public boolean IsErrorWhenSendingStream() {
        return this.streamSendingError;
    }

    /**
     * Builds the JSON scoring options, encodes them as UTF-8 Base64, and appends the result as the
     * query value. String.valueOf turns a null text into "null". For example, a\b"c is escaped to
     * a\\b\"c.
     */
    private static String GenerateUrl(String referenceText) {
        // Escape backslashes and quotes so the reference text stays a single JSON string value
        String escapedText = String.valueOf(referenceText).replace("\\", "\\\\").replace("\"", "\\\"");
        String postData = "{\"ReferenceText\":\"" + escapedText + "\",\"GradingSystem\":\"HundredMark\",\"Dimension\":\"Comprehensive\", \"EnableMiscue\": \"True\"}";
        String base64Encoded = "";
        String url = "https://speech-dev.example/speech/recognition/interactive/cognitiveservices/v1?language=zh-cn&pronunciationScoreParams=";
        try {
            // NO_WRAP keeps the Base64 on one line, because the default mode inserts line breaks
            // that would corrupt the URL.
            base64Encoded = Base64.encodeToString(postData.getBytes("UTF-8"), Base64.NO_WRAP);
            return url + base64Encoded;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 encoding fails; the empty URL then makes the request builder throw
        // in the caller.
        return "";
    }

    @Override
    public boolean NeedSendWavHeaderInNetworkStream() {
        // Tells the caller to put a WAV header at the start of the streamed bytes, matching the
        // audio/wav content type.
        return true;
    }

    @Override
    public void destroy() {

    }
}
