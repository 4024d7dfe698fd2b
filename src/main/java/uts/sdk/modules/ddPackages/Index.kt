/*
 * Reads app details from PackageManager into AppInfo objects and encodes each icon as a PNG data
 * URI. Full and paged listings run on a new thread and report through callbacks, so results arrive
 * off the caller's thread. The install/removal listener keeps its receiver in Global.receiver, and
 * startListener clears any earlier one before registering. The ByJs functions adapt UTSCallback
 * and JSON options to the typed functions.
 */
package uts.sdk.modules.ddPackages

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.ByteArrayOutputStream

/**
 * 获取包详细信息。
 */
fun getAppInfo(packageManager: PackageManager, packageInfo: PackageInfo): AppInfo {
    // Name, packageName, versionName, appPath and icon start as empty strings, versionCode as null
    // and both times as 0. Any field the try block does not reach keeps this default.
    var info: AppInfo = AppInfo("", "", "", null, "", "", false, 0, 0);
    info.packageName = packageInfo.packageName;
    info.versionName = packageInfo.versionName;
    info.versionCode = packageInfo.versionCode;
    info.firstInstallTime = packageInfo.firstInstallTime;
    info.lastUpdateTime = packageInfo.lastUpdateTime;
    try {
        // getApplicationInfo throws if the package is gone. The empty catch then returns a partial
        // record, such as package and version set but name and icon empty.
        var applicationInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);
        info.name = packageManager.getApplicationLabel(applicationInfo).toString();
        info.appPath = applicationInfo.sourceDir;
        info.isSystemApp = isSystemApp(packageManager, packageInfo.packageName);
        // The icon is built last, so a failure while drawing it still leaves name, path and system
        // flag filled.
        var icon = encodeIconToBase64(packageManager.getApplicationIcon(applicationInfo));
        info.icon = "data:image/png;base64," + icon;
    } catch(e: Throwable) {}
    return info;
}

/**
 * 将图标编码为base64字符串
 */
fun encodeIconToBase64(icon: Drawable?): String {
    // With no drawable this returns an empty string, so getAppInfo yields a data URI with no
    // payload.
    if (icon == null) {
        return "";
    }
    val bitmap = drawableToBitmap(icon);
    val baos = ByteArrayOutputStream();
    // PNG is lossless, so the quality argument has no effect. NO_WRAP keeps the Base64 on one
    // line, as a data URI needs.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
}

fun drawableToBitmap(drawable: Drawable): Bitmap {
    // A drawable with no intrinsic size (zero or negative) gets a 1x1 bitmap. A sized one is drawn
    // at half size, so 192x192 becomes 96x96.
    val bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    } else {
        Bitmap.createBitmap(drawable.intrinsicWidth / 2, drawable.intrinsicHeight / 2, Bitmap.Config.ARGB_8888)
    }
    val canvas = Canvas(bitmap)
    // The drawable paints only inside its bounds, so they must be set to the canvas size before
    // draw.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap;
}

/**
 * 获取app名称。
 */
fun getAppName(packageManager: PackageManager, packageName: String): String {
    val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
    return packageManager.getApplicationLabel(applicationInfo).toString()
}

/**
 * 判断是否为系统应用。
 */
fun isSystemApp(packageManager: PackageManager, packageName: String): Boolean {
    val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
    // FLAG_SYSTEM is bit 0, so the masked value is 1 only for system apps.
    return (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 1
}

/**
 * 获取全部应用信息。
 */
fun getInstalledApps(callback: (result: UTSArray<AppInfo>)->Unit) {
    // Each call starts its own thread, so the callback never runs on the calling thread.
    Thread(AllInstallApps(callback)).start()
}

/**
 * 按条件分页获取应用信息。
 */
fun listInstalledApps(options: ListInstalledAppsOptions) {
    Thread(PageInstallApps(options)).start()
}

fun searchAppInfo(packageName: String): AppInfo? {
    var pm = UTSAndroid.getAppContext()!!.packageManager
    try {
        // Flags 0 request no extra details. A failed lookup, such as an unknown package name,
        // returns null instead of throwing.
        var packageInfo = pm.getPackageInfo(packageName, 0);
        return getAppInfo(pm, packageInfo);
    } catch(e: Throwable) {
        return null;
    }
}

/**
 * 监听添加/卸载应用。
 */
fun startListener(callback: (data: AppFlagInfo)->Unit) {
    var filter = IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    // Package broadcasts carry a package: data URI, so without this scheme the filter would match
    // none of them.
    filter.addDataScheme("package");
    // An earlier receiver is unregistered first, so stopListener always finds the one in use.
    stopListener();
    Global.receiver = PackageReceiver(callback);
    UTSAndroid.getUniActivity()!!.registerReceiver(Global.receiver, filter);
}

fun stopListener() {
    if (Global.receiver != null) {
        // Registration and removal both use the uni activity, so the receiver is unregistered from
        // the context it was registered with.
        UTSAndroid.getUniActivity()!!.unregisterReceiver(Global.receiver)
        Global.receiver = null
    }
}

fun getInstalledAppsByJs(callback: UTSCallback) {
    // Forwards the array to the JS callback; this runs on the worker thread.
    getInstalledApps(fun(result: UTSArray<AppInfo>){
		callback.invoke(result);
	});
}

fun listInstalledAppsByJs(options: ListInstalledAppsOptionsJSONObject) {
    // Copies the JSON options field by field. Reading page or success before they are set throws,
    // because they are lateinit.
    listInstalledApps(
        ListInstalledAppsOptions(
            options.page,
            options.pagesize,
            options.isSystem,
            options.name,
            success = fun(result: ListInstalledAppsSuccess){
                options.success.invoke(result);
            }
        )
    )
}

fun searchAppInfoByJs(packageName: String): AppInfo? {
    return searchAppInfo(packageName);
}

fun startListenerByJs(callback: UTSCallback) {
    startListener(fun(result: AppFlagInfo){
		callback.invoke(result);
	});
}
fun stopListenerByJs() {
    stopListener();
}
