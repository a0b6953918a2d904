package com.rallevio.speechRecognition.Service;

/**
 * Every service passes an empty code on success and a short label on failure, which the module
 * rejects its promise with.
 */
public interface IRecognitionCallback {
    void onFailure(String code, String message);
    void onSuccess(String code, String result);
}
