package com.vallazo.ui;

import com.vallazo.ui.border.FontFamily;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from one or more bitmap glyph images, using a per-character width table loaded from the font's
 * resource directory.
 */
public final class BitmapFont {

    /**
     * Cache key identifying a font by face, size and color.
     */
    private static final class FontKey {

        /** The family of the font */
        private final FontFamily face;

        /** The size of the font. */
        private final int size;

        /** The color of the font */
        private final Color color;

        /**
         * Creates a new font key for the face, size and color provided.
         *
         * @param face the font's face (family)
         * @param size the size of the font
         * @param color the front color of the font
         */
        FontKey(final FontFamily face, final int size, final Color color) {

            this.face = face;
            this.size = size;
            this.color = color;
        }

        /** @see Object#equals(Object) */
        public final boolean equals(final Object o) {

            if (o == this) {
                return true;
            }

            if (!(o instanceof FontKey)) {
                return false;
            }

            FontKey k = (FontKey) o;
            // Faces are compared by identity, so the font cache only works if each FontFamily
            // value is a single shared instance.
            if (k.size != size || !k.color.equals(color) || k.face != face) {
                return false;
            }

            return true;
        }

        /**
         * @see Object#hashCode()
         */
        public final int hashCode() {

            int result = 17;
            result = (37 * result) + size;
            result = (37 * result) + color.hashCode();
            result =  (37 * result) + face.hashCode();
            return result;
        }
    }

	/**
     * Get the BitmapFont for the given face, size and color. Caches the created fonts in a HashTable.
     *
     * @param face the font face to use
     * @param size the size of the font
     * @param color the front color of the font
     * @return the bitmap font to be used
     * @throws NullPointerException if face or color is null
     * @throws com.vallazo.ui.UiIOException if the corresponding files couldn't be loaded
     */
    public static synchronized BitmapFont getFont(final FontFamily face, final int size, final Color color)
                                                  throws UiIOException {

        if (face == null || color == null) {
            throw new NullPointerException("face or frontColor is null");
        }

        // See if we've cached the font.
        final FontKey key = new FontKey(face, size, color);
        // Cache lookups run under the class lock, so two callers asking for the same key cannot
        // both build the font.
        BitmapFont b = (BitmapFont) fontCache.get(key);
        if (b != null) {
            return b;
        } else {
            // Create the font.
            b = new BitmapFont(face, size, color);
            // Only fonts that load successfully are cached; a UiIOException leaves the cache
            // unchanged.
            fontCache.put(key,  b);
            return b;
        }
    }

    /**
     * Get the BitmapFont for the given face, size and a default color of black.
     *
     * @param face the font face to use
     * @param size the size of the font
     * @return the bitmap font to be used
     * @throws NullPointerException if face is null
     * @throws com.vallazo.ui.UiIOException if the corresponding files couldn't be loaded
     */
    public static synchronized BitmapFont getFont(final FontFamily face, final int size) throws UiIOException {

        return getFont(face, size, Color.black);
    }

    /**
     * Gets the width that a string would use if it were to be drawn with this font.
     *
     * @param str the string to get the width of
     * @return the width of the string
     */
    public final int measureWidth(final String str) {

        // Each glyph adds its width plus a 1-pixel gap, and starting at -1 drops the gap after the
        // last glyph; e.g. widths 3 and 4 give -1+4+5 = 8.
        int strWidth = -1;
        for (int i = 0; i < str.length(); i++) {
            strWidth += metrics.charWidth(str.charAt(i)) + 1;
        }

        // An empty string gives 0 here, not -1.
        if (strWidth == -1) {
            return 0;
        }

		return strWidth;
	}

    /**
     * Gets the height of a line; in other words, the height of any character with this font.
     *
     * @return the height of a line
     */
    public final int getHeight() {

        return images[0].getHeight();
    }

    /**
     * Gets the height of a given number of lines.
     *
     * @param numRows the number of rows to get the height of
     * @return the height that numRows rows would require if displayed
     */
    public final int heightOfLines(final int numRows) {

        // N rows have N-1 gaps between them; e.g. 3 rows 10 pixels high with a spacing of 2 give
        // 34.
        return (numRows * (images[0].getHeight() + BitmapFont.LINE_SPACING)) - BitmapFont.LINE_SPACING;
    }

