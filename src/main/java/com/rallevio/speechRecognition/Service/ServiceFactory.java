/*
 * Chooses one recognition back end at construction and forwards every call to it unchanged.
 * isReview decides which enum interprets the integer service type: non-review maps to the ASR/IAT
 * services, falling back to AliYunIATSpeechRecognitionService, while review maps to the scoring
 * services, falling back to AzureSpeechRecognitionService. The config map is passed as-is to the
 * chosen constructor. Back ends such as the Azure one keep session state between
 * BeforeSendVoiceData, SendVoiceData and AfterSendVoiceData, so a single factory instance must
 * carry a whole streaming sequence.
 */
package com.rallevio.speechRecognition.Service;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.IOException;

public class ServiceFactory {
    /**
     * Every branch of both switches assigns this field, so it is set once the constructor returns.
     */
    private ISpeechRecognitionService speechRecognitionService;

    public ServiceFactory(boolean isReview, Integer serviceType, ReadableMap map) {
        if (!isReview) {
            // Enum constants not listed here fall to the default back end.
            switch (ServiceType.valueOf(serviceType)) {
                case XunFeiASR:
                    speechRecognitionService = new XunFeiASRSpeechRecognitionService(map);
                    break;
                case XunFeiIAT:
                    speechRecognitionService = new XunFeiIATSpeechRecognitionService(map);
                    break;
                case AliYunIntIAT:
                    speechRecognitionService = new AliYunIntIATSpeechRecognitionService(map);
                    break;
                case AzureIAT:
                    speechRecognitionService = new AzureIATSpeechRecognitionService(map);
                    break;
                default:
                    speechRecognitionService = new AliYunIATSpeechRecognitionService(map);
                    break;
            }
        } else {
            // The same integer is read through a different enum here, so one number can select
            // different back ends in the two modes.
            switch (ReviewServiceType.valueOf(serviceType)) {
                case XunFei:
                    speechRecognitionService = new XunFeiSpeechRecognitionService(map);
                    break;
                case SingSound:
                    speechRecognitionService = new SingSoundSpeechRecognitionService(map);
                    break;
                default:
                    speechRecognitionService = new AzureSpeechRecognitionService(map);
                    break;
            }
        }
    }

    public void Recognize(String referenceText, File file, IRecognitionCallback callback) {
        speechRecognitionService.Recognize(referenceText, file, callback);
    }

    public void BeforeSendVoiceData(String referenceText, IRecognitionCallback callback) {
        speechRecognitionService.BeforeSendVoiceData(referenceText, callback);
    }

    public void SendVoiceData(byte[] bytes,int offset, int length) throws IOException {
        speechRecognitionService.SendVoiceData(bytes, offset, length);
    }

    public void AfterSendVoiceData(File file) throws IOException {
        // For the review fallback, this call may itself start a whole-file upload that answers
        // through the callback given earlier.
        speechRecognitionService.AfterSendVoiceData(file);
    }

    public boolean IsErrorWhenSendingStream() {
        return speechRecognitionService.IsErrorWhenSendingStream();
    }

    public boolean getNeedSendWavHeaderInNetworkStream() {
        return speechRecognitionService.NeedSendWavHeaderInNetworkStream();
    }

    public boolean getIsSpeechEvaluation() {
        return speechRecognitionService.getIsSpeechEvaluation();
    }

    public void destroy() {
        speechRecognitionService.destroy();
    }
}
