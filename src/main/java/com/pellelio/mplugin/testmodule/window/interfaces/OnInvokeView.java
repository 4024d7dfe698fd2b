package com.pellelio.mplugin.testmodule.window.interfaces;

import android.view.View;

/**
 * Gets the window's view once its layout is inflated, to bind the views in it.
 */
public interface OnInvokeView {
    void invoke(View view);
}
