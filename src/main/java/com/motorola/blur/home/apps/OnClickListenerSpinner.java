/*
 * Callback contract for a single, argument-free spinner click notification.
 */
package com.motorola.blur.home.apps;

public interface OnClickListenerSpinner {
    void onClickSpinner();
}
