package com.elbedex.pknet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Turns the image carried by the signed configuration into a {@link BufferedImage}.
 */
class ImageConverter
{
	/**
	 * Decodes an image.
	 * @param data the encoded image (GIF, PNG or JPEG)
	 * @return the image, or null if the data holds no image
	 */
	static BufferedImage decodeImage(byte[] data)
	{
		try
		{
			return ImageIO.read(new ByteArrayInputStream(data));
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
