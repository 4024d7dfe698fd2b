// Stand-in for uni-app's module SDK (no registry serves uni-app): the JS callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
