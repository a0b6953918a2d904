/*
 * Runs AzureIAT, serviceType 6 through ServiceFactory, against a MockWebServer given as its proxy,
 * and checks which text it reports. recognize queues one answer and writes a 100-byte file of
 * zeros. It then waits up to ten seconds and returns either the recognized text or the code and
 * message. The answers show that the first of equally confident NBest entries wins. An entry
 * without Confidence, or a status other than Success, gives the Invalid Response failure.
 */
package com.rallevio.speechRecognition.Service;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Which NBest entry AzureIAT reports, with the answers given by a server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class AzureIATSpeechRecognitionServiceTest {
  private static String recognize(MockWebServer server, String answer) throws Exception {
    // Each call queues exactly one response, so the three calls on one server get their answers in
    // order.
    server.enqueue(new MockResponse().setBody(answer));
    ServiceFactory factory = new ServiceFactory(false, 6, JavaOnlyMap.of("subscriptionKey", "k",
        "useProxy", true, "proxyAddress", "127.0.0.1:" + server.getPort()));
    File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.wav");
    Files.write(wav.toPath(), new byte[100]);
    CompletableFuture<String> result = new CompletableFuture<>();
    factory.Recognize("", wav, new IRecognitionCallback() {
      @Override
      public void onFailure(String code, String message) {
        result.complete(code + ": " + message);
      }

      @Override
      public void onSuccess(String code, String recognized) {
        result.complete(recognized);
      }
    });
    return result.get(10, TimeUnit.SECONDS);
  }

  @Test
  public void theFirstMostConfidentEntryWinsAndNoneWithoutConfidence() throws Exception {
    try (MockWebServer server = new MockWebServer()) {
      assertEquals("first best", recognize(server, "{\"RecognitionStatus\":\"Success\",\"NBest\":["
          + "{\"Confidence\":0.4,\"Lexical\":\"low\"},{\"Confidence\":0.9,\"Lexical\":\"first best\"},"
          + "{\"Confidence\":0.9,\"Lexical\":\"second best\"}]}"));
      assertEquals("Request Failed: Invalid Response",
          recognize(server, "{\"RecognitionStatus\":\"Success\",\"NBest\":[{\"Lexical\":\"unsure\"}]}"));
      assertEquals("Request Failed: Invalid Response", recognize(server, "{\"RecognitionStatus\":\"NoMatch\"}"));
    }
  }
}
