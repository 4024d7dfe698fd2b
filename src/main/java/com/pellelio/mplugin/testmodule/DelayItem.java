package com.pellelio.mplugin.testmodule;

/**
 * One button of the delay picker: its label and its delay in seconds.
 */
public class DelayItem {
    final String text;
    final int value;

    public DelayItem(String text, int value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public int getValue() {
        return value;
    }
}
