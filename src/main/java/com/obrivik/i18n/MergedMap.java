package com.obrivik.i18n;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class MergedMap represents a merged view of two maps.
 * <p>
 * MergedMap content is a combination of two maps.
 * </p>
 */
public class MergedMap<Key, Value> extends AbstractMap<Key, Value>
{
    private final Map<Key, Value> fFirst;

    private final Map<Key, Value> fNext;

    /**
     * Snapshot built on first use by size, keySet, entrySet, values, containsValue or toString.
     * Later changes to either map don't show there, but get, containsKey and isEmpty always read
     * both maps live.
     */
    private Map<Key, Value> fMerged;

    /**
     * Construct a new merged map.
     * 
     * @param first
     *            maps that takes priority
     * @param next
     *            maps that is used for mapping that are missing in the first
     *            map
     */
    public MergedMap (Map<Key, Value> first, Map<Key, Value> next)
    {
        // Both maps are required, so get and containsKey never need null checks.
        if (first == null || next == null)
        {
            throw new NullPointerException();
        }

        fFirst = first;
        fNext = next;
    }

    @Override
    public boolean containsKey (Object key)
    {
        return fFirst.containsKey(key) || fNext.containsKey(key);
    }

    @Override
    public boolean containsValue (Object value)
    {
        return mergedMap().containsValue(value);
    }

    @Override
    public Set<Entry<Key, Value>> entrySet ()
    {
        return mergedMap().entrySet();
    }

    @Override
    public Value get (Object key)
    {
        Value value = fFirst.get(key);
        // A key mapped to null in the first map hides any value in the next map.
        if (value == null && !fFirst.containsKey(key))
        {
            value = fNext.get(key);
        }
        return value;
    }

    @Override
    public boolean isEmpty ()
    {
        return fFirst.isEmpty() && fNext.isEmpty();
    }

    @Override
    public Set<Key> keySet ()
    {
        return mergedMap().keySet();
    }

    @Override
    public int size ()
    {
        return mergedMap().size();
    }

    @Override
    public String toString ()
    {
        return mergedMap().toString();
    }

    @Override
    public Collection<Value> values ()
    {
        return mergedMap().values();
    }

    private Map<Key, Value> mergedMap ()
    {
        if (fMerged == null)
        {
            // Copying next and then overlaying first gives first priority, matching get.
            Map<Key, Value> map = new HashMap<>(fNext);
            map.putAll(fFirst);
            fMerged = Collections.unmodifiableMap(map);
        }
        return fMerged;
    }
}
