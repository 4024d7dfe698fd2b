/*
 * Drives the floating window's server-backed jobs end to end against a local SoundServer that
 * reads its answers from a JSON data file. Each test starts a server on a free port, opens the
 * window with that base URL and walks the same taps a user makes: the saved sound and group lists,
 * the model grid, the recorder and the conversion of a recording. Fake microphones feed each
 * recorder a fixed tone, so a recording's size and its converted frame count are known in advance.
 * Waiting is done only by polling with runUntil or by moving the system clock and idling the main
 * looper, so countdowns and timers run without real delays.
 */
package com.pellelio.mplugin.testmodule;

import static com.pellelio.mplugin.testmodule.UniHost.idle;
import static com.pellelio.mplugin.testmodule.UniHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.pellelio.mplugin.testmodule.window.EasyFloat;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import soundserver.SoundServer;

/** The window's jobs that talk to the sound server (its stand-in, on a port of this machine). */
@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {
    /**
     * A fresh host per test, because JUnit builds a new instance for each test method.
     */
    private final UniHost host = new UniHost();
    private HttpServer server;
    private String base;
    /**
     * The newest Microphone handed to a recorder; record() clears it and then waits for a new one,
     * so a test knows its own recording has started.
     */
    private Microphone microphone;
    /**
     * One Microphone per recorder object, so a recorder that reads many times still gets one
     * continuous tone instead of a restart on every read.
     */
    private final java.util.Map<Object, Microphone> microphones = new java.util.concurrent.ConcurrentHashMap<>();

    /** One second of a 440 Hz tone at 16 kHz, delivered at about real speed, then silence. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * One second of 16-bit mono audio at 16 kHz: 16000 samples × 2 bytes.
         */
        static final int BYTES = 32000;
        /**
         * Volatile because the recorder's thread writes it while the test thread polls it inside
         * runUntil.
         */
        volatile int sent;

        /**
         * Each call sleeps 5 ms to pace the data and returns 0 if interrupted, then writes as many
         * whole samples as fit. For example, size 4096 with sent 30000 gives min(4096, 2000) =
         * 2000 bytes, and once sent reaches BYTES every call returns 0.
         */
        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
            // The & ~1 rounds down to an even byte count so a sample is never split; a size of 3
            // yields 2.
            int length = Math.min(size, BYTES - sent) & ~1;
            for (int i = 0; i < length; i += 2) {
                // (sent + i) / 2 is the sample index n, so the phase is 2π·440·n/16000 and the
                // amplitude is 8000.
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (sent + i) / 2 / 16000));
                // The low byte goes first, giving little-endian 16-bit PCM.
                buffer[offset + i] = (byte) sample;
                buffer[offset + i + 1] = (byte) (sample >> 8);
            }
            sent += length;
            return length;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the actual port is then read back for the
        // base URL.
        server = SoundServer.start(0, DATA);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The map keeps one source per recorder object, and assigning the field inside the lambda
        // tells record() that a new recorder has started reading.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> microphone = new Microphone()));
        host.grantPermissions();
        // max:3 is the recording limit in seconds, as recordingStopsAtMaxSeconds shows; the base
        // URL is fixed here, which is why restarts reuse the port.
        host.open("{token:'t',baseUrl:'" + base + "',max:3,timeout:5}");
        // Tapping the logo opens the menu, where every test starts.
        host.click(R.id.logo_section);
    }

    @After
    public void tearDown() {
        // Stops whichever server the test last started, including one from restartServer.
        server.stop(0);
    }

    /**
     * A relative path, read from the directory the tests run in.
     */
    private static final Path DATA = Paths.get("stubs/soundserver/data.json");

    /** Stops the server and serves again on the same port from DATA with one text replaced. */
    private void restartServer(String from, String to) throws Exception {
        // The window keeps the base URL it was opened with, so the new server must listen on the
        // old port.
        int port = server.getAddress().getPort();
        server.stop(0);
        // The edited data goes to a temp file, so the shared DATA file never changes between
        // tests.
        Path data = Files.createTempFile("data", ".json");
        Files.write(data, new String(Files.readAllBytes(DATA), "UTF-8").replace(from, to).getBytes("UTF-8"));
        server = SoundServer.start(port, data);
    }

    /**
     * Lays the list out at 600×3000 so the RecyclerView binds view holders; without a layout pass,
     * findViewHolderForAdapterPosition finds none.
     */
    private RecyclerView list(int id) {
        RecyclerView list = (RecyclerView) host.view(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 3000);
        return list;
    }

    /**
     * Returns 0 until an adapter is set, so runUntil can poll before the list's first load
     * arrives.
     */
    private int count(int listId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) host.view(listId)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * The position must lie inside the 3000-pixel layout, or no holder is found.
     */
    private View row(int listId, int position) {
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * An id of 0 means the row itself is the TextView, as with the group rows.
     */
    private String text(View row, int id) {
        return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
    }

    /**
     * Writes the same preference and key that the delay picker saves, which sets the countdown
     * length in seconds before a sound plays or is sent.
     */
    private void saveDelay(int seconds) {
        host.activity.getSharedPreferences("FloatingWindowPrefs", Context.MODE_PRIVATE).edit()
                .putInt("active_button_value", seconds).apply();
    }

    /**
     * True only if at least one player exists and the newest one is started on exactly this data
     * source; older players are ignored.
     */
    private boolean plays(String source) {
        return !host.players.isEmpty() && shadowOf(host.lastPlayer()).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(host.lastPlayer()).getDataSource().equals(DataSource.toDataSource(source));
    }

    /**
     * Moving the clock alone runs nothing, so idle() then runs the main-looper tasks that have
     * fallen due.
     */
    private void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        idle();
    }

    /**
     * The sound list loads a first page of 5, loading more adds 2 more, and a refresh goes back to
     * the first page alone.
     */
    @Test
    public void mySoundsListsPagesAndGroupsAndATapCountsDownThenPlays() throws Exception {
        host.click(R.id.menu_my);
        host.click(R.id.my_collect_sound_btn);
        runUntil(() -> count(R.id.my_sound_recycle_list) == 5);
        SmartRefreshLayout sounds = (SmartRefreshLayout) host.view(R.id.my_sound_section);
        sounds.autoLoadMore();
        runUntil(() -> count(R.id.my_sound_recycle_list) == 7);
        // While the footer is still closing, a second autoLoadMore or autoRefresh may not start.
        advance(1); // the footer's closing animation
        sounds.autoRefresh();
        runUntil(() -> count(R.id.my_sound_recycle_list) == 5);

        host.click(R.id.header_back_btn);
        host.click(R.id.my_collect_group_btn);
        runUntil(() -> count(R.id.my_group_recycle_group_list) == 3);
        // The third group row is a TextView on its own, hence text(alerts, 0).
        View alerts = row(R.id.my_group_recycle_group_list, 2);
        assertEquals("Alerts", text(alerts, 0));
        alerts.performClick();
        // Opening a group shows its 2 sounds in the same sound list.
        runUntil(() -> count(R.id.my_sound_recycle_list) == 2);
        assertTrue(host.shown(R.id.my_sound_section));
        assertEquals("Beep", text(row(R.id.my_sound_recycle_list, 0), R.id.sound_item_name));

        // With a 2-second delay, a tap shows "2s", then "1s" after one second, and after the
        // second second it plays.
        saveDelay(2);
        row(R.id.my_sound_recycle_list, 1).performClick();
        idle();
        assertEquals("2s", text(row(R.id.my_sound_recycle_list, 1), R.id.sound_item_status));
        advance(1);
        assertEquals("1s", text(row(R.id.my_sound_recycle_list, 1), R.id.sound_item_status));
        // No player exists until the countdown reaches zero.
        assertTrue(host.players.isEmpty());
        advance(1);
        assertTrue(plays(base + "/files/sound/7.wav"));
        assertTrue(row(R.id.my_sound_recycle_list, 1).isSelected());

        // Tapping the playing row again ends its player and clears the selection.
        row(R.id.my_sound_recycle_list, 1).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.lastPlayer()).getState());
        assertFalse(row(R.id.my_sound_recycle_list, 1).isSelected());

        // leaving the list before the countdown ends plays nothing
        int players = host.players.size();
        // This countdown starts, but going back before it finishes means no new player is made
        // even after 2 seconds.
        row(R.id.my_sound_recycle_list, 0).performClick();
        idle();
        host.click(R.id.header_back_btn);
        advance(1);
        advance(1);
        assertEquals(players, host.players.size());
    }

    @Test
    public void theOlderMySoundWindowShowsTheChosenListPlaysItsSoundsAndOpensAGroup() throws Exception {
        // The second open removes the index window, so the updateView call below is the only
        // window on screen.
        host.open("{token:'t',baseUrl:'" + base + "'}"); // a second open removes the index window
        // Shows the older logo layout, whose logo image and "my" button lead to the mysound
        // window.
        host.module.updateView(R.layout.logo);
        host.click(R.id.logo_image_view);
        host.click(R.id.my);
        // The header's first child acts as the back button; it is kept because it is used after
        // the view changes.
        View back = ((LinearLayout) host.view(R.id.panelHeader)).getChildAt(0);
        host.click(R.id.collect_sound);
        runUntil(() -> count(R.id.my_sound_recycle_list) == 5);
        // The sound list replaces the first menu in the same window.
        assertTrue(host.shown(R.id.sound_list_smart));
        assertFalse(host.shown(R.id.first_menu));
        ((SmartRefreshLayout) host.view(R.id.my_sound_section)).autoLoadMore();
        runUntil(() -> count(R.id.my_sound_recycle_list) == 7);
        advance(1); // the footer's closing animation

        // With a 1-second delay, one advance is enough to reach playback.
        saveDelay(1);
        row(R.id.my_sound_recycle_list, 0).performClick();
        idle();
        advance(1);
        assertTrue(plays(base + "/files/sound/1.wav"));
        row(R.id.my_sound_recycle_list, 0).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.lastPlayer()).getState());

        // Back returns from a sound list to the first menu, not to the logo.
        back.performClick();
        assertTrue(host.shown(R.id.first_menu));
        assertFalse(host.shown(R.id.sound_list_smart));
        host.click(R.id.collect_group);
        runUntil(() -> count(R.id.my_group_recycle_group_list) == 3);
        assertTrue(host.shown(R.id.sound_group_list_smart));
        // Tapping the third group loads its 2 sounds into the sound list and hides the group list.
        row(R.id.my_group_recycle_group_list, 2).performClick();
        runUntil(() -> count(R.id.my_sound_recycle_list) == 2);
        assertTrue(host.shown(R.id.sound_list_smart));
        assertFalse(host.shown(R.id.sound_group_list_smart));
        assertEquals("Beep", text(row(R.id.my_sound_recycle_list, 0), R.id.sound_item_name));

        // Going back and opening the saved sounds again reloads the full first page of 5.
        back.performClick();
        host.click(R.id.collect_sound);
        runUntil(() -> count(R.id.my_sound_recycle_list) == 5);
        // Dismisses the mysound window by its tag, the layout id as text, so it is not left on
        // screen after this test.
        EasyFloat.dismiss(String.valueOf(R.layout.mysound));
    }

    private void openModels() throws Exception {
        host.click(R.id.menu_model);
        // 4 rows: row 0 is the built-in voice and the rest come from the server's models.
        runUntil(() -> count(R.id.model_list) == 4);
    }

    @Test
    public void modelGridShowsTheOriginalVoiceThenTheServersModelsAndPreviewsASample() throws Exception {
        // without the server the menu comes back, and the next visit loads the grid
        int port = server.getAddress().getPort();
        // With the server stopped, the model request fails, the toast in the next line is shown
        // and the menu comes back.
        server.stop(0);
        host.click(R.id.menu_model);
        runUntil(() -> ShadowToast.showedToast("您的网络不稳定，请切换至流量") && host.shown(R.id.menu_section));
        // Served again on the same port, because the window keeps its base URL.
        server = SoundServer.start(port, DATA);
        openModels();
        assertEquals("原声", text(row(R.id.model_list, 0), R.id.model_item_name));
        assertEquals("Uncle", text(row(R.id.model_list, 2), R.id.model_item_name));
        // Row 0 starts out selected.
        assertTrue(row(R.id.model_list, 0).isSelected());
        // With no recording, a model tap plays that model's sample and moves the selection.
        row(R.id.model_list, 2).performClick();
        idle();
        assertTrue(plays(base + "/files/sample/2.wav"));
        assertTrue(row(R.id.model_list, 2).isSelected());
        assertFalse(row(R.id.model_list, 0).isSelected());
    }

    private void record() throws Exception {
        // Cleared so the wait below matches only a recorder started by this tap.
        microphone = null;
        host.view(R.id.model_default_footer_record).performClick();
        assertTrue(host.shown(R.id.record_section));
        // Waits until the new microphone has delivered all 32000 bytes, one second of audio.
        runUntil(() -> microphone != null && microphone.sent == Microphone.BYTES);
    }

    private void stopRecording() throws Exception {
        host.view(R.id.record_footer_record_btn).performClick();
        // The recorded footer appears only after the recording is stopped and its result has been
        // handled.
        runUntil(() -> host.shown(R.id.model_recorded_footer));
    }

    /**
     * The folder where the plain recordings are written; converted files go to the app's external
     * files directory instead.
     */
    private static final File RECORD_DIR = new File("/storage/emulated/0/Android/data/com.pellelio.soundmagic/files/");

    /**
     * Returns the file the newest player is playing, or null if none of the folder's files match.
     */
    private File playingFileIn(File dir) {
        for (File file : dir.listFiles()) {
            if (plays(file.getAbsolutePath())) {
                return file;
            }
        }
        return null;
    }

    /** The converted file, once it is saved and plays. */
    private File converted(int playersBefore) throws Exception {
        // Converted files are saved in the app's external files directory.
        File dir = host.activity.getExternalFilesDir(null);
        // All three must hold at once: a new player exists, it plays a saved file, and the loading
        // mask is gone.
        runUntil(() -> host.players.size() > playersBefore && playingFileIn(dir) != null && !host.shown(R.id.model_mask));
        return playingFileIn(dir);
    }

    /**
     * The expected sample count of the one-second tone after a shift by the given semitones: 16000
     * / 2^(semitones/12), cut to a whole number. For example, 12 semitones gives 8000 and 15 gives
     * 6727.
     */
    private static long framesAfterShift(int semitones) {
        return (long) (Microphone.BYTES / 2 / Math.pow(2, semitones / 12.0));
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /**
     * The body text counts whole seconds with a ″ mark, and the body image starts on sound_1.
     */
    @Test
    public void recorderRecordsTheMicrophoneToAWavWithItsTimerUntilTheRecordButton() throws Exception {
        openModels();
        record();
        assertEquals("0″", text(R.id.record_body_text));
        assertEquals(R.drawable.sound_1, shadowOf(((ImageView) host.view(R.id.record_body_image)).getDrawable()).getCreatedFromResId());
        // Only the clock moves; runUntil waits for the timer to update the text.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        runUntil(() -> text(R.id.record_body_text).equals("1″"));
        stopRecording();
        assertEquals("1″", text(R.id.model_recorded_footer_play_text));

        host.click(R.id.model_recorded_footer_play_btn);
        File recording = playingFileIn(RECORD_DIR);
        // A 44-byte WAV header plus the 32000 bytes of PCM.
        assertEquals(44 + Microphone.BYTES, recording.length());
        // Re-record deletes the recording and brings back the default footer.
        host.click(R.id.model_recorded_footer_re_btn);
        assertFalse(recording.exists());
        assertTrue(host.shown(R.id.model_default_footer));
    }

    @Test
    public void recordingStopsAtMaxSeconds() throws Exception {
        openModels();
        record();
        // With max:3 from setUp, recording stops on its own after 3 seconds without any tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        runUntil(() -> host.shown(R.id.model_recorded_footer));
        assertEquals("3″", text(R.id.model_recorded_footer_play_text));

        // a limit of a minute or more: a second open removes the window, a third shows it
        host.open("{token:'t',baseUrl:'" + base + "',max:61}");
        // Only the second of these opens shows the window, so it carries max:61, and the 61-second
        // recording shows as "61″".
        host.open("{token:'t',baseUrl:'" + base + "',max:61}");
        host.click(R.id.logo_section);
        openModels();
        record();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        runUntil(() -> host.shown(R.id.model_recorded_footer));
        assertEquals("61″", text(R.id.model_recorded_footer_play_text));
    }

    /** Cancels or goes back; once the recorder has delivered its file, the timer has stopped. */
    private void discard(int button) throws Exception {
        // Counts the folder's files first, so the wait below sees the discarded recording being
        // written out.
        int files = RECORD_DIR.list().length;
        host.view(button).performClick();
        assertTrue(host.shown(R.id.model_default_footer));
        // Waits until the recorder has written its file and no main-looper task is left; only
        // after that is it certain that the late result did not show the recorded footer.
        runUntil(() -> RECORD_DIR.list().length > files && shadowOf(android.os.Looper.getMainLooper()).isIdle());
        assertFalse(host.shown(R.id.model_recorded_footer));
    }

    @Test
    public void cancelAndBackDiscardTheRecording() throws Exception {
        openModels();
        record();
        // Both the cancel button and the header's back discard the recording the same way.
        discard(R.id.record_footer_cancel);
        record();
        discard(R.id.header_back_btn);
        assertTrue(host.shown(R.id.model_section));
        // without a recording a tap previews the model instead of converting
        row(R.id.model_list, 1).performClick();
        idle();
        assertTrue(plays(base + "/files/sample/1.wav"));
    }

    /**
     * Selecting a model before recording makes stopping the recording convert it straight away.
     */
    @Test
    public void recordingWithAModelConvertsItThenTheFooterPlaysSendsAfterTheDelayAndReRecords() throws Exception {
        openModels();
        row(R.id.model_list, 1).performClick();
        idle();
        record();
        stopRecording();
        File converted = converted(host.players.size());
        // Girl: change_rate 5, first automatic step +10
        assertEquals(framesAfterShift(15), (converted.length() - 44) / 2);

        // The converted file is already playing, so the first tap stops it and the second plays it
        // again.
        host.click(R.id.model_recorded_footer_play_btn);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.lastPlayer()).getState());
        host.click(R.id.model_recorded_footer_play_btn);
        assertTrue(plays(converted.getAbsolutePath()));

        // Sending counts down like a sound tap: it stops playback, counts "2s" then "1s", plays
        // the converted file, and the label returns to its resting text.
        saveDelay(2);
        host.click(R.id.model_recorded_footer_send_btn);
        assertEquals("2s", text(R.id.model_recorded_footer_send_text));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.lastPlayer()).getState());
        advance(1);
        assertEquals("1s", text(R.id.model_recorded_footer_send_text));
        advance(1);
        assertTrue(plays(converted.getAbsolutePath()));
        assertEquals("发送", text(R.id.model_recorded_footer_send_text));

        // Re-record deletes the converted file.
        host.click(R.id.model_recorded_footer_re_btn);
        assertFalse(converted.exists());
        assertTrue(host.shown(R.id.model_default_footer));
    }

    @Test
    public void aFailedConversionShowsTheServersMessageAndTheDefaultFooter() throws Exception {
        // a model rate that is no number fails as a network error does
        restartServer("\"change_rate\": \"5\"", "\"change_rate\": \"\"");
        // The empty rate is served for every model, so selecting Girl and recording leads to a
        // failing conversion.
        openModels();
        row(R.id.model_list, 1).performClick();
        idle();
        record();
        // Stopping the recording starts the conversion, which fails; the default footer returns
        // and the mask is hidden.
        host.view(R.id.record_footer_record_btn).performClick();
        runUntil(() -> ShadowToast.showedToast("您的网络不稳定，请切换至流量") && host.shown(R.id.model_default_footer));
        assertFalse(host.shown(R.id.model_mask));

        // change() sets the voice that the check call asks for
        host.module.change(JSONObject.parseObject("{modelId:1,voiceHeight:'nobody',second:'3'}"), null);
        // A new recording is possible at once, because the failure left the default footer in
        // place.
        record();
        host.view(R.id.record_footer_record_btn).performClick();
        // The toast shows the server's error text as it is sent.
        runUntil(() -> ShadowToast.showedToast("unknown model: nobody") && host.shown(R.id.model_default_footer));
        assertFalse(host.shown(R.id.model_mask));
        assertFalse(host.shown(R.id.model_recorded_footer));
    }

    /**
     * Taps a model row, which converts the current recording, and returns the result's sample
     * count: the bytes after the 44-byte header, two per sample.
     */
    private long convertWith(int row) throws Exception {
        int players = host.players.size();
        row(R.id.model_list, row).performClick();
        return (converted(players).length() - 44) / 2;
    }

    @Test
    public void automaticRatesFollowTheStepsAndChangeSetsAManualRate() throws Exception {
        openModels();
        record();
        stopRecording();
        // The first automatic conversion uses Girl at +15 semitones, the same as the conversion
        // test.
        assertEquals(framesAfterShift(15), convertWith(1));
        // Uncle's rate_fun is "0": step 2 gives 0 + change_rate -3
        assertEquals(framesAfterShift(-3), convertWith(2));
        host.module.change(JSONObject.parseObject("{modelId:3,voiceHeight:'robot',second:'7'}"), null);
        // change() selects model 3 with a manual rate of 7, and tapping row 3 converts at exactly
        // 7.
        assertEquals(framesAfterShift(7), convertWith(3));

        // a new recording with Robot still selected converts at its manual rate; after that manual
        // step, Girl's automatic step is 4: -10 + 5
        host.click(R.id.model_recorded_footer_re_btn);
        int players = host.players.size();
        // The new recording is converted as soon as it stops, because Robot is still selected.
        record();
        host.view(R.id.record_footer_record_btn).performClick();
        // Uses this recording's converted file; the next line then converts it again with Girl.
        assertEquals(framesAfterShift(7), (converted(players).length() - 44) / 2);
        assertEquals(framesAfterShift(-5), convertWith(1));
    }
}
