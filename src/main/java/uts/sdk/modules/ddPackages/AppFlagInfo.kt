/*
 * Event payload pairing an app's AppInfo with a boolean flag, both marked JsonNotNull.
 */
package uts.sdk.modules.ddPackages

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AppFlagInfo (
    @JsonNotNull
    open var flag: Boolean = false,
    @JsonNotNull
    open var data: AppInfo,
) : UTSObject()
