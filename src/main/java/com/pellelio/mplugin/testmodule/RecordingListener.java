package com.pellelio.mplugin.testmodule;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hears when an app starts or stops using the microphone, through AudioManager's recording
 * callback (API 24). One per context, holding at most one callback.
 */
public class RecordingListener {
    private static final Map<Context, RecordingListener> instances = new WeakHashMap<>();

    private final AudioManager audioManager;
    private AudioManager.AudioRecordingCallback callback;

    private RecordingListener(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized RecordingListener getInstance(Context context) {
        RecordingListener listener = instances.get(context);
        if (listener == null) {
            listener = new RecordingListener(context);
            instances.put(context, listener);
        }
        return listener;
    }

    /**
     * Replaces the callback registered before, if any.
     */
    public void startListening(AudioManager.AudioRecordingCallback callback) {
        stopListening();
        this.callback = callback;
        audioManager.registerAudioRecordingCallback(callback, new Handler(Looper.getMainLooper()));
    }

    public void stopListening() {
        if (callback != null) {
            audioManager.unregisterAudioRecordingCallback(callback);
            callback = null;
        }
    }
}
