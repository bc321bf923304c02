package com.vallazo.ui.widgets;

import com.vallazo.ui.BitmapFont;
import com.vallazo.ui.Color;
import com.vallazo.ui.PointerListener;
import com.vallazo.ui.SwitchListener;
import com.vallazo.ui.UiIOException;
import com.vallazo.ui.Widget;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.ui.border.FontFamily;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drop-down selector: key events on the field move the selection and open a DropDownPopup
 * overlay listing up to three items around the selected one.
 */
public final class ChoiceField extends Widget implements PointerListener
{
	private final BitmapFont font;
	private final Color normalColor;
	
	private static final Color DARK_BORDER = new Color("borderdark", 0x333333);
	private static final Color LIGHT_BORDER = new Color("borderlight", 0xFFFFFF);
	private static final Color DEFAULT_COLOR = Color.yellow;
	
	private SwitchListener arrowControl;
	
	private final Vector items;
	private volatile int selectedIndex = 0;
	
	private static Image arrowImage;

	private final class DropDownPopup extends Widget implements PointerListener
	{
		private BitmapFont font;
		
		private final Color selectedColor;
		
		private final int popupWidth;
		private final int popupHeight;
		private final int itemWidth;
		private final int itemHeight;
		private final int visibleCount;
		
		private volatile boolean blinkOn;
		private volatile boolean animating;
		
		private final ChoiceField owner;
		
		/**
		 * Creates an instance of this class
		 * 
		 */
		public DropDownPopup()
		{
			//save the owner
			this.owner = ChoiceField.this;
			
			//init variables
			this.selectedColor = new Color("selected_color", 0x7656D3);
			this.blinkOn = true;
			this.animating = false;
			
			//set listener
			setPointerListener(this);
			
			//create inverted font
			try
			{
				this.font = BitmapFont.getFont(
						ChoiceField.this.font.getFace(),
						ChoiceField.this.font.getSize(),
						Color.white);
			}
			catch (UiIOException e)
			{
				// Falls back to the field's own font, so the selected row is drawn in the normal
				// text colour.
				this.font = ChoiceField.this.font;
			}
			
			//calc number of visible items
			this.visibleCount = (items.size() < 3 ? items.size() : 3);
			
			//calc item size
			this.itemWidth = ChoiceField.this.getWidth() - (arrowImage.getWidth() + 8);
			this.itemHeight = ChoiceField.this.font.getHeight() + 4;
			
			//calc popup size
			this.popupWidth = itemWidth + 9;
			// Three rows, 2 pixels of outer border and 4 of inner padding; with itemHeight 18 that
			// is 18 * 3 + 6 = 60.
			this.popupHeight = (itemHeight * visibleCount) + 2 + 4;
			
			//calc x
			int x = ChoiceField.this.getX() + arrowImage.getWidth() + 4 + 2;
			// If the popup would run off the right edge of the screen, shift it left by the
			// overflow so it still fits.
			int overdrawRight = (x + popupWidth) - ChoiceField.this.getScreen().getWidth();
			x -= (overdrawRight > 0 ? overdrawRight : 0);
			
			//calc y
			int y = ChoiceField.this.getY() + ChoiceField.this.getHeight() / 2 - ((visibleCount / 2 * itemHeight) + 1 + 2 + itemHeight / 2) - 1;
			y = (y < 0 ? 0 : y);
			int overdrawBottom = y + popupHeight - ChoiceField.this.getScreen().getHeight();
			y -= (overdrawBottom > 0 ? overdrawBottom : 0);
			
			setBounds(x, y, popupWidth, popupHeight);
		}
		
		/**
		 * Handles a key event: up and down move the selection, fire or the
		 * soft key with code -6 closes the popup
		 * 
		 * @param keyCode	the key code
		 * @param gameAction	the game action of the key
		 */
		public synchronized void pointerReleased(int keyCode, int gameAction)
		{
			if (animating)
			{
				return;
			}
			
			// The selection is changed in the owner's shared field, so the field shows the new
			// item once the popup closes.
			if (gameAction == Canvas.UP && selectedIndex > 0)
			{
				selectedIndex--;
				updateArrows();
				repaint();
				return;
			}
			else if (gameAction == Canvas.DOWN && selectedIndex < items.size() - 1)
			{
				selectedIndex++;
				updateArrows();
				repaint();
				return;
			}
			else if (gameAction != Canvas.FIRE && keyCode != -6) //-6 is action
			{
				return;
			}

			// Set before the thread starts so further key presses are ignored while the close
			// blink runs.
			animating = true;
			
			//animate close
			new Thread() {public final void run()
			{
				long time = System.currentTimeMillis();
				
				//do loop
				for (int k = 0; k < 6; k++)
				{
					blinkOn = !blinkOn;
					repaint();
					serviceRepaints();
					
					// Each step is timed from the start of the animation rather than the previous
					// frame, so the six 70 ms steps take about 420 ms even when a repaint is slow.
					long sleep = 70 - (System.currentTimeMillis() - (time + (k * 70)));
					if (sleep > 0)
					{
						try
						{
							Thread.sleep(sleep);
						}
						catch (InterruptedException e) {}
					}
				}
				
				owner.getScreen().dismissOverlay();
				owner.repaint();
				// Cleared only after the overlay is dismissed, so no key can reach a popup that is
				// already closing.
				animating = false;
			}}.start();
		}
		
