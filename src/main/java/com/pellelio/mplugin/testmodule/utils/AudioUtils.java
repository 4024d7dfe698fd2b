/*
 * Moves audio between files and Base64 text, and creates fresh WAV files under the app's storage.
 * It falls back to internal storage when external storage is unavailable.
 */
package com.pellelio.mplugin.testmodule.utils;

import android.content.Context;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioUtils {

    public static String audioToBase64(String path) throws IOException {
        File file = new File(path);
        // The buffer is sized from the file's length at this moment. If the file is shorter by the
        // time it is read, readFully throws EOFException.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        // NO_WRAP returns one unbroken line with no newline characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * A new, empty WAV file under the app's own storage, its name starting with audio_index_.
     */
    public static String getAudioFilePath(Context context, int index) throws IOException {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return File.createTempFile("audio_" + index + "_", ".wav", dir).getAbsolutePath();
    }

    public static void base64ToAudio(String base64, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // DEFAULT decoding also accepts line-wrapped input; text that is not Base64 throws
            // IllegalArgumentException. An existing file at path is overwritten.
            out.write(Base64.decode(base64, Base64.DEFAULT));
        }
    }
}
