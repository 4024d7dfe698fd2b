/*
 * Runnable that builds an AppInfo for every package PackageManager returns and hands the whole
 * array to the callback, on whichever thread runs it (here a new Thread from getInstalledApps).
 */
package uts.sdk.modules.ddPackages

import android.content.pm.PackageManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

class AllInstallApps(uniJsCallback: (result: UTSArray<AppInfo>)->Unit) : Runnable {
    var callback: (result: UTSArray<AppInfo>)->Unit = uniJsCallback;

    override fun run() {
        var result = UTSArray<AppInfo>();
        var pm = UTSAndroid.getAppContext()!!.packageManager
        var packageInfoList = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        for (packageInfo in packageInfoList) {
            result.push(getAppInfo(pm, packageInfo));
        }
        callback(result);
    }
}
