/*
 * Shows a dialog offering a hardware or a software token as two radio buttons under a message,
 * with OK and Cancel below. OK sets the confirmed flag and hides the dialog; Cancel only hides it.
 * The flag and both buttons are package-visible, so code in the package can read the choice once
 * the dialog is hidden.
 */
package com.elbedex.pknet.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

/**
 * The dialog of SelectTokenDialog: hardware or software token.
 */
class TokenChoiceDialog extends JDialog {

    /**
     * Stays false unless OK is pressed; Cancel or closing the window leaves it false.
     */
    boolean confirmed = false;

    final JRadioButton hardwareButton;
    final JRadioButton softwareButton;

    TokenChoiceDialog(SelectTokenDialog owner, Frame frame, String title, String message, boolean modal,
                      ResourceBundle localizedStrings) {
        super(frame, title, modal);

        // Hardware starts selected, and the ButtonGroup keeps exactly one of the two buttons
        // selected.
        hardwareButton = new JRadioButton(localizedStrings.getString("token.hardware"), true);
        softwareButton = new JRadioButton(localizedStrings.getString("token.software"));
        ButtonGroup group = new ButtonGroup();
        group.add(hardwareButton);
        group.add(softwareButton);

        // Zero rows means one column with as many rows as are added: the label and two buttons
        // give three.
        JPanel choices = new JPanel(new GridLayout(0, 1));
        choices.add(new JLabel(message));
        choices.add(hardwareButton);
        choices.add(softwareButton);
        choices.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        // The flag is set before hiding so it is already true when a modal setVisible(true)
        // returns.
        ok.addActionListener(e -> { confirmed = true; setVisible(false); });
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(choices, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter acts as OK.
        getRootPane().setDefaultButton(ok);
        pack();
    }

}
