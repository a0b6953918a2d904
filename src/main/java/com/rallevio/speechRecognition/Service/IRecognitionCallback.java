package com.rallevio.speechRecognition.Service;

/**
 * The Azure service passes an empty first argument on success and a short label on failure.
 */
public interface IRecognitionCallback {
    void onFailure(String rawResponse, String info);
    void onSuccess(String rawResponse, String info);
}
