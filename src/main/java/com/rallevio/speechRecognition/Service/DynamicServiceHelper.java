/*
 * Rewrites a service URL so that review requests go through a proxy path on the release API
 * domain, keeping only the original query string. Non-review URLs are returned unchanged.
 */
package com.rallevio.speechRecognition.Service;

public class DynamicServiceHelper {
  public static String GetUrl(String url, int ServiceType, boolean isReview, String releaseApiDomain) {
      String resultUrl = url;
      if (isReview) {
          String[] splitUrlArr = url.split("\\?", 2);
          if (splitUrlArr.length == 2) {
              resultUrl = GetScheme(ServiceType) + releaseApiDomain + "/speech/proxy/type/" + ServiceType + "?" + splitUrlArr[1];
          } else if (splitUrlArr.length == 1) {
              resultUrl = GetScheme(ServiceType) + releaseApiDomain + "/speech/proxy/type/" + ServiceType;
          }
      }
      return resultUrl;
  }

  private static String GetScheme(int ServiceType) {
      // Types 1 to 3 use a WebSocket scheme, and every other type uses http.
      switch (ServiceType) {
          case 1:
          case 2:
          case 3:
              return "ws://";
          default:
              return "http://";
      }
  }
}
