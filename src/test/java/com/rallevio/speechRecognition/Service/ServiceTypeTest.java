/*
 * Pins the enum constant that each number gives for ServiceType and ReviewServiceType. For
 * ServiceType, 0 gives AliYunIAT, the same constant as 4. For ReviewServiceType, 4 gives Azure,
 * the same as 0.
 */
package com.rallevio.speechRecognition.Service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServiceTypeTest {
  @Test
  public void numbersPickTheServicesAndAnUnknownOneTheDefault() {
    assertEquals(ServiceType.XunFeiASR, ServiceType.valueOf(2));
    assertEquals(ServiceType.XunFeiIAT, ServiceType.valueOf(3));
    assertEquals(ServiceType.AliYunIAT, ServiceType.valueOf(4));
    assertEquals(ServiceType.AliYunIntIAT, ServiceType.valueOf(5));
    assertEquals(ServiceType.AzureIAT, ServiceType.valueOf(6));
    assertEquals(ServiceType.AliYunIAT, ServiceType.valueOf(0));
    assertEquals(ReviewServiceType.Azure, ReviewServiceType.valueOf(0));
    assertEquals(ReviewServiceType.XunFei, ReviewServiceType.valueOf(1));
    assertEquals(ReviewServiceType.SingSound, ReviewServiceType.valueOf(7));
    assertEquals(ReviewServiceType.Azure, ReviewServiceType.valueOf(4));
  }
}
