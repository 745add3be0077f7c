/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package serves: only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Draws images mirrored or turned.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
