// Part of the stand-in for the recorder library com.zlw.main.recorderlib, which no registry serves.
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordSoundSizeListener {
    /** Loudness of the last buffer in dB. */
    void onSoundSize(int soundSize);
}
