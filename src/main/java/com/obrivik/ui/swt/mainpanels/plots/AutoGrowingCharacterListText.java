/*
 * Displays a plot's characters as one comma-separated, read-only line with no caret, styled by
 * role. The main character is bold, other listed characters are plain, plot-only ones are italic,
 * and manually excluded ones are struck through in red. setProperties binds a main-character
 * reference and a character-list reference from the same property container, moves the shared
 * listener onto that container and rebuilds at once. After that, any change to either property
 * calls updateCharacterList again. On dispose, binding nulls removes the listener.
 */
package com.obrivik.ui.swt.mainpanels.plots;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.ui.swt.mainpanels.util.AbstractAutoGrowingStyledText;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;

public abstract class AutoGrowingCharacterListText extends AbstractAutoGrowingStyledText {

	/**
	 * Constant order is the sort order: the list shows all MAIN names, then ADDITITIONAL, then
	 * ONLY, then NEVER.
	 */
	private enum DisplayMode {
		MAIN,
		ADDITITIONAL,
		ONLY,
		NEVER;
	}
	
	/**
	 * One display entry, holding a resolved name and the role that decides its group and style.
	 */
	private class CharacterName {
	
		final String name;
		final DisplayMode mode;
		
		CharacterName(String name, DisplayMode mode) {
			this.name = name;
			this.mode = mode;
		}
	}
	
	private final ScriptDocument fDocument;
	/**
	 * Both properties may be null; updateCharacterList handles every null combination.
	 */
	private ReferenceProperty fMainCharacter;
	private ReferenceListProperty fCharacterList;
	private final PropertyListener fPropertyListener;
	
