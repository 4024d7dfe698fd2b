// Stand-in for the recorder library com.zlw.main.recorderlib, which no registry serves: records the
// microphone into a WAV file in the directory given and reports states, loudness and the file.
package com.zlw.main.recorderlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordManager {
    private static final RecordManager instance = new RecordManager();

    private final RecordConfig config = new RecordConfig();
    private RecordHelper recordHelper;
    private RecordStateListener stateListener;
    private RecordResultListener resultListener;
    private RecordSoundSizeListener soundSizeListener;

    public static RecordManager getInstance() {
        return instance;
    }

    /**
     * showLog is ignored in this stub, whereas the library's init uses it to switch its own
     * logging on or off.
     */
    public void init(Context context, boolean showLog) {
        if (config.recordDir == null) {
            config.recordDir = context.getFilesDir().getAbsolutePath();
        }
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        config.format = format;
    }

    public void changeRecordDir(String recordDir) {
        config.recordDir = recordDir;
    }

    public void setSource(int source) {
        config.source = source;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        soundSizeListener = listener;
    }

    /** Records into a new file of the record directory until stop(). */
    public void start() {
        File dir = new File(config.recordDir);
        dir.mkdirs();
        String name = "record_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".wav";
        recordHelper = new RecordHelper();
        recordHelper.start(config, new File(dir, name), new RecordHelper.Listener() {
            @Override
            public void onState(RecordHelper.RecordState state) {
                post(() -> {
                    if (stateListener != null) stateListener.onStateChange(state);
                });
            }

            @Override
            public void onSoundSize(int soundSize) {
                post(() -> {
                    if (soundSizeListener != null) soundSizeListener.onSoundSize(soundSize);
                });
            }

            @Override
            public void onError(String error) {
                post(() -> {
                    if (stateListener != null) stateListener.onError(error);
                });
            }

            @Override
            public void onFinish(File file) {
                post(() -> {
                    if (resultListener != null) resultListener.onResult(file);
                });
            }
        });
    }

    /** Ends the recording; the result listener gets the file once it is written. */
    public void stop() {
        if (recordHelper != null && recordHelper.isRecording()) {
            recordHelper.stop();
            if (stateListener != null) stateListener.onStateChange(RecordHelper.RecordState.STOP);
        }
        recordHelper = null;
    }

    /** Listeners hear from the main thread. */
    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
