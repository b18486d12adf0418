package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;

import java.awt.GraphicsEnvironment;
import java.io.Console;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks the user for a token PIN.
 */
public class PINDialog {

    static final String BUNDLE = "com.elbedex.pknet.gui.PkNetDialogResourceBundle";

    /**
     * @param prompt 0 PIN, 1 secondary authentication PIN, 3 current PIN, 4 new PIN, 5 new PIN again
     * @return the PIN entered, null if cancelled
     */
    public String getPIN(int prompt) {
        ResourceBundle rb = ResourceBundle.getBundle(BUNDLE, PKNet.getLocale());
        String key = "pin.prompt." + prompt;
        String message = rb.getString(rb.containsKey(key) ? key : "pin.prompt.0");

        // Without a display the PIN is read from the console; with no console it counts as cancelled
        if (GraphicsEnvironment.isHeadless()) {
            Console console = System.console();
            char[] pin = (console == null) ? null : console.readPassword("%s: ", message);
            return (pin == null) ? null : new String(pin);
        }

        JPasswordField field = new JPasswordField(16);
        int answer = JOptionPane.showConfirmDialog(null, new Object[] { message, field }, rb.getString("pin.title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return (answer == JOptionPane.OK_OPTION) ? new String(field.getPassword()) : null;
    }

}
