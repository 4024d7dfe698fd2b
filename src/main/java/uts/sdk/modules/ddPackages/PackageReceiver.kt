/*
 * Turns package install and removal broadcasts into AppFlagInfo values and hands each one to the
 * stored callback. An installed package is looked up through PackageManager for its full details,
 * while a removed one is reported by name only.
 */
package uts.sdk.modules.ddPackages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import io.dcloud.uts.replace
import kotlin.text.equals

class PackageReceiver(uniJsCallback: (AppFlagInfo) -> Unit) : BroadcastReceiver()  {

    public var callback: (AppFlagInfo) -> Unit = uniJsCallback

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action.equals(Intent.ACTION_PACKAGE_ADDED)) { 
            // 应用添加事件
            // 获取包名
            var packageName = intent.dataString!!.replace("package:", "")
            val pm: PackageManager = context.getPackageManager()
            // Throws NameNotFoundException if the package is not installed when it is looked up.
            val packageInfo: PackageInfo = pm.getPackageInfo (packageName, 0)

            this.callback.invoke(AppFlagInfo(
                flag = true,
                data = getAppInfo(pm, packageInfo)
            ))
        }
        if (intent.action.equals(Intent.ACTION_PACKAGE_REMOVED)) { 
            // 应用移除事件
            // 获取包名
            var packageName = intent.dataString!!.replace("package:", "")
            // flag false marks a removal. Path and icon stay empty because only the name is read
            // from the intent.
            this.callback.invoke(AppFlagInfo(
                flag = false,
                data = AppInfo(packageName = packageName, appPath = "", icon = "")
            ))
        }
    }

}
