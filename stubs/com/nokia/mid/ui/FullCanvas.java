/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package serves: only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas in full-screen mode, so that the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
