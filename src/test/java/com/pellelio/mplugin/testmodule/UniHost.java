package com.pellelio.mplugin.testmodule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/** Plays uni-app's part in the tests: the host Activity, the module, JS calls with JSON options. */
class UniHost {
    final PandoraEntry activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
    final TestModule module = new TestModule();
    final List<MediaPlayer> players = new ArrayList<>();

    UniHost() {
        module.mWXSDKInstance = new UniSDKInstance(activity);
        // Android creates the app's providers at start; Robolectric does so on first use
        activity.getContentResolver().acquireContentProviderClient(activity.getPackageName() + ".com.squareup.picasso").close();
        // every data source plays for half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** The user has granted the permissions and the page has opened the window. */
    void showWindow() throws Exception {
        grantPermissions();
        open("{}");
    }

    JSONObject open(String options) throws Exception {
        List<Object> answers = new ArrayList<>();
        module.open(JSONObject.parseObject(options), answers::add);
        return (JSONObject) answers.get(0);
    }

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    View view(int id) {
        return module.floatView.findViewById(id);
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-thread tasks one at a time (the recorder's timer reposts itself) until done. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(5);
            }
        }
    }
}
