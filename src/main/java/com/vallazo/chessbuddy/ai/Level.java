package com.vallazo.chessbuddy.ai;

import com.vallazo.util.SettingsStore;

import java.util.Enumeration;

/**
 * The engine's playing levels, each a search depth. Labels come from the localized strings
 * "level_1" to "level_4".
 */
public final class Level {

    /** The levels in order, depths 1 to 4. */
    private static final Level[] levels = new Level[] {
        new Level(1), new Level(2), new Level(3), new Level(4)
    };

    /** Search depth in plies. */
    private final int depth;

    /** Localized label. */
    private String label;

    /**
     * Private so that only the shared levels exist.
     *
     * @param depth search depth in plies
     */
    private Level(int depth) {
        this.depth = depth;
        // The label is the depth digit until loadLabels() replaces it.
        this.label = String.valueOf(depth);
    }

    /**
     * Returns a level by its 0-based index.
     *
     * @param index 0 to 3
     * @return the level
     * @throws ArrayIndexOutOfBoundsException for another index
     */
    public static final Level of(int index) {
        // The index is 0-based: of(0) has depth 1 and of(3) has depth 4.
        return levels[index];
    }

    /**
     * Enumerates the levels from the easiest.
     *
     * @return enumeration of Level
     */
    public static final Enumeration enumerate() {
        return new Enumeration() {
            private int index = 0;

            public boolean hasMoreElements() {
                return index < levels.length;
            }

            public Object nextElement() {
                return levels[index++];
            }
        };
    }

    /**
     * Takes each level's label from the localized strings.
     *
     * @param strings localized strings
     */
    public static final void loadLabels(SettingsStore strings) {
        for (int i = 0; i < levels.length; i++) {
            // String keys are 1-based, so index 0 reads "level_1". The levels are shared
            // instances, so every holder of a Level sees the new label.
            levels[i].label = strings.getString("level_" + (i + 1));
        }
    }

    /**
     * Returns the search depth.
     *
     * @return plies
     */
    public final int getDepth() {
        return depth;
    }

    /**
     * Returns the localized label.
     *
     * @return label
     */
    public final String toString() {
        return label;
    }
}
