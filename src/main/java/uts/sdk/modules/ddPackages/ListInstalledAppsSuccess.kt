/*
 * Result passed to the listing success callback: a list of AppInfo with total, page and pagesize,
 * all marked JsonNotNull.
 */
package uts.sdk.modules.ddPackages

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ListInstalledAppsSuccess (
    @JsonNotNull
    open var total: Number,
    @JsonNotNull
    open var page: Number,
    @JsonNotNull
    open var pagesize: Number,
    @JsonNotNull
    open var list: UTSArray<AppInfo>,
) : UTSObject()
