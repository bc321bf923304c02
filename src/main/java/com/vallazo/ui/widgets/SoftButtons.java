package com.vallazo.ui.widgets;

import com.vallazo.ui.BitmapFont;
import com.vallazo.ui.Color;
import com.vallazo.ui.Widget;
import com.vallazo.ui.border.FontFamily;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays labels for the rim hugging buttons on the left and right side of the
 * handset.
 */
public final class SoftButtons extends Widget
{
	private final BitmapFont font;
	private static Image barImage;
	private String leftLabel;
	private String rightLabel;

	/**
	 * Creates an instance of this class
	 * 
	 * @param textColor					the color of the text
	 * @param backColor					the background color
	 * 
	 * @throws NullPointerException		if <code>textColor</code> or <code>backColor</code> is <code>null</code>
	 * @throws IOException				if the bar image cannot be loaded
	 */
	public SoftButtons(Color textColor, Color backColor) throws IOException
	{
		//check args
		if (textColor == null || backColor == null)
		{
			throw new NullPointerException();
		}

		//load images
		synchronized (getClass())
		{
			if (barImage == null)
			{
				barImage = Image.createImage("/images/gui/softbuttons.png");
			}
		}

		//create font
		this.font = BitmapFont.getFont(FontFamily.impact, 11, textColor);

		//set size
		setSize(barImage.getWidth(), barImage.getHeight());
	}

	/**
	 * Sets the label on the left button
	 * 
	 * @param label			the new label or <code>null</code> to remove it
	 */
	public final synchronized void setLeftLabel(String label)
	{
		this.leftLabel = label;
		repaint();
	}

	/**
	 * Sets the label on the right button
	 * 
	 * @param label			the new label or <code>null</code> to remove it
	 */
	public final synchronized void setRightLabel(String label)
	{
		this.rightLabel = label;
		repaint();
	}

	/**
	 * Visibility cannot be changed
	 */
	public final synchronized void setVisible(boolean v)
	{
	}

	/**
	 * Paints this widget
	 * 
	 * @param g
	 *            the {@link Graphics} context to paint on
	 */
	protected final void paint(Graphics g)
	{
		int x = 0;
		int y = 0;
		int width = getWidth();
		int height = getHeight();
		int offset = 0;

		//draw images
		g.drawImage(barImage, x + 0, y + 0, Graphics.TOP | Graphics.LEFT);

		//lock and draw words
		synchronized (this)
		{
			//write left label
			if (leftLabel != null)
			{
				//calculate label width
				int textWidth;
				// Each label is capped at 68 pixels and centred 35 pixels in from its edge, so a
				// label of 40 pixels starts at x = 15.
				if ((textWidth = font.measureWidth(leftLabel)) > 68)
				{
					textWidth = 68;
				}
				
				//draw label
				offset = 35 - (textWidth / 2);
				font.drawString(
						g,
						leftLabel,
						x + offset,
						y + 7 + (((height - 7) / 2) - (font.getHeight() / 2)),
						68);
			}

			//write right label
			if (rightLabel != null)
			{
				//calculate label width
				int textWidth;
				if ((textWidth = font.measureWidth(rightLabel)) > 68)
				{
					textWidth = 68;
				}
				
				//draw label
				offset = width - (textWidth / 2) - (35);
				font.drawString(
						g,
						rightLabel,
						x + offset,
						y + 7 + (((height - 7) / 2) - (font.getHeight() / 2)),
						68);
			}
		}
	}
}
