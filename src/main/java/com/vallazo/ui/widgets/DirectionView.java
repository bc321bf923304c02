package com.vallazo.ui.widgets;

import com.vallazo.ui.Color;
import com.vallazo.ui.Widget;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The DirectionView class implements a Widget that displays which
 * direction is currently lit, drawing an arrow image over a background
 * image for each lit direction.
 */
public final class DirectionView extends Widget {

	// The image resources used in the painting of this Widget
	// (static because they are shared among all instances of
	// this class).
	private static Image upImage;
	/**
	 * Images are loaded once under the class lock and shared by every instance; a failed load
	 * throws from the constructor, and the next construction retries.
	 */
	private static Image downImage;
	private static Image leftImage;
	private static Image rightImage;
	private static Image backgroundImage;
		
	private volatile boolean upLit;
	private volatile boolean downLit;
	private volatile boolean leftLit;
	private volatile boolean rightLit;
	
	public DirectionView(Color color) throws IOException {
		
		upLit = false;
		downLit = false;
		leftLit = false;
		rightLit = false;
		
		synchronized (getClass()) {
			if (upImage == null) upImage = Image.createImage(
					"/images/directionview/up.png");
			if (downImage == null) downImage = Image.createImage(
					"/images/directionview/down.png");
			if (leftImage == null) leftImage = Image.createImage(
					"/images/directionview/left.png");
			if (rightImage == null) rightImage = Image.createImage(
					"/images/directionview/right.png");
			if (backgroundImage == null) backgroundImage = Image.createImage(
					"/images/gui/directionview.png");
		}
		
		// Make sure the size is set appropriately.
		setSize(backgroundImage.getWidth(), backgroundImage.getHeight());
		
	}
	
	public final void setUpLit(boolean lit) {
		upLit = lit;
		repaint();
	}
	
	public final void setDownLit(boolean lit) {
		downLit = lit;
		repaint();
	}
	
	public final void setLeftLit(boolean lit) {
		leftLit = lit;
		repaint();
	}
	
	public final void setRightLit(boolean lit) {
		rightLit = lit;
		repaint();
	}
	
	/**
	 * Visibility requests are ignored, so this view cannot be hidden through setVisible.
	 */
	public final void setVisible(boolean visible) {
		// DO NOTHING..
	}
	
	protected final void paint(Graphics g) {
		
		final int w = this.getWidth();
		final int h = this.getHeight();
		
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		final int ih = upImage.getHeight();
		
		// Every arrow is drawn at the same anchor, horizontally centred and vertically centred by
		// the up image's height, so all arrow images are expected to share one frame with the
		// arrow placed inside it; several lit directions overlay one another.
		final int ix = w / 2;
		final int iy = (1 + ((h - 1) / 2)) - (ih / 2);
		
		if (upLit) {
			g.drawImage(upImage, ix, iy, Graphics.HCENTER | Graphics.TOP);
		}
		if (downLit) {
			g.drawImage(downImage, ix, iy, Graphics.HCENTER | Graphics.TOP);
		}
		if (leftLit) {
			g.drawImage(leftImage, ix, iy, Graphics.HCENTER | Graphics.TOP);
		}
		if (rightLit) {
			g.drawImage(rightImage, ix, iy, Graphics.HCENTER | Graphics.TOP);
		}

	}
	
}
