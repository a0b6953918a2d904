package com.rallevio.speechRecognition;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Captures 16 kHz mono 16-bit PCM from the microphone on its own thread and hands each read to the
 * callback. The status field coordinates the caller and the worker thread; start() also waits for
 * a worker that is stopping.
 */
public class DefaultRecorder implements Runnable {

    static final int SAMPLE_RATE = 16000;
    int bytesPerRead = 640; // 每次读取的字节数，构造时改为最小缓冲区大小

    // 状态
    static final int STATUS_STARTING = 1;
    static final int STATUS_WORKING = 6;
    static final int STATUS_STOPPING = 7;
    static final int STATUS_READY = 0;
    static final int STATUS_FAILED = -1;

    private AudioRecord mAudioRecorder = null;

    private Thread thread = null;
    private RecorderCallbackWithStatus callback = null;

    /**
     * Volatile because start() and stop() write it from the caller's thread while run() polls it
     * in its loop.
     */
    private volatile int status;

    private static final String TAG = "RNAzureSpeechRecognize";

    public DefaultRecorder(RecorderCallbackWithStatus callback) {
        this.callback = callback;

        Log.d(TAG, "init audio recorder");

        int miniSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.d(TAG, "mini buffer size is " + miniSize);
        // The internal buffer is three times the minimum, while each read takes only miniSize
        // bytes.
        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                miniSize * 3);

        Log.d(TAG, "inited audio recorder");

        // From here on, each read is one minimum buffer in bytes, replacing the 640 default.
        this.bytesPerRead = miniSize;

        status = STATUS_READY;
    }

    public int start() {
        // A worker told to stop is let finish, onPost included, before a new one starts.
        if (status == STATUS_STOPPING && thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The recorder is rebuilt only when it exists but is not initialized: it failed to, or the
        // last recording released it. A null recorder cannot be rebuilt here, so it marks failure.
        if (mAudioRecorder == null || mAudioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            if (mAudioRecorder != null) {
                mAudioRecorder.release();
                mAudioRecorder = null;

                int miniSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                Log.d(TAG, "mini buffer size is " + miniSize);

                mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        miniSize * 3);

                Log.d(TAG, "inited audio recorder");

                if (mAudioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    status = STATUS_FAILED;
                    Log.e(TAG, "Failed to initialize AudioRecord!");

                }
            } else {
                status = STATUS_FAILED;
                Log.e(TAG, "Failed to initialize AudioRecord!");
            }

        }

        // Returns -1 on failure and 0 otherwise, including when recording is already running.
        if (status == STATUS_FAILED) {
            Log.e(TAG, "Failed to start DefaultRecorder!");
            return -1;
        }

        if (status == STATUS_WORKING || status == STATUS_STARTING) {
            Log.i(TAG, "DefaultRecorder is already working!");
            return 0;
        }

        try {
            // STARTING is set before the thread starts, so run() spins without reading until
            // startRecording() has returned and the status becomes WORKING.
            status = STATUS_STARTING;

            thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();

            Log.d(TAG, "Starting AudioRecord...");

            mAudioRecorder.startRecording();

            Log.i(TAG, "DefaultRecorder working.");

            status = STATUS_WORKING;
        } catch (IllegalStateException e) {
            status = STATUS_FAILED;
            Log.e(TAG, "Failed to start AudioRecorder!" + e.getMessage());
            return -1;
        }

        return 0;
    }

    public int stop() {
        Log.d(TAG, "Stopping DefaultRecorder ...");

        if (status == STATUS_STARTING || status == STATUS_WORKING) {
            status = STATUS_STOPPING;
        } else {
            Log.i(TAG, "DefaultRecorder doesn't need stopping!");
            return 0;
        }

        return 0;
    }

    // 线程中调用
    public void run() {
        try {
            Log.d(TAG, "DefaultRecorder before onPre()");

            callback.onPre();

            Log.d(TAG, "DefaultRecorder after onPre()");
            byte[] pBuffer = new byte[bytesPerRead];
            int nReadSize = 0;

            // Busy-waits while STARTING. The loop ends once stop() sets STOPPING or a failed start
            // sets FAILED.
            while (status == STATUS_WORKING || status == STATUS_STARTING) {
                if (status == STATUS_STARTING) {
                    Log.w(TAG, "wait recorder start.");
                } else {
                    nReadSize = mAudioRecorder.read(pBuffer, 0, bytesPerRead);
                    // Rechecking the status drops data that arrives after stop() was requested.
                    if (nReadSize > 0 && status == STATUS_WORKING) {
                        callback.onVoiceData(pBuffer, nReadSize);

                        int volume = calculateVolume(pBuffer, nReadSize);
                        callback.onVoiceVolume(volume);
                    } else if (nReadSize < 0) {
                        Log.w(TAG, "Can't read audio from recorder.");
                    }
                }
            }

            // The recorder is stopped here on the worker thread, not in stop(), so any read in
            // progress completes first.
            try {
                Log.d(TAG, "Stopping AudioRecord...");

                mAudioRecorder.stop();
                // Released with each recording; start() builds a new one for the next.
                mAudioRecorder.release();

                Log.i(TAG, "DefaultRecorder stopped.");

                status = STATUS_READY;
            } catch (IllegalStateException e) {
                status = STATUS_FAILED;
                Log.e(TAG, "Failed to stop AudioRecorder!", e);
            }

            Log.d(TAG, "DefaultRecorder before onPost()");

            // Called even when stopping the recorder failed.
            callback.onPost();

            Log.d(TAG, "DefaultRecorder after onPost()");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 10*log10(sum/readSize/2 + 1) over little-endian 16-bit samples. For silence this is 0.
     * For a 640-byte buffer where every sample has magnitude 1000, sum = 320000, 320000/640/2 =
     * 250, and log10(251)*10 gives 23. Only the first readSize bytes count, and readSize must be
     * even, or buffer[i + 1] goes past them.
     */
    private int calculateVolume(byte[] buffer, int readSize) {
        double sum = 0;
        for (int i = 0; i < readSize; i += 2) {
            short v1 = (short) (buffer[i] & 0xff);
            short v2 = (short) (buffer[i + 1] & 0xff);
            int temp = v1 + (v2 << 8);// 小端
            // Folds a negative sample to 0xffff - value. For example, 0xFFFF (-1) becomes 0.
            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }
            sum += Math.abs(temp);
        }
        return (int) (Math.log10(sum / readSize / 2 + 1) * 10);
    }
}
