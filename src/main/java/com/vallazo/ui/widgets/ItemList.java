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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget that lists a number of items. Each item has a String associated with it, which is the
 * string representation of the item.
 */
public final class ItemList extends Widget implements PointerListener {
  private static final Color rulerNormal = new Color("rulernormal", 0xe888a7);
  private static final Color rulerLight = new Color("rulerlight", 0xffbbff);
  private static final Color rulerDark = new Color("rulerdark", 0x5f005f);
  
  private static final Color selectorNormal = new Color("selectornormal", 0x422ba2);
  private static final Color selectorLight = new Color("selectorlight", 0x9c6ce3);
  private static final Color selectorDark = new Color("selectordark", 0x220053);
  
  private static final Color borderDark = new Color("borderdark", 0x333333);
  private static final Color borderLight = new Color("borderlight", 0xffffff);
  
  private final int rowHeight;
  private final Color rowLight, rowDark;
  private final BitmapFont font;  
  private SwitchListener arrows;
  private EditableLabel counter;
    
  private String emptyText = "list empty";
  private TextReceiver selectionListener;
    
  private final Vector items;
  private volatile int selectedIndex = 0;
  private volatile int baseIndex, total;
  
  /**
   * Creates a new ItemList. This delegates to
   * {@link #ItemList(Color, Color, TextReceiver)} with {@code rowLight, rowDark} being a light and
   * a darker shade, and {@code selectionListener} being null.
   */
  public ItemList() throws IOException {
    this(new Color("lightlist", 0xe0d5ff), new Color("darklist", 0xb197ff), null);
  }
  
  /**
   * Creates a new ItemList.
   * @param rowLight the color of the light-colored rows. Used to alternate color rows for easier
   * viewing.
   * @param rowDark the color of the darker-colored rows.
   * @param selectionListener used when the user selects an item in the list.
   * @throws NullPointerException if either {@code rowLight} or {@code rowDark} are null.
   */
  public ItemList(Color rowLight, Color rowDark, TextReceiver selectionListener)
    throws IOException {
    if(rowLight == null || rowDark == null) throw new NullPointerException();
    this.rowLight = rowLight;
    this.rowDark = rowDark;
    this.selectionListener = selectionListener;
    this.items = new Vector(10);
    this.font = BitmapFont.getFont(FontFamily.odarim, 14);
    // Row height is the font's height plus 12 pixels of padding, e.g. a font height of 14 gives
    // 26-pixel rows.
    this.rowHeight = font.getHeight() + 12;
    setPointerListener(this);
    setVisible(true);
  }
    
  public final synchronized void setSelectionListener(TextReceiver listener) {
    this.selectionListener = listener;
  }
  
  /**
   * Adds an item to the end of this list.
   * @param itemText the item text
   * @param image an optional image for this item.
   */
  public final void addItem(String itemText, Image image) {
    items.addElement(new ItemEntry(itemText, image));
  }
  
  /**
   * Selects the first index.
   */
  public final void selectFirst() {
    selectedIndex = 0;
    notifyCounter();
    // Arrow indicators are only refreshed while shown, because onHide switches both arrows off.
    if(isShown()) updateArrows();
    repaint();
  }
  
  /**
   * Clears this list of all items.
   */
  public final void clear() {
    items.removeAllElements();
    // The selection goes back to the first item, so later addItem calls never leave it past the end.
    selectedIndex = 0;
    if(isShown()) updateArrows();
    repaint();
    notifyCounter();
  }
  
  /**
   * Returns the text of the currently selected index.
   */
  public final String getSelectedText() {
    // The list must not be empty and the index must be in range, otherwise Vector.elementAt
    // throws.
    return items.elementAt(selectedIndex).toString();
  }
    
  /**
   * Returns the current selected index.
   */
  public final int getSelectedIndex() {
    return selectedIndex;
  }
  
  /**
   * Returns the total selected index.
   */
  public final int getPosition() {
    // baseIndex offsets the local selection to give a position in a larger set, e.g. base 20 and
    // selection 3 give 23.
    return baseIndex + selectedIndex;
  }
  
  public final synchronized void pointerReleased(int keyCode, int gameAction) {
    handleKey(keyCode, gameAction);
  }
  
  public final void pointerPressed(int keyCode, int gameAction) {
    handleKey(keyCode, gameAction);
  }
  
  /**
   * A select action returns early without moving the selection or touching arrows, counter or
   * repaint.
   */
  private final synchronized void handleKey(int keyCode, int gameAction) {
    // key code -23 (soft key) or FIRE selects the current item
    if((keyCode == -23 || gameAction == Canvas.FIRE)
      && selectionListener != null) {
      // An empty list has nothing to select.
      if(!items.isEmpty()) selectionListener.setText(getSelectedText());
      return;
    }
    
    if(gameAction == Canvas.UP) {
      if(selectedIndex > 0) {
        --selectedIndex;
      } else return;
    }
    else if(gameAction == Canvas.DOWN) {
      // Down stops at the last item, and on an empty list size()-1 is -1, so nothing moves.
      if(selectedIndex < items.size() - 1) {
        ++selectedIndex;
      } else return;
    } else return;
    // Reached only when the selection actually moved; edge presses return before any redraw.
    updateArrows();
    repaint();
    notifyCounter();
  }
  