		/**
		 * Handles a key event
		 * 
		 * @param keyCode	the key code
		 * @param gameAction	the game action of the key
		 */
		public void pointerPressed(int keyCode, int gameAction)
		{
			//not implemented
		}

		/**
		 * Paints this widget
		 * 
		 * @param g 	the {@link Graphics} context to paint on
		 */
		protected synchronized void paint(Graphics g)
		{
			//calc where to draw
			int i = visibleCount / 2;
			// selectedRow is the visible row holding the selected item; it starts centred (row 1 of
			// 3) and moves with the clamps below.
			int selectedRow = i;
			int firstIndex = owner.selectedIndex - i;

			//clamp to the start of the list
			if (firstIndex < 0)
			{
				// Near the top of the list: e.g. with selection 0, firstIndex is -1, so the
				// selected item moves up to row 0 and the window starts at item 0.
				selectedRow += firstIndex;
				firstIndex = 0;
			}

			//clamp to the end of the list
			int j = owner.items.size() - (firstIndex + visibleCount);
			if (j < 0)
			{
				// Near the end of the list: j is negative by the number of missing rows, so the
				// window moves back and the selected row moves down by the same amount.
				selectedRow -= j;
				firstIndex += j;
			}
			
			//finally draw the zone
			paintItems(blinkOn, g, selectedRow, firstIndex);
		}
		
		/**
		 * Paints the drop down list items
		 * 
		 * @param selected		should the selected item be visible?
		 * @param g				the {@link Graphics} context to paint on
		 * @param selectedRow		the index to paint the selected item on
		 * @param firstItem		index of first item to paint
		 */
		private final void paintItems(boolean selected, Graphics g, int selectedRow, int firstItem)
		{
			//paint dropdown background
			g.setColor(Color.black.getRgb());
			g.fillRect(0, 0, popupWidth, popupHeight);
			g.setColor(Color.white.getRgb());
			g.fillRect(1, 1, popupWidth - 5, popupHeight - 2);

			//paint the selected item
			int y = 0;
			y = 3 + (selectedRow * itemHeight);
			// When blinkOn is false the highlighted row is left blank, which gives the blink
			// effect while closing.
			if (selected)
			{
				g.setColor(selectedColor.getRgb());
				g.fillRect(3, y, itemWidth, itemHeight);
				String item = (String)owner.items.elementAt(owner.selectedIndex);
				font.drawString(g, item, 5, y + 2, itemWidth - 4);
			}
			
			//paint all other items
			for (int i = 0; i < visibleCount; i++)
			{
				//skip item if selected
				if (selected && i == selectedRow)
				{
					continue;
				}
				
				//draw item
				y = 5 + i * itemHeight;
				// Valid because the clamping in paint keeps firstItem + visibleCount within the
				// item count.
				String item = (String)owner.items.elementAt(firstItem + i);
				owner.font.drawString(g, item, 5, y, itemWidth - 4);
			}
			
			//draw the scrollbar
			paintScrollbar(g, selectedRow, firstItem);
		}
		
		/**
		 * Draws the scrollbar that indicates how many items are above and below the visible ones
		 * 
		 * @param g 	the {@link Graphics} context to paint on
		 */
		private final void paintScrollbar(Graphics g, int selectedRow, int firstItem)
		{
			//paint thumb bounds
			g.setColor(Color.black.getRgb());
			g.fillRect(popupWidth - 4, 1, 3, popupHeight - 2);
			
			//calculate the thumb height
			int thumbHeight;
			if (visibleCount == owner.items.size())
			{
				thumbHeight = popupHeight - 2;
			}
			else
			{
				// The thumb is sized by the share of items that are visible, with a minimum of 2
				// pixels so it stays visible in long lists.
				thumbHeight = ((popupHeight - 2) * visibleCount) / owner.items.size();
				if (thumbHeight < 2)
				{
					thumbHeight = 2;
				}
			}
			
			//calculate the thumb position
			int thumbPos;
			// At the end of the list the thumb is pinned to the bottom, so rounding in the
			// proportional position cannot leave a gap.
			if (firstItem + visibleCount == owner.items.size())
			{
				thumbPos = (popupHeight - 1) - thumbHeight;
			}
			else
			{
				thumbPos = (1 + (firstItem * (popupHeight - 2)) / owner.items.size());
			}
			
			//draw the thumb
			g.setColor(Color.white.getRgb());
			g.fillRect(popupWidth - 3, thumbPos, 2, thumbHeight);
		}
	}
	
