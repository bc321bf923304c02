package com.vallazo.ui.widgets;

import com.vallazo.ui.BitmapFont;
import com.vallazo.ui.Color;
import com.vallazo.ui.PointerListener;
import com.vallazo.ui.SwitchListener;
import com.vallazo.ui.Widget;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.ui.border.FontFamily;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * The ScrollableTextBox class displays wrapped text that can be scrolled
 * line by line, with a scroll bar at its right edge.  When editing is
 * enabled, the text can be changed in a TextBox.
 */
public final class ScrollableTextBox extends Widget implements PointerListener {

	private static final Color defaultBackground = Color.lightBlue;
	
	private static final Color focusBackground = Color.yellow;
	
	private static final Color outlineColor = 
		new Color("boxnormal", 0x422BA2);
	
	private static final Color lightColor = 
		new Color("boxlight", 0xB380E6);
	
	private static final Color darkColor = 
		new Color("boxdark", 0x281465);
	
	private static final Color areaDarkColor = 
		new Color("boxareadark", 0x424256);

	private final Color backgroundColor;
	
	private final BitmapFont font;
	
	private String text;
	
	private Vector lines = new Vector();
	
	private volatile int topLine;
	
	private volatile int visibleLineCount;
	
	private int innerWidth;
	
	private int innerHeight;
	
	// Indicates whether or not the content of this ScrollableTextBox
	// can be edited by the user...
	private volatile boolean editable;
	
	// Indicates whether this component uses the highlight background
	// while it is shown.
	private volatile boolean highlighted;
	
	// Indicates the maximum number of characters allowed in the
	// editing TextBox.
	private volatile int maxLength;
	
	// Indicates the title that will be assigned to the 
	// TextBox editable component.
	private String title;
	
	// The current display... only required if the ability to
	// edit this field is enabled...
	private Display display;

	private SwitchListener scrollBar;
	
	public ScrollableTextBox() throws IOException {
		topLine = 0;
		editable = false;
		highlighted = true;
		maxLength = 2000;
		title = "";
		font = BitmapFont.getFont(FontFamily.odarim, 14);
		backgroundColor = defaultBackground;
		initialize();
	}

	private final void initialize() {
		setPointerListener(this);
		setVisible(true);		
	}
	
	private final void updateLayout() {
		innerWidth = getWidth() - 20;
		innerHeight = getHeight() - 14;
		// Inner area is the widget less 20 pixels across (border plus scroll bar track) and 14
		// down.
		visibleLineCount = font.linesForHeight(innerHeight);
		// Perform a setText() here to set the new layout of the 
		// text across the screen.
		if (text != null) {
			// Re-wrapping against the new innerWidth also resets topLine to 0.
			setText(text);
		}
	}
	
