/*
 * Sends recorded speech to a cloud speech-to-text endpoint and reports the lexical text of the
 * most confident hypothesis through IRecognitionCallback. Recognize uploads a finished file.
 * BeforeSendVoiceData, SendVoiceData and AfterSendVoiceData stream audio through a piped body
 * while recording runs, and must be called in that order. The volatile flags isRecording and
 * streamSendingError are shared between the recording thread and OkHttp callback threads; they
 * decide whether the streamed request answers or AfterSendVoiceData falls back to uploading the
 * file. fastjson binds each JSON reply to the nested Result and NBest classes.
 */
package com.rallevio.speechRecognition.Service;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AzureIATSpeechRecognitionService implements ISpeechRecognitionService {

    private static final String TAG = "RNSpeechReco AzureI";

    private static final int TIMEOUT_SECONDS = 180;
    /**
     * Sent as the Ocp-Apim-Subscription-Key header on both the file request and the streamed
     * request.
     */
    private String subscriptionKey = "";
    /**
     * Set from callback threads and read by the recording thread; once true, SendVoiceData stops
     * writing and AfterSendVoiceData takes the file path.
     */
    private volatile boolean streamSendingError = false;
    private RealTimeVoiceDataWriter realTimeVoiceDataWriter = null;
    private boolean useProxy = false;
    private String proxyAddress = "";
    /**
     * Kept from BeforeSendVoiceData so that the file fallback reuses the same text and callback.
     */
    private String tmpReferenceText = null;
    private IRecognitionCallback tmpCallback = null;
    /**
     * True from BeforeSendVoiceData until AfterSendVoiceData, and checked in both paths before
     * results are reported.
     */
    private volatile boolean isRecording = false;

    AzureIATSpeechRecognitionService(ReadableMap params) {
        subscriptionKey = params.getString("subscriptionKey");
        if(params.hasKey("useProxy")) {
            useProxy = params.getBoolean("useProxy");
        }
        if(params.hasKey("proxyAddress")) {
            proxyAddress = params.getString("proxyAddress");
        }
    }
    /**
     * Uploads a complete file and returns at once; the callback then runs on an OkHttp thread.
     * AfterSendVoiceData also calls it as the fallback after a failed stream.
     */
    @Override
    public void Recognize(String referenceText, File voiceData, IRecognitionCallback callback) {
        try {
            Log.i(TAG, "ajax call start");
            String serverURL = GenerateUrl(referenceText);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            // One content type, for 16 kHz PCM audio in a WAV container, is used both for the body
            // and as an explicit header.
            final MediaType MEDIA_TYPE =
                    MediaType.parse("audio/wav; codecs=audio/pcm; samplerate=16000");
            RequestBody body = RequestBody.create(MEDIA_TYPE, voiceData);
            // DynamicServiceHelper may replace the fixed URL, depending on useProxy and
            // proxyAddress.
            serverURL = DynamicServiceHelper.GetUrl(serverURL,6, useProxy, proxyAddress);
            Request request = new Request.Builder()
                    .url(serverURL)
                    .method("POST", body)
                    .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
                    .addHeader("Content-Type", "audio/wav; codecs=audio/pcm; samplerate=16000")
                    .addHeader("Accept","application/json")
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
                        // A non-2xx reply, a null body, a parse error or any status other than
                        // "Success" becomes a failure. A null RecognitionStatus throws and is
                        // reported as "Error" by the catch below.
                        if (!response.isSuccessful()) {
                            Log.e(TAG,"Unexpected code " + response.message());
                            callback.onFailure("Error","Unexpected code " + response.message());
                        }
                        else if(rb != null)
                        {
                           // fastjson fills the public fields of Result and NBest from matching
                           // JSON keys.
                           Result result = JSON.parseObject(rb.string(), Result.class);
                            if(result != null && result.RecognitionStatus.equals("Success")) {
                                // Success is reported only while isRecording is false; the
                                // fallback from AfterSendVoiceData clears the flag before calling
                                // here.
                                if(!isRecording) {
                                    if(result.NBest != null && result.NBest.length>0) {
                                        // Picks the hypothesis with the highest Confidence, using
                                        // a strict comparison that starts from zero. For 0.4, 0.9,
                                        // 0.9 the first 0.9 wins; if every Confidence is 0 or
                                        // lower, nothing is chosen and "Invalid Response" follows.
                                        double max_confidence = 0;
                                        NBest resultBest = null;
                                        for (NBest nBest : result.NBest) {
                                            if(nBest != null) {
                                                if (nBest.Confidence>max_confidence) {
                                                    max_confidence = nBest.Confidence;
                                                    resultBest = nBest;
                                                }
                                            }
                                        }
                                        if(resultBest != null) {
                                            // The Lexical form is reported, rather than the ITN,
                                            // MaskedITN or Display forms.
                                            callback.onSuccess("",resultBest.Lexical);
                                        }
                                        else {
                                            callback.onFailure("Request Failed","Invalid Response");
                                        }
                                    }
                                    else
                                    {
                                        callback.onFailure("Request Failed","Invalid Response");
                                    }

                                }

                            }
                            else
                            {
                                callback.onFailure("Request Failed","Invalid Response");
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
            Log.e(TAG,e.getMessage());
            callback.onFailure("Error",e.getMessage());
        }
    }

    /**
     * Opens a streamed POST that later SendVoiceData calls fill, after resetting the error flag
     * and saving the text and callback for the fallback.
     */
    @Override
    public void BeforeSendVoiceData(String tmpReferenceText, IRecognitionCallback callback) {
        // The flag is set first, so a failure anywhere below is held back for the file fallback
        // instead of reaching the caller.
        isRecording = true;
        try {
            this.tmpReferenceText = tmpReferenceText;
            streamSendingError = false;
            tmpCallback = callback;
            Log.i(TAG, "ajax call start");
            String serverURL = GenerateUrl(tmpReferenceText);
            serverURL = DynamicServiceHelper.GetUrl(serverURL,6, useProxy, proxyAddress);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            final MediaType MEDIA_TYPE =
                    MediaType.parse("audio/wav; codecs=audio/pcm; samplerate=16000");
            PipeBody body = new PipeBody(MEDIA_TYPE) ;
            Request request = new Request.Builder()
                    .url(serverURL)
                    .method("POST", body)
                    .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
                    .addHeader("Content-Type", "audio/wav; codecs=audio/pcm; samplerate=16000")
                    .addHeader("Accept","application/json;text/xml")
                    .addHeader("SendChunked", "true")
                    .addHeader("Transfer-Encoding", "chunked")
                    .build();

            Log.i(TAG, "ajax call build end");
            // Created before the call is enqueued, so audio can be written into the pipe as soon
            // as recording delivers it.
            realTimeVoiceDataWriter = new RealTimeVoiceDataWriter(body.sink());
            Log.i(TAG, "realTimeVoiceDataWriter start");
            Call task = client.newCall(request) ;
            FirebasePerfOkHttpClient.enqueue(task,new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG,"Stream Request onFailure");
                    Log.e(TAG,e.getMessage());
                    // While recording, the failure only sets the flag, and AfterSendVoiceData
                    // retries with the file; after recording, the caller is told directly.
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
                            String finalRawResult = rb.string();
                            Result result = JSON.parseObject(finalRawResult, Result.class);
                            // A reply that is not "Success" is reported only after recording;
                            // during recording, the flag set above leaves the answer to the file
                            // fallback.
                            if(result != null && result.RecognitionStatus.equals("Success")) {
                                // A success that arrives while still recording is discarded; the
                                // file fallback answers instead.
                                if(!isRecording) {
                                    if(result.NBest != null && result.NBest.length>0) {
                                        double max_confidence = 0;
                                        NBest resultBest = null;
                                        for (NBest nBest : result.NBest) {
                                            if(nBest != null) {
                                                if (nBest.Confidence>max_confidence) {
                                                    max_confidence = nBest.Confidence;
                                                    resultBest = nBest;
                                                }
                                            }
                                        }
                                        if(resultBest != null) {
                                            callback.onSuccess("",resultBest.Lexical);

                                        }
                                        else {
                                            callback.onFailure("Request Failed","Invalid Response");
                                        }
                                    }
                                    else
                                    {
                                        callback.onFailure("Request Failed","Invalid Response");
                                    }

                                }
                            }
                            else if(!isRecording)
                            {
                                callback.onFailure("Request Failed","Invalid Response");
                            }
                        }
                        else
                        {
                            if(!isRecording) {
                                callback.onFailure("Request Failed", "Empty Response");
                            }                        }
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
            // Setting the flag sends AfterSendVoiceData to the file path; because isRecording is
            // true, no callback fires here.
            streamSendingError = true;
            if(!isRecording) {
                callback.onFailure("Error",e.getMessage());
            }

        }
    }

    /**
     * Writes a chunk of captured audio into the stream. After any error every later chunk is
     * skipped, and a write exception is swallowed after setting the flag.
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
        // The flag is cleared before the check, so stream callbacks arriving from now on report
        // directly. A live writer with no error is stopped, and the streamed request answers;
        // otherwise voiceFile is uploaded through Recognize.
        isRecording = false;
        Log.i(TAG, "AfterSendVoiceData");

        if(realTimeVoiceDataWriter != null  && !streamSendingError)
        {
            Log.i(TAG, "AfterSendVoiceData Normal Case");
            realTimeVoiceDataWriter.stop();
            // Dropping the writer means SendVoiceData writes nothing until a new session begins.
            realTimeVoiceDataWriter = null;
        }
        else
        {
            Log.i(TAG, "AfterSendVoiceData Bad Case");
            Recognize(tmpReferenceText, voiceFile, tmpCallback);
        }

    }

    @Override
    public boolean IsErrorWhenSendingStream() {
        // Lets the caller see whether the stream broke during this session.
        return streamSendingError;
    }

    /**
     * Inserts referenceText verbatim into a JSON string describing the grading options and returns
     * it Base64-encoded on one line. If UTF-8 encoding throws, it returns an empty string.
     */
    private static String GenerateHeaderParam(String referenceText)
    {
        String header = "{\"ReferenceText\":\"" + referenceText +"\",\"GradingSystem\":\"HundredMark\",\"Dimension\":\"Basic\", \"Granularity\": \"FullText\", \"EnableMiscue\": \"True\"}";
        String headerParam = "";
        try {
            headerParam = Base64.encodeToString(header.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return headerParam;
    }

    /**
     * Returns one fixed endpoint with language, profanity and detailed-format settings, whatever
     * text is passed in.
     */
    private static String GenerateUrl(String referenceText)
    {
        return "https://centralus.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1?language=zh-cn&profanity=raw&format=detailed";
    }

    /**
     * Returns true, telling the caller to begin the streamed audio with a WAV header.
     */
    public boolean NeedSendWavHeaderInNetworkStream()
    {
        return true;
    }

    public void destroy() {

    }

    /**
     * Shape of the JSON reply; of its fields, only RecognitionStatus and NBest are read.
     */
    static class Result {
        public String Duration;
        public String Offset;
        public String RecognitionStatus;
        public NBest[] NBest;
    }

    /**
     * One recognition hypothesis: Confidence ranks it, and Lexical is the text reported on
     * success.
     */
    static class NBest {
        public double Confidence;
        public String Lexical;
        public String ITN;
        public String MaskedITN;
        public String Display;
    }
}
