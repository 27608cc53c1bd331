/*
 * Stand-in for the DataEye analytics SDK's online parameters listener.
 */
package com.dataeye;

public interface ConfigParamsUpdateListener {
    void callback();
}
