/*
 * Loads a move tree from a bundled resource and walks it during a game. The field current marks
 * the node reached so far. selectMove follows a move that was played. pickRandomMove picks a
 * reply, weighted by how many children each branch has, and follows it. reset returns to the root.
 * All four are synchronized on the book, so they read and change current one at a time, and each
 * move of a game has to pass through one of the two walking methods in turn.
 */
package com.vallazo.chessbuddy.ai.openingbook;

import com.vallazo.chessbuddy.ai.Move;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class OpeningBook {

    /**
     * Built once by the constructor and never replaced; reset() returns to it.
     */
    private final BookNode root;

    /**
     * The node of the last move that was matched or picked; it starts at the root.
     */
    private BookNode current;

    public OpeningBook() throws IOException {
        this.root = loadBook();
        this.current = root;
    }

    public synchronized void reset() {
        current = root;
    }

    public synchronized Move pickRandomMove() {
        if (current.childCount() == 0) {
            // finished the book!
            return null;
        } else {
            // find sum of weights
            int totalNodes = 0;
            Enumeration children = current.enumerateChildren();
            while (children.hasMoreElements()) {
                BookNode child = (BookNode) children.nextElement();
                int childCount;
                // A leaf counts as weight 1 so that every child can be picked. For example,
                // children with 3, 0 and 2 children give a total of 6.
                if ((childCount = child.childCount()) == 0) {
                    childCount = 1;
                }
                totalNodes += childCount;
            }

            // pick random number in [0, totalNodes)
            Random rnd = new Random();
            int rndNode;
            // Math.abs(Integer.MIN_VALUE) is still negative, so that single value is swapped for a
            // fixed positive number before the modulus. The result then lies in 0..totalNodes-1.
            if ((rndNode = rnd.nextInt()) == Integer.MIN_VALUE) {
                rndNode = 37;
            }
            rndNode = Math.abs(rndNode) % totalNodes;

            // search for which node was picked at random
            children = current.enumerateChildren();
            int count = 0;
            while (children.hasMoreElements()) {
                BookNode child = (BookNode) children.nextElement();
                // find the weight
                int childCount;
                if ((childCount = child.childCount()) == 0) {
                    childCount = 1;
                }
                count += childCount;
                // The running sums split the range among the children. With weights 3, 1 and 2 the
                // ranges are 0-2, 3 and 4-5, so rndNode 4 picks the third child.
                if (count > rndNode) {
                    // found chosen node
                    current = child;
                    break;
                }
            }

            // current already points at the chosen child, so the returned move is the one just
            // taken.
            return new Move(current.getFrom(), current.getTo());
        }
    }

    /**
     * Compares the played move with the children of current by from and to square. On a match,
     * current advances. Otherwise current stays where it is, so later calls keep searching the
     * same node.
     */
    public synchronized boolean selectMove(Move move) {
        int from = move.getFrom();
        int to = move.getTo();

        Enumeration children = current.enumerateChildren();
        while (children.hasMoreElements()) {
            BookNode child = (BookNode) children.nextElement();
            if (child.getFrom() == from && child.getTo() == to) {
                // move's found in this subtree
                current = child;
                return true;
            }
        }

        // move wasn't found in this subtree:
        // we have reached the end of the book
        return false;
    }

    /**
     * Reads the tree level by level. For each parent of a level, in order, the stream holds that
     * parent's children as from/to byte pairs, ended by a from byte of -1. All nodes read for one
     * level become the parents of the next level, and reading stops when a level yields no nodes.
     */
    private final BookNode loadBook() throws IOException {
        System.gc();

        BookNode root = new BookNode(-1, -1);
        Vector prevLevel = new Vector();
        prevLevel.addElement(root);
        DataInputStream in = null;
        Vector children = new Vector();
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/openingbook/cb_book.cob"));

            while (!prevLevel.isEmpty()) {
                Vector nodes = new Vector();
                Enumeration parents = prevLevel.elements();
                while (parents.hasMoreElements()) {
                    BookNode parent = (BookNode) parents.nextElement();
                    // One Vector is reused for every parent, so it is cleared first and copied
                    // into an array before setChildren.
                    children.removeAllElements();
                    while (true) {
                        byte from;
                        // A -1 from byte closes the current parent's list, so -1 can't be a from
                        // square. A parent whose list is empty keeps an empty array and becomes a
                        // leaf.
                        if ((from = in.readByte()) == -1) {
                            break;
                        }

                        byte to = in.readByte();

                        BookNode child = new BookNode(from, to);
                        children.addElement(child);
                        nodes.addElement(child);
                    }
                    BookNode[] childArray = new BookNode[children.size()];
                    for (int i = 0; i < children.size(); i++) {
                        childArray[i] = (BookNode) children.elementAt(i);
                    }
                    parent.setChildren(childArray);
                }

                prevLevel = nodes;
            }

        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }

        System.gc();

        return root;
    }

}
