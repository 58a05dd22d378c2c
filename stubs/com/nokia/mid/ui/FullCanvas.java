/*
 * Stand-in for the phone's Nokia UI FullCanvas, which no registry serves: a Canvas that puts
 * itself in full-screen mode. The key codes -1 to -7 that GolfCanvas reads are the emulator's
 * own D-pad and soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
