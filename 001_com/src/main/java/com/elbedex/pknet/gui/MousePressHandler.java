/*
 * Passes every mouse press, unchanged, to the stored PressTarget; other mouse events keep
 * MouseAdapter's empty default behaviour.
 */
package com.elbedex.pknet.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse presses to its target.
 */
class MousePressHandler extends MouseAdapter {

    PressTarget handler;

    final MessageBox messageBox;

    MousePressHandler(MessageBox messageBox, PressTarget handler) {
        this.messageBox = messageBox;
        this.handler = handler;
    }

    public void mousePressed(MouseEvent ae) {
        handler.onMousePressed(ae);
    }

}
