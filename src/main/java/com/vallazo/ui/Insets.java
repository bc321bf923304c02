package com.vallazo.ui;

/** A class used to specify some amount of padding around the location and size of a Widget. */
public final class Insets {

    /** The top and bottom insets. */
    private final int top, bottom;

    /** The left and right insets. */
    private final int left, right;

    /**
     * Creates an Insets object with the positive values provided.
     *
     * @param top the top inset
     * @param left the left inset
     * @param bottom the bottom inset
     * @param right the right inset
     * @throws IllegalArgumentException if any value is negative
     */
    public Insets(final int top, final int left, final int bottom, final int right) {

        // Every inset must be zero or more; the check runs before any field is set.
        if (top < 0 || left < 0 || bottom < 0 || right < 0) {
            throw new IllegalArgumentException("All arguments should be >= 0; top: " + top + ", left: " + left +
                                               ", bottom: " + bottom + ", right: " + right);
        }

        // All fields are final and set only here, so each Insets value is fixed once created.
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /**
     * Gets the top inset value.
     *
     * @return the top inset; will be greater than or equal to 0
     */
    public final synchronized int getTop() {

        // The getters return values that never change after construction, so they are always at
        // least 0.
        return top;
    }

    /**
     * Gets the left inset value.
     *
     * @return the left inset; will be greater than or equal to 0
     */
    public final synchronized int getLeft() {

        return left;
    }

    /**
     * Gets the bottom inset value.
     *
     * @return the bottom; will be greater than or equal to 0
     */
    public final synchronized int getBottom() {

        return bottom;
    }

    /**
     * Gets the right inset value.
     *
     * @return the right; will be greater than or equal to 0
     */
    public final synchronized int getRight() {

        return right;
    }
}
