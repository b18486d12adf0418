package com.elbedex.pknet.gui;

import java.awt.event.MouseEvent;

/**
 * Receives the mouse presses forwarded by a MousePressHandler.
 */
interface PressTarget {

    void onMousePressed(MouseEvent e);

}
