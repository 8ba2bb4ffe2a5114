/*
 * Keeps a list's elements in an Ehcache cache shared by a trace instance, and stores only the
 * element count here. Each element is stored under a Key built from this list's run-wide id and
 * its position, so lists that share one cache never collide. The cache is found lazily by walking
 * up from the parent node to the enclosing Trace.Instance. Nodes read back without a parent are
 * attached to this list's parent.
 */
package com.galdafen.trace.structure;

import com.galdafen.atp.tree.Node;

import java.io.Serializable;
import java.util.AbstractList;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

/**
 * List whose elements live in the trace's cache, not in this object. Only the element count is
 * kept here. Entries are told apart by the list's id and the position.
 */
public class CachedList extends AbstractList implements Serializable {

    protected final Trace.CompoundStructuralElement parent;

    /**
     * Count of elements added so far; it is also the index the next add uses and the bound that
     * get checks.
     */
    private int size = 0;

    /** Unique among the lists of a run, unlike the parent's start line, which may change. */
    private final int id = nextId();

    private static int lastId;

    /**
     * Synchronized so lists created on different threads get distinct ids; the first list gets 1.
     */
    private static synchronized int nextId() {
        return ++lastId;
    }

    public CachedList(Trace.CompoundStructuralElement parent) {
        this.parent = parent;
    }

    /**
     * Transient, so after deserialization it is null and getCache looks it up again.
     */
    private transient Cache cache;

    private Cache getCache() {
        if (cache == null) {
            // the cache belongs to the enclosing trace instance
            Node n = parent;
            while (!(n instanceof Trace.Instance)) {
                n = n.getParent();
            }
            cache = ((Trace.Instance) n).getTrace().getCache();
        }
        return cache;
    }

    public boolean add(Object o) {
        if (!(o instanceof Serializable))
            throw new IllegalArgumentException(
                    "Only Serializable objects can be added to cache");
        // Post-increment: the first element is stored under index 0 and size becomes 1.
        getCache().put(
                new Element(new Key(id, size++),
                        (Serializable) o));
        return true;
    }
    
    public Object get(int i) {
        if (i < 0 || i >= size)
            throw new IndexOutOfBoundsException("Index: " + i + ", Size: " + size);
        try {
            Serializable o = getCache().get(
                    new Key(id, i)).getValue();
            if (o instanceof Node) {
                Node n = (Node) o;
                // Only nodes with no parent get one; an existing parent is kept.
                if (n.getParent() == null) {
                	n.setParent(parent);
                }
            }
                    
            return o;
        } catch (CacheException e) {
            // Cache errors are rethrown unchecked, since List.get declares no checked exceptions.
            throw new RuntimeException("Cache access error", e);
        }
    }
    
    public Object set(int i, Object o) {
        if (!(o instanceof Serializable))
            throw new IllegalArgumentException(
                    "Only Serializable objects can be added to cache");
        // Reading first checks the index range and gives the old value to return; the put then
        // replaces the entry under the same key.
        Object previous = get(i);
        getCache().put(
                new Element(new Key(id, i),
                        (Serializable) o));
        return previous;
    }

    public int size() {
        return size;
    }
    
    protected final static class Key implements Serializable {
        private final int id;
        private final int index;

        public Key(int id, int index) {
            this.id = id;
            this.index = index;
        }

        public boolean equals(Object o) {
            if (o instanceof Key) {
                Key k = (Key) o;
                if (k.id == id && k.index == index)
                    return true;
                return false;
            }
            return false;
        }

        /**
         * Equal keys give equal hashes, as equals requires; for example id 3 and index 5 give 6.
         */
        public int hashCode() {
            return id ^ index;
        }
    }
}