	/**
	 * Creates an instance of this class
	 * 
	 * @param font				the font to use to write text in the {@link ChoiceField}
	 * @param normalColor		the background color of the {@link ChoiceField}
	 * 
	 * @throws NullPointerException		if <code>font</code> or <code>normalColor</code> is
	 * 									<code>null</code>
	 * @throws IOException				if arrow images cannot be loaded
	 */
	public ChoiceField(BitmapFont font, Color normalColor) throws IOException
	{
		//check args
		if (font == null || normalColor == null)
		{
			throw new NullPointerException();
		}
		
		//save variables
		this.font = font;
		this.normalColor = normalColor;
		
		//init item list 
		this.items = new Vector();
		
		//load static arrow image if neccessary
		synchronized (getClass())
		{
			// The arrow image is shared by all instances and loaded once; locking the class keeps
			// two constructors from both loading it.
			if (arrowImage == null)
			{
				arrowImage = Image.createImage("/images/choicefield/choicearrows.png");
			}
		}
		
		//set default properties
		setPointerListener(this);
		setVisible(true);
	}
	
	/**
	 * Creates an instance of this class using the default font
	 * 
	 * @param normalColor		the background color of the {@link ChoiceField}
	 * 
	 * @throws IOException				if arrow images cannot be loaded
	 */
	public ChoiceField(Color normalColor) throws IOException
	{
		this(BitmapFont.getFont(FontFamily.odarim, 14), normalColor);
	}
	
	/**
	 * Creates an instance of this class using all default properties
	 * 	
	 * @throws IOException				if arrow images cannot be loaded
	 */
	public ChoiceField() throws IOException
	{
		this(BitmapFont.getFont(FontFamily.odarim, 14), Color.blue);
	}
	
	/**
	 * Adds an item to the list of items in this {@link ChoiceField}
	 * 
	 * @param item		item to add to the {@link ChoiceField}
	 * @throws NullPointerException	if <code>item</code> is <code>null</code>
	 */
	public final void addItem(String item)
	{
		//check args
		if (item == null)
		{
			throw new NullPointerException();
		}
		
		//add item and return
		items.addElement(item);
		// Every addition resets the selection to the first item.
		selectedIndex = 0;
	}
	
	/**
	 * Gets the index of the item that is currently selected
	 * 
	 * @return			the currently selected index
	 */
	public final synchronized int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	/**
	 * Selects the item at a given index in this {@link ChoiceField}
	 * 
	 * @param index			the index of the item to select
	 * @throws IndexOutOfBoundsException	if <code>index</code> is not a valid index for an item
	 * 										in the {@link Vector}
	 */
	public final synchronized void setSelectedIndex(int index)
	{
		//check that index is acceptable
		if (index < 0 || index > items.size() - 1)
		{
			throw new IndexOutOfBoundsException();
		}
		
		//set index
		this.selectedIndex = index;
		repaint();
	}
	
	/**
	 * Gets the item that is currently selected
	 * 
	 * @return			the item that is currently selected
	 */
	public final String getSelectedItem()
	{
		// Throws if the list is empty, because selectedIndex is then 0.
		return (String)this.items.elementAt(selectedIndex);
	}
	