	public final synchronized void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		updateLayout();
	}
	
	public final synchronized void setSize(int w, int h) {
		super.setSize(w, h);
		updateLayout();
	}
	
	public final void setText(String text) {
		if (text == null) {
			throw new NullPointerException();
		}
		synchronized (this) {
			this.text = text.trim();
			// Wraps the trimmed text, so the lines match the text that is stored and edited.
			this.lines = font.wrapText(this.text, innerWidth);
			this.topLine = 0;
			this.updateScrollBar();
		}
		repaint();
	}
	
	public final void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	public final void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	/**
	 * Sets the display that shows the editing text box; editing needs one.
	 *
	 * @param display the MIDlet's display
	 */
	public final synchronized void setDisplay(Display display) {
		this.display = display;
	}
	
	public final void pointerReleased(int keyCode, int gameAction) {
		handleKey(keyCode, gameAction);
	}
	
	public final void pointerPressed(int keyCode, int gameAction) {
		handleKey(keyCode, gameAction);
	}
	
	private final synchronized void handleKey(int keyCode, int gameAction) {
		
		// Only the game action counts; the key code is ignored.
		if (gameAction == Canvas.FIRE) {
			if ((!editable) || (display == null)) {
				return;
			}
			// The editor opens only when editable and a Display has been set; otherwise fire does
			// nothing.
			final TextBox box = new TextBox(title, text, maxLength, 0);
			
			final Command okCommand = new Command("OK", Command.OK, 1);
			final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
			
			box.addCommand(okCommand);
			box.addCommand(cancelCommand);
			
			box.setCommandListener(new CommandListener() {
					
				public final void commandAction(Command cmd, Displayable disp) {
					if (cmd == okCommand) {
						ScrollableTextBox.this.setText(box.getString());
					}
					// Both OK and Cancel return to the widget's screen; only OK replaces the text.
					ScrollableTextBox.this.
						display.setCurrent(
									ScrollableTextBox.this.getScreen()); 
				}
						
			});
					
			display.setCurrent(box);

			return;
		}
		
		if (gameAction == Canvas.UP) {
			if (topLine > 0) {
				--topLine;
				updateScrollBar();
				repaint();
			}
			return;
		}
		
		if (gameAction == Canvas.DOWN) {
			// Stops once the last line is visible, so topLine stays within
			// 0..lines.size()-visibleLineCount.
			if (topLine < (lines.size() - visibleLineCount)) {
				++topLine;
				updateScrollBar();
				repaint();
			}
			return;
		}
		
	}
	
	protected final void setScreen(WidgetScreen screen) {
		super.setScreen(screen);
		synchronized (this) {
			// The screen acts as the scroll indicator only if it implements SwitchListener.
			if (screen instanceof SwitchListener) {
				scrollBar = (SwitchListener) screen;
			} else {
				scrollBar = null;
			}
		}
	}

	protected final void onHide() {
		super.onHide();
		synchronized (this) {
			if (scrollBar != null) {
				scrollBar.onSwitchOff(false);
				scrollBar.onSwitchOn(false);
			}
		}
	}

	protected final void onShow() {
		super.onShow();
		updateScrollBar();
	}
		
	private final synchronized void updateScrollBar() {
		if (scrollBar != null) {
			// Both arrows are switched off when all lines fit; otherwise up is lit unless at the
			// top and down is lit unless at the bottom.
			if (lines.size() <= visibleLineCount) {
				scrollBar.onSwitchOff(false);
				scrollBar.onSwitchOn(false);
			} else {
				if (topLine == 0) scrollBar.onSwitchOff(false);
					else scrollBar.onSwitchOff(true);
				if (topLine == (lines.size() - visibleLineCount)) {
					scrollBar.onSwitchOn(false);
				} else {
					scrollBar.onSwitchOn(true);
				}
			}
		}
	}
		
	protected final synchronized void paint(Graphics g) {
		final Color background;
		if ((isShown()) && (highlighted)) {
			background = focusBackground;
		} else {
			background = backgroundColor;
		}
		paintBorder(g);
		g.setColor(background.getRgb());
		g.fillRect(6, 6, innerWidth + 2, innerHeight + 2);
		if (text != null) {
			font.drawLines(g, lines, topLine, 7, 7, innerWidth, innerHeight);
		}
		// Paint the slider for the scroll bar, sized by the share of
		// lines that is visible.
		int sbh = getHeight() - 12;
		int r = 100;
		int il = lines.size() * r;
		// Slider height is the visible share of lines, scaled by 100 to keep integer precision: 30
		// lines with 10 visible gives vps 300, so a 100-pixel track yields a 33-pixel slider. vps
		// is raised to 1 to avoid dividing by zero.
		int vps = il / visibleLineCount;
		if (vps == 0) vps++;
		sbh = (sbh * r) / vps;
		// The slider is kept between 3 pixels and the full track height.
		if (sbh < 3) sbh = 3;
		if (sbh > (getHeight() - 12)) sbh = getHeight() - 12;
		int sby = 0;
		int lc = lines.size();
		if (lc != 0) {
			sby = ((getHeight() - 12) * topLine) / 
								lc;
		}
		// At the last scroll position, or when rounding would overrun, the slider is pinned to the
		// bottom of the track.
		if (((sbh + sby) > (getHeight() - 12)) ||
						(topLine == (lines.size() - visibleLineCount))) {
			sby = (getHeight() - 12) - sbh;
		}
		// Paint the outer slider selector.
		g.setColor(Color.white.getRgb());
		g.fillRect(getWidth() - 10, 6 + sby, 4, sbh);		
	}
	
	private final void paintBorder(Graphics g) {
		
		final int w = getWidth();
		final int h = getHeight();

		g.setColor(darkColor.getRgb());
		g.drawLine(0, 0, w - 1, 0);
		g.drawLine(0, 1, 0, h - 1);
		g.drawLine(3, h - 3, w - 4, h - 3);
		g.drawLine(2, h - 2, w - 3, h - 2);
		g.drawLine(w - 3, 3, w - 3, h - 4);
		g.drawLine(w - 2, 2, w - 2, h - 3);
		g.drawLine(4, 4, w - 4, 4);
		g.drawLine(4, 5, 4, h - 4);
		
		g.setColor(lightColor.getRgb());
		g.drawLine(2, 1, w - 3, 1);
		g.drawLine(3, 2, w - 4, 2);
		g.drawLine(1, 2, 1, h - 3);
		g.drawLine(2, 3, 2, h - 4);
		g.drawLine(w - 5, 5, w - 5, h - 6);
		g.drawLine(5, h - 5, w - 6, h - 5);
		
		g.setColor(0xFFFFFF);
		g.drawLine(1, 1, 1, 1);
		g.drawLine(2, 2, 2, 2);
		g.drawLine(w - 5, h - 5, w - 5, h - 5);
		g.drawLine(5, 5, w - 13, 5);
		g.drawLine(5, 6, 5, h - 7);
		
		g.setColor(0xCDBDFF);
		g.drawLine(1, h - 1, w - 1, h - 1);
		g.drawLine(w - 1, 1, w - 1, h - 2);
		
		g.setColor(areaDarkColor.getRgb());
		g.drawLine(5, h - 6, w - 12, h - 6);
		g.drawLine(w - 12, 5, w - 12, h - 7);

		g.setColor(0x000000);
		g.drawLine(w - 2, h - 2, w - 2, h - 2);
		g.drawLine(w - 3, h - 3, w - 3, h - 3);
		
		// Paint the outline.
		g.setColor(outlineColor.getRgb());
		g.drawRect(3, 3, w - 7, h - 7);

		g.drawLine(w - 2, 1, w - 2, 1);
		g.drawLine(w - 3, 2, w - 3, 2);
		g.drawLine(1, h - 2, 1, h - 2);
		g.drawLine(2, h - 3, 2, h - 3);
		
		// Paint the scroll bar track.
		g.fillRect(w - 11, 5, 6, h - 10);		
		
	}
	
}
