package com.obrivik.i18n;

import java.util.HashMap;
import java.util.Map;

/**
 * Class I18nArguments represents a set of arguments for internationalized
 * message patterns.
 */
public class I18nArguments
{
    /**
     * Adding a name that is already present replaces its value.
     */
    private Map<String, Object> fArguments = new HashMap<>();

    /**
     * Construct a new object.
     */
    public I18nArguments ()
    {
    }

    /**
     * Add a named argument and its value. This method returns this object, so
     * this method calls can be chained.
     * 
     * @param name
     *            argument name
     * @param value
     *            argument value
     * @return this arguments object
     */
    public I18nArguments add (String name, Object value)
    {
        fArguments.put(name, value);
        return this;
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, Object> getMap ()
    {
        return fArguments;
    }

}