	public AutoGrowingCharacterListText(
			Composite parent,
			final ScriptDocument document) {
		super(parent, SWT.NONE, 3, 2048);
		fDocument = document;
		
		// Rebuilds the whole line after any change to either watched property; the about-to-change
		// notification is ignored.
		fPropertyListener = new PropertyListener() {
			public void propertyChanged(PropertyEvent event) {
				updateCharacterList();
			}
			public void propertyAboutToChange(PropertyEvent event) {
			}
		};
		
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Passing nulls removes the listener from the container, so a disposed widget is
				// no longer notified.
				setProperties(null, null);
			}
		});
		
		setEditable(false);
		setCaret(null);
	}
	
	public final void setProperties(
			ReferenceProperty mainCharacter,
			ReferenceListProperty characterList) {
		// An unchanged pair returns early, so the same listener is not registered twice on the
		// container.
		if (fMainCharacter == mainCharacter && fCharacterList == characterList)
			return;
		
		if (fCharacterList != null)
			fCharacterList.getContainer().removePropertyListener(fPropertyListener);
		
		fMainCharacter = mainCharacter;
		fCharacterList = characterList;
		
		// Listeners are registered only through the character list's container, so a main
		// character given without a list is shown but not watched.
		if (fCharacterList != null) {
			PropertyContainer container = fCharacterList.getContainer();
			container.addPropertyListener(fCharacterList.getID(), fPropertyListener);
			if (fMainCharacter != null) {
				if (fMainCharacter.getContainer() != container) {
					// When this throws, both fields have already been replaced and the list
					// listener is already registered.
					throw new IllegalArgumentException("Main character property and character list property must belong to the same container!");
				}
				container.addPropertyListener(fMainCharacter.getID(), fPropertyListener);
			}
		}
		
		updateCharacterList();
	}
	
	protected void updateCharacterList() {
		if (isDisposed())
			return;
		
		// Cleared first so the early return below leaves the line empty rather than stale.
		setText("");
		
		// Returns only when both properties are absent or at their default. A set list with a
		// default main character still builds the line.
		if (fCharacterList == null || fCharacterList.isDefaultValue())
			if (fMainCharacter == null || fMainCharacter.isDefaultValue())
				return;
		
		// Only read inside the loop below, which runs only when the list is non-null.
		ReferenceOptionPropertyInfo characterInfo = fCharacterList != null ? (ReferenceOptionPropertyInfo)fCharacterList.getInfo() : null;
		
		List<CharacterName> characterNames = new ArrayList<CharacterName>();
		
		UUID mainCharacterID = null;
		if (fMainCharacter != null) {
			mainCharacterID = fMainCharacter.getValue();
			// The main name is resolved through the document's main-character info, not the list's
			// info; a null or empty name adds no entry.
			String mainCharacterName = fDocument.getMainCharacterOptionPropertyInfo().getOptionNameForValue(mainCharacterID);
			if (mainCharacterName != null && mainCharacterName.length() > 0)
				characterNames.add(new CharacterName(mainCharacterName, DisplayMode.MAIN));
		}
		
		if (fCharacterList != null)
		for (ReferenceListProperty.Reference characterRef : fCharacterList.getValue()) {
			UUID characterID = characterRef.getValue();
			// A list entry for the main character is skipped so that character is not shown twice.
			if (mainCharacterID != null && mainCharacterID.equals(characterID))
				continue;
			
			String characterName = characterInfo.getOptionNameForValue(characterID);
			if (characterName == null || characterName.length() == 0)
				continue;
			
			DisplayMode displayMode = DisplayMode.ADDITITIONAL;
			// Manual exclusion takes precedence: an excluded entry shows as NEVER even if it
			// carries ONLY_IN_PLOT.
			if (characterRef.isManualExclusion()) {
				displayMode = DisplayMode.NEVER;
			} else {
				int flags = characterRef.getFlags();
				if ((flags & ReferenceListProperty.ONLY_IN_PLOT) != 0)
					displayMode = DisplayMode.ONLY;
			}
			
			characterNames.add(new CharacterName(characterName, displayMode));
		}
		
		final Comparator<String> comparator = fDocument.getCharacterComparatorByTotalUsage();
		// Sorts by role group first, then by the document's usage comparator within a group. For
		// example, Ann (ONLY), Bob (MAIN) and Cy (ADDITITIONAL) come out as Bob, Cy, Ann.
		Collections.sort(characterNames, new Comparator<CharacterName>() {
			@Override
			public int compare(CharacterName o1, CharacterName o2) {
				if (o1.mode.ordinal() < o2.mode.ordinal())
					return -1;
				if (o1.mode.ordinal() > o2.mode.ordinal())
					return 1;
				return comparator.compare(o1.name, o2.name);
			}
		});
		
		String separator = ", ";
		String text = "";
		for (CharacterName characterName : characterNames) {
			if (text.length() == 0) {
				text = characterName.name;
			} else {
				text += separator + characterName.name;
			}
		}
		
		setText(text);
		
		TextStyle strikeout = new TextStyle();
		strikeout.strikeout = true;
		strikeout.strikeoutColor = getDisplay().getSystemColor(SWT.COLOR_RED);
		
		TextStyle bold = new TextStyle();
		bold.font = WidgetFactory.getSystemBoldFont();
		
		TextStyle italic = new TextStyle();
		italic.font = WidgetFactory.getSystemItalicFont();
		
		// Replays the joined text's layout to place each style range. For "Bob, Ann", Bob is at 0
		// with length 3, and Ann is at 3 + 2 = 5 with length 3. The offset > 0 test works because
		// empty names are never added.
		int offset = 0;
		for (CharacterName characterName : characterNames) {
			
			if (offset > 0)
				offset += separator.length();
			
			int length = characterName.name.length();
			
			StyleRange range = null;
			switch (characterName.mode) {
			case MAIN:
				range = new StyleRange(bold);
				break;
			case NEVER:
				range = new StyleRange(strikeout);
				break;
			case ONLY:
				range = new StyleRange(italic);
				break;
			// ADDITITIONAL names get no range and keep the widget's default style.
			default:
			}
			
			if (range != null) {
				range.start = offset;
				range.length = length;
				setStyleRange(range);
			}
			
			offset += length;
		}
	}
}
