/*
 * Typed options for listInstalledApps: page and the success callback are required, while pagesize,
 * isSystem and name may be null.
 */
package uts.sdk.modules.ddPackages

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ListInstalledAppsOptions (
    @JsonNotNull
    open var page: Number,
    open var pagesize: Number? = null,
    open var isSystem: Boolean? = null,
    open var name: String? = null,
    open var success: ((list: ListInstalledAppsSuccess) -> Unit),
) : UTSObject()
