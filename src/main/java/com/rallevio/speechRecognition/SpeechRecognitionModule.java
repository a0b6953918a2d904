/*
 * Bridges a JavaScript app to on-device audio recording and to a speech recognition service,
 * exposed as React methods. init must run first: it builds the ServiceFactory that every
 * recognition path uses, and most entry points reject or return until then. startRecognize starts
 * the recorder, which calls back into onPre, onVoiceData, onVoiceVolume and onPost. Those
 * callbacks write 16 kHz mono 16-bit audio to a WAV file under the app files folder, may stream it
 * to the service, and settle the stored recordPromise. recognizeFile and recognizeMultiFile
 * instead send existing files. State and volume changes reach JavaScript as device events.
 */
package com.rallevio.speechRecognition;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.rallevio.speechRecognition.Service.IRecognitionCallback;
import com.rallevio.speechRecognition.Service.ServiceFactory;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechRecognitionModule
    extends ReactContextBaseJavaModule
    implements LifecycleEventListener, RecorderCallbackWithStatus {

  private static final String TAG = "RNSpeechRecognize";
  public  static final String REACT_CLASS = "RNSpeechRecognize";
  private static ReactApplicationContext reactContext;
  /**
   * Absolute path of the WAV file that onPre creates and onPost finishes; init and setWavFilePath
   * point it under BaseFolder.
   */
  private String tempWavFilePath;
  private boolean forReview = false;
  private DefaultRecorder recorder;
  private boolean needSplitAudio;
  private static final String STAT_CHANGE_EVENT ="onStatChange";
  private static final String VOL_CHANGE_EVENT ="onVolumeChange";
  /**
   * Promise from startRecognize, settled by the service callback set in onPre, by onPost when
   * recognition is off, or by an IO error; each path nulls it after settling so it is settled
   * once.
   */
  private Promise recordPromise;
  boolean enableSpeechRecognize;
  boolean sendWavHeaderInNetworkStream;
  private Timer recordTimer;
  private DataOutputStream fileWriteStream;
  /**
   * Milliseconds of audio written since startRecognize, counted from byte lengths in onVoiceData
   * and compared against autoStopSec.
   */
  private long passedMs;
  /**
   * Chunks seen since startRecognize; it decides which chunks carry a header, which are dropped,
   * and when a volume event fires.
   */
  private int audioChunks;
  /**
   * Kept as a field so onPost can cancel the delayed stop that stopRecognize scheduled.
   */
  private TimerTask recordTimerTask;
  /**
   * Seconds of audio after which onVoiceData stops the recording itself; 0 turns that off.
   */
  int autoStopSec = 0;
  private static final int SAMPLE_RATE = 16000;
  private String[] permissions = {"android.permission.RECORD_AUDIO"};


  private static String defaultTempFilePath ;
  private ServiceFactory serviceFactory ;
  private Integer serviceType= 0;
  private static String BaseFolder="" ;
  String relativeWavPath;
  String referenceText="";
  /**
   * Last state sent to JavaScript: setIsRecording sets 1 or 0, onPost sets 2, and service
   * callbacks reset it to 0.
   */
  private int currentState;
  private double currentVolume =0;
  /**
   * The default temp path and the first recording path are both BaseFolder plus
   * "/azureTemp/temp.wav".
   */
  public SpeechRecognitionModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.isInitialized = false;
    this.recordTimer= new Timer();
    this.BaseFolder= getReactApplicationContext().getFilesDir().getAbsolutePath();
    this.tempWavFilePath= this.BaseFolder + "/azureTemp/temp.wav";
    this.defaultTempFilePath = this.BaseFolder + "/azureTemp/temp.wav";
    this.recorder = new DefaultRecorder(this);


    this.reactContext.addLifecycleEventListener(this);

    //如果文件的文件夹不存在我们需要建文件夹
    MakeDirForWavFile();
  }
  private void DeleteAllTempFile(){
    try{
      File file = new File(tempWavFilePath);
      if (file.exists()) {
        file.delete();
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }
  private void MakeDirForWavFile(){
    try{
      // Posted to the main looper, so the directory appears asynchronously; failures are only
      // logged.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          try{
            File file = new File(tempWavFilePath);
            //判断文件的目录是否存在
            if(!file.getParentFile().exists()){
              file.getParentFile().mkdirs();
            }
          }catch (Exception e){
            Log.e(TAG,e.getMessage());
          }
        }
      });
    }catch (Exception e){
      Log.e(TAG,e.getMessage());
    }
  }
  /**
   * Checks the default temp file only, not the current tempWavFilePath set by init or
   * setWavFilePath.
   */
  private boolean IsDefaultTempFileExist(){
    try{
      return new File(defaultTempFilePath).exists();
    }catch (Exception ex){
      Log.e(TAG,ex.getMessage());
    }
    return false;
  }
  /**
   * Emit failures, for example before the JavaScript side is ready, are logged and dropped.
   */
  private void sendEvent(String eventName, @Nullable WritableMap params) {
    try{
      getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, params);
    }catch (Exception ex){
      Log.e(TAG,ex.getMessage());
    }

  }
  private boolean isInitialized;
  /**
   * Reads serviceType and forReview without hasKey checks, so callers must supply both; the whole
   * map is also handed to ServiceFactory.
   */
  @ReactMethod
  public void init(ReadableMap opts){
    serviceType = opts.getInt("serviceType");
    this.forReview = opts.getBoolean("forReview");

    if(opts.hasKey("wavFilePath")){
      String tempPath = opts.getString("wavFilePath");
      if(tempPath!=null && !tempPath.isEmpty()){
        this.relativeWavPath= tempPath;
        // A relative path gains a leading slash, so "rec/a.wav" and "/rec/a.wav" both give
        // BaseFolder + "/rec/a.wav".
        this.tempWavFilePath = BaseFolder + (this.relativeWavPath.startsWith("/")?this.relativeWavPath :"/" + this.relativeWavPath);
        MakeDirForWavFile();
      }

    }
    if(opts.hasKey("enableSpeechRecognize")){
      this.enableSpeechRecognize =opts.getBoolean("enableSpeechRecognize");
    }

    this.serviceFactory = new ServiceFactory(this.forReview,this.serviceType,opts);
    // Speech evaluation services get whole files; other services get long files split by
    // recognizeFile.
    needSplitAudio =!serviceFactory.getIsSpeechEvaluation();
    sendWavHeaderInNetworkStream=serviceFactory.getNeedSendWavHeaderInNetworkStream();

    isInitialized = true;
  }
  @ReactMethod
  public void setAutoStopSec(Integer autoStopSec) {
    this.autoStopSec = autoStopSec;
  }
  @ReactMethod
  public void setEnableSpeechRecognize(boolean isEnable) {

    this.enableSpeechRecognize= isEnable;
  }
  @ReactMethod
  public void setWavFilePath(String path) {
    // An empty path keeps the previous file path; a null path throws here.
    if(!path.isEmpty()){
      this.relativeWavPath= path;
      this.tempWavFilePath = BaseFolder + (this.relativeWavPath.startsWith("/")?this.relativeWavPath :"/" + this.relativeWavPath);
      MakeDirForWavFile();

    }
  }
  @ReactMethod
  public void setReferenceText(String text) {
    this.referenceText=text;
  }


  private volatile boolean isRecording;
  @ReactMethod
  public void getIsRecording(Callback callback) {
    if(callback!=null){
      callback.invoke(this.isRecording);
    }

  }
  /**
   * A state event is sent only on a real change: starting gives 1 and stopping gives 0, while
   * repeated calls with the same value send nothing.
   */
  public void setIsRecording(boolean recording) {
    if(this.isRecording!=recording){

      if(this.isRecording){
        this.setCurrentState( 0);
      }else{
        this.setCurrentState( 1);
      }
    }

    this.isRecording = recording;
  }


  @ReactMethod
  public  void getHasWavFile(String path,Callback callback){
    if(callback!=null){
      try{
        if (path.isEmpty()){
          //判断默认的临时文件是否存在
          callback.invoke(IsDefaultTempFileExist());
        }else{
          // Accepts either an absolute path that already contains BaseFolder or a path relative to
          // it.
          String fileName= path.contains(BaseFolder)?path:BaseFolder + (path.startsWith("/")?path:"/" + path) ;

          File file = new File(fileName);
          boolean isFileExist  = file.exists();
          callback.invoke(isFileExist);
        }

      }catch (Exception ex){
        callback.invoke(false);
      }

    }
  }
  @ReactMethod
  public void getCurrentState(Callback callback){
    if(callback!=null){
      callback.invoke(currentState);

    }
  }
  @ReactMethod
  public void recognizeFile(String path,Promise promise){
    if(!this.isInitialized){
      promise.reject("Error","Please init first");
      return;
    }
    try{
      if(path.isEmpty()){
        promise.reject("Error","Empty file path");
      }else{
        path = path.contains(BaseFolder)?path:BaseFolder + (path.startsWith("/")?path:"/" + path) ;
        File file = new File(path);
        if(file.exists()){
          // When the duration GetTimeLen reports is over 55, the file is cut into pieces in
          // BaseFolder/azureTemp/ and recognized one after another.
          if (needSplitAudio && PcmToWavUtil.GetTimeLen(file) > 55 ){//时长大于55时需要切割
            //需要分割后在识别
            List<File> filelist = PcmToWavUtil.SpliceWavFile(file,this.BaseFolder + "/azureTemp/");
            RecognizeSingleFile(filelist,promise,0,new ArrayList<>());
          }else{
            //不需要分割直接识别
              serviceFactory.Recognize(referenceText,file, new IRecognitionCallback() {
                @Override
                public void onSuccess(String code, String result) {
                  setCurrentState(0);
                  promise.resolve(result);
                }

                @Override
                public void onFailure(String code, String message) {
                  setCurrentState(0);
                  promise.reject(code,message);
                }
              });
          }

        }else{
          // A missing file is rejected with the same message as an empty path.
          promise.reject("Error","Empty file path");
        }
      }
    }catch (Exception ex){
      promise.reject("Error",ex.getMessage());
    }
  }
  /**
   * Recurses through the service callbacks: each success stores its text and moves to the next
   * index. With three pieces, indexes 0, 1 and 2 are sent, and index 3 resolves the texts joined
   * with no separator. An empty list resolves "" at once. The pieces are deleted after the final
   * success or after the first failure, which rejects and stops the chain.
   */
  private void RecognizeSingleFile(List<File> files, Promise promise, int CurrentIndex, List<String> response ){
    if (CurrentIndex > files.size() - 1){
      this.setCurrentState( 0);
      promise.resolve(TextUtils.join("" , response));
      for (File file : files) {
        try{
          file.delete();
        }catch (Exception ex){
          Log.e(TAG,ex.getMessage());
        }
      }
    }else{
      File file = files.get(CurrentIndex);
      serviceFactory.Recognize(referenceText,file, new IRecognitionCallback() {
        @Override
        public void onSuccess(String code, String result) {
          response.add(result);
          RecognizeSingleFile(files,promise,CurrentIndex+1,response);
        }

        @Override
        public void onFailure(String code, String message) {
          setCurrentState(0);
          promise.reject(code,message);
          //还是需要删除所有文件
          for (File file : files) {
            try{
              file.delete();
            }catch (Exception ex){
              Log.e(TAG,ex.getMessage());
            }
          }
        }
      });
    }

  }
  public void setCurrentState(int state) {
    //只有state改变，发事件给前端
    if(this.currentState!=state){
      WritableMap params = Arguments.createMap();
      params.putInt("Stats", state);
      sendEvent(STAT_CHANGE_EVENT, params);
    }
    this.currentState=state;

  }
  @ReactMethod
  public  void getWavFilePath(String path,Callback callback){
    if(callback!=null){
      boolean isUseDefault = true;
      try {
        if(path.isEmpty()){
          isUseDefault = true;
        }else{
          String fileName= BaseFolder + (path.startsWith("/")?path:"/" + path) ;

          File file = new File(fileName);
          boolean isFileExist  = file.exists();
          if(!isFileExist){
            isUseDefault = true;
          }else{
            isUseDefault = false;
            callback.invoke(  fileName);
          }
        }
      }catch (Exception ex){
        Log.e(TAG,ex.getMessage());
      }
      if(isUseDefault){
        //判断默认的临时文件是否存在
        if(IsDefaultTempFileExist()){
          callback.invoke( defaultTempFilePath );
        }else{
          callback.invoke( "");
        }
      }

    }
  }
  @ReactMethod
  public  void getWavFilePathNoCheck(String path,Callback callback){
    if(callback!=null){
      boolean isUseDefault = false;
      try {
        if(path.isEmpty()){
          isUseDefault = true;
        }else{
          String fileName= BaseFolder + (path.startsWith("/")?path:"/" + path) ;

          try {
            callback.invoke(  fileName);
          }catch (Exception ex) {
            //回调失败时忽略
          }
          isUseDefault = false;
        }
      }catch (Exception ex){
        isUseDefault = true;
      }
      if(isUseDefault){
        //判断默认的临时文件是否存在
        if(IsDefaultTempFileExist()){
          callback.invoke( defaultTempFilePath );
        }else{
          callback.invoke( "");
        }
      }

    }
  }
  @ReactMethod
  public  void getLastWavFilePath( Callback callback){
    if(callback!=null){
      File file = new File(this.tempWavFilePath);
      boolean isFileExist  = file.exists();
      if(isFileExist){
        callback.invoke( this.tempWavFilePath);
      }else{
        callback.invoke( "");
      }
    }
  }
  @ReactMethod
  public void getCurrentVolume(Callback callback) {
    if(callback!=null){
      // Holds the last value from onVoiceVolume, reset to 0 at start and after onPost.
      callback.invoke(this.currentVolume);
    }
  }


  @ReactMethod
  public void startRecognize(Promise promise) {
    if(!this.isInitialized){
      promise.reject("Error","Please init first");
      return;
    }
    // The promise stays pending until onPost or the service callback registered in onPre settles
    // it.
    this.recordPromise=promise;
    this.passedMs=0;
    this.audioChunks=0;
    this.currentVolume=0;
    // Sets state 1 before the recorder starts, so the state changes even if starting fails.
    this.setIsRecording(true);
    recorder.start();

  }
  @ReactMethod
  public void stopRecognize() {
    if(!this.isInitialized){
      return ;
    }

    // Stopping twice does nothing, because the first call already cleared isRecording.
    if(!this.isRecording){
      return;
    }
    Log.i(TAG,"stopRecognize stop");
    // The recording stops even when the service has already settled the promise.
    try{
      //延迟200ms停止录音
      recordTimerTask= new TimerTask() {
        @Override
        public void run() {
          try{
            if (!isRecording) {
              Log.i(TAG,"recorder stop start");
              recorder.stop();
              Log.i(TAG,"recorder stop end");
              recordTimerTask.cancel();
            }
          }catch (Exception ex){
            Log.e(TAG,ex.getLocalizedMessage());
          }
        }
      };
      // destroy and onHostDestroy null the timer, so a stop after them builds a new one.
      if (recordTimer == null) {
        recordTimer = new Timer();
      }
      this.setIsRecording(false);
      recordTimer.schedule(recordTimerTask,200);
    }catch (Exception ex){
      Log.e(TAG,ex.getMessage());
      if (this.recordPromise != null) {
        this.recordPromise.reject("Error",ex.getMessage());
        this.recordPromise=null;
      }
    }
  }
  @ReactMethod
  public void recognizeMultiFile(ReadableArray paths,Promise promise) {
    if(!this.isInitialized){
      promise.reject("Error","Please init first");
      return;
    }
    // The results, in the order of the paths, are joined once every file has answered; the count
    // holds one more until the loop is done.
    String[] results = new String[paths.size()];
    Arrays.fill(results, "");
    // Example: with two existing files the count goes 1, 2, 3; the loop end takes one off, and
    // whichever of the three decrements reaches 0 resolves. Paths that are empty or missing keep
    // "" in their slot.
    AtomicInteger pending = new AtomicInteger(1);
    int found = 0;
    for (int i= 0; i < paths.size(); i++) {
      try {
        String path= paths.getString(i);
        if (path != null && !path.isEmpty()){
          String fileName = BaseFolder + (path.startsWith("/")?path:"/" + path);
          File file =new File(fileName);
          if(file.exists()){
            int index = i;
            found++;
            pending.incrementAndGet();
            // Each file is recognized on its own thread, so answers may come back in any order;
            // the index keeps each result in its path's slot.
            Thread t1 = new Thread(() -> {
              try {
                serviceFactory.Recognize(referenceText,file, new IRecognitionCallback() {
                  @Override
                  public void onSuccess(String code, String result) {
                    results[index] = result;
                    if (pending.decrementAndGet() == 0) {
                      promise.resolve(TextUtils.join("", results));
                    }
                  }

                  @Override
                  public void onFailure(String code, String message) {
                    promise.reject(code,message);
                  }
                });
              }catch (Exception e){
                Log.e(TAG,e.getMessage());
              }
            });
            t1.start();
          }


        }
      }catch (Exception e){
        e.printStackTrace();
      }

    }
    // Rejects only when no path pointed to an existing file.
    if (found == 0) {
      promise.reject("Error","Empty file path");
    } else if (pending.decrementAndGet() == 0) {
      promise.resolve(TextUtils.join("", results));
    }
  }
  @ReactMethod
  public void destroy(){

    try {
      if(this.recordTimer!=null){
        this.recordTimer.cancel();
        this.recordTimer= null;
      }
      if(this.serviceFactory!=null){
        this.serviceFactory.destroy();
      }


      recorder.stop();



    }catch (Exception ex){
      Log.e(TAG,ex.getMessage());
    }
  }
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public void onHostResume() {
  }

  @Override
  public void onHostPause() {
  }

  @Override
  public void onHostDestroy() {
    if(this.recordTimer!=null){
      this.recordTimer.cancel();
      this.recordTimer= null;
    }
    if(this.serviceFactory!=null){
      this.serviceFactory.destroy();
    }

  }

  /**
   * Uses fileWriteStream, so onPre must have opened it first. The first two chunks are neither
   * written nor sent. When recognition and header streaming are both on, the first chunk instead
   * sends a 44-byte WAV header to the service.
   */
  @Override
  public void onVoiceData(byte[] data, int len) {
    audioChunks++;
    try {

      if(audioChunks==1){
        if(
            this.enableSpeechRecognize && this.sendWavHeaderInNetworkStream
        )
        {
          //先发送wav文件头
          try
          {
            // Sizes 0 and 36 match what onPost would write for a file with no audio after its
            // 44-byte header.
            byte[] header= PcmToWavUtil.GetWaveHeader(0L  ,36L,  SAMPLE_RATE,1  ,16);
            serviceFactory.SendVoiceData(header,0,44);
          }catch (Exception ex){
            Log.e(TAG,"serviceFactory SendVoiceData Error:" + ex.getMessage());
          }

        }
      }


      if (audioChunks > 2) {
        if(this.enableSpeechRecognize){
          try
          {
            serviceFactory.SendVoiceData( data,0,len);
          }catch (Exception ex){
            Log.e(TAG,"serviceFactory SendVoiceData Error:" + ex.getMessage());
          }

        }

        fileWriteStream.write(data, 0, len);
        // 16-bit mono: two bytes a sample. After autoStopSec seconds of audio the recording stops
        // as stopRecognize stops it; 0 leaves it to stopRecognize.
        passedMs += len * 1000L / (SAMPLE_RATE * 2);
        if (autoStopSec > 0 && passedMs >= autoStopSec * 1000L) {
          // isRecording turns false here, so later chunks keep being written until the delayed
          // recorder stop takes effect, but do not schedule another stop.
          stopRecognize();
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(TAG,e.getMessage());
      if(this.recordPromise != null){
        this.recordPromise.reject("Error",e.getMessage());
        this.recordPromise = null;
      }
    }
  }

  @Override
  public void onVoiceVolume(int volume) {
    currentVolume= volume;
    // Volume is stored on every call but sent only when the chunk count is a multiple of 5,
    // including 0 before the first chunk.
    if(this.audioChunks%5==0){
      WritableMap params = Arguments.createMap();
      params.putInt("Volume", volume);
      sendEvent(VOL_CHANGE_EVENT, params);
    }

  }

  @Override
  public void onPre() {
    try {
      if(this.enableSpeechRecognize){
        // Registered before any audio is sent; the final recognition result arrives here and
        // settles recordPromise, returning the state to 0.
        serviceFactory.BeforeSendVoiceData(this.referenceText,new IRecognitionCallback() {
          @Override
          public void onSuccess(String code, String result) {
            setCurrentState(0);
            //如果有记录promise
            if(recordPromise != null){
              recordPromise.resolve(result);
              recordPromise = null;
            }
          }

          @Override
          public void onFailure(String code, String message) {
            setCurrentState(0);
            //如果有记录promise
            if(recordPromise != null){
              recordPromise.reject(code,message);
              recordPromise = null;
            }
          }
        });
      }

      // Any earlier recording at this path is replaced, so each recording starts from an empty
      // file.
      File file = new File(tempWavFilePath);
      if (file.exists()) {
        file.delete();
      } else {
        file.getParentFile().mkdirs();
      }

      file.createNewFile();

      fileWriteStream =
          new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      //预留44字节的wav文件头
      fileWriteStream.write(new byte[44], 0 ,44);
    } catch (IOException e) {
      e.printStackTrace();

      if(this.recordPromise != null){
        this.recordPromise.reject("Error",e.getMessage());
        this.recordPromise = null;
      }

    }
  }
  @Override
  public void onPost() {
    try {
      fileWriteStream.flush();
      fileWriteStream.close();

      Log.i(TAG,"写文件头开始");
      RandomAccessFile accessWave = new RandomAccessFile(tempWavFilePath, "rw");
      Log.i(TAG,"写文件头:" + accessWave.length());
      // The sizes come from the file length: a 32044-byte file gives 32000 bytes of audio and a
      // RIFF size of 32036.
      PcmToWavUtil.addWavHeader(accessWave, accessWave.length() - 44 , accessWave.length() - 8,SAMPLE_RATE,1,16);
      Log.i(TAG,"写文件头结束:" + accessWave.length());
      Log.i(TAG,"写文件结束");

      accessWave.close();

      File file = new File(tempWavFilePath);
      // Null when destroy stopped the recording before any stopRecognize.
      if (recordTimerTask != null) {
        recordTimerTask.cancel();
      }

      if(this.enableSpeechRecognize){
        // With recognition on, the promise is left to the callback registered in onPre; otherwise
        // it resolves with "{}" right away.
        serviceFactory.AfterSendVoiceData(file);
      }else{
        //不识别时直接返回空结果
        if(this.recordPromise != null){
          this.recordPromise.resolve("{}");
          this.recordPromise = null;
        }
      }
      // Set after the file is finished, so JavaScript sees 2 only once the WAV file is complete.
      this.setCurrentState(2);
      currentVolume =0;
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG,e.getMessage());
      //如果有记录promise
      if(this.recordPromise != null){
        this.recordPromise.reject("Error",e.getMessage());
        this.recordPromise = null;
      }
      // On failure the promise is rejected and the state is left unchanged.
      if (recordTimerTask != null) {
        recordTimerTask.cancel();
      }

    }
  }

}
