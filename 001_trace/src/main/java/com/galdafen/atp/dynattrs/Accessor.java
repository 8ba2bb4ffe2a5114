package com.galdafen.atp.dynattrs;

import com.galdafen.atp.tree.Node;

import java.lang.reflect.Method;

/**
 * Reads a node's attributes by name through its public getters.
 */
public final class Accessor {

    private Accessor() {
    }

    /**
     * Returns the value of the getter getName(), isName() or name() of the node, or null when the
     * node has none of them.
     */
    public static Object getAttribute(Node node, String name) {
        String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        String[] methodNames = {"get" + capitalized, "is" + capitalized, name};
        for (int i = 0; i < methodNames.length; i++) {
            try {
                Method getter = node.getClass().getMethod(methodNames[i]);
                return getter.invoke(node);
            } catch (NoSuchMethodException e) {
                // try the next form of the name
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read attribute " + name, e);
            }
        }
        return null;
    }
}
