// Part of the stand-in for the recorder library com.zlw.main.recorderlib, which no registry serves:
// records 16-bit mono PCM with AudioRecord on a thread of its own and writes it out as a WAV file.
package com.zlw.main.recorderlib.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordHelper {

    public enum RecordState {
        IDLE, RECORDING, PAUSE, STOP, FINISH
    }

    public interface Listener {
        void onState(RecordState state);

        void onSoundSize(int soundSize);

        void onError(String error);

        void onFinish(File file);
    }

    private volatile boolean recording;
    private Thread thread;

    @SuppressLint("MissingPermission")
    public void start(RecordConfig config, File file, Listener listener) {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(config.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2048);
        AudioRecord audioRecord = new AudioRecord(config.source, config.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            listener.onError("microphone not available");
            return;
        }
        recording = true;
        audioRecord.startRecording();
        listener.onState(RecordState.RECORDING);
        thread = new Thread(() -> {
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    pcm.write(buffer, 0, read);
                    listener.onSoundSize(decibels(buffer, read));
                }
            }
            audioRecord.stop();
            audioRecord.release();
            try {
                writeWav(file, pcm.toByteArray(), config.sampleRate);
                listener.onState(RecordState.FINISH);
                listener.onFinish(file);
            } catch (IOException e) {
                listener.onError(e.getMessage());
            }
        });
        thread.start();
    }

    public boolean isRecording() {
        return recording;
    }

    public void stop() {
        recording = false;
    }

    private static int decibels(byte[] buffer, int length) {
        ByteBuffer samples = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int count = length / 2;
        for (int i = 0; i < count; i++) {
            short sample = samples.getShort();
            sum += sample * sample;
        }
        double rms = Math.sqrt(sum / Math.max(count, 1));
        return rms < 1 ? 0 : (int) (20 * Math.log10(rms));
    }

    private static void writeWav(File file, byte[] pcm, int sampleRate) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
    }
}
