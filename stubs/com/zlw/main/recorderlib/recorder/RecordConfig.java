// Part of the stand-in for the recorder library com.zlw.main.recorderlib, which no registry serves.
package com.zlw.main.recorderlib.recorder;

import android.media.MediaRecorder;

public class RecordConfig {
    public static final int SOURCE_MIC = MediaRecorder.AudioSource.MIC;

    public enum RecordFormat {
        WAV
    }

    public RecordFormat format = RecordFormat.WAV;
    public String recordDir;
    public int source = SOURCE_MIC;
    public int sampleRate = 16000;
}