	/**
	 * Sets the item that is currently selected
	 * 
	 * @param item			the item to select in this {@link ChoiceField}
	 * 
	 * @throws NullPointerException			if <code>item</code> is <code>null</code>
	 * @throws IllegalArgumentException		if <code>item</code> is not in the list of items in
	 * 										this {@link ChoiceField}
	 */
	public final synchronized void setSelectedItem(String item)
	{
		//check args
		if (item == null)
		{
			throw new NullPointerException();
		}
		
		//get the index of the item
		int index = items.indexOf(item);
		if (index != -1)
		{
			this.selectedIndex = index;
			repaint();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Handles a key event: up and down move the selection and open the popup,
	 * fire opens the popup
	 * 
	 * @param keyCode	the key code
	 * @param gameAction	the game action of the key
	 */
	public final synchronized void pointerReleased(int keyCode, int gameAction)
	{
		//if this is for scrolling
		if (gameAction == Canvas.UP && selectedIndex > 0)
		{
			selectedIndex--;
			updateArrows();
			// The first step up or down both moves the selection and opens the popup; at either
			// end of the list the same keys only open it.
			showPopup();
			return;
		}
		else if (gameAction == Canvas.DOWN && selectedIndex < items.size() - 1)
		{
			selectedIndex++;
			updateArrows();
			showPopup();
			return;
		}
		else if ((gameAction == Canvas.FIRE || gameAction == Canvas.DOWN || gameAction == Canvas.UP) && !items.isEmpty()) //fire, up and down are for popup, which needs an item
		{
			showPopup();
		}
	}
	
	/**
	 * Reveals the popup list
	 */
	private final void showPopup()
	{
		DropDownPopup popup = new DropDownPopup();
		getScreen().showOverlay(popup);
	}
	
	/**
	 * Handles a key event
	 * 
	 * @param keyCode	the key code
	 * @param gameAction	the game action of the key
	 */
	public final void pointerPressed(int keyCode, int gameAction)
	{
		//not implemented
	}
	
	/**
	 * Convenience method for updating the arrows
	 */
	private final synchronized void updateArrows()
	{
		// The arrows are shown only through a screen that implements SwitchListener; Off means the
		// up arrow and On the down arrow, each on when a move that way is possible.
		if (arrowControl != null)
		{
			//if there is more than one item in the list
			if (items.size() > 1)
			{
				//if the first item is selected
				if (selectedIndex == 0)
				{
					arrowControl.onSwitchOff(false);
				}
				else
				{
					arrowControl.onSwitchOff(true);
				}
				
				//if the last item is selected
				if (selectedIndex == items.size() - 1)
				{
					arrowControl.onSwitchOn(false);
				}
				else
				{
					arrowControl.onSwitchOn(true);
				}
			}
			
			//if there is at most one item, neither arrow is on
			else
			{
				arrowControl.onSwitchOff(false);
				arrowControl.onSwitchOn(false);
			}
		}
	}
	
	/**
	 * Called when the {@link Widget} or one of its ancestors is hidden
	 */
	protected final void onHide()
	{
		super.onHide();
		
		//turn both arrows off
		synchronized (this)
		{
			if (arrowControl != null)
			{
				arrowControl.onSwitchOff(false);
				arrowControl.onSwitchOn(false);
			}
		}
	}
	
	/**
	 * Called when the {@link Widget} or its parent comes into view
	 */
	protected final void onShow()
	{
		super.onShow();
		updateArrows();
	}
	
	/**
	 * Sets the {@link WidgetScreen} that this {@link Widget} belongs to
	 * 
	 * @param screen		the screen that this {@link Widget} belongs to
	 * 						or <code>null</code> to remove this association
	 */
	protected final synchronized void setScreen(WidgetScreen screen)
	{
		super.setScreen(screen);
		
		// A screen that takes no arrow updates clears a listener set earlier.
		if (screen instanceof SwitchListener)
		{
			arrowControl = (SwitchListener)screen;
		}
		else
		{
			arrowControl = null;
		}
	}
	
	/**
	 * Paints this widget
	 * 
	 * @param g 	the {@link Graphics} context to paint on
	 */
	protected final void paint(Graphics g)
	{
		Color color;
		
		//pick color
		if (isShown())
		{
			color = DEFAULT_COLOR;
		}
		else
		{
			color = normalColor;
		}
		
		int x = 0;
		int y = 0;
		int width = getWidth();
		int height = getHeight();

		//draw 3d border
		g.setColor(DARK_BORDER.getRgb());
		g.fillRect(x, y, width, height);
		g.setColor(LIGHT_BORDER.getRgb());
		// The light and dark fills are offset by one pixel each to give a raised border.
		g.fillRect(x + 1, y + 1, width - 1, height - 1);
		g.setColor(DARK_BORDER.getRgb());
		g.fillRect(x + 3, y + 3, width - 4, height - 4);
		g.setColor(color.getRgb());
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		
		//draw arrows
		g.drawImage(arrowImage, x + 4, y + (height / 2) - (arrowImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
		
		//draw item text
		if (!items.isEmpty())
		{
			int writeX = x + 4 + arrowImage.getWidth() + 4;
			String item = (String)items.elementAt(selectedIndex);
			font.drawString(g, item, writeX, y + (height / 2) - ((font.getHeight() / 2)) - 1, width - (2 + 4));
		}
	}
}
