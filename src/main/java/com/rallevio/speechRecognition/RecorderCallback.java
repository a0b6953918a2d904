/*
 * Receives each recorded PCM read with its byte count and its computed volume.
 */
package com.rallevio.speechRecognition;

interface RecorderCallback {
    public void onVoiceData(byte[] data, int size);

    public void onVoiceVolume(int volume);
}
