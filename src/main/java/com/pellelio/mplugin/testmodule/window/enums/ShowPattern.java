package com.pellelio.mplugin.testmodule.window.enums;

/**
 * When a floating window shows. ALL_TIME: over every app, whether the host is in front or not.
 */
public enum ShowPattern {
    ALL_TIME
}
