package com.elbedex.pknet.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.border.Border;

/**
 * Border that paints an image centred in the component.
 */
public class SelectTokenDialog$CentredBackgroundBorder implements Border
{
    private final BufferedImage image;

    final SelectTokenDialog dialog;

    public static boolean enabled;

    public SelectTokenDialog$CentredBackgroundBorder(SelectTokenDialog dialog, BufferedImage image)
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
