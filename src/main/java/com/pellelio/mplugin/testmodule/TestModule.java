/*
 * Runs a floating voice-changer overlay for a uni-app page. The JS method open sets up the shared
 * Http client and the WAV recorder, checks storage and microphone permissions, and adds a view
 * inflated from R.layout.index through WindowManager. Inside that view, renderSection shows one
 * section at a time (logo, menu, collections, delay picker, voice models, recording) and wires its
 * listeners. A finished recording is sent as base64 to the model server, and the converted file is
 * saved and played. updateView is a second path that shows one EasyFloat window per layout, with a
 * back stack.
 */
package com.pellelio.mplugin.testmodule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.pellelio.mplugin.testmodule.adapters.SoundGroupListAdapter;
import com.pellelio.mplugin.testmodule.adapters.SoundListAdapter;
import com.pellelio.mplugin.testmodule.utils.AudioUtils;
import com.pellelio.mplugin.testmodule.window.EasyFloat;
import com.pellelio.mplugin.testmodule.window.enums.ShowPattern;
import com.pellelio.mplugin.testmodule.window.interfaces.OnFloatCallbacks;
import com.pellelio.mplugin.testmodule.window.interfaces.OnInvokeView;
import com.pellelio.mplugin.testmodule.window.utils.Logger;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.serenegiant.utils.UIThreadHelper;
import com.squareup.picasso.Picasso;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;


/**
 * All overlay state lives in instance fields shared by click handlers, IO tasks and the JS bridge.
 * Code that touches views goes back to the main thread through UIThreadHelper. Most members read
 * context, floatView or recordManager, and open assigns the first and last of these, so open has
 * to run before anything else is used.
 */
public class TestModule extends UniModule {

    /**
     * Singleton fetched and initialised in open. It is null until then, and renderRecordSection,
     * stopRecording and the recording listeners all go through it.
     */
    private RecordManager recordManager;
    /**
     * Request code handed to requestPermissions in open when any of the three permissions is
     * missing.
     */
    private final static int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private String token;
    private Context context;
    // 当前浮窗的 X 坐标
    private int x;
    // 当前浮窗的 Y 坐标
    private int y = 500;
    /**
     * Obtained in showFloat. The drag listener from setTouchFun uses it to move floatView, so
     * drags only work after showFloat has run.
     */
    private WindowManager windowManager;
    private FloatingWindowManager floatingWindowManager;


