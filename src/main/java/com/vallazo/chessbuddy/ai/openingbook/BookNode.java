/*
 * A node in the book's move tree: it stores one move as a from and to square, narrowed to bytes,
 * and an array of child nodes that the loader fills in with setChildren.
 */
package com.vallazo.chessbuddy.ai.openingbook;

import java.util.Enumeration;

public final class BookNode {

    private BookNode[] children;

    private final byte from;
    private final byte to;

    public BookNode(int from, int to) {
        // The values are narrowed to byte, so they must fit in -128..127. The root is built with
        // -1 for both.
        this.from = (byte) from;
        this.to = (byte) to;

        // A new node starts with an empty array, so childCount() is 0 and enumeration ends at once
        // until setChildren runs.
        this.children = new BookNode[0];
    }

    public Enumeration enumerateChildren() {
        return new Enumeration() {
            int index = 0;

            public boolean hasMoreElements() {
                if (index < children.length) {
                    return true;
                } else {
                    return false;
                }
            }

            public Object nextElement() {
                // The enumeration reads the children field on each call rather than a copy taken
                // when it was created.
                return children[index++];
            }
        };
    }

    public int childCount() {
        return children.length;
    }

    final void setChildren(BookNode[] children) {
        if (children == null) {
            throw new NullPointerException();
        } else {
            this.children = children;
        }
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

}
