package com.motorola.ui3dv2;

/**
 * Listener interface for receiving World3D render status
 */
public interface RenderListener {
        /**
         * Called once per frame after scene updates and before any camera draws.
         */
        abstract public void renderStart();

        abstract public void renderEnd();

        /**
         * Called after the swap attempt, whether or not a swap happened.
         */
        abstract public void swapEnd();
    }
