package com.galdafen.atp.tree;

import java.io.Serializable;

/**
 * Base of every model node: a link to the parent and a visitor entry point.
 */
public abstract class Node implements Serializable {

    /**
     * Not serialized: a node read back from a cache gets its parent again from the list that
     * holds it.
     */
    private transient Node parent;

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    /**
     * Calls the visitor's method for this node's kind.
     */
    public abstract void accept(Object visitor);
}
