// Stand-in for uni-app's module SDK (no registry serves uni-app): the base class of a JS module.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    /** Set by the host when it creates the module. */
    public UniSDKInstance mWXSDKInstance;

    public void onActivityDestroy() {
    }
}
