package com.vallazo.ui.widgets;

import com.vallazo.ui.BitmapFont;
import com.vallazo.ui.Color;
import com.vallazo.ui.PointerListener;
import com.vallazo.ui.Widget;
import com.vallazo.ui.border.FontFamily;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * The EditableLabel class represents UI-components that can be tapped to
 * display a text box in which the user may then edit the label's text,
 * enabling editing of single-line text field items.  There is either a
 * raised or flat appearance, depending on the style of the EditableLabel.
 */
public final class EditableLabel extends Widget implements PointerListener {

	private final Color darkBorder = new Color("borderdark", 0x333333);
	
	private final Color lightBorder = new Color("borderlight", 0xFFFFFF);
	
	private final Color background = Color.yellow;
	
	private final Color disabledBackground;
	
	private final BitmapFont font;
	
	private String text;
	
	// Indicates the title that will be assigned to the
	// TextBox editable component.
	private String title;
	
	// Used to store the maximum number of characters in the 
	// text field.
	private volatile int maxChars;
	
	// Indicates the input constraints for the underlying
	// TextBox field.
	private volatile int constraints;
	
	// The current display... only required if the ability to
	// edit this field is enabled...
	private Display display;

	private volatile int style;
	
	public EditableLabel() throws IOException {
		title = "";
		maxChars = 200;
		constraints = 0;
		style = 0;
		font = BitmapFont.getFont(FontFamily.odarim, 14);
		// The disabled background is blue, so a label that is not shown paints differently from
		// the yellow normal one.
		disabledBackground = Color.blue;
		setPointerListener(this);
	}
	
	public final void setStyle(int style) throws IllegalArgumentException {
		// Only two styles exist: 0 is raised, 1 is flat with a cut corner.
		if ((style != 1) && (style != 0)) {
			throw new IllegalArgumentException();
		}
		this.style = style;
	}
	
	public final void setText(String text) {
		if (text == null) {
			throw new NullPointerException();
		}
		synchronized (this) {
			this.text = text.trim();
		}
		repaint();
	}
	
	/**
	 * Sets the display that shows the editing text box; without one a tap
	 * is ignored.
	 *
	 * @param display the MIDlet's display
	 */
	public final synchronized void setDisplay(Display display) {
		this.display = display;
	}
	
	public final synchronized void pointerReleased(int x, int y) {
			
		// Without a Display the tap is ignored.
		if (display == null) return;
		
		// The constraints value is passed straight to TextBox; 0 means any text.
		final TextBox box = new TextBox(title, text, maxChars, constraints);
			
		final Command okCommand = new Command("OK", Command.OK, 1);
		final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
			
		box.addCommand(okCommand);
		box.addCommand(cancelCommand);
			
		box.setCommandListener(new CommandListener() {
					
			public final void commandAction(Command cmd, Displayable disp) {
				if (cmd == okCommand) {
					EditableLabel.this.setText(box.getString());
				}
				// Both commands return to the label's screen; only OK stores the edited text.
				EditableLabel.this.
					display.setCurrent(
								EditableLabel.this.getScreen()); 
			}
						
		});
					
		display.setCurrent(box);
		
	}

	public final void pointerPressed(int x, int y) {
		// DO NOTHING...	
	}
	
	protected final synchronized void paint(Graphics g) {
		
		final boolean normal = isShown();
		final Color background;
		
		if (normal) {
			background = this.background;
		} else {
			background = this.disabledBackground;
		}
		
		final int w = getWidth();
		final int h = getHeight();
		
		// Raised look: dark then light rectangles offset by one pixel make a bevel, and the
		// background is drawn last, inset by 2.
		if (style == 0) {
			g.setColor(darkBorder.getRgb());
			g.fillRect(0, 0, w, h);
			g.setColor(lightBorder.getRgb());
			g.fillRect(1, 1, w - 1, h - 1);
			g.setColor(darkBorder.getRgb());
			g.fillRect(3, 3, w - 4, h - 4);
			g.setColor(background.getRgb());
			g.fillRect(2, 2, w - 4, h - 4);
		} else {
			// Flat style with a triangular corner at the top right.
			final int r = 8;
			int x = 0;
			
			g.setColor(lightBorder.getRgb());
			g.drawLine(0, 0, w - (r + 1), 0);
			g.drawLine(0, 1, 0, h - 2);
			
			g.setColor(darkBorder.getRgb());
			g.drawLine(0, h - 1, w - 1, h - 1);
			g.drawLine(w - 1, h - 2, w - 1, r + x);

			g.setColor(background.getRgb());
			g.fillRect(1, 1, w - (r + 1), h - 2);
			g.fillRect(w - r, r + x, r - 1, h - (r + 1));
			g.fillTriangle(w - r, x, w - r, r + x, w, r + x);
		}
		
		if (text != null) {
			// Text is vertically centred, one pixel high, clipped to w - 6.
			font.drawString(g, text, 4, 
						h / 2 - font.getHeight() / 2 - 1, w - 6);
		}

	}
	
}
