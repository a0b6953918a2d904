/*
 * Streams audio to a real-time speech transcription WebSocket service and reports the joined
 * transcript, or an error, through an IRecognitionCallback. There are two paths. Recognize sends a
 * saved WAV file from a background thread. The streaming path is BeforeSendVoiceData to open a
 * socket, SendVoiceData for each audio buffer, then AfterSendVoiceData to send the end message. If
 * any streaming send failed, AfterSendVoiceData re-sends the recorded file through Recognize
 * instead. Each socket gets its own XunFeiASRWSListener, which collects result segments until the
 * server marks the last one. The socket URL is signed by getAuthUrl from appId, apiKey and the
 * current time.
 */
package com.rallevio.speechRecognition.Service;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class XunFeiASRSpeechRecognitionService implements ISpeechRecognitionService {
    public static final int StatusContinueFrame = 1;
    public static final int StatusFirstFrame = 0;
    public static final int StatusLastFrame = 2;
    private final static String TAG = "RNSpeechRecognize XFASR";
    private static final String hostUrl = "wss://rtasr.xfyun.cn/v1/ws";
    private String appId = "";//APPID 必须
    private String apiKey = "";//APIKEY 必须
    private boolean punc = true;//去掉尾部标点，1：带标点（默认）
    private String pd = "";//领域个性化参数
    private boolean useProxy = false;
    private String proxyAddress="";
    /**
     * Once set by a failed streaming send, later SendVoiceData calls send nothing, and
     * AfterSendVoiceData re-sends the saved file instead of the end flag.
     */
    private boolean streamSendingError = false;
    private boolean isInRealTimeMode = true;
    private boolean resultGot = false;

    private volatile boolean wsOpened = true;
    private String tmpReferenceText = null;
    private String tmpResultText = null;
    /**
     * Callback of the current streaming session. AfterSendVoiceData hands it to Recognize when the
     * stream has to be re-sent.
     */
    private IRecognitionCallback tmpCallback = null;
    /**
     * Socket of the current streaming session. BeforeSendVoiceData replaces it, and destroy closes
     * and clears it.
     */
    private WebSocket tmpSocket = null;
    private volatile boolean isRecording = false;
    /**
     * Reset to zero when a session starts and raised by one for each streaming buffer whose send
     * did not throw.
     */
    private int currentAudioChunk = 0;


    /**
     * appId and apiKey are read without a hasKey check. The other settings keep their field
     * defaults when their key is absent.
     */
    XunFeiASRSpeechRecognitionService(ReadableMap keyValuePairs) {
        appId = keyValuePairs.getString("appId");
        apiKey = keyValuePairs.getString("apiKey");
        // punc stays true only for the exact string "1" or a missing key.
        if(keyValuePairs.hasKey("punc")) punc = Objects.equals(keyValuePairs.getString("punc"), "1");
        if(keyValuePairs.hasKey("pd")) pd = keyValuePairs.getString("pd");
        // Both proxy settings are passed, together with the signed URL, to
        // DynamicServiceHelper.GetUrl when a socket is opened.
        if(keyValuePairs.hasKey("useProxy")) useProxy = keyValuePairs.getBoolean("useProxy");
        if(keyValuePairs.hasKey("proxyAddress")) proxyAddress = keyValuePairs.getString("proxyAddress");

    }

    /**
     * Returns at once. The file is sent on a new thread over a new socket, and the transcript or
     * error reaches callback later through that socket's listener.
     */
    @Override
    public void Recognize(String referenceText, File wavFile, IRecognitionCallback callback) {
        try{
            isInRealTimeMode = false;
            currentAudioChunk = 0;
            resultGot = false;
            tmpReferenceText = referenceText;
            tmpResultText = "";

            new Thread(() -> {
                Log.i(TAG, "ajax call start");
                try{
                    WebSocket socket = initWebSocket(callback);
                    try (RandomAccessFile file = new RandomAccessFile(wavFile, "r");) {
                        // Example: a file with a 44-byte header and 16000 bytes of audio reads
                        // 6400 and 6400, each sent and followed by a 40 ms pause. It then reads
                        // 3200, which is shorter than len, so that tail is sent and the loop ends
                        // before the end message.
                        int len = 6400; //一次发送6400字节
                        byte[] bytes = new byte[len];
                        // 跳过 WAV 文件头
                        file.skipBytes(44);
                        while (true) {
                            int read = file.read(bytes);
                            // When the audio length is an exact multiple of 6400, the last full
                            // chunk is followed by a read of -1, and the loop ends here.
                            if (read == -1) {
                                break;
                            } else {
                                if (read < len) {
                                    // The buffer still holds bytes from the previous chunk past
                                    // read, so only the freshly read slice is sent.
                                    byte[] last = Arrays.copyOfRange(bytes, 0, read);
                                    send(socket, last);
                                    break;
                                }
                            }
                            send(socket, bytes);
                            Thread.sleep(40);
                        }
                        // Tells the server that no more audio follows. The final result then
                        // arrives on the listener after this thread has finished.
                        String endTag = "{\"end\": true}";
                        send(socket, endTag.getBytes());
                        Log.i(TAG, "all data is send");
                    }catch (FileNotFoundException e) {
                        Log.e(TAG, e.getMessage());
                        callback.onFailure("Error",e.getMessage());
                        return;
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                        callback.onFailure("Error",e.getMessage());
                        return;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        callback.onFailure("Error",e.getMessage());
                        return;
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    callback.onFailure("Error",e.getMessage());
                    return;
                }
            }).start();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            callback.onFailure("Error",e.getMessage());
            return;
        }

    }

    /**
     * Starts a streaming session and must run before SendVoiceData. It stores the reference text
     * and callback for a possible fallback to Recognize, and resets the counters and text.
     */
    @Override
    public void BeforeSendVoiceData(String referenceText, IRecognitionCallback callback) {
        try {
            tmpReferenceText = referenceText;
            tmpCallback = callback;
            currentAudioChunk = 0;
            resultGot = false;
            tmpResultText = "";

            // Each recording gets its own socket; the previous recording's is closed first.
            destroy();
            tmpSocket = initWebSocket(tmpCallback);
            isRecording = true;
            isInRealTimeMode = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            callback.onFailure("Error",e.getMessage());
            return;
        }
    }

    @Override
    public void SendVoiceData(byte[] buffer, int offset, int length) throws IOException {
        if(!streamSendingError){
            try {
                // Only the slice from offset to offset+length is sent. Example: offset 100 and
                // length 320 send buffer bytes 100 through 419.
                send(tmpSocket, Arrays.copyOfRange(buffer, offset, offset + length));
                currentAudioChunk = currentAudioChunk + 1;
            } catch (Exception e) {
                // The exception is kept here so the caller's recording loop continues. The flag
                // makes AfterSendVoiceData switch to re-sending the file.
                streamSendingError = true;
                Log.e(TAG, "SendVoiceData Error:");
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Ends a streaming session. In the normal case only the end flag is sent, and tmpSocket stays
     * open so its listener can still receive the final result.
     */
    @Override
    public void AfterSendVoiceData(File tmpWavFile) throws IOException {
        isRecording = false;
        Log.i(TAG, "AfterSendVoiceData");
        if (!streamSendingError) {
            Log.i(TAG, "AfterSendVoiceData Normal Case");
            sendEndFlag();
            isInRealTimeMode = false;
        }
        else {
            Log.i(TAG, "AfterSendVoiceData Bad Case");
            // Recognize opens a second socket for the whole file. The streaming socket stays in
            // tmpSocket until destroy or the next BeforeSendVoiceData.
            this.Recognize(tmpReferenceText, tmpWavFile, tmpCallback);
        }
    }

    @Override
    public boolean IsErrorWhenSendingStream() {
        return streamSendingError;
    }

    @Override
    public void destroy() {
        if(tmpSocket!=null){
            // 1000 is the WebSocket normal-closure code.
            tmpSocket.close(1000, null);
            tmpSocket = null;
        }
    }

    /**
     * The stream must carry raw samples only, because the server is sent no WAV header on either
     * path.
     */
    @Override
    public boolean NeedSendWavHeaderInNetworkStream() {
        return false;
    }

    // 发送数据
    private void send(WebSocket webSocket, byte[] bytes){
        if (webSocket != null)
            webSocket.send(ByteString.of(bytes));
    }

    /**
     * Sends the same end message that Recognize sends, as a binary frame on the streaming socket.
     */
    private void sendEndFlag(){
        String endTag = "{\"end\": true}";
        if (tmpSocket != null)
            tmpSocket.send(ByteString.of(endTag.getBytes()));
    }


    /**
     * One listener per socket, with its own callback and text, so two sockets never mix their
     * transcripts. After a success or a connection failure the callback is cleared, so those paths
     * report only once.
     */
    public class XunFeiASRWSListener extends WebSocketListener {
        private IRecognitionCallback callback;
        private String resultText;

        XunFeiASRWSListener(IRecognitionCallback listenerCallback){
            callback = listenerCallback;
            resultText = "";
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            if(callback != null){
                // response is null when no HTTP response was received, and then the fixed text
                // "connect fail" is reported.
                callback.onFailure("Error",response != null?response.message():"connect fail");
                callback = null;
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            Log.i(TAG, "ws:" + text);
            // Each text frame is a JSON object whose action field selects the branch: "started" is
            // only logged, "result" carries a transcript segment, and "error" is passed to the
            // callback.
            JSONObject result = JSON.parseObject(text);
            String action = result.getString("action");
            if(Objects.equals("started",action)){
                Log.i(TAG, "started");
            }
            else if(Objects.equals("result",action)){
                try {
                    String responseData = result.getString("data");
                    // The data field is a JSON string that is parsed a second time, and getContent
                    // parses the same string again.
                    JSONObject rtaData = JSON.parseObject(responseData);
                    String rtaType = rtaData.getJSONObject("cn").getJSONObject("st").getString("type");
                    // Only segments whose cn.st.type is "0" are added to resultText. Segments of
                    // any other type are skipped without logging.
                    if (Objects.equals("0",rtaType) ){
                        String partialText = getContent(responseData);
                        resultText += partialText;
                        String isFinal = rtaData.getString("ls");
                        // Example: segments "ab" and then "cd", the second with ls "true", lead to
                        // onSuccess("", "abcd") and then clear the callback.
                        if (Objects.equals("true",isFinal) ){
                            if(callback != null){
                                callback.onSuccess("",resultText);
                                callback = null;
                                Log.i(TAG, "sid:" + result.getString("sid")+" 最终识别结果: "+resultText);
                                resultText = null;
                            }
                        }
                        Log.i(TAG, "ws:" + text);
                        Log.i(TAG, "sid:" + result.getString("sid")+" 中间结果: "+partialText);
                    }
                }
                catch (Exception e) {
                    // Missing fields or bad JSON in a result are reported through onFailure, but
                    // the callback is kept.
                    Log.e(TAG, e.getMessage());
                    if(callback != null){
                        callback.onFailure("Error",e.getMessage());
                    }
                }
            }
            else if(Objects.equals("error",action)){
                Log.i(TAG, text);
                if(callback != null){
                    callback.onFailure("Error",text);
                }
            }
        }
    }

    /**
     * Bean holding the top-level fields of a server message, with the payload as Data. The
     * listener itself reads messages through JSONObject.
     */
    private static class IseNewResponseData {
        private int code;
        private String desc;
        private String action;
        private String sid;
        private Data data;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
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

    /**
     * Bean for a payload made of a status number and a data string.
     */
    private static class Data {
        private int status;
        private String data;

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
     * Opens a new socket on every call. Returns null when the URL or connection setup throws;
     * send and sendEndFlag silently drop data for a null socket.
     */
    private WebSocket initWebSocket(IRecognitionCallback callback){
        try {
            Log.i(TAG, "ajax call start");

            String origUrl = getAuthUrl(
                    hostUrl, appId, apiKey, punc, pd);

            String url = DynamicServiceHelper.GetUrl(origUrl, 2, useProxy, proxyAddress);

            //创建连接
            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Log.i(TAG, "ajax call build end");
            Log.i(TAG, "websocket start");
            // A fresh listener per socket means each connection starts with an empty transcript.
            XunFeiASRWSListener listener = new XunFeiASRWSListener(callback);
            return client.newWebSocket(request, listener);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Joins every cw[].w word under cn.st.rt[].ws[], in array order, into one string. Example: rt
     * holding one ws with words "a" and "b" gives "ab". On any parse or missing-field error, the
     * input message is returned unchanged.
     */
    public static String getContent(String message) {
        StringBuffer resultBuilder = new StringBuffer();
        try {

            JSONObject json = JSON.parseObject(message);
            JSONArray rtArray = json.getJSONObject("cn").getJSONObject("st").getJSONArray("rt");
            for (int i = 0; i < rtArray.size(); i++) {
                JSONArray wsArray = rtArray.getJSONObject(i).getJSONArray("ws");
                for(int j = 0; j< wsArray.size(); j++){
                    JSONArray cwArray = wsArray.getJSONObject(j).getJSONArray("cw");
                    for(int k = 0; k < cwArray.size();k++){
                        resultBuilder.append(cwArray.getJSONObject(k).getString("w"));
                    }
                }
            }

            return resultBuilder.toString();

        } catch (Exception e) {
            return message;
        }

    }

    /**
     * Builds the socket URL from hostUrl's host and path plus appid, ts (Unix seconds) and signa,
     * then adds punc and pd as needed. Because ts changes every second, each call gives a fresh
     * signature.
     */
    private static String getAuthUrl(String hostUrl, String appid, String apiKey, boolean punc,String pd) throws Exception {
        // The scheme is swapped to http or https so that URL and HttpUrl can parse and build the
        // address, and it is swapped back at the end.
        String baseUrlString = hostUrl.replace("ws://", "http://").replace("wss://", "https://");
        URL url = new URL(baseUrlString) ;
        String ts = System.currentTimeMillis() / 1000L + "";
        // signa is the Base64 of an HMAC-SHA1, keyed by apiKey, over the lowercase hex MD5 of
        // appid followed by ts.
        String signa = HmacSHA1Encrypt( MD5(appid + ts),apiKey);
        // The rebuilt URL always uses https with only the host and path, so any query in hostUrl
        // is dropped.
        HttpUrl httpUrl = HttpUrl.parse("https://" + url.getHost() + url.getPath()).newBuilder()
                .addQueryParameter("appid", appid)
                .addQueryParameter("ts", ts)
                .addQueryParameter("signa", signa)
                .build();
        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
        if (!punc){
            // When punc is false, this sends punc=0, which strips punctuation. When it is true, the
            // parameter is left out and the server keeps punctuation.
            httpUrlBuilder.addQueryParameter("punc", "0");
        }
        // A null or empty pd adds no pd parameter.
        if(pd != null && !TextUtils.isEmpty(pd)){
            httpUrlBuilder.addQueryParameter("pd", pd);
        }
        httpUrl = httpUrlBuilder.build();
        baseUrlString = httpUrl.toString();
        return baseUrlString.replace("http://", "ws://").replace("https://","wss://");
    }

    /**
     * Checked crypto and encoding exceptions are rethrown as SignatureException, with the original
     * type named in the message. NO_WRAP keeps the Base64 text free of line breaks for use as a
     * query value.
     */
    public static String HmacSHA1Encrypt(String encryptText, String encryptKey) throws SignatureException {
        byte[] rawHmac;
        try {
            byte[] data = encryptKey.getBytes("UTF-8");
            SecretKeySpec secretKey = new SecretKeySpec(data, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            byte[] text = encryptText.getBytes("UTF-8");
            rawHmac = mac.doFinal(text);
        } catch (InvalidKeyException e) {
            throw new SignatureException("InvalidKeyException:" + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException("NoSuchAlgorithmException:" + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new SignatureException("UnsupportedEncodingException:" + e.getMessage());
        }
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or null if the digest throws.
     */
    public final static String MD5(String s) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            byte[] btInput = s.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended before the shift, so the & 0xf keeps only the high
                // nibble. Example: byte 0xA3 is -93, which becomes 0xFFFFFFA3, then 0x0FFFFFFA
                // after >>> 4, and 0xA after masking, giving 'a' and then '3'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }
}
