package com.rallevio.speechRecognition.Service;

/**
 * The scoring services, chosen by serviceType when forReview is true.
 */
public enum ReviewServiceType {
    Azure(0),
    XunFei(1),
    SingSound(7);

    private final int value;

    ReviewServiceType(int value) {
        this.value = value;
    }

    /**
     * A number that matches no service gives Azure, the default of ServiceFactory.
     */
    public static ReviewServiceType valueOf(Integer value) {
        for (ReviewServiceType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Azure;
    }
}
