package com.veldato.controlmovil.geoposition.utils;

/**
 * Calls still evaluate their arguments, but nothing is written.
 */
public class LogDev {
    /**
     * Developer debug log, disabled in this build
     */
    public static void d(String tag, String msg) {
    }
}