  private final int getItemWidth() {
    return getWidth() - 10;
  }

  /**
   * onSwitchOff tracks whether there is something above the selection and onSwitchOn whether there
   * is something below. With one item or none, both are off.
   */
  private final synchronized void updateArrows() {
    if(arrows == null) return;
    if(items.size() > 1) {
      if(selectedIndex == 0) {
        arrows.onSwitchOff(false);
      } else {
        arrows.onSwitchOff(true);
      }
      if(selectedIndex == items.size() - 1) {
        arrows.onSwitchOn(false);
      } else {
        arrows.onSwitchOn(true);
      }
    } else {
      arrows.onSwitchOff(false);
      arrows.onSwitchOn(false);
    }
  }
  
  private final void notifyCounter() {
    if(counter == null) return;
    // The counter shows position over total, e.g. "23/40".
    counter.setText(getPosition() + "/" + total);
  }
  
  protected final synchronized void setScreen(WidgetScreen screen) {
    super.setScreen(screen);
    // Only a screen that implements SwitchListener receives arrow updates; otherwise arrows is
    // null and updates are skipped.
    if(screen instanceof SwitchListener)
      arrows = (SwitchListener)screen;
    else arrows = null;
  }
  
  protected final void onHide() {
    super.onHide();
    synchronized(this) {
      // Hiding always turns both arrows off so a hidden list leaves no stale indicators.
      if(arrows != null) {
        arrows.onSwitchOff(false);
        arrows.onSwitchOn(false);
      }
    }
  }
  
  protected final void onShow() {
    super.onShow();
    updateArrows();
  }
  
