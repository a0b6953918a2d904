/*
 * Pins DynamicServiceHelper.GetUrl. Without the proxy flag, the URL comes back as given. With the
 * flag, everything before the query becomes the proxy address plus /speech/proxy/type/ and the
 * type number. Types 1 to 3 take ws, and types 0, 6 and 7 take http.
 */
package com.rallevio.speechRecognition.Service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DynamicServiceHelperTest {
  @Test
  public void withoutTheProxyTheUrlStays() {
    String url = "https://nls-gateway.cn-shanghai.aliyuncs.com/stream/v1/asr?appkey=k";
    assertEquals(url, DynamicServiceHelper.GetUrl(url, 4, false, "127.0.0.1:8080"));
  }

  @Test
  public void theProxyTakesTheTypeAndKeepsTheWholeQuery() {
    // Everything after the first question mark is carried over, so the second question mark inside
    // b=x?y stays in the value.
    assertEquals("http://127.0.0.1:8080/speech/proxy/type/6?a=1&b=x?y",
        DynamicServiceHelper.GetUrl("https://host/path?a=1&b=x?y", 6, true, "127.0.0.1:8080"));
    assertEquals("http://127.0.0.1:8080/speech/proxy/type/0",
        DynamicServiceHelper.GetUrl("https://host/path", 0, true, "127.0.0.1:8080"));
  }

  @Test
  public void theWebSocketTypesOneToThreeGoOverWs() {
    for (int type : new int[] {1, 2, 3}) {
      assertEquals("ws://p:1/speech/proxy/type/" + type + "?q",
          DynamicServiceHelper.GetUrl("wss://host/v?q", type, true, "p:1"));
    }
    assertEquals("http://p:1/speech/proxy/type/7?q", DynamicServiceHelper.GetUrl("https://host/v?q", 7, true, "p:1"));
  }
}
