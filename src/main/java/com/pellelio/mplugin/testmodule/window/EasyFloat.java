/*
 * Builds one overlay window per tag. with() starts a builder, the setters record the layout,
 * position, animator and callbacks, and show() inflates the layout into a DragFrame and adds it to
 * the WindowManager. A static map links each tag to its showing window. show() replaces any window
 * under the same tag, and dismiss(tag) removes that window and notifies its callbacks. Dragging
 * moves the window by updating its layout parameters, and callbacks see every touch as well as
 * drag events.
 */
package com.pellelio.mplugin.testmodule.window;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pellelio.mplugin.testmodule.window.enums.ShowPattern;
import com.pellelio.mplugin.testmodule.window.interfaces.OnFloatCallbacks;
import com.pellelio.mplugin.testmodule.window.interfaces.OnInvokeView;
import com.pellelio.mplugin.testmodule.window.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Floating windows by tag: EasyFloat.with(context)...show() adds a layout as an overlay window at
 * a location, and EasyFloat.dismiss(tag) removes it. The window can be dragged anywhere on it.
 */
public class EasyFloat {
    private static final String TAG = "EasyFloat";
    /**
     * Holds only windows whose addView succeeded, at most one per tag. A null tag is a valid key
     * like any other.
     */
    private static final Map<String, EasyFloat> windows = new HashMap<>();

    private final Context context;
    private final WindowManager windowManager;
    private String tag;
    private int x;
    private int y;
    private Animator animator;
    private ShowPattern showPattern = ShowPattern.ALL_TIME;
    private int layoutId;
    private OnInvokeView invokeView;
    private OnFloatCallbacks callbacks;
    /**
     * Set by show() and reused by dismiss() to remove exactly the view that was added.
     */
    private DragFrame view;

    private EasyFloat(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Each call returns a fresh builder; nothing appears until show().
     */
    public static EasyFloat with(Context context) {
        return new EasyFloat(context);
    }

    public EasyFloat setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Pixel offsets from the screen's top-left corner, because the gravity in show() is START|TOP.
     */
    public EasyFloat setLocation(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /**
     * Played on the window's view when it shows; null shows it at once.
     */
    public EasyFloat setAnimator(Animator animator) {
        this.animator = animator;
        return this;
    }

    public EasyFloat setShowPattern(ShowPattern showPattern) {
        this.showPattern = showPattern;
        return this;
    }

    public EasyFloat setLayout(int layoutId, OnInvokeView invokeView) {
        this.layoutId = layoutId;
        this.invokeView = invokeView;
        return this;
    }

    public EasyFloat registerCallbacks(OnFloatCallbacks callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    /**
     * Adds the window; one already shown under the same tag is replaced.
     */
    public void show() {
        // Runs before the new view is built, so the old window's dismiss callback fires even if
        // adding the new one fails.
        dismiss(tag);
        view = new DragFrame(context);
        // Attaching to the DragFrame makes it the window's root, so its touch handling covers the
        // whole layout.
        LayoutInflater.from(context).inflate(layoutId, view, true);
        if (invokeView != null) {
            // Runs before addView, so the caller can find and set up child views before the window
            // is visible.
            invokeView.invoke(view);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window never takes key input focus, and touches outside it go to the windows behind
        // it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = x;
        params.y = y;
        try {
            // Adding an overlay can fail, for example without overlay permission. The failure is
            // reported to the callbacks, and the tag is not registered, so a later dismiss(tag)
            // does nothing.
            windowManager.addView(view, params);
        } catch (RuntimeException e) {
            Logger.d(TAG, "window " + tag + " not shown: " + e.getMessage());
            if (callbacks != null) {
                callbacks.createdResult(false, e.getMessage(), null);
            }
            return;
        }
        // Registered only after a successful add, which keeps the map in step with what is on
        // screen.
        windows.put(tag, this);
        if (animator != null) {
            animator.setTarget(view);
            animator.start();
        }
        if (callbacks != null) {
            callbacks.createdResult(true, null, view);
        }
    }

    public static void dismiss(String tag) {
        // An unknown or already dismissed tag finds nothing, and the call does nothing.
        EasyFloat window = windows.remove(tag);
        if (window != null) {
            window.windowManager.removeView(window.view);
            if (window.callbacks != null) {
                window.callbacks.dismiss();
            }
        }
    }

    /**
     * The window's root: it takes over a touch once the finger has moved past the touch slop, so
     * the window drags even where a child takes clicks.
     */
    private class DragFrame extends FrameLayout {
        private final int touchSlop;
        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;

        DragFrame(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (callbacks != null) {
                // Callbacks see every event, including those a child consumes.
                callbacks.touchEvent(this, event);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                // Raw screen coordinates are used because the window moves under the finger.
                // Coordinates relative to the view would shift as it moves and cause jitter.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Returning true once past the slop sends the child a cancel, and the rest of the
            // gesture comes to onTouchEvent. Shorter movements stay with the child as taps.
            return event.getActionMasked() == MotionEvent.ACTION_MOVE && movedPastSlop(event);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Once dragging has started it continues, even if the finger comes back within the
            // slop.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && (dragging || movedPastSlop(event))) {
                dragging = true;
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                // For example, with the window at x 100, a finger down at raw x 300 that moves to
                // 350 puts the window at x 150.
                params.x = startX + (int) (event.getRawX() - downX);
                params.y = startY + (int) (event.getRawY() - downY);
                windowManager.updateViewLayout(this, params);
                if (callbacks != null) {
                    callbacks.drag(this, event);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && dragging) {
                dragging = false;
                if (callbacks != null) {
                    callbacks.dragEnd(this);
                }
            }
            // Consuming every event keeps MOVE events coming even when no child took the DOWN.
            return true;
        }

        private boolean movedPastSlop(MotionEvent event) {
            // Uses the straight-line distance: with a slop of 8, a move of 6 across and 6 down
            // (about 8.49) counts as a drag.
            return Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop;
        }
    }
}
