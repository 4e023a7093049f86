/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves; only what the game calls.
 * On the phone it is a canvas that covers the whole screen, soft keys included; here it puts the
 * MIDP 2 canvas in full-screen mode, where MicroEmulator sends the soft keys as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
