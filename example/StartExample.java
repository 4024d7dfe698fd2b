/*
 * Calls are made in a fixed order on one test thread: the activity is built, the module and
 * UTSAndroid are given it, then open is called twice around the permission grant, then check,
 * change and startListen, then the package functions, and last the window is drawn. Every
 * asynchronous callback feeds the shared answers queue. Each call whose reply is awaited is
 * followed by next(), which runs pending main-looper work and then takes the oldest answer.
 * Replies are therefore paired with calls purely by order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.pellelio.mplugin.testmodule.TestModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.dcloud.uts.UTSAndroid;
import uts.sdk.modules.ddPackages.IndexKt;
import uts.sdk.modules.ddPackages.ListInstalledAppsOptionsJSONObject;

/**
 * The start: plays uni-app's part on Robolectric's Android. It builds the host Activity, hands it
 * to the uni-app stand-ins, calls TestModule's JS methods with JSON options and the ddPackages
 * functions with a callback, prints every answer and saves the floating window as a PNG.
 * Options: -DbaseUrl (the sound server), -Dtoken, -Dmax, -Dpng (where the picture goes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * Filled by every queued callback and read only through next(), in arrival order. A reply left
     * unread here would be printed against the following call instead of its own.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final Gson gson = new Gson();

    /**
     * A fastjson JSONObject prints through its own toString; anything else goes through Gson. For
     * example, the string abc prints as "abc" with quotes, and a null from a timed-out poll prints
     * as null.
     */
    private void print(String call, Object answer) {
        System.out.println(call + " -> " + (answer instanceof JSONObject ? answer : gson.toJson(answer)));
    }

    /**
     * Idling first runs every task already posted to the main looper, so callbacks delivered there
     * are queued before the poll. The poll then waits up to 10 seconds for work on other threads
     * and returns null if nothing arrives.
     */
    private Object next() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume, so it can host views and
        // serve as the context passed on below.
        PandoraEntry activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        TestModule module = new TestModule();
        // The module needs its instance before any JS method is called; open runs against this
        // activity.
        module.mWXSDKInstance = new UniSDKInstance(activity);
        UTSAndroid.setUniActivity(activity);

        JSONObject options = new JSONObject();
        options.put("token", System.getProperty("token", "demo"));
        options.put("baseUrl", System.getProperty("baseUrl", "http://127.0.0.1:8765"));
        // A -Dmax value that is not a whole number makes parseInt throw NumberFormatException
        // before open is ever called.
        options.put("max", Integer.parseInt(System.getProperty("max", "5")));
        module.open(options, answers::add);
        print("open " + options, next());
        // the user answers the permission dialog, then the page calls open again
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        module.open(options, answers::add);
        print("open " + options, next());
        module.check(new JSONObject(), answers::add);
        print("check", next());
        module.change(JSONObject.parseObject("{modelId:1,voiceHeight:'girl',second:'auto'}"), answers::add);
        print("change {modelId:1,voiceHeight:'girl',second:'auto'}", "no answer (settings kept for the next conversion)");
        // startListen returns its reply directly rather than through a callback, so it is printed
        // without next().
        print("startListen {filePath:'/sdcard/reply.wav'}", module.startListen(JSONObject.parseObject("{filePath:'/sdcard/reply.wav'}")));

        // Callbacks receive a varargs array; only its first element is queued as the answer.
        IndexKt.getInstalledAppsByJs(args -> answers.add(args[0]));
        print("getInstalledAppsByJs", next());
        ListInstalledAppsOptionsJSONObject page = new ListInstalledAppsOptionsJSONObject();
        page.setPage(1);
        page.setSuccess(args -> answers.add(args[0]));
        IndexKt.listInstalledAppsByJs(page);
        print("listInstalledAppsByJs {page:1}", next());
        print("searchAppInfoByJs " + activity.getPackageName(), IndexKt.searchAppInfoByJs(activity.getPackageName()));
        // Install and removal events are printed as they arrive instead of being queued. That way
        // they can never be taken by a later next() meant for another call.
        IndexKt.startListenerByJs(args -> print("startListenerByJs event", args[0]));
        print("startListenerByJs", "listening for installs and removals");

        View window = module.floatView;
        // Measuring with UNSPECIFIED lets the view take the size it asks for. Without measure and
        // layout, its width and height stay 0, and createBitmap rejects a 0-sized bitmap.
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        String png = System.getProperty("png", "target/window.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("the floating window is drawn in " + png);
        // Stopped last, so the listener started above does not outlive the test.
        IndexKt.stopListenerByJs();
    }
}
