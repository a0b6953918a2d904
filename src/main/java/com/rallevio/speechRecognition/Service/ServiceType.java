package com.rallevio.speechRecognition.Service;

/**
 * The recognition services, numbered as the serviceType option gives them (and as each service
 * hands its number to DynamicServiceHelper.GetUrl).
 */
public enum ServiceType {
    XunFeiASR(2),
    XunFeiIAT(3),
    AliYunIAT(4),
    AliYunIntIAT(5),
    AzureIAT(6);

    private final int value;

    ServiceType(int value) {
        this.value = value;
    }

    /**
     * A number that matches no service gives AliYunIAT, the default of ServiceFactory.
     */
    public static ServiceType valueOf(Integer value) {
        for (ServiceType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return AliYunIAT;
    }
}
