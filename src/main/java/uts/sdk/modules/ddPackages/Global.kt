/*
 * Holds the one package receiver that startListener and stopListener share.
 */
package uts.sdk.modules.ddPackages

class Global {
    companion object {
        var receiver: PackageReceiver? = null
    }
}
