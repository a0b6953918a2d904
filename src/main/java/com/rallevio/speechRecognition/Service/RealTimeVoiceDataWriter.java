/*
 * Pushes audio chunks into a buffered sink as they arrive. Each write is flushed at once, so the
 * bytes reach the network without waiting for the buffer to fill, and stop closes the sink to end
 * the stream.
 */
package com.rallevio.speechRecognition.Service;

import android.util.Log;

import java.io.IOException;

import okio.BufferedSink;

public class RealTimeVoiceDataWriter {
    private static final String TAG = "RNAzureSpeechRecognize";
    private BufferedSink sink;
    private Thread thread;
    private volatile boolean isSending;

    public RealTimeVoiceDataWriter(BufferedSink outSink) {
        this.sink=outSink;
        isSending=false;
    }

    public void write(byte[] data,int offset, int length) throws IOException {
        Log.i(TAG, "send bytes into server:" + length);
        this.sink.write(data,offset,length);
        // Without the flush, small chunks would sit in the buffer and the server would receive
        // audio late.
        this.sink.flush();
    }

    public void stop() throws IOException {
        this.isSending = false;
        this.sink.close();
        Log.d(TAG, "RealTimeVoiceDataWriter end");
    }
}