  /**
   * Draws this list.
   */
  protected final void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    // Painting holds the lock so the selection cannot change between placing the items and placing
    // the frame.
    synchronized(this) {
      g.setColor(Color.darkBlue.getRgb());
      g.fillRect(4, 9, getItemWidth() + 2, h - 9);
      drawRuler(g, 0, 0);
      drawRuler(g, 0, h - 9);
      
      if(!items.isEmpty()) {
        g.setClip(4, 4, w - 8, h - 8);
        // The selected row is kept vertically centred. For example, with h=100 and rowHeight=26,
        // pos=37 and the item block starts 37-2-26*selectedIndex, so the selected row lands at
        // pos-1, just inside the frame drawn at pos-2.
        int pos = h / 2 - rowHeight / 2;
        drawItems(g, 4, pos - selectedIndex*rowHeight - 2);
      
        // The clip is reset before the frame so it can overlap the 4-pixel inset used for the
        // items.
        g.setClip(0, 0, w, h);
        drawFrame(g, 0, pos - 2);
      } else {
        drawEmptyBox(g);
      }
    }
  }
  
  /**
   * Draws the selection frame.
   */
  private final void drawFrame(Graphics g, int x, int y) {
    int w = getWidth();
    
    //the base normal rectangle structure
    g.setColor(selectorNormal.getRgb());
    // The frame is 4 pixels wider than a row vertically, rowHeight+4 in total, giving a 2-pixel
    // normal band with light top-left and dark bottom-right edges for a bevelled look.
    g.fillRect(x + 1, y + 1, w - 2, 2);
    g.fillRect(x + 1, y + rowHeight + 1, w - 2, 2);
    g.fillRect(x + 1, y + 3, 2, rowHeight - 2);
    g.fillRect(x + w - 3, y + 3, 2, rowHeight - 2);
    
    g.setColor(selectorLight.getRgb());
    g.drawLine(x + 1, y, x + w - 1, y);
    g.drawLine(x, y + 1, x, y + rowHeight + 3);
    g.drawLine(x + 4, y + rowHeight, x + w - 5, y + rowHeight);
    g.drawLine(x + w - 4, y + 4, x + w - 4, y + rowHeight - 1);
        
    g.setColor(selectorDark.getRgb());
    g.drawLine(x + 4, y + 3, x + w - 4, y + 3);
    g.drawLine(x + 3, y + 4, x + 3, y + rowHeight);
    g.drawLine(x + 1, y + rowHeight + 3, x + w - 2, y + rowHeight + 3);
    g.drawLine(x + w - 1, y + 1, x + w - 1, y + rowHeight + 2);
    
    g.setColor(Color.white.getRgb());
    // Single pixels soften the bevel corners.
    g.drawLine(x + 0, y + 0, x + 0, y + 0);
    g.drawLine(x + w - 4, y + rowHeight, x + w - 4, y + rowHeight);
    g.setColor(Color.black.getRgb());
    g.drawLine(x + w - 1, y + rowHeight + 3, x + w - 1, y + rowHeight + 3);
    g.drawLine(x + 3, y + 3, x + 3, y + 3);
  }
  
  /**
   * Draws the ruler, which is at the top and bottom of the ItemList.
   */
  private final void drawRuler(Graphics g, int x, int y) {
    int w = getWidth();
    
    g.setColor(rulerNormal.getRgb());
    // The ruler is 9 pixels tall, y to y+8, which is why paint places the bottom one at h-9 and
    // the background starts at 9.
    g.fillRect(x + 1, y + 1, w - 2, 7);
    
    g.setColor(Color.black.getRgb());
    g.fillRect(x + 3, y + 3, w - 6, 3);
    
    g.setColor(rulerLight.getRgb());
    g.drawLine(x + 1, y, x + w - 1, y);
    g.drawLine(x, y + 1, x, y + 8);
        
    g.setColor(rulerDark.getRgb());
    g.drawLine(x + 1, y + 8, x + w - 2, y + 8);
    g.drawLine(x + w - 1, y + 1, x + w - 1, y + 7);
    
    g.setColor(Color.white.getRgb());
    g.drawLine(x + 0, y + 0, x + 0, y + 0);
    g.setColor(Color.black.getRgb());
    g.drawLine(x + w - 1, y + 8, x + w - 1, y + 8);
  }
  
  private final void drawEmptyBox(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    int boxw = w - 5;
    int boxh = h/2;
    int x = w/2 - boxw/2, y = h/2 - boxh/2;
    
    g.setColor(borderDark.getRgb());
    g.fillRect(x, y, boxw, boxh);
    g.setColor(borderLight.getRgb());
    // The rectangles are layered so each later fill leaves a 1-pixel edge of the earlier colour,
    // forming a bevelled border.
    g.fillRect(x + 1, y + 1, boxw - 1, boxh - 1);
    g.setColor(borderDark.getRgb());
    g.fillRect(x + 3, y + 3, boxw - 4, boxh - 4);
    g.setColor(rowDark.getRgb());
    
    g.fillRect(x + 2, y + 2, boxw - 4, boxh - 4);
    
    if(emptyText != null) {
      int width = boxw - 10;
      int textHeight;
      if((textHeight = font.heightOfLines(font.wrapText(emptyText, width).size()))
        > boxh) textHeight = boxh;
      font.drawWrappedString(g, emptyText, getWidth()/2 - width/2, h/2 - textHeight/2, width, boxh);
    }
  }
  
  private final void drawItems(Graphics g, int x, int y) {
    if(items.isEmpty()) return;
    int width = getItemWidth() + 2;
    // The outline covers all rows plus 1 pixel of border on each side, even though most rows may
    // lie outside the clip.
    int height = rowHeight*items.size() + 2;
    
    g.setColor(Color.black.getRgb());
    g.drawRect(x, y, width - 1, height - 1);

    final int clipy = g.getClipY();
    final int bottom = clipy + g.getClipHeight();
    for(int i = 0; i < items.size(); ++i) {
      // Rows start at or past the clip bottom, so no later row can be visible.
      if(y + i * rowHeight + 1 >= bottom) break;
      // Rows wholly above the clip are skipped without drawing.
      if(y + i*rowHeight + 1 + rowHeight < clipy) continue;
      drawItem(g, i, x + 1, y + i * rowHeight + 1);
    }
  }
    
  /**
   * Draws a single item.
   * @param index the index of the item.
   */
  private final void drawItem(Graphics g, int index, int x, int y) {
    ItemEntry item = (ItemEntry)items.elementAt(index);
    Image image = item.getImage();
    String text = item.toString();
    // Even rows use the light colour and odd rows the dark one, to alternate the stripes.
    final Color color = index % 2 == 0 ? rowLight : rowDark;
    
    g.setColor(color.getRgb());
    g.fillRect(x, y, getItemWidth(), rowHeight);
    
    if(image != null) {
      g.drawImage(image, x + 3, y + rowHeight/2 - image.getHeight()/2, Graphics.LEFT | Graphics.TOP);
      // The text width is reduced by the image width plus its 3-pixel margins on either side.
      int width = getItemWidth() - image.getWidth() - 6;
      
      font.drawString(g, text, x + 6 + image.getWidth(), y + rowHeight/2 - font.getHeight()/2, width);
    } else {
      int width = getItemWidth() - 2;
      font.drawString(g, text, x + 4, y + rowHeight/2 - font.getHeight()/2, width);
    }
  }
  
  private static final class ItemEntry {
    private final String text;
    private final Image image;
    
    ItemEntry(String text, Image image) {
      // Text must not be null, since toString returns it and getSelectedText passes it to the
      // listener.
      if(text == null) throw new NullPointerException();
      this.text = text;
      this.image = image;
    }
    
    public final String toString() {
      return text;
    }
    
    public final Image getImage() {
      return image;
    }
  }
}