    /**
     * Options: token and baseUrl are applied together, and only when token is present. max is the
     * recording limit in seconds and defaults to 5. timeout is passed to Http and defaults to 20.
     * The callback always reports code "success"; status says whether showFloat added the overlay
     * during this call. Because showFloat toggles, calling open while the overlay is shown removes
     * it and reports false.
     */
    @UniJSMethod
    public void open(JSONObject options, UniJSCallback callback) throws Exception {
        // 检查 options 中的 'token' 字段是否存在
        if (options.get("token") != null) {
            // Both values are cast to String, so a token that is not a string makes open throw. A
            // missing baseUrl is passed on as null.
            token = (String)options.get("token");
            String baseUrl = (String)options.get("baseUrl");
            Http.getInstance().setToken(token);
            Http.getInstance().setBaseUrl(baseUrl);
        }

        if (options.get("max") != null) {
            // The value must arrive as an Integer for this cast. updateTimerThread compares whole
            // elapsed seconds against it, so with max 10 recording stops after 10000 ms.
            maxRecordSeconds = (Integer) options.get("max");
        } else {
            maxRecordSeconds = 5;
        }

        if (options.get("timeout") != null) {
            Http.getInstance().setTimeout((Integer) options.get("timeout"));
        } else {
            Http.getInstance().setTimeout(20);
        }
        // The rest of the module uses this context for prefs, inflation and toasts. The permission
        // request below casts it to Activity, so it must be one.
        context = mWXSDKInstance.getContext();
        recordManager = RecordManager.getInstance();

        try {
            // Recorder setup failures are only logged. recordManager is still assigned, so later
            // calls reach a recorder that may not have been initialised.
            recordManager.init(context, true);
            recordManager.changeFormat(RecordConfig.RecordFormat.WAV);

            // Recordings are written to this fixed absolute directory on external storage. The
            // files that deleteAllSoundFile removes live here.
            recordManager.changeRecordDir("/storage/emulated/0/Android/data/com.pellelio.soundmagic/files/");

        } catch (Throwable e) {
            dlog("初始化失败:" + e.getMessage());
        }

        // If a permission is missing, the system dialog is requested and showFloat is not called,
        // so status stays false. The grant arrives asynchronously, so the page has to call open
        // again afterwards to show the overlay.
        boolean isShow = false;
        try {

            // 检查每一个权限是否被授予
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // 所有权限都已授予
                isShow = showFloat();

            } else {
                // 请求缺失的权限
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO_PERMISSION);
            }

        } catch (Exception e) {
            // errorMsg is only assigned on failure, here or in showFloat. The msg field therefore
            // carries the most recent failure this instance has seen, which may come from an
            // earlier call.
            errorMsg = e.getMessage();
        }
        if (callback != null) {
            // 创建 JSON 对象
            JSONObject response = new JSONObject();
            response.put("code", "success");
            response.put("status", isShow);
            response.put("status1", isShow);
            response.put("msg", errorMsg);

            // 将 JSON 对象传递给回调
            callback.invoke(response);
        }

    }
    
    /**
     * Runs off the UI thread and only reports whether floatView is set. updateView's EasyFloat
     * callback also sets floatView, so status is true after either display path.
     */
    @UniJSMethod(uiThread = false)
    public void check(JSONObject options, UniJSCallback callback) throws Exception {

        boolean isShow = false;


        if (floatView != null) {
            isShow = true;
        }

        if (callback != null) {
            // 创建 JSON 对象
            JSONObject response = new JSONObject();
            response.put("code", "success");
            response.put("status", isShow);

            // 将 JSON 对象传递给回调
            callback.invoke(response);
        }

    }

    /**
     * The voice model the user last picked in the model section. Entry 0 of soundModels (id 0) is
     * the original voice. refreshSoundModels sets this to null, and updateModelList and the record
     * button fall back to entry 0.
     */
    private SoundItemModel currentSoundModel;


    private AudioRecordWav audioRecordWav;


    /**
     * filePath must be present; only the string "null" skips registration. Asking again for the
     * file that is playing returns the options unchanged instead of the code-200 response.
     */
    @UniJSMethod
    public JSONObject startListen(JSONObject options) throws IOException {


        // Nothing plays here. The path is stored, and playback starts later from the recording
        // callback. Below API 24 no callback is registered, yet the caller still gets code 200.
        if (!"null".equals(options.get("filePath"))) {

            waitListenSoundFile = options.get("filePath").toString();
            // lastListenSoundFile is set when playback of a file starts and cleared when it
            // completes. A repeated request for the same file during that time returns early
            // without registering again.
            if (waitListenSoundFile.equals(lastListenSoundFile)) {
                return options;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // The callback fires whenever the system's set of active recording sessions
                // changes, for example when any app starts or stops using the microphone. Each
                // change restarts playback of the waiting file from the beginning.
                RecordingListener.getInstance(mWXSDKInstance.getContext())
                        .startListening(new AudioManager.AudioRecordingCallback() {
                            @Override
                            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                                // This module's own recording also changes the recording
                                // configuration. isFloatingRecord keeps that from starting
                                // playback in the middle of an overlay recording.
                                if (isFloatingRecord) {
                                    return;
                                }
                                // mediaPlayer is shared with the overlay's own playback, so a
                                // callback here replaces any model or list sound that is playing.
                                if (mediaPlayer != null) {
                                    mediaPlayer.release();
                                }
                                mediaPlayer = new MediaPlayer();
                                try {
                                    lastListenSoundFile = waitListenSoundFile;
                                    mediaPlayer.setDataSource(waitListenSoundFile);
                                    // prepare is synchronous on the calling thread. On IOException
                                    // the failure is logged, the player stays unstarted, and the
                                    // completion listener is still attached below.
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();

                                } catch (IOException e) {
                                    dlog("文件无法播放" + e.getMessage());
                                }

                                // When the file finishes, listening is stopped. Each startListen
                                // therefore plays its file at most until one full playback ends,
                                // and the page must call startListen again to re-arm it.
                                mediaPlayer.setOnCompletionListener(completedPlayer -> {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                    lastListenSoundFile = null;
                                    RecordingListener.getInstance(mWXSDKInstance.getContext())
                                            .stopListening();
                                });
                            }
                        });
            }
        }


        JSONObject response = new JSONObject();
        response.put("code", 200);

        return response;
    }

    /**
     * Only unregisters the recording callback. A file that is already playing keeps playing.
     */
    @UniJSMethod(uiThread = false)
    public void stopListen(JSONObject options) {
        RecordingListener.getInstance(mWXSDKInstance.getContext())
                .stopListening();
    }

    /**
     * Stores a per-model override: voiceHeight and a rate value second, where "auto" means no
     * manual rate. modelId, voiceHeight and second must all be present, because each is read with
     * toString. Any value other than "auto" sets hasChange. changeSoundToModel then sends that
     * rate as given instead of stepping through segments. A later "auto" never clears hasChange.
     */
    @UniJSMethod(uiThread = false)
    public void change(JSONObject options, UniJSCallback callback) throws Exception {


        Integer modelId = Integer.parseInt(options.get("modelId").toString());
        String voiceHeight = options.get("voiceHeight").toString();
        String second = options.get("second").toString();
        dlog("voiceHeight:" + voiceHeight);
        boolean find = false;
        // Every matching temp entry is updated, so duplicates all receive the new values. find
        // records whether any match existed.
        for (int i = 0; i < tempSoundModels.size(); i++) {
            SoundItemModel model = tempSoundModels.get(i);
            if (model.getId() == modelId) {
                model.setId(modelId);
                model.setVoiceHeight(voiceHeight);
                model.setRate_fun(second);
                if (!second.equals("auto")) {
                    model.setHasChange(true);
                }
                find = true;
            }
        }
        // Without a temp entry a new one is added. updateModelList reads tempSoundModels when it
        // first builds soundModels, so a change made before the list loads still applies.
        if (!find) {
            SoundItemModel model = new SoundItemModel();
            model.setId(modelId);
            model.setVoiceHeight(voiceHeight);
            model.setRate_fun(second);
            if (!second.equals("auto")) {
                model.setHasChange(true);
            }
            tempSoundModels.add(model);
        }

        // soundModels exists only after updateModelList has run at least once. Until then this
        // loop does nothing and the temp entry carries the override.
        for (int i = 0; i < soundModels.size(); i++) {
            SoundItemModel model = soundModels.get(i);
            if (model.getId() == modelId) {
                model.setVoiceHeight(voiceHeight);
                model.setRate_fun(second);
                if (!second.equals("auto")) {
                    model.setHasChange(true);
                }
            }
        }

        // currentSoundModel normally refers to an element of soundModels. In that case the loop
        // above has already updated it, and these sets repeat the same values.
        if (currentSoundModel != null && modelId == currentSoundModel.getId()) {
            currentSoundModel.setVoiceHeight(voiceHeight);
            currentSoundModel.setRate_fun(second);
            if (!second.equals("auto")) {
                currentSoundModel.setHasChange(true);
            }
        }

    }

    /**
     * Message of the last failure from open's permission block or showFloat's addView. open
     * returns it as msg.
     */
    private String errorMsg;

    private String TAG = "TAG:TestModule";
    private WindowManager.LayoutParams params;
    /**
     * True while the record section is active. It silences startListen's playback and is cleared
     * by every stop path: limit reached, record button, cancel and header back.
     */
    private boolean isFloatingRecord = false;
    /**
     * Root view that every section method searches. showFloat sets it to the index overlay, and
     * updateView's invoke sets it to the newest EasyFloat window's view. null means no overlay.
     */
    public View floatView;
    /**
     * Layout id of the last window shown through updateView. showPreviousWindow dismisses that
     * window using the id as its EasyFloat tag.
     */
    private int currentLayoutId;


    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    /**
     * Back stack of layout ids for the EasyFloat path, with the current window on top.
     */
    private Stack<Integer> windowHistory = new Stack<>();


    // 更新浮窗的布局
    public void updateView(int layoutId) {
        try {
            String tag = String.valueOf(layoutId); // 使用布局 ID 作为浮窗的标签
            // A push happens only when the top differs. For example, with the stack [logo, menu],
            // updateView(menu) leaves it unchanged, while updateView(mysound) makes it [logo,
            // menu, mysound].
            if (windowHistory.isEmpty() || windowHistory.peek() != layoutId) {
                windowHistory.push(layoutId);
            }
            // Reloads x and y from the saved prefs before setLocation, so every new window opens
            // where the last drag left one.
            createOrUpdateFloatingWindow();
            currentLayoutId = layoutId;
            EasyFloat.with(mWXSDKInstance.getUIContext())
                    .setTag(tag) // 使用布局 ID 作为 tag
                    .setLocation(x, y)
                    .setAnimator(null)
                    .setShowPattern(ShowPattern.ALL_TIME)
                    .setLayout(layoutId, new OnInvokeView() {
                        @Override
                        public void invoke(View view) {
                            // floatView is reassigned before the interaction setup.
                            // setMenuInteraction and setMySoundInteraction look views up through
                            // floatView and rely on it already pointing at this window.
                            floatView = view;
                            // 按布局设置对应的交互逻辑
                            if (layoutId == R.layout.logo) {
                                setLogoInteraction(view);
                            } else if (layoutId == R.layout.menu) {
                                setMenuInteraction(view);
                            } else if (layoutId == R.layout.floating_window_delay) {
                                setDelayInteraction(view);
                            } else if (layoutId == R.layout.mysound) {
                                setMySoundInteraction();
                            }
                        }
                    }).registerCallbacks(new OnFloatCallbacks() {
                        @Override
                        public void touchEvent(View view, MotionEvent motionEvent) {
                            dlog("有触摸操作:" + motionEvent.toString());
                        }

                        @Override
                        public void createdResult(boolean isCreated, String msg, View view) {

                        }

                        @Override
                        public void dragEnd(View view) {
                            // The window's screen position at drag end is stored under the same
                            // prefs keys the overlay drag uses. Both display paths therefore share
                            // one remembered position.
                            int[] location = new int[2];
                            view.getLocationOnScreen(location);

                            saveFloatingWindowPosition(location[0], location[1]);
                        }

                        @Override
                        public void dismiss() {

                        }

                        @Override
                        public void drag(View view, MotionEvent motionEvent) {

                        }

                        @Override
                        public void hide(View view) {

                        }

                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onTouchEvent() {

                        }

                        @Override
                        public void show(View view) {

                        }
                    })
                    .show();
        } catch (Exception e) {
            Logger.d(TAG, e.getMessage());
        }
    }

    private Handler handler;
    private String waitListenSoundFile;
    private String lastListenSoundFile;

    /**
     * Runs on an IO thread. It sends the current page, plus group_id only when a group is
     * selected; 0 means all collected sounds. Any failure is rethrown unchecked inside the task,
     * so the refresh indicator is not finished and the list is not updated.
     */
    private void getCollectSoundList() {
        RxUtils.launchIO(
                () -> {
                    try {
                        JSONObject data = new JSONObject();
                        if (currentGroupId > 0) {
                            data.put("group_id", currentGroupId);
                        }

                        data.put("page", page);
                        String json = Http.getInstance().sendGetRequest("/api/sound/collectList", data);
                        GetSoundRes getSoundListRes = new Gson().fromJson(json, GetSoundRes.class);
                        dlog("Page:" + page);
                        dlog(getSoundListRes.toString());

                        // page 1 means a fresh load or pull-to-refresh, so the header indicator is
                        // finished. Any later page came from load-more, so the footer indicator is
                        // finished.
                        if (page == 1) {
                            soundListSmart.finishRefresh(true);
                        } else {
                            soundListSmart.finishLoadMore(true);
                        }

                        updateSoundList(getSoundListRes);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });

    }

    /**
     * Same flow as getCollectSoundList for collected groups, without a group filter. It shares the
     * page field with the sound list.
     */
    private void getCollectGroupList() {
        RxUtils.launchIO(
                () -> {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("page", page);

                        String json = Http.getInstance().sendGetRequest("/api/sound_group/collectList", data);
                        GetGroupRes getGroupListRes = new Gson().fromJson(json, GetGroupRes.class);


                        if (page == 1) {
                            soundGroupListSmart.finishRefresh(true);
                        } else {
                            soundGroupListSmart.finishLoadMore(true);
                        }

                        updateGroupList(getGroupListRes);


                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });

    }

    /**
     * Posted to the UI thread because the adapter feeds a RecyclerView. For page 1 the old rows
     * are cleared first, so a refresh replaces them. The current delay goes to the adapter so rows
     * can show countdown state.
     */
    private void updateSoundList(GetSoundRes getSoundRes) {

        UIThreadHelper.runOnUiThread(
                new Runnable() {

                    @SuppressLint("SuspiciousIndentation")
                    @Override
                    public void run() {
                        if (page == 1) {
                            soundListAdapter.clearData();
                        }
                        soundListAdapter.setData(getSoundRes);
                        soundListAdapter.setDelay(currentDelaySecond);

                    }
                });
    }

    /**
     * Same UI-thread update as updateSoundList for the group adapter. Page 1 clears the existing
     * rows before the new response is set.
     */
    private void updateGroupList(GetGroupRes getGroupRes) {

        UIThreadHelper.runOnUiThread(
                new Runnable() {

                    @SuppressLint("SuspiciousIndentation")
                    @Override
                    public void run() {
                        if (page == 1) {
                            soundGroupListAdapter.clearData();
                        }

                        System.out.println("更新UI");

                        soundGroupListAdapter.setData(getGroupRes);

                    }
                });
    }

    // 显示前一个窗口
    public void showPreviousWindow() {
        if (windowHistory.size() > 1) {
            windowHistory.pop(); // 弹出当前窗口
            int previousLayoutId = windowHistory.peek(); // 获取之前的窗口布局ID但不从栈中移除
            // 关闭当前窗口
            if (currentLayoutId > 0) {
                EasyFloat.dismiss(String.valueOf(currentLayoutId));
            }
            updateView(previousLayoutId);
        } else {
            // 没有前一个窗口时提示用户
            Toast.makeText(context, "No previous window to show.", Toast.LENGTH_SHORT).show();
        }
    }


    // 设置 Logo 窗口的交互逻辑
    private void setLogoInteraction(View view) {
        ImageView logoImageView = view.findViewById(R.id.logo_image_view);
        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EasyFloat.dismiss(String.valueOf(R.layout.logo));
                updateView(R.layout.menu);
            }
        });
    }

    // 设置 Menu 窗口的交互逻辑
    private void setMenuInteraction(View view) {
        // 返回到 Logo 窗口
        Button backToLogoBtn = view.findViewById(R.id.back_to_logo);
        backToLogoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EasyFloat.dismiss(String.valueOf(R.layout.menu));
                updateView(R.layout.logo);
            }
        });

        // 点击 mysound 和 sound 区域的操作
        LinearLayout myButton = floatView.findViewById(R.id.my);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EasyFloat.dismiss(String.valueOf(R.layout.menu));
                updateView(R.layout.mysound);
            }
        });

        LinearLayout soundButton = view.findViewById(R.id.sound);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Used by the EasyFloat mysound window. It loads the saved delay and shows whichever list
     * currentCollectMode names. That starts as first_menu, where reloadData shows the menu and
     * loads nothing.
     */
    public void setMySoundInteraction() {

        currentDelaySecond = getLastActiveButtonValue();

        reloadData();

        PanelHeader header = floatView.findViewById(R.id.panelHeader);
        header.setControlPanelListener(new PanelHeader.ControlPanelListener() {
            @Override
            public void onBackClicked() {
                // currentCollectMode is a field, so reopening this window returns to the list that
                // was open last. Back walks first from a list to the first menu, and only from the
                // first menu to the menu window.
                if (currentCollectMode == R.id.first_menu) {
                    updateView(R.layout.menu);
                    EasyFloat.dismiss(String.valueOf(R.layout.mysound));
                } else {
                    showCenterMenu(R.id.first_menu);
                    currentCollectMode = R.id.first_menu;
                    stopAudio();
                    if (countdownRunnable != null) {
                        // Removing the pending runnable stops both the visible countdown and the
                        // playSound it would trigger when it reaches zero.
                        handler.removeCallbacks(countdownRunnable);
                    }

                }
            }

            @Override
            public void onDelayClicked() {
                // 处理延迟按钮点击
                EasyFloat.dismiss(String.valueOf(R.layout.mysound));
                updateView(R.layout.floating_window_delay);
                stopAudio();
                if (countdownRunnable != null) {
                    handler.removeCallbacks(countdownRunnable);
                }

            }
        });

        // Collected sounds clears the group filter, so the list shows all collected sounds, not
        // just the last tapped group.
        LinearLayout collect_sound = floatView.findViewById(R.id.collect_sound);
        collect_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentCollectMode = R.id.sound_list_smart;
                currentGroupId = 0;
                reloadData();
            }
        });

        // The group list does not use currentGroupId. A group tapped there sets it before the
        // sound list reloads.
        LinearLayout collect_group = floatView.findViewById(R.id.collect_group);
        collect_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentCollectMode = R.id.sound_group_list_smart;
                reloadData();
            }
        });

    }

    /**
     * Shows the list of currentCollectMode and loads it from page 1. In first_menu mode nothing
     * is loaded.
     */
    public void reloadData() {
        showCenterMenu(currentCollectMode);
        // The page is reset before fetching. The request then asks for page 1, and the update
        // clears the adapter instead of appending.
        page = 1;
        if (currentCollectMode == R.id.sound_list_smart) {
            showSoundList();
            getCollectSoundList();
        } else if (currentCollectMode == R.id.sound_group_list_smart) {
            showGroupList();
            getCollectGroupList();
        }
    }

    /**
     * Each call builds a new adapter and new refresh listeners, replacing any from an earlier
     * visit. Refresh resets the shared page to 1, and load-more increments it.
     */
    private void showGroupList() {
        currentCollectMode = R.id.sound_group_list_smart;
        soundGroupListSmart = floatView.findViewById(R.id.my_group_section);

        // 找到 RecyclerView
        RecyclerView recyclerView = floatView.findViewById(R.id.my_group_recycle_group_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(context)); // 设置布局管理器

        // 创建适配器实例
        soundGroupListAdapter = new SoundGroupListAdapter(new SoundGroupListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(GetGroupRes.DataDTO item) throws IOException {
                // Selecting a group filters the sound list by that group, from page 1. The mysound
                // window shows it in its own sound list.
                currentGroupId = item.getId();
                if (floatView.findViewById(R.id.sound_list_smart) != null) {
                    currentCollectMode = R.id.sound_list_smart;
                    reloadData();
                } else {
                    renderSection(R.id.my_sound_section);
                }
            }
        });

        // 设置适配器到 RecyclerView
        recyclerView.setAdapter(soundGroupListAdapter);

        soundGroupListSmart.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // 刷新逻辑
                page = 1;
                getCollectGroupList();
            }
        });

        soundGroupListSmart.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                page++;
                getCollectGroupList();
            }
        });

        // The header only needs to be pulled half its height before a release triggers refresh.
        soundGroupListSmart.setHeaderTriggerRate(.5f);

    }

    private SoundGroupListAdapter soundGroupListAdapter;
    private SmartRefreshLayout soundGroupListSmart;


    /**
     * A new adapter has no active row, so activeSoundPosition is reset to -1 first. A row tap
     * toggles the active row and restarts a one-second countdown from the saved delay. The row's
     * sound plays when the countdown reaches zero.
     */
    private void showSoundList() {
        activeSoundPosition = -1;
        soundListSmart = floatView.findViewById(R.id.my_sound_section);

        // 找到 RecyclerView
        RecyclerView recyclerView = floatView.findViewById(R.id.my_sound_recycle_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // 初始化适配器
        soundListAdapter = new SoundListAdapter(new SoundListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(GetSoundRes.DataDTO item, int position) throws IOException {
                // 获取最后激活的按钮值作为倒计时
                currentDelaySecond = getLastActiveButtonValue();
                // 检查当前位置是否已激活声音项
                if (activeSoundPosition > -1) {
                    // 如果当前激活的不是被点击的项
                    if (position != activeSoundPosition) {
                        // 停用当前激活的声音项
                        soundListAdapter.updateItemStatus(activeSoundPosition, false, -1);
                        // 激活新的声音项并设置倒计时
                        soundListAdapter.updateItemStatus(position, true, currentDelaySecond);
                        activeSoundPosition = position;
                    } else {
                        // 如果点击的是当前激活的项，停止音频播放并停用该项
                        stopAudio();
                        soundListAdapter.updateItemStatus(position, false, -1);
                        activeSoundPosition = -1;
                    }
                } else {
                    // 激活当前项并设置倒计时
                    soundListAdapter.updateItemStatus(position, true, currentDelaySecond);
                    activeSoundPosition = position;
                }

                // 取消之前的倒计时 Runnable
                if (countdownRunnable != null) {
                    // This has to run before handler is replaced below. A runnable can only be
                    // removed through the handler that posted it.
                    handler.removeCallbacks(countdownRunnable);
                }

                // 如果有激活项，开始新的倒计时并播放音频
                if (activeSoundPosition > -1) {
                    stopAudio();
                    handler = new Handler(Looper.getMainLooper());
                    countdownRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (currentDelaySecond > 0) {
                                // 更新倒计时显示
                                soundListAdapter.updateItemStatus(activeSoundPosition, true, currentDelaySecond);
                                currentDelaySecond--;
                                // 继续倒计时
                                handler.postDelayed(this, 1000);
                            } else {
                                // 倒计时结束，更新显示并播放音频
                                soundListAdapter.updateItemStatus(activeSoundPosition, true, 0);
                                handler.removeCallbacks(this);
                                playSound(item.getSoundUrl());
                            }
                        }
                    };
                    // 启动倒计时
                    handler.postDelayed(countdownRunnable, 0);
                }
            }

        });

        recyclerView.setAdapter(soundListAdapter);


        // Refresh also stops playback and any pending countdown. The adapter rows are replaced, so
        // the active position would otherwise point at a row that has been reloaded.
        soundListSmart.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // 刷新逻辑
                page = 1;
                stopAudio();
                if (countdownRunnable != null) {
                    handler.removeCallbacks(countdownRunnable);
                }
                getCollectSoundList();
            }
        });

        soundListSmart.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                page++;
                stopAudio();
                getCollectSoundList();
            }
        });

        soundListSmart.setHeaderTriggerRate(.5f);

    }


    private SoundListAdapter soundListAdapter;
    private SmartRefreshLayout soundListSmart;

    /**
     * Set in renderRecordSection to the record body text and updated by updateTimerThread. Once
     * the record section is gone, it keeps pointing at that view.
     */
    private TextView timerTextView; // 定时器显示的 TextView
    /**
     * uptimeMillis value taken right after recordManager.start(). The timer measures elapsed time
     * from here.
     */
    private long startTime = 0L; // 录音开始时间

    private Handler timerHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by open. It is null before that, and updateTimerThread unboxes it on every run.
     */
    Integer maxRecordSeconds;
    /**
     * Whole seconds recorded so far. After recording stops, refreshModelData shows it as the
     * length in the recorded footer.
     */
    private int currentRecordSoundSecond;
    /**
     * Runs on the main looper and reposts itself with zero delay until the limit, so it
     * reschedules on every loop pass rather than once a second. The display and the limit check
     * use the whole seconds since startTime. With maxRecordSeconds 5, recording stops once 5000 ms
     * have passed since startTime.
     */
    private final Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            long timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            // 更新现在的时间
            currentRecordSoundSecond = (int) (timeInMilliseconds / 1000);

            if (timerTextView != null) {
                timerTextView.setText(currentRecordSoundSecond + "″");
            }


            // 检查是否到达最大限制时间
            if (currentRecordSoundSecond >= maxRecordSeconds) {
                // Reaching the limit keeps the recording (isAutoStop false), so onEndRecording
                // stores it and may start a conversion. Clearing isFloatingRecord lets startListen
                // playback react again. Nothing is reposted here, which ends the timer loop.
                isFloatingRecord = false;

                isAutoStop = false;

                // 停止录音
                stopRecording();
                // 渲染模型部分
                renderSection(R.id.model_section);
            } else {
                // 继续更新计时器
                timerHandler.postDelayed(this, 0);
            }
        }
    };

    @SuppressLint("SetTextI18n")
    public void showCenterMenu(int type) {
        int[] ids = {R.id.first_menu, R.id.sound_list_smart, R.id.sound_group_list_smart};

        for (int id : ids) {
            View view = floatView.findViewById(id);
            if (view != null) { // 确保视图不是空的
                view.setVisibility(id == type ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Countdown for the active sound-list row, posted on handler. It is kept so back, delay,
     * refresh and a new tap can remove it.
     */
    private Runnable countdownRunnable;
    /**
     * Seconds left in whichever countdown is running. It is loaded from the saved delay value,
     * which is -1 when the user never picked one.
     */
    private int currentDelaySecond;
    /**
     * Page number shared by the sound list and the group list. Each reload sets it to 1, and
     * load-more increments it.
     */
    private int page = 1;
    /**
     * Adapter position of the row that is counting down or playing, or -1 for none.
     */
    private int activeSoundPosition = -1;
    /**
     * Which view the mysound window shows: first_menu, sound_list_smart or sound_group_list_smart.
     * reloadData and showCenterMenu switch on it.
     */
    private int currentCollectMode = R.id.first_menu;


    /**
     * Clears every callback and message on the most recent handler. Each countdown start replaces
     * handler, so only the newest countdown's queue is emptied.
     */
    private void cancelCountdown() {
        if (handler != null) {
            // 移除所有延迟任务
            handler.removeCallbacksAndMessages(null);
        }
        // 标记倒计时为未进行状态
        counting = false;
    }

    /**
     * True while the send button's delayed playback is counting. A second tap on send then cancels
     * instead of starting again.
     */
    private boolean counting;

    // 删除所有音频文件
    private void deleteAllSoundFile() {
        dlog("删除所有音频文件");
        for (SoundItemModel soundItemModel : soundModels) {
            String file = soundItemModel.getOutputFile();
            soundItemModel.setOutputFile(null);
            if (file != null) {
                // 删除
                deleteFile(file);
            }
        }
    }

    /**
     * Called by playAudio once playback has started. It switches the recorded-footer play icon to
     * the playing drawable.
     */
    public void setPlaying() {
        ((ImageView) floatView.findViewById(R.id.model_recorded_footer_play_icon)).setImageResource(R.drawable.recording);
    }

    public void setPlayed() {
        // Only the index window has the play icon.
        ImageView playIcon = floatView.findViewById(R.id.model_recorded_footer_play_icon);
        if (playIcon != null) {
            playIcon.setImageResource(R.drawable.recorded);
        }
    }

    /**
     * Deletes one file if it exists. The outcome is only printed, and callers get no result.
     */
    public static void deleteFile(String filePath) {
        // 创建File对象
        File file = new File(filePath);

        // 检查文件是否存在
        if (file.exists()) {
            // 尝试删除文件
            boolean deleted = file.delete();
            if (deleted) {
                System.out.println("文件已成功删除");
            } else {
                System.out.println("无法删除文件");
            }
        } else {
            System.out.println("文件不存在");
        }
    }


    /**
     * Plays a collected sound by URL for the sound list. On completion, setSoundPlayed deactivates
     * the row. Releasing any previous player first keeps one playback at a time across the whole
     * module.
     */
    private void playSound(String audioUrl) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepare();
            mediaPlayer.start();
            setSoundPlaying();
        } catch (IOException e) {
            dlog("文件无法播放" + e.getMessage());
        }

        mediaPlayer.setOnCompletionListener(completedPlayer -> {
            mediaPlayer.release();
            mediaPlayer = null;
            setSoundPlayed();
        });
    }

    // 设置播放完成之后的逻辑
    public void setSoundPlayed() {

        soundListAdapter.updateItemStatus(activeSoundPosition, false, -1);
        activeSoundPosition = -1;
    }

    /**
     * After stopping, the recorder delivers the file through the result listener set in
     * renderRecordSection. onEndRecording then checks isAutoStop to decide whether to keep the
     * file, so callers set that flag before calling this.
     */
    public void stopRecording() {
        recordManager.stop();
    }

    /**
     * Builds the delay grid for the EasyFloat delay window and selects the saved value. Back pops
     * the window stack. The floatView parameter shadows the field, so all lookups here use the
     * passed window view.
     */
    public void setDelayInteraction(View floatView) {
        // 找到 ControlPanel 并设置监听器
        PanelHeader header = floatView.findViewById(R.id.panelHeader);
        header.setControlPanelListener(new PanelHeader.ControlPanelListener() {
            @Override
            public void onBackClicked() {
                showPreviousWindow();
            }

            @Override
            public void onDelayClicked() {
                // 处理延迟按钮点击
                updateView(R.layout.floating_window_delay);
            }
        });

        // 获取 GridLayout
        GridLayout gridLayout = floatView.findViewById(R.id.delay_section);

        // 延迟选项
        DelayItem[] items = {
                new DelayItem("不延迟", 0), // 第一排
                new DelayItem("1s", 1),
                new DelayItem("2s", 2),
                new DelayItem("3s", 3), // 第二排
                new DelayItem("4s", 4),
                new DelayItem("5s", 5),
                new DelayItem("5s", 5), // 第三排
                new DelayItem("5s", 5),
                new DelayItem("5s", 5),
                new DelayItem("5s", 5), // 第四排
                new DelayItem("5s", 5),
                new DelayItem("5s", 5),
                new DelayItem("5s", 5) // 第五排
        };
        // Removing old children first keeps a re-opened window from holding two sets of buttons.
        gridLayout.removeAllViews();
        // 动态添加按钮
        for (DelayItem item : items) {
            Button button = new Button(context);
            button.setText(item.getText());
            button.setTag(item.getValue());

            // 消除按钮的默认样式
            button.setShadowLayer(0, 0, 0, 0);
            button.setPadding(0, 0, 0, 0);

            // 使用 GridLayout 参数, 设置固定的高度和宽度
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.height = UniViewUtils.dip2px(28);
            params.width = UniViewUtils.dip2px(68);
            params.setMargins(UniViewUtils.dip2px(4), 0, 0, UniViewUtils.dip2px(8));// 左、上、右、下边距
            button.setLayoutParams(params);

            button.setBackground(ContextCompat.getDrawable(context, R.drawable.delay_time));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activateButton(button, floatView);
                }
            });

            gridLayout.addView(button);

        }

        // 在添加完所有按钮后，调用激活按钮的操作
        int activeButtonValue = getLastActiveButtonValue();

        // 遍历延迟场景中的所有按钮，找到匹配的按钮并激活
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            Button button = (Button) gridLayout.getChildAt(i);
            int currentValue = (int) button.getTag();
            if (currentValue == activeButtonValue) {
                activateButton(button, floatView);
                break; // 找到并激活正确的按钮后，退出循环
            }
        }

    }

    /**
     * Clears the selection on every grid button, selects the tapped one and saves its value. That
     * saved value is what the list countdown and the send countdown read as their delay.
     */
    private void activateButton(Button activeButton, View floatView) {
        // 首先，清除所有按钮的选中状态
        GridLayout gridLayout = floatView.findViewById(R.id.delay_section);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            Button button = (Button) gridLayout.getChildAt(i);
            button.setSelected(false); // 清除选中状态
        }

        // 然后，为传入的活动按钮设置选中状态
        activeButton.setSelected(true);
        activeButton.setTextColor(ContextCompat.getColorStateList(context, R.color.delay_time_color));

        // 保存活动按钮的值
        saveActiveButtonValue((Integer) activeButton.getTag());
    }

    /**
     * Returns -1 when no delay was ever saved. The send button treats -1 like any non-zero value:
     * it enters the countdown branch, whose first run plays at once because -1 is not above 0.
     */
    private int getLastActiveButtonValue() {
        SharedPreferences prefs = context.getSharedPreferences("FloatingWindowPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("active_button_value", -1);  // 默认返回-1表示没有按钮被激活
    }

    private void saveActiveButtonValue(int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("FloatingWindowPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("active_button_value", value);
        editor.apply();
    }

    /**
     * Stores the overlay position under keys that createOrUpdateFloatingWindow reads. apply writes
     * asynchronously.
     */
    public void saveFloatingWindowPosition(int x, int y) {
        SharedPreferences prefs = context.getSharedPreferences("FloatingWindowPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("position_x", x);
        editor.putInt("position_y", y);
        editor.apply();
    }


    private void dlog(String string) {
        Log.d(TAG, string);
    }


    /**
     * Toggles the overlay. If it is shown, it is removed and false is returned. Otherwise a new
     * index view is built, its listeners are wired and the logo section is shown, and then the
     * view is added. A failed add returns false and sets errorMsg.
     */
    public boolean showFloat() {

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (floatView != null) {
            // 如果悬浮窗已经显示，则移除它
            windowManager.removeView(floatView);
            floatView = null;
            return false;
        } else {
            // 创建悬浮窗

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_PHONE);
            }

            // Loads the saved position into x and y before they are copied into params below.
            createOrUpdateFloatingWindow();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A temporary FrameLayout parent lets the root's layout attributes be resolved without
            // attaching the view. WindowManager attaches it later through addView.
            floatView = inflater.inflate(R.layout.index, new FrameLayout(context), false);

            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Not focusable, so key events and the keyboard still go to the app underneath while
            // the overlay stays on top.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSLUCENT;
            // With top-start gravity, params.x and params.y are offsets from the screen's top-left
            // corner. This matches the raw-coordinate arithmetic in the drag listener.
            params.gravity = Gravity.START | Gravity.TOP;
            params.x = x; // X 轴上的初始位置
            params.y = y; // Y 轴上的初始位置

            setDragInteraction();
            init();

            try {
                windowManager.addView(floatView, params);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "Failed to add floating window: " + e.getMessage();
                return false;
            }
        }
    }

    /**
     * Only reads the saved position into x and y. The defaults 0 and 300 replace the fields'
     * initial values whenever nothing has been saved.
     */
    public void createOrUpdateFloatingWindow() {
        SharedPreferences prefs = context.getSharedPreferences("FloatingWindowPrefs", Context.MODE_PRIVATE);
        x = prefs.getInt("position_x", 0);  // 默认x坐标
        y = prefs.getInt("position_y", 300);  // 默认y坐标

    }
    private void setDragInteraction() {
        floatView.setOnTouchListener(setTouchFun());
    }

    /**
     * Each call returns a listener with its own drag state, but all of them move the overlay
     * through the shared params. Dragging a logo or menu button therefore moves the whole window.
     */
    private View.OnTouchListener setTouchFun() {
        return new View.OnTouchListener() {
            private boolean isclick;
            private long startTime = 0L, endTime = 0L;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning false on DOWN lets the view see the gesture start, which it needs
                    // in order to report a click later.
                    case MotionEvent.ACTION_DOWN:
                        isclick = false;
                        startTime = System.currentTimeMillis();
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isclick = true;
                        // The offset is measured from the DOWN position, not the last MOVE.
                        // Example: DOWN at raw (100,400) with params (0,300), then MOVE to
                        // (130,420), puts the window at (30,320).
                        int dx = (int) (event.getRawX() - initialTouchX);
                        int dy = (int) (event.getRawY() - initialTouchY);
                        params.x = initialX + dx;
                        params.y = initialY + dy;
                        windowManager.updateViewLayout(floatView, params);
                        break;
                    case MotionEvent.ACTION_UP:
                        endTime = System.currentTimeMillis();
                        // The press length alone decides whether it was a click. A release within
                        // 200 ms returns false so the click listener runs, even after a small
                        // move. A longer press saves the position and consumes the event, so no
                        // click fires.
                        if ((endTime - startTime) > 200) {
                            saveFloatingWindowPosition(params.x, params.y);
                            isclick = true;
                        } else {
                            isclick = false;
                        }
                        break;
                }
                return isclick;
            }
        };
    }

    /**
     * Every listed section except the target is hidden, then the target's render method wires its
     * listeners. Those methods run on every entry, replacing earlier listeners and restarting
     * their loads. For example, the model section fetches the model list each time it is shown.
     */
    private void renderSection(int sectionId) {
        int[] sections = {R.id.logo_section, R.id.menu_section, R.id.my_section, R.id.my_sound_section, R.id.my_group_section, R.id.delay_section, R.id.model_section, R.id.record_section, R.id.delay_section};

        for (int id : sections) {
            View view = floatView.findViewById(id);
            if (view != null) { // 确保视图不为 null
                view.setVisibility(id == sectionId ? View.VISIBLE : View.GONE);
            }
        }
        if (R.id.logo_section == sectionId) {
            renderLogoSection();
        } else if (sectionId == R.id.menu_section) {
            renderMenuSection();
        } else if (sectionId == R.id.my_section) {
            renderMySection();
        } else if (sectionId == R.id.my_sound_section) {
            renderMySoundSection();
        } else if (sectionId == R.id.delay_section) {
            renderDelaySection();
        } else if (sectionId == R.id.my_group_section) {
            renderMyGroupSection();
        } else if (sectionId == R.id.model_section) {
            renderModelSection();
        } else if (sectionId == R.id.record_section) {
            try {
                renderRecordSection();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private enum SoundViewStatus {
        LIST, LUZHI, RESULT, SHIBIEZHONG
    }

    private MediaPlayer mediaPlayer;

    /**
     * The three header buttons that showAllHeaderBtn and showHeaderBtnOnly toggle.
     */
    private int[] btnIds = new int[]{R.id.header_back_btn, R.id.header_delay_btn, R.id.header_back_to_app_btn};

    private interface OnHeaderBackBtnClick {
        void onClick();
    }

    private interface OnHeaderDelayBtnClick {
        void onClick();
    }

    /**
     * Shows the header and replaces the back and delay click handlers. The back-to-app button
     * always gets its default handler.
     */
    private void showHeader(OnHeaderBackBtnClick onBackBtnClick, OnHeaderDelayBtnClick onHeaderDelayBtnClick) {
        // 显示 Header
        LinearLayout headerSection = floatView.findViewById(R.id.header_section);
        headerSection.setVisibility(View.VISIBLE);

        LinearLayout backBtn = floatView.findViewById(R.id.header_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onBackBtnClick != null) {
                    onBackBtnClick.onClick();
                }
            }
        });

        LinearLayout delayBtn = floatView.findViewById(R.id.header_delay_btn);
        delayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onHeaderDelayBtnClick != null) {
                    onHeaderDelayBtnClick.onClick();
                }
            }
        });

        setHeaderBackToAppBtnDefaultFunc();
    }

    /**
     * Only the back handler is replaced. The delay button keeps the handler from the previous
     * section, so callers of this overload hide it with showHeaderBtnOnly.
     */
    private void showHeader(OnHeaderBackBtnClick onBackBtnClick) {
        // 显示 Header
        LinearLayout headerSection = floatView.findViewById(R.id.header_section);
        headerSection.setVisibility(View.VISIBLE);

        LinearLayout backBtn = floatView.findViewById(R.id.header_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onBackBtnClick != null) {
                    onBackBtnClick.onClick();
                }
            }
        });

        setHeaderBackToAppBtnDefaultFunc();
    }

    /**
     * Brings the host app forward by launching its fixed entry activity class in the app's own
     * package. The package and application class names are only printed and do not affect the
     * intent.
     */
    private void setHeaderBackToAppBtnDefaultFunc() {
        LinearLayout returnToAppBtn = floatView.findViewById(R.id.header_back_to_app_btn);
        returnToAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                String packageName = context.getPackageName();
                System.out.println(packageName);
                String launcherActivityClassName = context.getApplicationInfo().className;
                System.out.println(launcherActivityClassName);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setClassName(packageName, "io.dcloud.PandoraEntry");
                // NEW_TASK brings the app's existing task to the front instead of stacking the
                // entry activity onto the current one.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(launchIntent);
            }
        });
    }

    private void hideHeader() {
        // 隐藏 Header
        LinearLayout headerSection = floatView.findViewById(R.id.header_section);
        headerSection.setVisibility(View.GONE);
    }

    private void showAllHeaderBtn() {
        for (int btnId : btnIds) {
            setHeaderBtnVisibility(btnId, true);
        }
    }

    /**
     * Shows the given button and hides the other two. Record and delay sections use this to leave
     * only back visible.
     */
    private void showHeaderBtnOnly(int id) {
        setHeaderBtnVisibility(id, true);
        for (int btnId : btnIds) {
            if (btnId == id) {
                setHeaderBtnVisibility(btnId, true);
            } else {
                setHeaderBtnVisibility(btnId, false);
            }
        }
    }

    /**
     * The label persists across sections. The record section renames the back button, and
     * renderModelHeader sets it back, so any header that depends on the text sets it itself.
     */
    private void setHeaderBtnText(int id, String text) {
        LinearLayout btn = floatView.findViewById(id);
        // btn 的第二个子元素是文本
        TextView textView = (TextView) btn.getChildAt(1);
        // 修改文本内容
        textView.setText(text);
    }

    private void setHeaderBtnVisibility(int id, boolean visible) {
        LinearLayout btn = floatView.findViewById(id);
        if (visible) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    private void hideWrapperBackground() {
        LinearLayout wrapper = floatView.findViewById(R.id.wrapper);
        wrapper.setBackground(null);
    }

    private void showWrapperBackground() {
        LinearLayout wrapper = floatView.findViewById(R.id.wrapper);
        wrapper.setBackgroundResource(R.drawable.rounded_corners);
    }

    /**
     * A newly built overlay always starts on the logo section.
     */
    private void init() {
        renderSection(R.id.logo_section);
    }

    /**
     * The logo has both a drag listener and a click listener. Short taps fall through the touch
     * listener to the click and open the menu, and longer presses drag the window.
     */
    private void renderLogoSection() {
        hideWrapperBackground();
        hideHeader();

        ImageView logoSection = floatView.findViewById(R.id.logo_section);
        logoSection.setOnTouchListener(setTouchFun());
        logoSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderSection(R.id.menu_section);
            }
        });

    }

    private void renderMenuSection() {
        hideHeader();
        showWrapperBackground();

        Button backBtn = floatView.findViewById(R.id.menu_back_btn);
        backBtn.setOnTouchListener(setTouchFun());
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderSection(R.id.logo_section);
            }
        });

        LinearLayout my = floatView.findViewById(R.id.menu_my);
        my.setOnTouchListener(setTouchFun());
        my.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderSection(R.id.my_section);
            }
        });

        LinearLayout model = floatView.findViewById(R.id.menu_model);
        model.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderSection(R.id.model_section);
            }
        });

    }

    /**
     * Section to return to when back is pressed in the delay section. toDelaySection records it
     * just before switching.
     */
    private int backSectionIdFromDelay;

    private void toDelaySection(int sectionId) {
        backSectionIdFromDelay = sectionId;
        renderSection(R.id.delay_section);
    }


    /**
     * Hub for the collections. Collected sounds clears currentGroupId so all sounds load, and
     * collected groups leads to the group list, where tapping a group filters the sound list.
     */
    public void renderMySection() {

        showWrapperBackground();
        showAllHeaderBtn();
        showHeader(new OnHeaderBackBtnClick() {
            @Override
            public void onClick() {
                renderSection(R.id.menu_section);
            }
        }, new OnHeaderDelayBtnClick() {
            @Override
            public void onClick() {
                toDelaySection(R.id.my_section);
            }
        });

        showAllHeaderBtn();

        LinearLayout collectSoundBtn = floatView.findViewById(R.id.my_collect_sound_btn);
        collectSoundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentGroupId = 0;
                renderSection(R.id.my_sound_section);
            }
        });

        LinearLayout collectGroupBtn = floatView.findViewById(R.id.my_collect_group_btn);
        collectGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderSection(R.id.my_group_section);
            }
        });

    }

    private int currentGroupId;

    /**
     * Back and delay both stop playback and the row countdown before leaving. Otherwise a pending
     * countdown would start a sound in another section. The page is reset before the first fetch
     * so the adapter is cleared.
     */
    private void renderMySoundSection() {
        showAllHeaderBtn();
        showWrapperBackground();
        showHeader(new OnHeaderBackBtnClick() {
            @Override
            public void onClick() {
                stopAudio();
                if (countdownRunnable != null) {
                    handler.removeCallbacks(countdownRunnable);
                }
                renderSection(R.id.my_section);
            }
        }, new OnHeaderDelayBtnClick() {
            @Override
            public void onClick() {
                stopAudio();
                if (countdownRunnable != null) {
                    handler.removeCallbacks(countdownRunnable);
                }
                toDelaySection(R.id.my_sound_section);
            }
        });
        page = 1;
        showAllHeaderBtn();
        showSoundList();
        getCollectSoundList();
    }


    /**
     * Shows the group list from page 1. Tapping a group there sets currentGroupId and switches to
     * the sound section.
     */
    private void renderMyGroupSection() {
        showAllHeaderBtn();
        showWrapperBackground();
        showHeader(new OnHeaderBackBtnClick() {
            @Override
            public void onClick() {
                renderSection(R.id.my_section);
            }
        }, new OnHeaderDelayBtnClick() {
            @Override
            public void onClick() {
                toDelaySection(R.id.my_group_section);
            }
        });
        showAllHeaderBtn();
        page = 1;
        showGroupList();
        getCollectGroupList();
    }


    /**
     * Rebuilds the six delay buttons on each entry and selects the saved value. Example: a saved 3
     * selects the fourth button. Back returns to backSectionIdFromDelay.
     */
    public void renderDelaySection() {
        showWrapperBackground();
        showHeader(new OnHeaderBackBtnClick() {
            @Override
            public void onClick() {
                renderSection(backSectionIdFromDelay);
            }
        });
        showHeaderBtnOnly(R.id.header_back_btn);

        DelayItem[] items = {
                new DelayItem("不延迟", 0),
                new DelayItem("1s", 1),
                new DelayItem("2s", 2),
                new DelayItem("3s", 3),
                new DelayItem("4s", 4),
                new DelayItem("5s", 5),
        };
        GridLayout gridLayout = floatView.findViewById(R.id.delay_section);
        gridLayout.removeAllViews();
        // 动态添加按钮
        for (DelayItem item : items) {
            Button button = new Button(context);  // 创建按钮
            button.setText(item.getText());  // 设置按钮文字
            button.setTag(item.getValue());  // 设置按钮的tag，用于逻辑区分

            int width = dpToPx(64);  // 将 64dp 转换为像素
            button.setWidth(width);

            button.setShadowLayer(0, 0, 0, 0);

            // 禁用按钮的阴影效果，这只在Android Lollipop (API 21) 及以上版本有效
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button.setStateListAnimator(null);
            }

            // 通过设置elevation为0来确保按钮没有任何阴影效果
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button.setElevation(0);
            }
            button.setPadding(0, 0, 0, 0);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // 设置按钮的布局参数
            params.height = UniViewUtils.dip2px(32);
            // Buttons with values 2 and 5 get no right margin; every other button gets a 4 dp
            // right margin. All get an 8 dp bottom margin.
            if (item.value == 2 || item.value == 5) {
                params.setMargins(0, 0, 0, UniViewUtils.dip2px(8));
            } else {
                params.setMargins(0, 0, UniViewUtils.dip2px(4), UniViewUtils.dip2px(8));
            }
            button.setLayoutParams(params);  // 应用布局参数到按钮上

            button.setBackground(ContextCompat.getDrawable(context, R.drawable.delay_time));
            // 设置点击监听器
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // 激活点击的按钮
                    activateButton(button, floatView);
                }
            });


            gridLayout.addView(button);  // 将按钮添加到GridLayout中
        }

        // 在添加完所有按钮后，调用激活按钮的操作
        int activeButtonValue = getLastActiveButtonValue();

        // 遍历延迟场景中的所有按钮，找到匹配的按钮并激活
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            Button button = (Button) gridLayout.getChildAt(i);
            int currentValue = (int) button.getTag();
            if (currentValue == activeButtonValue) {
                activateButton(button, floatView);
                break; // 找到并激活正确的按钮后，退出循环
            }
        }

    }

    /**
     * Multiplies by the display density and truncates. Example: 64 dp at density 2.75 gives 176
     * px, while 3 dp at 1.33 gives 3.99, which truncates to 3.
     */
    public int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density); // 转换 dp 到 像素
    }

    private void showModelEmpty() {
        floatView.findViewById(R.id.model_empty).setVisibility(View.VISIBLE);
    }

    private void hideModelEmpty() {
        floatView.findViewById(R.id.model_empty).setVisibility(View.GONE);
    }

    /**
     * Marks only the original-voice entry (id 0) as active and clears the selection. The next
     * recording or list tap then defaults to entry 0.
     */
    public void refreshSoundModels() {
        for (SoundItemModel soundItemModel : soundModels) {
            if (soundItemModel.getId() == 0) {
                soundItemModel.setActive(true);
            } else {
                soundItemModel.setActive(false);
            }
        }
        currentSoundModel = null;
    }

    /**
     * On an IOException the network toast shows and the menu comes back, since recording needs
     * the list's original-voice entry.
     */
    public void getModelList() {

        RxUtils.launchIO(
                () -> {
                    try {
                        JSONObject data = new JSONObject();
                        String json = Http.getInstance().sendGetRequest("/api/sound_model/list", data);
                        GetSoundModelsRes getSoundModels = new Gson().fromJson(json, GetSoundModelsRes.class);
                        updateModelList(getSoundModels);

                    } catch (IOException e) {
                        UIThreadHelper.runOnUiThread(() -> {
                            Toast.makeText(context, "您的网络不稳定，请切换至流量", Toast.LENGTH_SHORT).show();
                            renderSection(R.id.menu_section);
                        });
                        return;
                    }
                });

    }

    /**
     * Builds soundModels only when it is empty, so later calls reuse the first list and only
     * rebind the grid. Entry 0 is the original voice, whose image is a drawable id stored as a
     * string. Each server model takes overrides from tempSoundModels when change was called for
     * its id, and otherwise the server's model and rate_fun.
     */
    public void updateModelList(GetSoundModelsRes getSoundModelsRes) {
        UIThreadHelper.runOnUiThread(
                new Runnable() {
                    @SuppressLint("SuspiciousIndentation")
                    @Override
                    public void run() {
                        if (soundModels.isEmpty()) {
                            soundModels.add(new SoundItemModel(0, R.drawable.sound_1 + "", "原声", true, ""));
                            for (int i = 0; i < getSoundModelsRes.getData().size(); i++) {
                                GetSoundModelsRes.DataDTO item = getSoundModelsRes.getData().get(i);
                                SoundItemModel soundItemModel = new SoundItemModel(item.getId(), item.getCover_image(), item.getName(), item.getUrl_file(), item.getChange_rate());

                                boolean find = false;

                                for (int j = 0; j < tempSoundModels.size(); j++) {
                                    SoundItemModel tempSoundModel = tempSoundModels.get(j);
                                    if (tempSoundModel.getId() == item.getId()) {
                                        soundItemModel.setVoiceHeight(tempSoundModel.getVoiceHeight());
                                        soundItemModel.setRate_fun(tempSoundModel.getRate_fun());
                                        if (!tempSoundModel.getRate_fun().equals("auto")) {
                                            soundItemModel.setHasChange(true);
                                        }
                                        find = true;
                                    }
                                }

                                if (!find) {
                                    soundItemModel.setVoiceHeight(item.getModel());
                                    soundItemModel.setRate_fun(item.getRate_fun());
                                }

                                soundModels.add(soundItemModel);
                            }
                        }

                        // The selection survives a rebuild of the grid. Only a null selection, as
                        // after refreshSoundModels, falls back to the original voice.
                        if (currentSoundModel == null) {
                            currentSoundModel = soundModels.get(0);
                        }

                        RecyclerView model_list = floatView.findViewById(R.id.model_list);
                        model_list.setLayoutManager(new GridLayoutManager(model_list.getContext(), 4));
                        model_list.setAdapter(new SoundGridAdapter(soundModels, new SoundGridAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(SoundItemModel item) throws IOException {
                                // Cases: original voice with a recording plays that recording.
                                // With no recording yet, a tap plays the model's sample URL, or
                                // stops it if the same model is already playing. With a recording,
                                // a model with a converted file toggles playback of it, and one
                                // without starts a conversion.
                                if (item.getId() == 0) {

                                    if (item.getOutputFile() != null) {
                                        // 原声已有录音，直接播放
                                        playAudio(item.getOutputFile());
                                        return;
                                    }

                                }

                                if (soundModels.get(0).getOutputFile() == null) {
                                    // 没有音频文件
                                    if (mediaPlayer != null && mediaPlayer.isPlaying() && currentSoundModel.getId() == item.getId()) {
                                        stopAudio();
                                    } else {
                                        playAudio(item.getUrlFile());
                                    }
                                    currentSoundModel = item;
                                    return;
                                }

                                currentSoundModel = item;
                                // 有音频文件的情况下会播放音频，直到自己点停止

                                if (item.getOutputFile() != null) {
                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                        stopAudio();
                                    } else {
                                        playAudio(item.getOutputFile());
                                    }
                                } else {
                                    // 变声流程
                                    changeSoundToModel();
                                }

                            }
                        }));
                    }
                });
    }


    /**
     * The model list loads asynchronously, so the grid appears when the response arrives. The
     * default footer is shown on each entry. Exit paths call deleteAllSoundFile, so reaching the
     * section through them leaves no stale recording.
     */
    private void renderModelSection() {

        getModelList();

        hideModelEmpty();

        renderModelHeader();

        showWrapperBackground();

        renderModelFooter(R.id.model_default_footer);

        Button recordBtn = floatView.findViewById(R.id.model_default_footer_record);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentSoundModel == null) {
                    currentSoundModel = soundModels.get(0);
                }
                stopAudio();

                renderSection(R.id.record_section);
            }
        });

        // Re-record discards all recorded and converted files and returns to the default footer
        // with the record button.
        LinearLayout re_btn = floatView.findViewById(R.id.model_recorded_footer_re_btn);
        re_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
                deleteAllSoundFile();

                renderModelFooter(R.id.model_default_footer);
            }
        });

        LinearLayout play_btn = floatView.findViewById(R.id.model_recorded_footer_play_btn);
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopAudio();
                } else {
                    if (currentSoundModel.getOutputFile() != null) {
                        playAudio(currentSoundModel.getOutputFile());
                    }
                }
            }
        });

        LinearLayout send_btn = floatView.findViewById(R.id.model_recorded_footer_send_btn);
        TextView model_recorded_footer_send_text = floatView.findViewById(R.id.model_recorded_footer_send_text);


        // Example with a saved delay of 3: the label shows 3s, 2s and 1s one second apart, then
        // the converted file plays and the label resets. A delay of 0 plays at once. Tapping again
        // while counting cancels the countdown and restores the label.
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
                if (counting) {
                    cancelCountdown();
                    model_recorded_footer_send_text.setText("发送");
                } else {
                    currentDelaySecond = getLastActiveButtonValue();
                    if (currentDelaySecond == 0) {
                        playAudio(currentSoundModel.getOutputFile());
                    } else {

                        counting = true;

                        handler = new Handler(Looper.getMainLooper());
                        // 每秒更新倒计时，结束后播放音频
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (currentDelaySecond > 0) {
                                    model_recorded_footer_send_text.setText(currentDelaySecond + "s");
                                    currentDelaySecond--;
                                    handler.postDelayed(this, 1000); // 安排下一次运行
                                } else {

                                    playAudio(currentSoundModel.getOutputFile());
                                    model_recorded_footer_send_text.setText("发送");
                                    counting = false;
                                    // counting is already false, so cancelCountdown here only
                                    // clears anything still queued on this handler.
                                    cancelCountdown();
                                }
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * Both header actions discard every recording, reset the selection to the original voice and
     * stop playback before leaving the model section.
     */
    private void renderModelHeader() {
        showWrapperBackground();
        showAllHeaderBtn();
        setHeaderBtnText(R.id.header_back_btn, "返回");
        showHeader(new OnHeaderBackBtnClick() {
            @Override
            public void onClick() {
                deleteAllSoundFile();
                refreshSoundModels();
                renderSection(R.id.menu_section);
                stopAudio();
            }
        }, new OnHeaderDelayBtnClick() {
            @Override
            public void onClick() {
                deleteAllSoundFile();
                refreshSoundModels();
                stopAudio();
                toDelaySection(R.id.model_section);
            }
        });
    }

    /**
     * Switches between the footer with the record button and the footer for a finished recording.
     */
    private void renderModelFooter(int footerId) {
        int[] footers = {R.id.model_default_footer, R.id.model_recorded_footer};
        for (int id : footers) {
            View view = floatView.findViewById(id);
            if (view != null) {
                view.setVisibility(id == footerId ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Called after a kept recording. The recorded footer shows the length, and if a model other
     * than the original voice was selected, its conversion starts at once.
     */
    private void onRecordStop() {
        refreshModelData();
        if (currentSoundModel.getId() != 0) {
            changeSoundToModel();
        }
    }

    /**
     * Posted to the UI thread so it can be called from the recorder's result callback.
     */
    private void refreshModelData() {
        UIThreadHelper.runOnUiThread(
                new Runnable() {

                    @SuppressLint("SuspiciousIndentation")
                    @Override
                    public void run() {
                        renderModelFooter(R.id.model_recorded_footer);
                        TextView textView = floatView.findViewById(R.id.model_recorded_footer_play_text);
                        textView.setText(currentRecordSoundSecond + "″");
                    }
                });
    }


    /**
     * Entering this section starts recording at once. Header back and cancel set isAutoStop so the
     * result is discarded. The record button and the time limit keep it. If audio focus is not
     * granted, the section shows but nothing records and the timer does not start.
     */
    private void renderRecordSection() throws IOException {

        showWrapperBackground();
        isFloatingRecord = true;

        ImageView record_body_image = floatView.findViewById(R.id.record_body_image);
// 正则表达式判断是 URL 还是资源 ID
        boolean isUrl = Pattern.compile("^(http|https)://.*$").matcher(currentSoundModel.getImageResource()).matches();

        if (isUrl) {
            // 如果是 URL，使用 Picasso 加载图片
            Picasso.get()
                    .load(currentSoundModel.getImageResource())
                    .into(record_body_image);
        } else {
            // 如果是资源 ID，直接设置图片资源
            record_body_image.setImageResource(Integer.parseInt(currentSoundModel.getImageResource()));
        }
        showHeader(new OnHeaderBackBtnClick() {
            @Override
            public void onClick() {
                isAutoStop = true;

                stopRecording();
                deleteAllSoundFile();
                renderSection(R.id.model_section);
                isFloatingRecord = false;
            }
        });

        setHeaderBtnText(R.id.header_back_btn, "变声器");
        showHeaderBtnOnly(R.id.header_back_btn);

        LinearLayout record_footer_cancel = floatView.findViewById(R.id.record_footer_cancel);

        record_footer_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isAutoStop = true;
                isFloatingRecord = false;
                stopRecording();
                deleteAllSoundFile();
                renderSection(R.id.model_section);
            }
        });


        LinearLayout record_footer_record_btn = floatView.findViewById(R.id.record_footer_record_btn);

        record_footer_record_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                isFloatingRecord = false;
                isAutoStop = false;
                // 在这里处理录音按钮点击事件
                stopRecording();
                renderSection(R.id.model_section);
            }
        });


        timerTextView = floatView.findViewById(R.id.record_body_text);
        // The count is reset before recording starts, so the display shows 0 until the first timer
        // run.
        currentRecordSoundSecond = 0;

        if (timerTextView != null) {
            timerTextView.setText("0″");
        }

        audioRecordWav = new AudioRecordWav();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Kept in a field so onEndRecording can give back focus with the same listener. On a
        // transient or permanent loss, the listener gives up focus itself, and the recording
        // continues.
        afChangeListener =
                new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            // Pause playback
                            audioManager.abandonAudioFocus(this);
                            dlog("Pause playback");
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            // Resume playback
                            dlog("Resume playback");
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            // Stop playback
                            audioManager.abandonAudioFocus(this);
                            dlog("Stop playback");
                        }
                    }
                };

        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            recordManager.setRecordSoundSizeListener(new RecordSoundSizeListener() {
                @Override
                public void onSoundSize(int soundSize) {
                    dlog("大小：" + soundSize);
                }
            });

            // 设置音频来源
            recordManager.setSource(RecordConfig.SOURCE_MIC);

            recordManager.start();
            // startTime is set right after start and the timer is posted with it, so the displayed
            // seconds measure the recording from this point.
            startTime = SystemClock.uptimeMillis();
            timerHandler.postDelayed(updateTimerThread, 0);
            recordManager.setRecordStateListener(new RecordStateListener() {
                @Override
                public void onStateChange(final RecordHelper.RecordState state) {
                    switch (state) {
                        case PAUSE:
                            dlog("暂停中");
                            break;
                        case IDLE:
                            dlog("空闲中");

                            break;
                        case RECORDING:
                            dlog("录音中");

                            break;
                        case STOP:
                            dlog("停止");

                            break;
                        case FINISH:
                            dlog("录音结束");
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
            });

            recordManager.setRecordStateListener(new RecordStateListener() {
                @Override
                public void onStateChange(final RecordHelper.RecordState state) {

                }

                @Override
                public void onError(String error) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
            });

            // Each stop path ends here with the file's absolute path. onEndRecording then decides
            // whether to keep it.
            recordManager.setRecordResultListener(new RecordResultListener() {
                @Override
                public void onResult(File result) {
                    onEndRecording(result.getAbsolutePath());
                }
            });


        }


    }

    /**
     * true when the user abandons a recording, so onEndRecording discards the result; false when
     * it ends by the record button or the time limit and is kept.
     */
    private boolean isAutoStop = false;

    /**
     * Focus listener from the last recording start. It is also used to abandon focus when that
     * recording ends.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    public void onEndRecording(String path) {
        // The timer is stopped and the audio focus given back here for every stop, a discarded one
        // too, because a manual stop does not go through updateTimerThread's limit branch.
        timerHandler.removeCallbacks(updateTimerThread);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(afChangeListener);
        if (isAutoStop) return;
        audioRecordWav = null;

        // The raw recording is always stored on entry 0, the original voice. changeSoundToModel
        // reads every conversion source from there, whichever model is selected.
        soundModels.get(0).setOutputFile(path);


        onRecordStop();
    }


    public void setSoundPlaying() {
    }

    /**
     * Releasing any previous player first keeps one sound at a time, shared with the list and
     * startListen. On IOException the failure is logged and the completion listener still attaches
     * to the unstarted player.
     */
    private void playAudio(String recordedFilePath) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(recordedFilePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            setPlaying();
        } catch (IOException e) {
            dlog("文件无法播放" + e.getMessage());
        }

        mediaPlayer.setOnCompletionListener(completedPlayer -> {
            mediaPlayer.release();
            mediaPlayer = null;
            setPlayed();
        });

    }

    /**
     * Step state carried between conversions. It is 0 after a conversion with a manual rate, and 1
     * to 4 while automatic rates step between offsets.
     */
    Integer currentSeg = 1;

    /**
     * The UI shows a blocking mask first. The IO task sends the original recording as base64 with
     * the model's voiceHeight as modelid and a computed rate_fun to the check endpoint. That
     * endpoint returns a URL, and the same data is then posted to that URL. The response body is
     * decoded as audio, saved, attached to the model and played.
     */
    public void changeSoundToModel() {

        UIThreadHelper.runOnUiThread(
                new Runnable() {

                    @SuppressLint("SuspiciousIndentation")
                    @Override
                    public void run() {
                        hideHeader();
                        addMask();
                        showModelEmpty();
                    }
                });

        RxUtils.launchIO(
                () -> {
                    try {
                        String dataBase64 = AudioUtils.audioToBase64(soundModels.get(0).getOutputFile());

                        JSONObject data = new JSONObject();

                        data.put("modelid", currentSoundModel.getVoiceHeight());


                        String rate_fun = "auto";


                        // A rate set through change (hasChange) is sent as given. Otherwise
                        // rate_fun stays "auto" and the segment steps below decide it.
                        if (currentSoundModel.getHasChange()) {
                            rate_fun = currentSoundModel.getRate_fun();
                        }

                        // A model whose own rate_fun is "0" uses the even steps. Example with
                        // change_rate "5": from currentSeg 1 it moves to 2, whose offset is 0, so
                        // "5" is sent. After a manual conversion (currentSeg 0) it moves to 4 and
                        // sends -10 + 5 = "-5".
                        if (rate_fun.equals("auto")) {
                            boolean man = currentSoundModel.getRate_fun().equals("0");
                            if (currentSeg == 1 || currentSeg == 2) {
                                currentSeg = man ? 2 : 1;
                            } else {
                                currentSeg = man ? 4 : 3;
                            }
                        } else {
                            // With a manual rate, currentSeg 0 skips the offset calculation below,
                            // and the next automatic conversion starts from the 3 or 4 branch.
                            currentSeg = 0;
                        }

                        Map<Integer, Integer> segMap = new HashMap<>();
                        segMap.put(1, 10);
                        segMap.put(2, 0);
                        segMap.put(3, 0);
                        segMap.put(4, -10);

                        Map<Integer, Integer> manSegMap = new HashMap<>();
                        manSegMap.put(1, 2);
                        manSegMap.put(2, 1);
                        manSegMap.put(3, 4);
                        manSegMap.put(4, 3);

                        if (!currentSeg.equals(0)) {

                            if (currentSoundModel.getRate_fun().equals("0") && (currentSeg == 1 || currentSeg == 3) || (!currentSoundModel.getRate_fun().equals("0") && (currentSeg == 2 || currentSeg == 3))) {
                                currentSeg = manSegMap.get(currentSeg);
                            }

                            // Example with change_rate "5" and model rate_fun "1": from currentSeg
                            // 1 the step stays 1, so rate_fun is 10 + 5 = "15". After a
                            // manual-rate conversion (currentSeg 0) the step becomes 3, is
                            // remapped to 4, and gives -10 + 5 = "-5". Later automatic calls keep
                            // it at 4. change_rate must parse as an int, or the conversion fails
                            // as a network error does.
                            rate_fun = String.valueOf(segMap.get(currentSeg) + Integer.parseInt(currentSoundModel.getChange_rate()));
                        }

                        data.put("rate_fun", rate_fun);
                        data.put("wavbs64", dataBase64);
                        String checkJson = Http.getInstance().sendPostRequest("/api/sound_model/check", data);
                        GetCheckRes getCheckRes = new Gson().fromJson(checkJson, GetCheckRes.class);
                        // An empty URL means the server refused the conversion. Its message is
                        // toasted and the UI is restored without a second request.
                        if (getCheckRes.getData().getUrl().isEmpty()) {
                            // Toast 只能在主线程显示
                            UIThreadHelper.runOnUiThread(() -> Toast.makeText(context, getCheckRes.getMsg(), Toast.LENGTH_SHORT).show());
                            onModelChangeFail();
                            return;
                        }
                        String json = Http.getInstance().sendPostRequest(getCheckRes.getData().getUrl(), data);
                        String fileSavePath = AudioUtils.getAudioFilePath(context, 1);
                        if (json.isEmpty()) {
                            onModelChangeFail();
                        } else {
                            // The reply is treated as base64 audio and written to a new path. The
                            // UI is restored before the file is attached to the model and played.
                            AudioUtils.base64ToAudio(json, fileSavePath);
                            onModelChangeEnd();
                            currentSoundModel.setOutputFile(fileSavePath);
                            UIThreadHelper.runOnUiThread(() -> playAudio(currentSoundModel.getOutputFile()));
                        }
                    } catch (IOException | RuntimeException e) {
                        onModelChangeFail();

                        throw new RuntimeException(e);
                    }
                });

    }

    /**
     * Hides the mask and restores the header that changeSoundToModel hid at its start. The footer
     * stays on the recorded state so the result can be played or sent.
     */
    private void onModelChangeEnd() {
        UIThreadHelper.runOnUiThread(
                new Runnable() {

                    @SuppressLint("SuspiciousIndentation")
                    @Override
                    public void run() {
                        floatView.findViewById(R.id.model_mask).setVisibility(View.GONE);
                        hideModelEmpty();
                        renderModelHeader();
                    }
                });
    }

    /**
     * Shows the network toast, removes the mask and header state, and returns to the default
     * footer. The raw recording stays on entry 0.
     */
    private void onModelChangeFail() {
        UIThreadHelper.runOnUiThread(
                new Runnable() {

                    @SuppressLint("SuspiciousIndentation")
                    @Override
                    public void run() {
                        Toast.makeText(context, "您的网络不稳定，请切换至流量", Toast.LENGTH_SHORT).show();
                        floatView.findViewById(R.id.model_mask).setVisibility(View.GONE);
                        hideModelEmpty();
                        renderModelHeader();
                        renderModelFooter(R.id.model_default_footer);
                    }
                });
    }

    /**
     * Shown when a conversion starts and hidden by onModelChangeEnd or onModelChangeFail. The mask
     * has a click listener, so it takes taps meant for the grid underneath while the spinner runs.
     */
    private void addMask() {
        // 加遮罩
        // 找到动画容器并显示它
        View modelMask = floatView.findViewById(R.id.model_mask);
        modelMask.setVisibility(View.VISIBLE);

        ImageView imageView = floatView.findViewById(R.id.model_mask_icon);

        // 加载动画
        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.refresh);
        rotateAnimation.setRepeatCount(Animation.INFINITE);  // 设置重复次数为无限

        // 开始动画
        imageView.startAnimation(rotateAnimation);

        modelMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /// 阻止冒泡
            }
        });
    }

    /**
     * Releases the shared player and restores the recorded-footer play icon. It does nothing when
     * no player is held, and it leaves sound-list row states alone.
     */
    private void stopAudio() {
        if (mediaPlayer != null) {  // 检查是否有 MediaPlayer 实例
            mediaPlayer.release();  // 释放它
            mediaPlayer = null;  // 将变量设置为 null，避免潜在的内存泄漏
            setPlayed();
        }
    }

    private RecordStatus currentRecordStatus = RecordStatus.UnRecord;

    private enum RecordStatus {
        Recording, Recorded, UnRecord
    }

    /**
     * Voice models shown in the grid. Entry 0 is the original voice and holds the raw recording.
     * The others hold their converted files after a conversion.
     */
    private ArrayList<SoundItemModel> soundModels = new ArrayList<>();

    /**
     * Overrides received through change. updateModelList applies them when it first builds
     * soundModels, so changes made before the list loads are not lost.
     */
    private ArrayList<SoundItemModel> tempSoundModels = new ArrayList<>();

    interface MyFunction {
        void call(int a);
    }

}
