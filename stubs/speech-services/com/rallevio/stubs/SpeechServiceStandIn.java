/*
 * Stand-in for the eight cloud speech services (AliYun, Azure, SingSound, XunFei), which can't be
 * reached here. It runs on this machine only: with TLS on 127.0.0.1:443 for the services' own host
 * names (stubs/hosts maps them there), and in plain on a free port for the proxy path
 * /speech/proxy/type/N. It recognizes nothing: each answer is computed from what it received,
 * "heard N bytes." for N bytes of audio after a leading 44-byte RIFF header, and for the scoring
 * services the reference text as well; the full stop is left out where the request turns
 * punctuation off. Without audio it answers each service's error form.
 */
package com.rallevio.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.UUID;

import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

public class SpeechServiceStandIn extends Dispatcher {
    private static final String PROXY_PATH = "/speech/proxy/type/";

    private final MockWebServer tls = new MockWebServer();
    private final MockWebServer plain = new MockWebServer();

    /** One root for the JVM, made and trusted once: a root trusted later is not always seen. */
    private static HandshakeCertificates certificates;

    /**
     * Makes a root and trusts it in this JVM, once, and listens on 127.0.0.1:443 and a free plain
     * port. The certificate names each host of the hosts file that the JVM resolves with
     * (stubs/hosts).
     */
    public static synchronized SpeechServiceStandIn start() throws Exception {
        SpeechServiceStandIn standIn = new SpeechServiceStandIn();
        if (certificates == null) {
            HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
            HeldCertificate.Builder server = new HeldCertificate.Builder().signedBy(root).addSubjectAlternativeName("127.0.0.1");
            for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    server.addSubjectAlternativeName(line.split("\\s+")[1]);
                }
            }
            certificates = new HandshakeCertificates.Builder().heldCertificate(server.build(), root.certificate()).build();
            trust(root);
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        standIn.tls.setDispatcher(standIn);
        standIn.tls.useHttps(certificates.sslSocketFactory(), false);
        standIn.tls.start(local, 443);
        standIn.plain.setDispatcher(standIn);
        standIn.plain.start(local, 0);
        return standIn;
    }

    private static void trust(HeldCertificate root) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("speech-stand-in", root.certificate());
        File file = File.createTempFile("speech-stand-in", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The proxyAddress option that reaches the plain port. */
    public String proxyAddress() {
        return "127.0.0.1:" + plain.getPort();
    }

    /** How many requests came in on the plain (proxy) port. */
    public int proxiedRequests() {
        return plain.getRequestCount();
    }

    public void stop() throws IOException {
        tls.shutdown();
        plain.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // No credential is checked here: neither the token, signature nor key headers and
        // parameters are read, so a request with any or no credentials is answered, whereas the
        // real services refuse requests they cannot authenticate.
        String path = request.getRequestUrl().encodedPath();
        // Routing goes by path alone, whatever host name was asked for, so this one dispatcher
        // answers for every service, and any path that ends with one of these suffixes reaches
        // that service's handler.
        int type = path.startsWith(PROXY_PATH) ? Integer.parseInt(path.substring(PROXY_PATH.length()))
                : path.endsWith("/stream/v1/asr") ? 4
                : path.endsWith("/conversation/cognitiveservices/v1") ? 6
                : path.endsWith("/interactive/cognitiveservices/v1") ? 0
                : path.endsWith("/cn.sent.score") ? 7
                : path.equals("/v1/ws") ? 2
                : path.equals("/v2/open-ise") ? 1
                : path.equals("/v2/iat") ? 3 : -1;
        // AliYun punctuates only when asked to, the others unless asked not to (XunFei ASR: punc=0).
        boolean punctuation = type == 4 || type == 5
                ? "true".equals(request.getRequestUrl().queryParameter("enable_punctuation_prediction"))
                : !"0".equals(request.getRequestUrl().queryParameter("punc"));
        try {
            switch (type) {
                case 4:
                case 5:
                    long n = audioBytes(request.getBody().readByteString());
                    return json(n > 0 ? new JSONObject().fluentPut("status", 20000000).fluentPut("result", heard(n, punctuation))
                            : new JSONObject().fluentPut("status", 40000004).fluentPut("message", "no audio"));
                case 6:
                    n = audioBytes(request.getBody().readByteString());
                    return json(n > 0 ? new JSONObject().fluentPut("RecognitionStatus", "Success").fluentPut("NBest",
                            new JSONArray().fluentAdd(new JSONObject().fluentPut("Confidence", 0.9).fluentPut("Lexical", heard(n, punctuation))))
                            : new JSONObject().fluentPut("RecognitionStatus", "InitialSilenceTimeout"));
                case 0:
                    String params = request.getRequestUrl().queryParameter("pronunciationScoreParams");
                    String text = JSON.parseObject(new String(Base64.getDecoder().decode(params), StandardCharsets.UTF_8)).getString("ReferenceText");
                    n = audioBytes(request.getBody().readByteString());
                    return json(n > 0 ? new JSONObject().fluentPut("RecognitionStatus", "Success").fluentPut("DisplayText", scored(text, n))
                            : new JSONObject().fluentPut("RecognitionStatus", "InitialSilenceTimeout"));
                case 7:
                    return singSound(request);
                case 1:
                case 2:
                case 3:
                    return new MockResponse().withWebSocketUpgrade(new Socket(type, punctuation));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private static MockResponse singSound(RecordedRequest request) throws IOException {
        String contentType = request.getHeader("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String text = null;
        long n = 0;
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                if (disposition.contains("name=\"text\"")) {
                    text = JSON.parseObject(part.body().readUtf8()).getJSONObject("start")
                            .getJSONObject("param").getJSONObject("request").getString("refText");
                } else if (disposition.contains("name=\"audio\"")) {
                    n = audioBytes(part.body().readByteString());
                }
            }
        }
        return json(n > 0 ? new JSONObject().fluentPut("result", new JSONObject().fluentPut("overall", scored(text, n)))
                : new JSONObject().fluentPut("errId", 41030).fluentPut("message", "no audio"));
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toJSONString());
    }

    /** Bytes of audio, less a leading 44-byte RIFF header. */
    static long audioBytes(ByteString audio) {
        boolean riff = audio.size() >= 44 && audio.rangeEquals(0, ByteString.encodeUtf8("RIFF"), 0, 4);
        return audio.size() - (riff ? 44 : 0);
    }

    static String heard(long n, boolean punctuation) {
        return "heard " + n + " bytes" + (punctuation ? "." : "");
    }

    static String scored(String referenceText, long n) {
        return "read '" + referenceText + "': " + heard(n, true);
    }

    /** Words of the text, as the WebSocket services' results carry them: [{cw: [{w}]}]. */
    static JSONArray words(String text) {
        JSONArray ws = new JSONArray();
        for (String word : text.split("(?= )")) {
            ws.add(new JSONObject().fluentPut("cw", new JSONArray().fluentAdd(new JSONObject().fluentPut("w", word))));
        }
        return ws;
    }

    /** One WebSocket session of XunFei ISE (1), ASR (2) or IAT (3). */
    private static class Socket extends WebSocketListener {
        private final int type;
        private final boolean punctuation;
        private final Buffer audio = new Buffer();
        private final String sid = UUID.randomUUID().toString();
        private String text = "";

        Socket(int type, boolean punctuation) {
            this.type = type;
            this.punctuation = punctuation;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (type == 2) {
                webSocket.send(new JSONObject().fluentPut("action", "started").fluentPut("code", "0")
                        .fluentPut("data", "").fluentPut("sid", sid).toJSONString());
            }
        }

        /** XunFeiASR: binary audio, then the binary {"end": true}. */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Audio frames are only buffered, and one result is sent once the end frame arrives,
            // whereas the real service may send recognition results while the audio is still
            // streaming in.
            if (!bytes.utf8().matches("\\{\\s*\"end\"\\s*:\\s*true\\s*}")) {
                audio.write(bytes);
                return;
            }
            long n = audioBytes(audio.snapshot());
            if (n == 0) {
                webSocket.send(new JSONObject().fluentPut("action", "error").fluentPut("code", "10800")
                        .fluentPut("desc", "no audio").fluentPut("sid", sid).toJSONString());
                return;
            }
            JSONObject st = new JSONObject().fluentPut("type", "0")
                    .fluentPut("rt", new JSONArray().fluentAdd(new JSONObject().fluentPut("ws", words(heard(n, punctuation)))));
            String data = new JSONObject().fluentPut("cn", new JSONObject().fluentPut("st", st))
                    .fluentPut("ls", "true").toJSONString();
            webSocket.send(new JSONObject().fluentPut("action", "result").fluentPut("code", "0")
                    .fluentPut("data", data).fluentPut("sid", sid).toJSONString());
        }

        /** XunFei ISE and IAT: JSON text frames; data.status 2 ends the audio. */
        @Override
        public void onMessage(WebSocket webSocket, String message) {
            JSONObject frame = JSON.parseObject(message);
            JSONObject business = frame.getJSONObject("business");
            if (business != null && business.containsKey("text")) {
                text = business.getString("text").replace("\ufeff", "");
            }
            JSONObject data = frame.getJSONObject("data");
            String chunk = data.getString(type == 1 ? "data" : "audio");
            if (chunk != null) {
                audio.write(Base64.getDecoder().decode(chunk));
            }
            if (data.getIntValue("status") != 2) {
                return;
            }
            long n = audioBytes(audio.snapshot());
            JSONObject answer = new JSONObject().fluentPut("sid", sid);
            if (n == 0) {
                answer.fluentPut("code", 10163).fluentPut("message", "no audio");
            } else if (type == 1) {
                String result = Base64.getEncoder().encodeToString(scored(text, n).getBytes(StandardCharsets.UTF_8));
                answer.fluentPut("code", 0).fluentPut("message", "success")
                        .fluentPut("data", new JSONObject().fluentPut("status", 2).fluentPut("data", result));
            } else {
                answer.fluentPut("code", 0).fluentPut("message", "success").fluentPut("data", new JSONObject()
                        .fluentPut("status", 2).fluentPut("result", new JSONObject().fluentPut("ws", words(heard(n, punctuation)))));
            }
            webSocket.send(answer.toJSONString());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    }
}
