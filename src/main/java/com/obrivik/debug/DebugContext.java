/*
 * Keeps a process-wide registry that maps arbitrary objects to DebugContext records, each with a
 * display name, an optional parent, the set of child objects registered under it and a lazily
 * created property map. register creates and stores one context per object, links it to its
 * parent, then lets a DebugObject register its own children against it. get looks a context up,
 * and unregister removes an object and recursively unregisters the children recorded in its set.
 * Registry changes and lookups lock the class object, while property access locks the individual
 * context.
 */
package com.obrivik.debug;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DebugContext {
    private Object                                    fObject;
    private String                                    fName;
    /**
     * Objects registered with this context as parent; stays null until the first child is added.
     */
    private Set<Object>                               fChildren;
    private DebugContext                              fParent;
    private Map<Object, Object>                       fProperties;

    /**
     * Created by the first register call; volatile so get can test it for null before taking the
     * class lock.
     */
    private static volatile Map<Object, DebugContext> sContexts;

    private DebugContext(Object object, String name, DebugContext parent) {
        super();

        fObject = object;

        fName = name;

        fParent = parent;

        // Linking happens here, before the registry stores this context, so the parent already
        // lists the object by the time register returns.
        if (fParent != null) {
            fParent.addChild(object);

            if (fName == null) {
                fName = fParent.fName;
            }
        }

        if (fName == null) {
            // With neither a name nor a named parent, the decimal identity hash code is used, so
            // the name is never null and toString can read its length.
            fName = String.valueOf(System.identityHashCode(fObject));
        }
    }

    public Object getObject() {
        return fObject;
    }

    public String getName() {
        return fName;
    }

    public synchronized void setProperty(Object key, Object value) {
        if (fProperties == null) {
            fProperties = new HashMap<Object, Object>();
        }

        fProperties.put(key, value);
    }

    public synchronized Object getProperty(Object key) {
        return getProperty(key, null);
    }

    public synchronized Object getProperty(Object key, Object defaultValue) {
        if (fProperties == null) {
            return defaultValue;
        }

        Object result = fProperties.get(key);
        // A key mapped to null is treated like a missing key and yields the default.
        if (result == null) {
            return defaultValue;
        }

        return result;
    }

    public synchronized Object removeProperty(Object key) {
        if (fProperties == null) {
            return null;
        }

        Object result = fProperties.remove(key);

        if (fProperties.isEmpty()) {
            // Dropping the emptied map returns the context to its initial state, where every
            // lookup takes the early default path.
            fProperties = null;
        }

        return result;
    }

    public synchronized void clearProperties() {
        fProperties = null;
    }

    public static DebugContext get(Object object) {
        if (sContexts == null) {
            return null;
        }

        // This is the same lock the static synchronized methods use, since they lock on
        // DebugContext.class.
        synchronized (DebugContext.class) {
            return sContexts.get(object);
        }
    }

    public static DebugContext register(Object object, DebugContext parent) {
        return register(object, null, parent);
    }

    public static DebugContext register(Object object, String name) {
        return register(object, name, null);
    }

    public static synchronized DebugContext register(Object object, String name,
            DebugContext parent) {
        if (object == null) {
            return null;
        }

        if (sContexts == null) {
            sContexts = new HashMap<Object, DebugContext>();
        } else {
            // An already registered object keeps its existing context.
            DebugContext result = sContexts.get(object);
            if (result != null) {
                return result;
            }
        }

        DebugContext context = new DebugContext(object, name, parent);
        // The context is stored before registerChildren runs, so a child graph that leads back to
        // this object gets the existing context instead of recursing again.
        sContexts.put(object, context);

        if (object instanceof DebugObject) {
            ((DebugObject) object).registerChildren(context);
        }

        return context;
    }

    public static synchronized void unregister(Object object) {
        if ((object == null) || (sContexts == null)) {
            return;
        }

        DebugContext context = sContexts.remove(object);
        if (context == null) {
            return;
        }

        if (context.fChildren != null) {
            Set<Object> children = context.fChildren;
            // The set is detached before the loop; each child's unregister then calls removeChild
            // on this context, finds fChildren null and leaves the set being iterated untouched.
            context.fChildren = null;

            for (Object child : children) {
                unregister(child);
            }
        }

        if (context.fParent != null) {
            context.fParent.removeChild(object);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(fName.length() + 2);

        sb.append('[');
        sb.append(fName);
        sb.append(']');

        return sb.toString();
    }

    private void addChild(Object child) {
        if (fChildren == null) {
            fChildren = new HashSet<Object>();
        }

        fChildren.add(child);
    }

    private void removeChild(Object child) {
        if (fChildren != null) {
            fChildren.remove(child);
        }
    }
}
