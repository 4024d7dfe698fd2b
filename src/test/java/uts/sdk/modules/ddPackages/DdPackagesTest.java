/*
 * Tests the ddPackages plug-in's JS entry points in IndexKt against Robolectric's shadow package
 * manager. setUp hands the activity to UTSAndroid and installs fourteen fake packages: twelve
 * non-system ones labelled "App 1" to "App 12" and two system ones, each with fixed version and
 * time fields and a small icon. Asynchronous results arrive through success or listener callbacks
 * into a bounded queue, which answer() polls with a timeout. searchAppInfoByJs answers directly
 * and is checked without the queue.
 */
package uts.sdk.modules.ddPackages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.PandoraEntry;
import io.dcloud.uts.UTSAndroid;

/** The ddPackages functions as uni-app calls them, against Robolectric's package manager. */
@RunWith(RobolectricTestRunner.class)
public class DdPackagesTest {
    private PandoraEntry activity;
    private ShadowPackageManager packages;
    /**
     * Callbacks put answers here, possibly from other threads; add throws once ten are already
     * waiting, a count no test here comes near.
     */
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the plug-in gets a live
        // Activity and package manager.
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        // UTSAndroid serves this activity and its application context to the plug-in, so it is set
        // before any IndexKt call.
        UTSAndroid.setUniActivity(activity);
        packages = shadowOf(activity.getPackageManager());
        // The counts the tests rely on come from here: 12 apps whose labels contain "App ", 2
        // system apps, and 15 packages once the host app is added.
        for (int i = 1; i <= 12; i++) {
            install("com.example.app" + i, "App " + i, false);
        }
        install("com.example.settings", "Settings", true);
        install("com.example.launcher", "Launcher", true);
    }

    @After
    public void tearDown() {
        // Runs after every test, including one whose assertion failed before it could stop the
        // listener itself.
        IndexKt.stopListenerByJs();
    }

    /**
     * Every package gets version 1.2 / 12, install time 1000 and update time 2000, so one app is
     * enough to check each AppInfo field.
     */
    private void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.2";
        info.versionCode = 12;
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 2000;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label that AppInfo.getName is compared with.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        // FLAG_SYSTEM is what isSystemApp and the isSystem filter are tested against.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packages.installPackage(info);
        // Gives the plug-in a drawable to encode as a PNG data URL; 8x8 keeps that string short.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        packages.setApplicationIcon(packageName, new BitmapDrawable(activity.getResources(), icon));
    }

    private Object answer() throws InterruptedException {
        // Waits up to ten seconds because answers can come from a background thread; poll returns
        // null on timeout, which fails with "no answer".
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", answer != null);
        return answer;
    }

    /**
     * Builds the options as the JS side would pass them; a null argument leaves that option unset,
     * and the paging test shows an unset page size answering 10.
     */
    private ListInstalledAppsSuccess list(Number page, Number pagesize, Boolean isSystem, String name) throws InterruptedException {
        ListInstalledAppsOptionsJSONObject options = new ListInstalledAppsOptionsJSONObject();
        options.setPage(page);
        options.setPagesize(pagesize);
        options.setSystem(isSystem);
        options.setName(name);
        // The success callback's first argument is the ListInstalledAppsSuccess result.
        options.setSuccess(args -> answers.add(args[0]));
        IndexKt.listInstalledAppsByJs(options);
        return (ListInstalledAppsSuccess) answer();
    }

    private static List<String> names(List<AppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (AppInfo app : apps) {
            names.add(app.getName());
        }
        return names;
    }

    @Test
    public void getInstalledAppsAnswersEveryAppWithItsFieldsOffTheCallersThread() throws Exception {
        // The callback records its thread, so the test can show the result is not delivered on the
        // calling thread.
        Thread caller = Thread.currentThread();
        List<Thread> callbackThread = new ArrayList<>();
        IndexKt.getInstalledAppsByJs(args -> {
            callbackThread.add(Thread.currentThread());
            answers.add(args[0]);
        });
        @SuppressWarnings("unchecked")
        List<AppInfo> apps = (List<AppInfo>) answer();
        assertFalse(callbackThread.contains(caller));
        // the 14 installed here and the host app itself
        assertEquals(15, apps.size());
        // Found by package name, because the order of the returned list is not asserted.
        AppInfo settings = null;
        for (AppInfo app : apps) {
            if ("com.example.settings".equals(app.getPackageName())) {
                settings = app;
            }
        }
        assertEquals("Settings", settings.getName());
        assertEquals("1.2", settings.getVersionName());
        assertEquals(12, settings.getVersionCode());
        assertEquals("/data/app/com.example.settings/base.apk", settings.getAppPath());
        assertTrue(settings.isSystemApp());
        assertEquals(1000L, settings.getFirstInstallTime());
        assertEquals(2000L, settings.getLastUpdateTime());
        assertTrue(settings.getIcon().startsWith("data:image/png;base64,"));
        // The icon must be a data URL whose base64 decodes to bytes starting with the PNG
        // signature 0x89 'P' 'N' 'G'.
        byte[] png = Base64.decode(settings.getIcon().substring("data:image/png;base64,".length()), Base64.DEFAULT);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void listInstalledAppsPagesTheFilteredApps() throws Exception {
        // 12 apps match "App " and none is a system app; with the default page size of 10, page 1
        // is full.
        ListInstalledAppsSuccess firstPage = list(1, null, false, "App ");
        assertEquals(12, firstPage.getTotal());
        assertEquals(1, firstPage.getPage());
        assertEquals(10, firstPage.getPagesize());
        assertEquals(10, firstPage.getList().size());

        ListInstalledAppsSuccess lastPage = list(2, null, false, "App ");
        assertEquals(2, lastPage.getList().size());
        // removeAll returns false when it removes nothing, so no app on page 2 also appears on
        // page 1.
        assertFalse(names(lastPage.getList()).removeAll(names(firstPage.getList())));
        // script numbers may come as doubles
        assertEquals(names(lastPage.getList()), names(list(2.0, 10.0, false, "App ").getList()));

        // Page 3 starts at index 20, past the 12 matches, so its list is empty while total and
        // page still come back.
        ListInstalledAppsSuccess pastTheEnd = list(3, null, false, "App ");
        assertEquals(12, pastTheEnd.getTotal());
        assertEquals(3, pastTheEnd.getPage());
        assertTrue(pastTheEnd.getList().isEmpty());
    }

    @Test
    public void listInstalledAppsFiltersBySystemFlagAndName() throws Exception {
        // Both system apps fit on one page of 5; containsAll checks them without depending on
        // order.
        ListInstalledAppsSuccess system = list(1, 5, true, null);
        assertEquals(2, system.getTotal());
        assertEquals(5, system.getPagesize());
        assertTrue(names(system.getList()).containsAll(Arrays.asList("Settings", "Launcher")));

        // names match as substrings; together with isSystem both filters must pass
        assertEquals(Arrays.asList("App 1", "App 10", "App 11", "App 12"), names(list(1, 20, null, "App 1").getList()));
        // "App 1" to "App 12" are all non-system, so also requiring isSystem true leaves no match.
        assertEquals(0, list(1, 20, true, "App 1").getTotal());
        // no filter at all: every app, 15 at page size 4 make 4 pages, the last one short
        assertEquals(15, list(4, 4, null, null).getTotal());
        // Page 4 at size 4 starts at index 12, so it holds 15 - 12 = 3 apps.
        assertEquals(3, list(4, 4, null, null).getList().size());
    }

    @Test
    public void searchAppInfoFindsOneAppAndAnswersNullForAnUnknownName() {
        // searchAppInfoByJs returns its result directly, so the answer queue is not involved.
        AppInfo app = IndexKt.searchAppInfoByJs("com.example.app3");
        assertEquals("App 3", app.getName());
        assertFalse(app.isSystemApp());
        assertNull(IndexKt.searchAppInfoByJs("com.example.missing"));
    }

    @Test
    public void listenerReportsInstallsAndRemovalsUntilStopped() throws Exception {
        // The listener reports each package event as an AppFlagInfo: flag true for an install,
        // false for a removal.
        IndexKt.startListenerByJs(args -> answers.add(args[0]));
        // Installed before the broadcast, because the added report is checked for the label
        // "Fresh" that install gives.
        install("com.example.fresh", "Fresh", false);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")));
        // The broadcast receiver runs on the main looper, so idling it delivers the event before
        // answer() polls.
        shadowOf(Looper.getMainLooper()).idle();
        AppFlagInfo added = (AppFlagInfo) answer();
        assertTrue(added.getFlag());
        assertEquals("Fresh", added.getData().getName());

        // The package is gone before the broadcast, and the removal report is checked only for its
        // package name.
        packages.deletePackage("com.example.fresh");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.fresh")));
        shadowOf(Looper.getMainLooper()).idle();
        AppFlagInfo removed = (AppFlagInfo) answer();
        assertFalse(removed.getFlag());
        assertEquals("com.example.fresh", removed.getData().getPackageName());

        // Once stopped, a removal broadcast must add nothing; the queue is checked right after
        // idling, with no wait.
        IndexKt.stopListenerByJs();
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
    }
}
