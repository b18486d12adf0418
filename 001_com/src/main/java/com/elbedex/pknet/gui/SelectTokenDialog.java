package com.elbedex.pknet.gui;

import com.elbedex.pknet.PKNet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.border.Border;

/**
 * Asks the user whether to use a hardware or a software token.
 */
public class SelectTokenDialog {

    public static boolean active = false;

    public static final int None = 0;
    public static final int Hardware = 1;
    public static final int Software = 2;

    private static final String[] strings = new String[]
    {
            xorString("".toCharArray()),
            xorString("".toCharArray()),
            xorString("".toCharArray())
    };

    public int showSelectToken() {
        // Get the localized resource bundle
        ResourceBundle localizedStrings =
                ResourceBundle.getBundle(strings[1], PKNet.getLocale());

        String title = localizedStrings.getString(strings[2]);
        String message = localizedStrings.getString(strings[0]);

        // Hidden owner frame for the dialog
        Frame frame = new Frame("");
        TokenChoiceDialog d = new TokenChoiceDialog(this, frame, title, message, true, localizedStrings);
        frame.setVisible(false);
        frame.toFront();

        // Place the dialog around the centre of the screen
        Dimension screenSize = frame.getToolkit().getScreenSize();
        d.setLocation(screenSize.width / 2 - screenSize.width / 6,
                screenSize.height / 2 - screenSize.height / 6);

        d.setResizable(false);
        d.setVisible(true);
        d.toFront();

        // Finish by disposing of the Dialog & Frame!
        frame.dispose();
        d.dispose();

        if (!d.confirmed)
            return None;
        else if (d.hardwareButton.isSelected()) return Hardware;
        else if (d.softwareButton.isSelected()) return Software;

        return None;
    }

    // Convert char array to string using per-char xor values
    // and then do a string intern
    private static String xorString(char[] chrs) {
        int len = chrs.length;

        while (--len >= 0) {
            chrs[len] = (char) (chrs[len] ^ ((len % 5 == 0) ? 0x2e
                    : (len % 5 == 1) ? 0x1f
                    : (len % 5 == 2) ? 0x3e
                    : (len % 5 == 3) ? 0x4
                    : 0x13));
        }

        return new String(chrs).intern();
    }

    /**
     * Border that paints an image centred in the component.
     */
    public static class CentredBackgroundBorder implements Border
    {
        private final BufferedImage image;

        final SelectTokenDialog dialog;

        public static boolean enabled;

        public CentredBackgroundBorder(SelectTokenDialog dialog, BufferedImage image)
        {
            this.dialog = dialog;
            this.image = image;
        }

        public void paintBorder(Component c, Graphics g, int x, int y,
                                int width, int height)
        {
            // Pretty cheap way to centre the image...
            x = x + (width - image.getWidth()) / 2;
            y = y + (height - image.getHeight()) / 2;

            Graphics2D g2d = (Graphics2D) g;
            g2d.drawRenderedImage(image,
                    AffineTransform.getTranslateInstance(x, y));
        }

        public Insets getBorderInsets(Component c)
        {
            return new Insets(0, 0, 0, 0);
        }

        public boolean isBorderOpaque()
        {
            return true;
        }
    }

}
