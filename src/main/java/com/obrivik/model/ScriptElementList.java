package com.obrivik.model;

import com.obrivik.model.property.Property;
import com.obrivik.util.NotifyingList;

import java.util.UUID;

/**
 * A List of ScriptElement objects is used to store more than one ScriptElement
 * simultaneously.
 */
public class ScriptElementList extends NotifyingList<ScriptElement> 
{
	public ScriptElementList()
	{
		super();
	}
	
	public ScriptElementList(ScriptElementList list) {
		super(list);
	}
	
	/**
	 * Matches instances of clazz including subclasses, unlike the exact-class test in
	 * ScriptElement.getAncestorOfType. clazz.cast checks each match.
	 */
	public <T extends ScriptElement> T find(Class<T> clazz) {
		for (int i = 0; i < size(); ++i) {
			ScriptElement ele = get(i);
			if (clazz.isInstance(ele)) {
				return clazz.cast(ele);
			}
		}
		return null;
	}
	
	/**
	 * Finds a ScriptElement with the specified ID.
	 * Does not call find() on children.
	 * @param uniqueID The guid to search for.
	 * @return The ScriptElement with the guid, or null if not found.
	 */
	public ScriptElement find(UUID uniqueID) {
		
		for (int i = 0; i < size(); ++i) {
			ScriptElement se = get(i);
			// Searches only this list, not the children of its elements.
			if (se.getID().equals(uniqueID)) {
				return se;
			}
		}
		
		return null;
	}

    /**
     * True if some element has a property whose ID is in propIDs and not in exceptions and whose
     * value is not the default. Properties an element lacks are skipped, and an empty list or
     * empty propIDs gives false.
     */
    public boolean hasNonDefaultProperties(int[] propIDs, int[] exceptions) {
        for (ScriptElement ele : this) {
            for (int propID : propIDs) {
                boolean breakOut = false;
                for (int exception : exceptions) {
                    if (propID == exception) {
                        breakOut = true;
                    }
                }
                if (breakOut) {
                    continue;
                }
                Property prop = ele.findProperty(propID);
                if (prop != null) {
                    if (!prop.isDefaultValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
