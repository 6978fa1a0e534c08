/*
 * Turns untyped SWT events from StyledText into calls on one typed listener, choosing the listener
 * interface and event class by event type code. For events where the listener fills in answers
 * (line background, line style, bidi segments, movement, caret, key veto), the answers are copied
 * back onto the original event so the code that sent it can read them after notification. Most
 * cases cast the event to StyledTextEvent, so the sender must supply that class.
 */
package org.eclipse.swt.custom;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.internal.SWTEventListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

/**
 * Instances of this class are used to route events
 * to the correct listeners.
 * 
 */
class StyledTextListener extends TypedListener {

	/**
	 * One wrapper class serves every listener kind; the type code in handleEvent decides which
	 * interface the stored listener is cast to.
	 */
	StyledTextListener(SWTEventListener listener) {
		super(listener);
	}

	/**
	 * A type code with no case here is ignored without effect.
	 */
	public void handleEvent(Event event) {
		switch (event.type) {
			case 3000: { // extended modify
				// Notification only: nothing set by the listener is copied back.
				ExtendedModifyEvent extendedEvent = new ExtendedModifyEvent((StyledTextEvent) event);
				((ExtendedModifyListener) eventListener).modifyText(extendedEvent);
				break;
			}
			case 3001: { // line background
				// The background chosen by the listener is copied back onto the original event.
				LineBackgroundEvent extendedEvent = new LineBackgroundEvent((StyledTextEvent) event);
				((LineBackgroundListener) eventListener).lineGetBackground(extendedEvent);
				((StyledTextEvent) event).lineBackground = extendedEvent.lineBackground;
				break;
			}
			case 3002: { // line style
				// Each style field the listener may set is copied back one at a time; a field set
				// on LineStyleEvent but not copied here would never reach the original event.
				LineStyleEvent extendedEvent = new LineStyleEvent((StyledTextEvent) event);
				((LineStyleListener) eventListener).lineGetStyle(extendedEvent);
				((StyledTextEvent) event).ranges = extendedEvent.ranges;
				((StyledTextEvent) event).styles = extendedEvent.styles;
				((StyledTextEvent) event).alignment = extendedEvent.alignment;
				((StyledTextEvent) event).indent = extendedEvent.indent;
				((StyledTextEvent) event).wrapIndent = extendedEvent.wrapIndent;
				((StyledTextEvent) event).rightIndent = extendedEvent.rightIndent;
				((StyledTextEvent) event).justify = extendedEvent.justify;
				((StyledTextEvent) event).bullet = extendedEvent.bullet;
				((StyledTextEvent) event).bulletIndex = extendedEvent.bulletIndex;
				((StyledTextEvent) event).tabStops = extendedEvent.tabStops;
				((StyledTextEvent) event).lineSpacing = extendedEvent.lineSpacing;
				((StyledTextEvent) event).paragraphSpacingTop = extendedEvent.paragraphSpacingTop;
				((StyledTextEvent) event).paragraphSpacingBottom = extendedEvent.paragraphSpacingBottom;
				((StyledTextEvent) event).lineFont = extendedEvent.lineFont;
				break;
			}
			case 3003: { // text changing
				// The content object is taken from event.data, so the sender must put a
				// StyledTextContent there.
				TextChangingEvent extendedEvent = new TextChangingEvent((StyledTextContent)event.data, (StyledTextEvent) event);
				((TextChangeListener) eventListener).textChanging(extendedEvent);
				break;
			}
			case 3004: { // text set
				TextChangedEvent extendedEvent = new TextChangedEvent((StyledTextContent)event.data);
				((TextChangeListener) eventListener).textSet(extendedEvent);
				break;
			}
			case 3005: { // verify key
				// Unlike the other cases, this wraps the plain Event in a standard VerifyEvent.
				VerifyEvent extendedEvent = new VerifyEvent(event);
				((VerifyKeyListener) eventListener).verifyKey(extendedEvent);
				// Copying doit back lets the listener cancel the keystroke; without it a veto
				// would be lost.
				event.doit = extendedEvent.doit;
				break;
			}
			case 3006: { // text changed
				TextChangedEvent extendedEvent = new TextChangedEvent((StyledTextContent)event.data);
				((TextChangeListener) eventListener).textChanged(extendedEvent);
				break;
			}
			case 3007: { // bidi segments
				// Both the segment offsets and their characters are returned through the original
				// event.
				BidiSegmentEvent bidiEvent = new BidiSegmentEvent((StyledTextEvent) event);
				((BidiSegmentListener) eventListener).lineGetSegments(bidiEvent);
				((StyledTextEvent) event).segments= bidiEvent.segments;
				((StyledTextEvent) event).segmentsChars= bidiEvent.segmentsChars;
				break;
			}
			case 3008: { // paint object
				PaintObjectEvent extendedEvent = new PaintObjectEvent((StyledTextEvent) event);
				((PaintObjectListener) eventListener).paintObject(extendedEvent);
				break;
			}
			case 3009: { // next offset
				// The listener's newOffset is returned to the sender through the event's end
				// field.
				MovementEvent movementEvent= new MovementEvent((StyledTextEvent) event);
				((MovementListener) eventListener).getNextOffset(movementEvent);
				((StyledTextEvent) event).end= movementEvent.newOffset;
				break;
			}
			case 3010: { // previous offset
				// As for next offset, the answer travels back in end.
				MovementEvent movementEvent= new MovementEvent((StyledTextEvent) event);
				((MovementListener) eventListener).getPreviousOffset(movementEvent);
				((StyledTextEvent) event).end= movementEvent.newOffset;
				break;
			}
			case 3011: { // caret moved
				// The caret offset is also written back into end.
				CaretEvent caretEvent= new CaretEvent((StyledTextEvent) event);
				((CaretListener) eventListener).caretMoved(caretEvent);
				((StyledTextEvent) event).end= caretEvent.caretOffset;
				break;
			}
			case 3012: { // open link
				OpenLinkEvent openLinkEvent= new OpenLinkEvent((StyledTextEvent) event);
				((OpenLinkListener) eventListener).openLink(openLinkEvent);
				break;
			}
			case 3013: { // caret not moved
				// Notification only, like open link: nothing is copied back.
				CaretNotMovedEvent caretEvent= new CaretNotMovedEvent((StyledTextEvent) event);
				((CaretNotMovedListener) eventListener).caretNotMoved(caretEvent);
				break;
			}
		}
	}
}
