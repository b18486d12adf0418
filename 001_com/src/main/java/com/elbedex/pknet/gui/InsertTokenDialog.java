package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;

import java.awt.GraphicsEnvironment;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Asks the user to insert the token.
 */
public class InsertTokenDialog {

    /**
     * @return true once the user confirms the token is inserted, false if cancelled
     */
    public boolean showInsertToken() {
        // Without a display nobody can insert the token: same as cancelled
        if (GraphicsEnvironment.isHeadless())
            return false;

        ResourceBundle rb = ResourceBundle.getBundle(PINDialog.BUNDLE, PKNet.getLocale());
        return JOptionPane.showConfirmDialog(null, rb.getString("token.insert"), rb.getString("token.title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.OK_OPTION;
    }

}
