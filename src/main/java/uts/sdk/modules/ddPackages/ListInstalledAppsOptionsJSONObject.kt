/*
 * JSON-backed form of the paging options; page and success are lateinit and throw if read before
 * being set.
 */
package uts.sdk.modules.ddPackages

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ListInstalledAppsOptionsJSONObject : UTSJSONObject() {
    lateinit var page: Number;
    var pagesize: Number? = null;
    var isSystem: Boolean? = null;
    var name: String? = null;
    lateinit var success: UTSCallback;
}
