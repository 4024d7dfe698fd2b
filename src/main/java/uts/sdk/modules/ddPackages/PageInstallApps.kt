/*
 * Builds one page of installed apps and reports it through options.success. run reads the
 * installed packages and narrows them by the optional system flag and name filter. It then slices
 * out the requested page, converts each package in it with getAppInfo, and returns total, page,
 * pagesize and the list.
 */
package uts.sdk.modules.ddPackages

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.includes
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times

class PageInstallApps(var options: ListInstalledAppsOptions) : Runnable {

    public override fun run(): Unit {
        var appInfoRes: UTSArray<AppInfo> = UTSArray()
        val manager = UTSAndroid.getAppContext()!!.packageManager

        // 判断类型
        var pkgList: List<PackageInfo> = manager.getInstalledPackages(PackageManager.GET_META_DATA)
        // Filtering runs only when at least one criterion is set. A criterion left null counts as
        // a match.
        if (options.isSystem != null || options.name != null) {
            var pkgFilter: ArrayList<PackageInfo> = ArrayList()
            for (pkg in pkgList) { 
                var systemMatches: Boolean = true
                if (options.isSystem != null) {
                    val isSystem = isSystemApp(manager, pkg.packageName)
                    systemMatches = if (options.isSystem!!) isSystem else !isSystem
                }
                var nameMatches: Boolean = true
                if (options.name != null) {
                    // Matches when the string from getAppName contains options.name as a
                    // substring.
                    nameMatches = getAppName(manager, pkg.packageName).includes(options.name!!)
                }

                if (systemMatches && nameMatches) {
                    pkgFilter.add(pkg)
                }
            }

            pkgList = pkgFilter
        }

        var totals: Number = pkgList.size // 总记录条数
        var pageSize: Number = if (options.pagesize != null) options.pagesize!! else 10 // 页大小
        // Pages are 1-based, so with page 3 and size 10, start is 20.
        var start: Number = (options.page - 1) * pageSize
        
        // A page past the last one still succeeds, with an empty list. For example, 25 apps at
        // size 10 give ceil(2.5) = 3 pages, so page 4 is empty.
        if (options.page > Math.ceil(totals / pageSize)) {
            // 超出分页
            options.success.invoke(ListInstalledAppsSuccess(
                total = totals,
                page = options.page,
                pagesize = pageSize,
                list = UTSArray()
            ))
        } else {
            // end is capped at the list size, so page 3 of 25 apps takes indices 20 to 24.
            var end: Number = Math.min(start + pageSize, pkgList.size)

            for (pkg in pkgList.subList(start.toInt(), end.toInt())) {
                appInfoRes.push(getAppInfo(manager, pkg))
            }

            options.success.invoke(ListInstalledAppsSuccess(
                total = totals,
                page = options.page,
                pagesize = pageSize,
                list = appInfoRes
            ))
        }
    }
}
