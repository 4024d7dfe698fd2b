/*
 * Tests TestModule's methods as uni-app calls them, and the floating window by synthetic taps and
 * touches, with no sound server. The open call shows the logo window when permissions are granted
 * and removes an open window on a second call; check reports whether a window is up. startListen
 * waits for another app's recording, found through the audio manager's active recording list, and
 * then plays the given file once, while stopListen ends that wait. The remaining tests walk the
 * window's screens, the delay picker, the older layouts shown by updateView, and the drag
 * positions that later windows open at.
 */
package com.pellelio.mplugin.testmodule;

import static com.pellelio.mplugin.testmodule.UniHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pellelio.mplugin.testmodule.window.EasyFloat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;

import io.dcloud.PandoraEntry;

/** TestModule's JS methods and its floating window, driven the way uni-app and a user drive them. */
@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    /**
     * A new host per test, so each test starts with no window and no players.
     */
    private final UniHost host = new UniHost();
    private final TestModule module = host.module;

    @Test
    public void openShowsTheLogoWindowAndASecondOpenRemovesIt() throws Exception {
        host.grantPermissions();
        // Port 1 is unlikely to answer; nothing in this test makes a request.
        JSONObject answer = host.open("{token:'t',baseUrl:'http://127.0.0.1:1',max:5,timeout:3}");
        assertEquals("success", answer.get("code"));
        assertEquals(true, answer.get("status"));
        assertEquals(true, answer.get("status1"));
        View window = module.floatView;
        assertTrue(host.windows().contains(window));
        assertTrue(host.shown(R.id.logo_section));
        assertFalse(host.shown(R.id.menu_section));
        assertFalse(host.shown(R.id.header_section));

        // With a window already up, open removes it and answers status false.
        assertEquals(false, host.open("{}").get("status"));
        assertFalse(host.windows().contains(window));
        assertNull(module.floatView);
    }

    @Test
    public void openWithoutPermissionsAsksForThemAndShowsNothing() throws Exception {
        JSONObject answer = host.open("{}");
        assertEquals(false, answer.get("status"));
        assertNull(module.floatView);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
    }

    @Test
    public void checkAnswersWhetherTheWindowIsUp() throws Exception {
        Object[] status = new Object[1];
        // The callback gets a JSONObject whose status is false until a window is shown.
        module.check(new JSONObject(), data -> status[0] = ((JSONObject) data).get("status"));
        assertEquals(false, status[0]);
        host.showWindow();
        module.check(new JSONObject(), data -> status[0] = ((JSONObject) data).get("status"));
        assertEquals(true, status[0]);
    }

    /**
     * Reports one microphone recording by another package, with true so the listeners are told,
     * and idle() then runs the module's callback.
     */
    private void anotherAppRecords() {
        ShadowAudioManager audio = shadowOf((AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE));
        audio.setActiveRecordingConfigurations(Collections.singletonList(
                audio.createActiveRecordingConfiguration(7, MediaRecorder.AudioSource.MIC, "com.other.app")), true);
        idle();
    }

    @Test
    public void startListenPlaysTheFileOnceWhenAnotherAppRecords() throws Exception {
        // Listening alone makes no player; playback waits for another app to start recording.
        assertEquals(200, module.startListen(JSONObject.parseObject("{filePath:'/sdcard/reply.wav'}")).get("code"));
        assertTrue(host.players.isEmpty());
        anotherAppRecords();
        assertEquals(1, host.players.size());
        assertEquals(DataSource.toDataSource("/sdcard/reply.wav"), shadowOf(host.lastPlayer()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(host.lastPlayer()).getState());
        // asking again for the file that is playing changes nothing
        JSONObject same = JSONObject.parseObject("{filePath:'/sdcard/reply.wav'}");
        // A repeated request for the file already playing returns its own argument untouched
        // instead of a new answer.
        assertSame(same, module.startListen(same));

        // once played through, listening has ended, and the same file can be listened for again
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idle();
        anotherAppRecords();
        assertEquals(1, host.players.size());
        assertEquals(200, module.startListen(JSONObject.parseObject("{filePath:'/sdcard/reply.wav'}")).get("code"));
        anotherAppRecords();
        assertEquals(2, host.players.size());
    }

    @Test
    public void stopListenEndsListening() throws Exception {
        module.startListen(JSONObject.parseObject("{filePath:'/sdcard/reply.wav'}"));
        // After stopListen, a later recording event starts no player.
        module.stopListen(new JSONObject());
        anotherAppRecords();
        assertTrue(host.players.isEmpty());
    }

    private void touch(View view, int action, long downTime, float x, float y) {
        // Every event shares the gesture's down time, and the event time is the current uptime, so
        // a move or up belongs to the same press.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void logoOpensTheMenuOnATapAndALongPressDragsTheWindowToWhereTheNextOpenShowsIt() throws Exception {
        host.showWindow();
        View logo = host.view(R.id.logo_section);
        // A press of 300 ms or more followed by a move drags the window, and this drag leaves it
        // at x 50, the 50-pixel horizontal move, and y 320.
        long down = SystemClock.uptimeMillis();
        touch(logo, MotionEvent.ACTION_DOWN, down, 100, 400);
        Thread.sleep(300); // the press length is read from the wall clock
        touch(logo, MotionEvent.ACTION_MOVE, down, 150, 420);
        touch(logo, MotionEvent.ACTION_UP, down, 150, 420);
        idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) module.floatView.getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(320, params.y);
        // A drag is not a tap, so the menu stays hidden.
        assertFalse(host.shown(R.id.menu_section));

        // The first open removes the window and the second shows it again, at the position saved
        // by the drag.
        host.open("{}");
        host.open("{}");
        params = (WindowManager.LayoutParams) module.floatView.getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(320, params.y);

        logo = host.view(R.id.logo_section);
        down = SystemClock.uptimeMillis();
        touch(logo, MotionEvent.ACTION_DOWN, down, 100, 400);
        // A quick down and up at the same point is a tap, which swaps the logo for the menu.
        touch(logo, MotionEvent.ACTION_UP, down, 100, 400);
        idle();
        assertTrue(host.shown(R.id.menu_section));
        assertFalse(host.shown(R.id.logo_section));
    }

    @Test
    public void menuGoesBackToTheLogoOrOnToMyAndTheModels() throws Exception {
        host.showWindow();
        host.click(R.id.logo_section);
        host.click(R.id.menu_back_btn);
        assertTrue(host.shown(R.id.logo_section));

        host.click(R.id.logo_section);
        // The "my" screen shows the header with its delay button, and its back button returns to
        // the menu.
        host.click(R.id.menu_my);
        assertTrue(host.shown(R.id.my_section));
        assertTrue(host.shown(R.id.header_section));
        assertTrue(host.shown(R.id.header_delay_btn));
        host.click(R.id.header_back_btn);
        assertTrue(host.shown(R.id.menu_section));

        // not idled: with no server here the model list fails and the menu comes back
        host.view(R.id.menu_model).performClick();
        assertTrue(host.shown(R.id.model_section));
        assertFalse(host.shown(R.id.menu_section));
    }

    /**
     * Finds a delay button by its label and fails the test if none has that text.
     */
    private Button delayButton(String text) {
        GridLayout grid = (GridLayout) host.view(R.id.delay_section);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button button = (Button) grid.getChildAt(i);
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private void openMy() throws Exception {
        host.showWindow();
        host.click(R.id.logo_section);
        host.click(R.id.menu_my);
    }

    @Test
    public void delayPickerSavesAndMarksTheChoiceAndGoesBackWhereItCameFrom() throws Exception {
        openMy();
        host.click(R.id.header_delay_btn);
        assertTrue(host.shown(R.id.delay_section));
        // The picker shows 6 buttons and hides the header's delay button while it is open.
        assertEquals(6, ((GridLayout) host.view(R.id.delay_section)).getChildCount());
        assertFalse(host.shown(R.id.header_delay_btn));

        delayButton("3s").performClick();
        // Choosing a second delay deselects the first and saves its seconds under the key that
        // saveDelay in the sound tests also writes.
        delayButton("1s").performClick();
        assertTrue(delayButton("1s").isSelected());
        assertFalse(delayButton("3s").isSelected());
        assertEquals(1, host.activity.getSharedPreferences("FloatingWindowPrefs", Context.MODE_PRIVATE)
                .getInt("active_button_value", -1));

        // Back returns to the screen the picker was opened from, and reopening it marks the saved
        // choice.
        host.click(R.id.header_back_btn);
        assertTrue(host.shown(R.id.my_section));
        host.click(R.id.header_delay_btn);
        assertTrue(delayButton("1s").isSelected());
    }

    @Test
    public void backToAppBringsTheHostsEntryActivityForward() throws Exception {
        openMy();
        // Starts the host app's entry activity in a new task.
        host.click(R.id.header_back_to_app_btn);
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void updateViewShowsTheOlderWindowsAndShowPreviousWindowGoesBack() throws Exception {
        host.showWindow();
        // Removes the index window, so updateView below starts from an empty screen.
        host.open("{}");
        module.updateView(R.layout.logo);
        host.click(R.id.logo_image_view);
        host.click(R.id.my);
        assertTrue(host.shown(R.id.first_menu));
        View mySound = module.floatView;
        assertTrue(host.windows().contains(mySound));

        // mysound's header opens the delay window; a delay button there is saved and marked
        ((LinearLayout) host.view(R.id.panelHeader)).getChildAt(1).performClick();
        assertFalse(host.windows().contains(mySound));
        GridLayout grid = (GridLayout) host.view(R.id.delay_section);
        grid.getChildAt(4).performClick();
        // Selection moves from the fifth button to the third; only one stays selected.
        grid.getChildAt(2).performClick();
        assertTrue(grid.getChildAt(2).isSelected());
        assertFalse(grid.getChildAt(4).isSelected());

        View delayWindow = module.floatView;
        ((LinearLayout) host.view(R.id.panelHeader)).getChildAt(0).performClick();
        assertFalse(host.windows().contains(delayWindow));
        assertTrue(host.shown(R.id.first_menu));
        assertEquals("收藏的音频", ((TextView) ((LinearLayout) host.view(R.id.collect_sound)).getChildAt(0)).getText());
        // Dismisses the mysound window by its layout-id tag, so it is not left over for other
        // tests.
        EasyFloat.dismiss(String.valueOf(R.layout.mysound));
    }

    @Test
    public void draggingAnOlderWindowSavesWhereItIsDroppedAndTheNextOneOpensThere() throws Exception {
        host.showWindow();
        host.open("{}");
        module.updateView(R.layout.logo);
        View window = module.floatView;
        long down = SystemClock.uptimeMillis();
        // Touches go to the window's root view; on these older layouts a plain move drags, with no
        // long press.
        touch(window, MotionEvent.ACTION_DOWN, down, 100, 400);
        touch(window, MotionEvent.ACTION_MOVE, down, 180, 460);
        // Idling between the move and the up lets the move take effect before the drag ends.
        idle();
        touch(window, MotionEvent.ACTION_UP, down, 180, 460);
        idle();
        assertTrue(host.windows().contains(window));
        // The logo layout has no back_to_logo view, so the window still shows its logo layout
        // after the drag.
        assertNull(window.findViewById(R.id.back_to_logo));

        // The next older window opens at the dropped spot: x 80, the 80-pixel horizontal drag, and
        // y 360.
        module.updateView(R.layout.menu);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) module.floatView.getLayoutParams();
        assertEquals(80, params.x);
        assertEquals(360, params.y);
        // Both windows are dismissed by their layout-id tags, since each updateView call added its
        // own window.
        EasyFloat.dismiss(String.valueOf(R.layout.menu));
        EasyFloat.dismiss(String.valueOf(R.layout.logo));
    }
}
