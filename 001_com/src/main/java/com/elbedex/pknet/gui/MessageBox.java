package com.elbedex.pknet.gui;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Shows a message to the user.
 */
public class MessageBox {

    public void showMessage(String title, String message) {
        // Without a display the message goes to the error stream
        if (GraphicsEnvironment.isHeadless())
            System.err.println(title + ": " + message);
        else
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
    }

}
