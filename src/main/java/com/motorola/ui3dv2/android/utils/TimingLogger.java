package com.motorola.ui3dv2.android.utils;

/**
 * The engine's start-up timing log: splits are logged (verbose) under tag by dumpToLog.
 */
public class TimingLogger extends android.util.TimingLogger {
    public TimingLogger(String tag, String label) {
        super(tag, label);
    }
}
