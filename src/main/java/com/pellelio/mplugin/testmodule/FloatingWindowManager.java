package com.pellelio.mplugin.testmodule;

/**
 * TestModule only holds a field of this type; the window itself is managed by TestModule and
 * window.EasyFloat.
 */
public class FloatingWindowManager {
}
