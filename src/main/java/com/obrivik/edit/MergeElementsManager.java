/*
 * Merges the non-default properties of one script element into the matching properties of another.
 * For each property, a target that still has its default value takes the source value. Strings and
 * texts are replaced or appended according to substring rules, and reference lists gain the
 * source's manual inclusions. Other types are left unchanged, with a warning when the values
 * differ. A failure on one property is logged and the loop goes on, and clearOldProperties clears
 * each source property that was merged.
 */
package com.obrivik.edit;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.util.StringUtils;

import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class MergeElementsManager {
	
	
	public static HashSet<Integer> createDefaultIgnoredPropertyIDs() {
		
		HashSet<Integer> ignoredPropertyIDs = new HashSet<Integer>();
		
		// Property ID 0 is skipped by default; callers can add more IDs to the returned set.
		ignoredPropertyIDs.add(0);
		
		return ignoredPropertyIDs;
	}
	
	
	public static void merge(Object eventSource, ScriptElement from, ScriptElement to) {
		
		merge(eventSource, from, to, createDefaultIgnoredPropertyIDs(), false);
	}
	
	
	public static void merge(Object eventSource, ScriptElement from, ScriptElement to, 
			HashSet<Integer> ignoredPropertyIDs, boolean clearOldProperties) {
		
		if (eventSource == null) {
			
			throw new IllegalArgumentException();
		}
		
		if (from == null) {
			
			throw new IllegalArgumentException();
		}
		
		if (to == null) {
			
			throw new IllegalArgumentException();
		}
		
		if (ignoredPropertyIDs == null) {
			
			throw new IllegalArgumentException();
		}
		
		for (Property property : from) {
			
			// Source properties that still have their default value have nothing to add and are
			// skipped.
			if (property.isDefaultValue() || ignoredPropertyIDs.contains(property.getID())) {
			
				continue;
			}
			
			try {
			
				// If findProperty returns null because the target has no such property,
				// mergeProperties throws and the catch below logs it.
				mergeProperties(eventSource, property, to.findProperty(property.getID()), clearOldProperties);
			} catch (Exception e) {
				
				Logger.getLogger(MergeElementsManager.class).error("Failed to merge properties '" + property.getName() + "'", e);
			}
		}
	}
	
	
	public static boolean mergeProperties(Object eventSource, Property from, Property to, boolean clearOldProperty) {
		
		boolean merged = mergeProperties(eventSource, from, to);
		
		if (merged && clearOldProperty) {
			
			from.clear(eventSource);
		}
		
		return merged;
	}
	
	
	public static boolean mergeProperties(Object eventSource, Property from, Property to) {
		
		if (eventSource == null) {
			
			throw new IllegalArgumentException();
		}
		
		if (from == null) {
			
			throw new IllegalArgumentException();
		}
		
		if (to == null) {
			
			throw new IllegalArgumentException();
		}
		
		// A target with its default value simply takes the source value.
		if (to.isDefaultValue()) {
			
			to.assign(eventSource, from);
			
			return true;
		}
		
		if (to instanceof StringProperty) {
			
			StringProperty fromString = (StringProperty)from;
			StringProperty toString = (StringProperty)to;
			
			// For example, from "red car" and to "car": from contains to, so to becomes "red car".
			// From "car" and to "red car": nothing is replaced, and because to ends with from,
			// nothing is appended either.
			if (shouldReplaceString(fromString.getValue(), toString.getValue())) {
				
				toString.setValue(eventSource, fromString.getValue(), true);
				
				return true;
			}
			
			if (shouldAppendString(fromString.getValue(), toString.getValue())) {
				
				String separatorString = toString.supportsLineBreaks() ? "\n" : " ";
				
				toString.setValue(eventSource, toString.getValue() + separatorString + fromString.getValue(), true);
				
				return true;
			}
		} else if (to instanceof TextProperty) {
			
			TextProperty fromText = (TextProperty)from;
			TextProperty toText = (TextProperty)to;
			
			Document fromDocument = fromText.getValue();
			Document toDocument = toText.getValue();
			
			if (shouldReplaceString(fromDocument.getText(), toDocument.getText())) {
				
				toText.assign(eventSource, fromText);
				
				return true;
			}
			
			if (shouldAppendString(fromDocument.getText(), toDocument.getText())) {
				
				// The appended text is given the target's text settings and follows a newline in
				// the target's default style; the target document is changed in place, not through
				// setValue.
				fromDocument = TextLevelManager.replaceStyles(fromDocument, toText.getTextSettings());
				
				toDocument.append("\n", toDocument.getDefaultCharacterStyle());
				toDocument.append(fromDocument);
				
				return true;
			}
		} else if (to instanceof ReferenceListProperty) {
			
			ReferenceListProperty fromList = (ReferenceListProperty)from;
			ReferenceListProperty toList = (ReferenceListProperty)to;
			
			List<ReferenceListProperty.Reference> fromReferences = fromList.getValue();
			List<ReferenceListProperty.Reference> toReferences = toList.getValue();
			
			// A source reference is added only if it is a manual inclusion, is not already present
			// and is not manually excluded by the target. The method returns true even when
			// nothing was added.
			for (ReferenceListProperty.Reference fromReference : fromReferences) {
				
				if (toReferences.contains(fromReference)) {
					
					continue;
				}
				
				if (fromReference.isManualInclusion() == false) {
					
					continue;
				}
				
				if (toList.excludesReferenceManually(fromReference.getValue())) {
					
					continue;
				}
				
				toReferences.add(fromReference);
			}
			
			toList.setValue(eventSource, toReferences);
			
			return true;
		} else {
			
			if (from.isEqual(to) == false) {
				
				Logger.getLogger(MergeElementsManager.class).warn("Cannot merge properties '" + from.getName() + "'");
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Replaces only when s1 is not empty and contains all of s2, so the longer text wins.
	 */
	private static boolean shouldReplaceString(String s1, String s2) {
		
		if (s1 == null || StringUtils.isShortAndEmpty(s1)) {
			
			return false;
		}
		
		return s1.contains(s2);
	}
	
	
	/**
	 * Appends when the target is null, or when s1 is not empty and is neither equal to s2 nor its
	 * prefix or suffix; for example "blue" is appended to "red" as "red blue".
	 */
	private static boolean shouldAppendString(String s1, String s2) {
		
		if (s2 == null) {
			
			return true;
		}
		
		if (s1 == null || StringUtils.isShortAndEmpty(s1)) {
			
			return false;
		}
		
		if (s2.equals(s1)) {
			
			return false;
		}
		
		if (s2.startsWith(s1) || s2.endsWith(s1)) {
			
			return false;
		}
		
		return true;
	}
	
	
}
