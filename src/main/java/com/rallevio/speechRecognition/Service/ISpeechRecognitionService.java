/*
 * Common contract for recognition back ends: either a one-shot Recognize of a file, or streaming
 * through BeforeSendVoiceData, repeated SendVoiceData, and AfterSendVoiceData with the recorded
 * file. Implementations that don't override getIsSpeechEvaluation report false.
 */
package com.rallevio.speechRecognition.Service;

import java.io.File;
import java.io.IOException;

public interface ISpeechRecognitionService {
    void Recognize(String referenceText, File file, IRecognitionCallback callback);
    void BeforeSendVoiceData(String referenceText, IRecognitionCallback callback);
    void SendVoiceData(byte[] bytes, int offset, int length) throws IOException;
    void AfterSendVoiceData(File file) throws IOException;
    boolean IsErrorWhenSendingStream();
    boolean NeedSendWavHeaderInNetworkStream();
    void destroy();

    default boolean getIsSpeechEvaluation() {
        return false;
    }
}
