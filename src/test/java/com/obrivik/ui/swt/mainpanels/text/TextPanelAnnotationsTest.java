/*
 * Checks that annotations and footnotes inserted through the panel's generator end up among the
 * frame text's text objects and in the panel's groups. frameObjects filters the frame text's
 * object list by class. panelField reads private TextPanel fields by reflection, so the object a
 * group shows can be compared by identity with the one in the text. Footnote numbers come from the
 * generator's numbering, after waitAndFlush gives scheduled work time to run.
 */
package com.obrivik.ui.swt.mainpanels.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * J22: annotations and footnotes inserted at the caret of the script text are kept in the frame's
 * text, shown in the panel's lists and numbered in text order.
 */
public class TextPanelAnnotationsTest extends TextPanelFixture {

	/**
	 * Keeps the list's order and uses isInstance, so subclasses of type match too. Gives an empty
	 * list when none match.
	 */
	private <T> List<T> frameObjects(Class<T> type) {
		List<T> result = new ArrayList<T>();
		TextObjectList objects = frameText().getTextObjects();
		for (int i = 0; i < objects.countObjects(); i++) {
			TextObject object = objects.objectAt(i);
			if (type.isInstance(object)) {
				result.add(type.cast(object));
			}
		}
		return result;
	}

	/**
	 * Throws NoSuchFieldException if the named field is absent, so the names used here must match
	 * TextPanel's fields.
	 */
	private Object panelField(String name) throws Exception {
		Field field = TextPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(fPanel);
	}

	@Test
	public void annotationAndFootnoteAtTheCaretAreListedAndNumbered() throws Exception {
		clickAtEnd();
		type("Rain");
		generator().insertAnnotation();
		flushEvents();
		List<AnnotationTextObject> annotations = frameObjects(AnnotationTextObject.class);
		assertEquals(1, annotations.size());
		assertSame(annotations.get(0), ((AnnotationGroup) panelField("fAnnotationGroup")).getAnnotation());

		clickAtEnd();
		generator().insertFootnote();
		// Waits up to 500 ms instead of one flush, for the scheduled work behind the footnote
		// group and numbering.
		waitAndFlush(500);
		List<Footnote> footnotes = frameObjects(Footnote.class);
		assertEquals(1, footnotes.size());
		assertSame(footnotes.get(0), ((FootnoteGroup) panelField("fFootnoteGroup")).getFootnote());
		assertEquals("1", generator().getFootnoteNumbers().getFootnoteNumber(footnotes.get(0)));
	}

	/** A footnote put in front of another takes number 1, and the other moves on to 2. */
	@Test
	public void footnoteNumbersFollowTheTextOrder() {
		clickAtEnd();
		type("Rain falls");
		generator().insertFootnote();
		waitAndFlush(300);
		Footnote first = frameObjects(Footnote.class).get(0);

		// Moves the caret back seven characters, to a place before the first footnote, so the new
		// footnote comes first in text order.
		fText.setCaretOffset(fText.getCaretOffset() - 7);
		generator().insertFootnote();
		waitAndFlush(500);
		List<Footnote> footnotes = frameObjects(Footnote.class);
		assertEquals(2, footnotes.size());
		// Picks the footnote that is not first by identity, whatever order the object list has.
		Footnote second = footnotes.get(0) == first ? footnotes.get(1) : footnotes.get(0);
		assertEquals("1", generator().getFootnoteNumbers().getFootnoteNumber(second));
		assertEquals("2", generator().getFootnoteNumbers().getFootnoteNumber(first));
	}
}
