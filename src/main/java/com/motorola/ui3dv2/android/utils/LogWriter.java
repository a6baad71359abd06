package com.motorola.ui3dv2.android.utils;

import android.util.Log;

import java.io.Writer;

/**
 * A Writer that logs each line written to it (debug level) under a tag, e.g. for GLDebugHelper.
 */
public class LogWriter extends Writer {
    private final String mTag;
    private final StringBuilder mLine = new StringBuilder();

    public LogWriter(String tag) {
        mTag = tag;
    }

    @Override
    public void write(char[] buf, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            if (buf[i] == '\n') {
                flush();
            } else {
                mLine.append(buf[i]);
            }
        }
    }

    @Override
    public void flush() {
        if (mLine.length() > 0) {
            Log.d(mTag, mLine.toString());
            mLine.setLength(0);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
