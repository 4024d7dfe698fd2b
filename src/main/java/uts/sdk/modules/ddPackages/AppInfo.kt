/*
 * Serializable record of one installed app, filled by getAppInfo; optional fields may stay null,
 * while appPath and isSystemApp are marked JsonNotNull.
 */
package uts.sdk.modules.ddPackages

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AppInfo (
    open var name: String? = null,
    open var packageName: String? = null,
    open var versionName: String? = null,
    open var versionCode: Number? = null,
    @JsonNotNull
    open var appPath: String,
    open var icon: String? = null, // base64
    @JsonNotNull
    open var isSystemApp: Boolean = false,
    open var firstInstallTime: Number? = null,
    open var lastUpdateTime: Number? = null,
) : UTSObject()