    /**
     * Gets the number of lines for a given height.
     *
     * @param height the height to use
     * @return the number of lines that use height pixels of height
     */
    public final int linesForHeight(final int height) {

        // This is the inverse of heightOfLines: one row's spacing is added back before dividing,
        // so a height of exactly N rows gives N.
        return (height + BitmapFont.LINE_SPACING) / (getHeight() + BitmapFont.LINE_SPACING);
	}

    /**
     * Gets the face of the font.
     *
     * @return the font's face
     */
    public final FontFamily getFace() {

        return face;
    }

    /**
     * Gets the size of the font.
     *
     * @return the font size
     */
    public final int getSize() {

        return size;
    }

    /**
     * Renders the given string to the graphics object with the bitmap font's characters and spacing.
     *
     * @param g the graphics object to draw the font to
     * @param str the string containing the characters to be drawn
     * @param xPos the top-left x-position at which to place the text
     * @param yPos the top-left y-position at which to place the text
     * @param maxWidth the maximum number of pixels wide to show the text
     * @throws NullPointerException if g or str is null
     */
    public final void drawString(final Graphics g, final String str, final int xPos, final int yPos,
                                 final int maxWidth) {
        if (g == null || str == null) {
            throw new NullPointerException();
        }

        int strWidth = measureWidth(str);
        int strHeight = images[0].getHeight();

        // Zero width means nothing would be drawn; returning early also skips the clip save and
        // restore.
        if (strWidth == 0 || maxWidth == 0) {
            return;
        }

        // Limit the drawn width to maxWidth.
        if (strWidth > maxWidth) {
            strWidth = maxWidth;
        }

        // Remember the clip so it can be restored after each character.
        int origClipX = g.getClipX(), origClipY = g.getClipY(), origClipWidth = g.getClipWidth(),
            origClipHeight = g.getClipHeight();
        int drawWidth = 0;

        for (int ch = 0; ch < str.length(); ch++) {
			
			// Get the image, its actual width, and what its offset from the top-left should be.
            char c = str.charAt(ch);
            int fontWidth = metrics.charWidth(c);
            int offset = metrics.charOffset(c);
            int imageIndex = metrics.imageIndex(c);

            // Only whole glyphs are drawn: the first one that would pass the width limit ends the
            // line instead of being cut off.
            if (drawWidth + fontWidth > strWidth) {
                break;
            }

            // Clip to the character's cell so the neighbouring glyphs of the image aren't drawn.
            g.clipRect(xPos + drawWidth, yPos, fontWidth, strHeight);
            // The image is shifted left by the glyph's offset inside its atlas, so the glyph's own
            // pixels line up with the clip cell.
            g.drawImage(images[imageIndex], (xPos + drawWidth) - offset, yPos, Graphics.TOP | Graphics.LEFT);

			drawWidth += fontWidth + 1;

            // Reset the clip boundaries to whatever it was before.
            g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
		}
	}

    /**
     * Renders the given string to the graphics object with the bitmap font's characters and spacing. The string
     * will be wrapped over a variable number of rows if it's longer than maxWidth. The first rows that will fit
     * in maxHeight will be drawn.
     *
     * @param g the graphics object to draw the font to
     * @param str the string containing the characters to be drawn
     * @param xPos the top-left x-position at which to place the text
     * @param yPos the top-left y-position at which to place the text
     * @param maxWidth the maximum number of pixels wide to show the text
     * @param maxHeight the maximum number of pixels high to show the text
     * @throws NullPointerException if g or str is null
     */
    public final void drawWrappedString(final Graphics g, final String str, final int xPos, final int yPos,
                                        final int maxWidth, final int maxHeight) {
		
		// Check for null pointers.
		if (g == null || str == null) {
			throw new NullPointerException();
		}

        // Nothing is drawn unless at least one full line fits.
        if (maxHeight < getHeight() || maxWidth == 0) {
			return;
		}
		
		// Get the string, split along the lines. Then render each line into its desired position.
        Vector lines = wrapText(str, maxWidth);

        drawLines(g, lines, 0, xPos, yPos, maxWidth, maxHeight);
    }

