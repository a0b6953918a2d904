package com.rallevio.speechRecognition;

interface RecorderCallbackWithStatus extends RecorderCallback {
    /**
     * Called on the recording thread before the first read. onPost runs after the recorder stops,
     * even if stopping failed.
     */
    public void onPre();

    public void onPost();   // 录音机 流化线程 启动 停止 状态 通知
}
