package com.elbedex.pknet.gui;

import com.elbedex.pknet.Credential;
import com.elbedex.pknet.PKNet;

import java.awt.GraphicsEnvironment;
import java.text.DateFormat;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Lets the user choose one of the token credentials.
 */
public class CredentialListDialog {

    /**
     * @return the chosen credential, null if cancelled, if there is none or without a display
     */
    public Credential selectCredential(Credential[] creds) {
        if (creds == null || creds.length == 0 || GraphicsEnvironment.isHeadless())
            return null;

        ResourceBundle rb = ResourceBundle.getBundle(PINDialog.BUNDLE, PKNet.getLocale());
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, PKNet.getLocale());
        String[] items = new String[creds.length];
        for (int i = 0; i < creds.length; i++)
            items[i] = (i + 1) + ". " + creds[i].getCommonName() + " (" + df.format(creds[i].getExpDate()) + ")";

        Object chosen = JOptionPane.showInputDialog(null, rb.getString("credential.select"),
                rb.getString("credential.title"), JOptionPane.QUESTION_MESSAGE, null, items, items[0]);
        // The very item instance is returned, so equal labels stay apart
        for (int i = 0; i < items.length; i++)
            if (items[i] == chosen) return creds[i];
        return null;
    }

}
