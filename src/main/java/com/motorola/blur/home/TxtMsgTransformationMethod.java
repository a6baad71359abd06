/*
 * Single-line text transformation that shows the label "Text Messaging" as "Text" and leaves all
 * other text to the normal single-line behavior.
 */
package com.motorola.blur.home;

import android.text.method.SingleLineTransformationMethod;
import android.view.View;

public final class TxtMsgTransformationMethod extends SingleLineTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if ("Text Messaging".equals(source)) { // For application name use shorter "Text"
            return "Text";
        }
        return super.getTransformation(source, view);
    }

    public static TxtMsgTransformationMethod getInstance() {
        return sInstance;
    }

    private TxtMsgTransformationMethod() {}

    /**
     * The private constructor makes this the only instance, shared through getInstance.
     */
    private static final TxtMsgTransformationMethod sInstance = new TxtMsgTransformationMethod();
}
