package com.motorola.blur.home;

/**
 * Defines the contract for a page contained by the Launcher.
 */
interface Page {
    int getPageChildCount();

    /**
     * Implementations remove every child view held by this page.
     */
    void removeAllViewsOnPage();
}