    /**
     * Renders the given lines to the graphics object, one per row. The first rows from startLine that will fit
     * in maxHeight will be drawn.
     *
     * @param g the graphics object to draw the font to
     * @param lines the list of strings representing the lines of a piece of possibly-wrapped text. Each should be drawn
     *              on a separate line.
     * @param startLine the start index of the line at which to start the text
     * @param xPos the top-left x-position at which to place the text
     * @param yPos the top-left y-position at which to place the text
     * @param maxWidth the maximum number of pixels wide to show the text
     * @param maxHeight the maximum number of pixels high to show the text
     * @throws NullPointerException if g or lines is null
     */
    public final void drawLines(final Graphics g, final Vector lines, final int startLine, final int xPos, 
                                final int yPos, final int maxWidth, final int maxHeight) {

        if (g == null || lines == null) {
            throw new NullPointerException();
        }
		
		// Determine how many rows we can fit onto the image with a desired number of rows.
        int numRows = linesForHeight(maxHeight);
        // The row count is capped at the lines left after startLine, so elementAt never reads past
        // the end.
        numRows = (numRows > lines.size() - startLine ? lines.size() - startLine : numRows);
		
		// Determine the height for the number of rows that we can fit.
        int finalHeight = heightOfLines(numRows);
		
		// Render each row into its desired position.
        for (int i = startLine; i < startLine + numRows; i++) {
            int y = yPos + ((i - startLine) * (getHeight() + BitmapFont.LINE_SPACING));
            drawString(g, (String) lines.elementAt(i), xPos, y, maxWidth);
		}
	}

    /**
     * Creates a vector of strings that, if rendered to the screen, will have width less than the maximum width
     * received as a parameter. The text is chopped at the last word that can fit before the maxWidth limit is hit.
     *
     * @param str the string to wrap to multiple lines
     * @param maxWidth the maximum number of pixels horizontally draw the text
     * @return the list of strings representing the wrapped text
     */
    public final Vector wrapText(final String str, final int maxWidth) {

        // Set the storage arrays
        Vector buffer = new Vector(10);

        // Place each character at the corresponding position in the storage structures.
        char ch;
        // curWidth starts at -1 for the same last-gap rule that measureWidth uses.
        int i = 0, spaceAt = 0, lastLineEnd = 0, curWidth = -1;
        while (i < str.length()) {

            ch = str.charAt(i);

            // We found another space.
            if (ch == ' ') {
                // spaceAt == 0 also means "no space yet", so a space at index 0 of the string is
                // never used as a break point.
                spaceAt = i;
            }

            // Break the row when the character doesn't fit; without a space, chop by pixel.
            int requiredWidth = metrics.charWidth(ch) + 1;
            if (curWidth + requiredWidth > maxWidth) {

                // No space, so just chop right here. Don't inc the index of the string.
                if (spaceAt == 0) {

                    // With no space the line is cut just before the current character, which
                    // starts the next line with its own width, less the gap that the -1 start drops.
                    buffer.addElement(str.substring(lastLineEnd, i));
                    lastLineEnd = i;
                    curWidth = requiredWidth - 1;
                } else {

                    // Space, so chop by that space and preserve the order of the characters.
                    buffer.addElement(str.substring(lastLineEnd, spaceAt));
                    // The loop restarts after the space; the space itself is in no line, and its
                    // skipped characters are measured again.
                    i = spaceAt;
                    curWidth = -1;
                    lastLineEnd = i + 1;
                }

                // Reset the limits on the rendered row.
                spaceAt = 0;
            }
            // The character fits on the current row.
            else {
                curWidth += requiredWidth;
            }

            i++;
        }

		// Build the last row.
		buffer.addElement(str.substring(lastLineEnd));
		
		return buffer;
	}


    // Class methods and constants
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Provides methods for accessing character metrics (i.e. glyph index, offset and width) for a given
     * font and glyph (defined on a per-glyph basis);
     */
    private interface FontMetrics {

        /**
         * Gets the actual image width from this character, excluding surrounding space.
         *
         * @param c the character to get the width of
         * @return the actual width of the image, in pixels
         */
        public int charWidth(char c);

        /**
         * Gets the location on the image where the character's rendered portion starts, relative to the image that
         * holds its glyph.
         *
         * @param c the character to get the offset of
         * @return the number of pixels in from the left that the character's glyph starts
         */
        public int charOffset(char c);

