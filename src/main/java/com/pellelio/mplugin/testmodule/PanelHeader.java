/*
 * A horizontal row of two plain buttons, each forwarding its click to one method of a single
 * listener. The listener can be set or replaced at any time after construction.
 */
package com.pellelio.mplugin.testmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The header of the older windows: a back and a delay button that report to the listener.
 */
public class PanelHeader extends LinearLayout {

    public interface ControlPanelListener {
        void onBackClicked();

        void onDelayClicked();
    }

    private ControlPanelListener listener;

    public PanelHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Each lambda reads the listener field only when clicked, so a listener set after the
        // constructor is still the one called.
        addButton("返回", () -> listener.onBackClicked());
        addButton("延迟", () -> listener.onDelayClicked());
    }

    public void setControlPanelListener(ControlPanelListener listener) {
        this.listener = listener;
    }

    private void addButton(String text, Runnable onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(view -> {
            // Until setControlPanelListener has been given a non-null listener, clicks on either
            // button do nothing.
            if (listener != null) {
                onClick.run();
            }
        });
        addView(button);
    }
}
