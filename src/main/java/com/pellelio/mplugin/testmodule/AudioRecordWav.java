package com.pellelio.mplugin.testmodule;

/**
 * Marks one recording of the floating recorder; TestModule creates it when recording starts and
 * drops it when the result arrives. The recording itself is RecordManager's work.
 */
public class AudioRecordWav {
}
