package com.pellelio.mplugin.testmodule.window.interfaces;

import android.view.MotionEvent;
import android.view.View;

/**
 * What happens to a floating window. EasyFloat reports its creation, every touch, each drag move,
 * the end of a drag and its dismissal.
 */
public interface OnFloatCallbacks {
    void createdResult(boolean isCreated, String msg, View view);

    void show(View view);

    void hide(View view);

    void dismiss();

    void touchEvent(View view, MotionEvent event);

    void drag(View view, MotionEvent event);

    void dragEnd(View view);

    void onDismiss();

    void onTouchEvent();
}
