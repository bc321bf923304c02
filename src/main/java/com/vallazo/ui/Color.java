package com.vallazo.ui;

/** Provides class-based access to application-used colours. */
public final class Color  {

    /** A list of named colors constants to be used throughout the application. */
	public static final Color white = new Color("white", 0xFFFFFF),
                              yellow = new Color("yellow", 0xFFFF00),
                              blue = new Color("blue", 0x8265D8),
                              darkBlue = new Color("darkblue", 0x422BA2),
                              black = new Color("black", 0x000000),
                              lightBlue = new Color("lightblue", 0xCEB9FF),
                              darkPurple = new Color("darkpurple", 0x8C173E),
                              lightPurple = new Color("lightpurple", 0xE888A7);

    // Further named colors without a constant of their own.
    static {
        // These instances are not stored in a field, so after the class loads they cannot be
        // reached.
        new Color("green", 0x71FF71);
        new Color("buttongreen", 0x33FF00);
        new Color("red", 0xFF0000);
        new Color("meangreen", 0xCCFF00);
        new Color("orange", 0xFF9933);
        new Color("hotpink", 0xFF00FF);
        new Color("lightpink", 0xFF66FF);
        new Color("lightyellow", 0xFFFF99);
        new Color("purple", 0x5B00E6);
    }

    /**
     * Creates a named color.
     *
     * @param name the name of the color (to be used in equality, toString, hashCode, etc)
     * @param rgb the RGB value of the color
     */
    public Color(String name, int rgb) {
        this.name = name;
        this.rgb = rgb;
    }

    /** @return the name of the color */
    public final String toString() {
        return name;
    }

    /** @return the rgb value representing this color */
    public final int getRgb() {
       return rgb;
    }

    /** @see Object#equals(Object) */
    public final boolean equals(final Object o) {

        if (o == this) {
            return true;
        }

        if (!(o instanceof Color)) {
            return false;
        }

        Color c = (Color) o;
        // Equality needs both the RGB value and the name, so two names with the same RGB are
        // different colors.
        if (c.rgb != rgb || !c.name.equals(name)) {
            return false;
        }

        return true;
    }

    /**
     * @see Object#hashCode()
     */
    public final int hashCode() {

        int result = 17;
        // Both fields equals compares feed the hash, so equal colors get equal hashes.
        result = (37 * result) + rgb;
        result =  (37 * result) + name.hashCode();
        return result;
    }

    /** The rgb value */
    private final int rgb;

    /** The name of the color. */
    private final String name;
}