        /**
         * Calculates the index of the image that holds the desired character's glyph information.
         *
         * @param c the character to get the image index of
         * @return the index of the image that holds this character's bitmap information.
         */
        public int imageIndex(char c);
    }

    /** The vertical space that lies between successive rows of text. */
    private static final int LINE_SPACING = 0;

    /** Static map of all bitmap fonts stored by their face, size and color. */
    private static final Hashtable fontCache = new Hashtable();

    /** Static map of all FontMetrics stored by their absolute path. */
    private static final Hashtable dataCache = new Hashtable();


    // Member variables
    // -----------------------------------------------------------------------------------------------------------------

    /** The images backing this bitmap font. */
    private final Image[] images;

    /** The size of the font. */
    private final int size;

    /** The face of the font. */
    private final FontFamily face;

    /** Structure used to provide a width, offset and index for each character in this font */
    private final FontMetrics metrics;


    // Member methods
    // -----------------------------------------------------------------------------------------------------------------

	/**
     * Creates a new bitmap font, loading its images and its width table.
     *
     * @param face the font family
     * @param size the size of the font
     * @param color the color of the font
     * @throws UiIOException if the font, particularly the image asset, couldn't be loaded
     */
    private BitmapFont(final FontFamily face, final int size, final Color color) throws UiIOException {

        // Load the font image.
        this.face = face;
        this.size = size;

        final String basePath = "/fonts/" + face + "/" + size + "/";

        // Load the font atlas image(s)
        try {

            // Check if this font exists over multiple texture atlases
            int numImages = 1;
            InputStream in = this.getClass().getResourceAsStream(basePath + "images.txt");
            if (in != null) {
                try {
                    // Only one character is read, so the images.txt count must be a single digit;
                    // with no file the font has one image.
                    numImages = Integer.parseInt(String.valueOf((char) in.read()));
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            this.images = new Image[numImages];

            // A single-image font uses font_image.png without an index; multi-image fonts number
            // from font_image0.png.
            if (numImages != 1) {
                for (int i = 0; i < numImages; i++) {
                    images[i] = Image.createImage(basePath + color + "/font_image" + i + ".png");
                }
            } else {
                images[0] = Image.createImage(basePath + color + "/font_image.png");
            }

            final int[] imageWidths = new int[numImages];
            for (int i = 0; i < numImages; i++) {
                imageWidths[i] = images[i].getWidth();
            }

            // Metrics are cached by path only, not color, so every color of one face and size
            // shares the same width table.
            FontMetrics meta = (FontMetrics) dataCache.get(basePath);

            if (meta == null) {

                // Load the corresponding width table.
                meta = new FontMetrics() {

                    private final byte[] widths = new byte[BitmapFont.FontType.DECIMAL_MAX];
                    private final short[] offsets = new short[BitmapFont.FontType.DECIMAL_MAX];
                    // One break per boundary between atlases, so a single-image font has none.
                    private final char[] breaks = new char[imageWidths.length - 1];

                    private final int maxChar;

                    {
                        // Read the necessary font information.
                        loadWidths(basePath + "width_data.fdt");
                        maxChar = readOffsets();

                       // The offset information is only useful within the context of the imageWidths array it was
                       // given. Use it to determine the breaks in the character set between the images.
                       int currImage = 0;
                       short startIndex = 0;
                       for (int i = 0; i < offsets.length; i++) {
                           // A new image starts at the first character whose offset from the
                           // current image's start reaches that image's width; that character is
                           // recorded as the break.
                           if (offsets[i] - startIndex >= imageWidths[currImage]) {
                               breaks[currImage++] = (char) (i + BitmapFont.FontType.ASCII_OFFSET);
                               startIndex = offsets[i];
                           }
                       }
                    }

                    /**
                     * @see FontMetrics#charWidth(char)
                     */
                    public final int charWidth(final char c) {

                        final char actualChar = mapChar(c);

                        return widths[actualChar - BitmapFont.FontType.ASCII_OFFSET];
                    }

                    /**
                     * @see FontMetrics#charOffset(char)
                     */
                    public final int charOffset(final char c) {

                       final char actualChar = mapChar(c);

                       // Look at the inter-image breaks to see how much of the offset is relative to the beginning of
                       // the image that holds its glyph data.
                       if (breaks.length == 0) {
                           return offsets[actualChar - BitmapFont.FontType.ASCII_OFFSET];
                       } else {
                           int startIndex = 0;
                           // The offset of the break character that starts the glyph's image is
                           // subtracted, making the offset relative to that image.
                           for (short i = 0; i < breaks.length && actualChar >= breaks[i]; i++) {
                               startIndex = offsets[breaks[i] - BitmapFont.FontType.ASCII_OFFSET];
                           }

                           return offsets[actualChar - BitmapFont.FontType.ASCII_OFFSET] - startIndex;
                       }
                    }

                    /**
                     * @see FontMetrics#imageIndex(char)
                     */
                    public final int imageIndex(final char c) {

                        final char actualChar = mapChar(c);

                        // Look at all the image breaks to determine which image holds the given character.
                        int i = 0;
                        for (; i < breaks.length && actualChar >= breaks[i]; i++) {
                        }
                        return i;

                    }

                    /**
                     * Maps out-of-range characters to '#': codes below the first table entry or
                     * past maxChar are drawn with the '#' glyph's metrics.
                     *
                     * @param c the character to map
                     * @return c, or '#' if c has no table entry
                     */
                    private final char mapChar(final char c) {

                        if (c < BitmapFont.FontType.ASCII_OFFSET ||
                            c > BitmapFont.FontType.ASCII_OFFSET + maxChar) {
                            return '#';
                        }
                        return c;
                    }

                    /**
                     * Retrieves the font width data from the asset at the given path.
                     *
                     * @param path the absolute path of the width data resource
                     * @throws java.io.IOException if couldn't read font variable data
                     */
                    private final void loadWidths(final String path) throws IOException {

                        // Read one width byte per character from the stream.
                        InputStream in = getClass().getResourceAsStream(path);
                        if (in == null) {
                            throw new IOException();
                        }

                        try {
                            byte b;
                            // Exactly one byte per table entry is read; a stream that ends early
                            // gives -1 for the rest, which readOffsets treats as unused.
                            for (int i = 0; i < BitmapFont.FontType.FONT_DIMENSION; i++) {
                                b = (byte) in.read();
                                widths[i] = b;
                            }
                        } finally {
                            try {
                                in.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    /**
                     * Get the starting offsets of each character using the retrieved widths.
                     *
                     * @return the index of the last width entry of -1, or the last index of the table if there is none
                     */
                    private final int  readOffsets() {

                        int startIndex = 0;
                        int maxChar = BitmapFont.FontType.DECIMAL_MAX - 1;

                        // Entry 0 keeps offset 0; each later offset is the previous one plus the
                        // previous width and a 1-pixel gap; e.g. widths 3 and 5 give offsets 0, 4,
                        // 10.
                        for (int i = 1; i < BitmapFont.FontType.DECIMAL_MAX; i++) {

                            // Entries of -1 get no offset and leave the running total unchanged;
                            // maxChar keeps the index of the last such entry.
                            if (widths[i] == -1) {
                                maxChar = i;
                                continue;
                            }

                            startIndex += widths[i - 1] + 1;
                            offsets[i] = (short) startIndex;
                        }

                       return maxChar;
                    }
                };

                // Save the metrics for later use.
                dataCache.put(basePath,  meta);
            }

            metrics = meta;

        } catch (IOException e) {
            // Every IOException from images, counts or widths is reported as one UiIOException
            // naming the face, size and color.
            throw new UiIOException("Font not found: face: " + face + ", size: " + size + ", frontColor: " + color);
        }
    }

    /**
     * Simple glyph type information storage class.
     */
    private static final class FontType {

        /** The code of the first character in the width table (space). */
        public static final char ASCII_OFFSET = 32,

        /** The number of entries in the width table. */
                                 DECIMAL_MAX = 223,

        /** The number of characters read from the width data. */
                                 DECIMAL_RANGE = 223,

        /** The number of bytes used to represent each character. */
                                 BYTES_PER_FWD_CHAR = 1,

        /** The number of bytes read from the width data. */
                                 FONT_DIMENSION =  DECIMAL_RANGE * BYTES_PER_FWD_CHAR;
    }
}
