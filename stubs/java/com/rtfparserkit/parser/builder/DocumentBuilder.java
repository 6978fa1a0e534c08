/*
 * Stand-in: the published rtfparserkit has no document builder. This one builds the small
 * document model of com.rtfparserkit.document from the events of the published parser
 * (StandardRtfParser, which already decodes code pages and Unicode escapes), keeping only what
 * com.obrivik.importers.RichTextImporter reads: paragraphs with their left indent, character
 * formats, tracked insertions and deletions, annotations, footnotes and the page width.
 */
package com.rtfparserkit.parser.builder;

import com.rtfparserkit.document.Annotation;
import com.rtfparserkit.document.Author;
import com.rtfparserkit.document.CharacterStyle;
import com.rtfparserkit.document.CharacterStyle.UnderlineStyle;
import com.rtfparserkit.document.Chunk;
import com.rtfparserkit.document.Color;
import com.rtfparserkit.document.DeletedChunk;
import com.rtfparserkit.document.Element;
import com.rtfparserkit.document.Footnote;
import com.rtfparserkit.document.Paragraph;
import com.rtfparserkit.document.ParagraphStyle;
import com.rtfparserkit.document.RevisedChunk;
import com.rtfparserkit.document.Section;
import com.rtfparserkit.document.impl.DefaultDocument;
import com.rtfparserkit.parser.RtfListenerAdaptor;
import com.rtfparserkit.rtf.Command;
import com.rtfparserkit.rtf.CommandType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Listener for StandardRtfParser that fills a DefaultDocument.
 */
public class DocumentBuilder extends RtfListenerAdaptor {

	/** What the strings of the current group are. */
	private enum Destination {
		TEXT, SKIP, COLOR_TABLE, REVISION_TABLE, ANNOTATION_AUTHOR, ANNOTATION_ID, ANNOTATION_DATE
	}

	/** Receives paragraphs: the main text, a footnote or an annotation. */
	private static class Target {
		final boolean fAnnotation;
		final List<Paragraph> fParagraphs = new ArrayList<>();
		final StringBuilder fDate = new StringBuilder();
		String fAuthor;
		Paragraph fCurrent;
		Chunk fLastChunk;
		State fLastChunkState;

		Target(boolean annotation) {
			fAnnotation = annotation;
		}
	}

	/** Formatting and destination of one group; a nested group starts with a copy. */
	private static class State implements Cloneable {
		Destination fDestination = Destination.TEXT;
		Target fTarget;
		boolean fOwnsTarget;
		boolean fBold;
		boolean fItalic;
		boolean fStrike;
		UnderlineStyle fUnderline = UnderlineStyle.NONE;
		int fForeground = -1;
		int fBackground = -1;
		boolean fDeleted;
		boolean fRevised;
		int fRevisionAuthor;
		int fRevisionDate;
		int fDeletionAuthor;
		int fDeletionDate;
		float fLeftIndent;

		State copy() {
			try {
				State state = (State) clone();
				state.fOwnsTarget = false;
				return state;
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		void resetCharacterFormat() {
			fBold = fItalic = fStrike = fDeleted = fRevised = false;
			fUnderline = UnderlineStyle.NONE;
			fForeground = fBackground = -1;
		}

		boolean sameCharacterFormat(State o) {
			return fBold == o.fBold && fItalic == o.fItalic && fStrike == o.fStrike && fUnderline == o.fUnderline
					&& fForeground == o.fForeground && fBackground == o.fBackground && fDeleted == o.fDeleted
					&& fRevised == o.fRevised && fRevisionAuthor == o.fRevisionAuthor && fRevisionDate == o.fRevisionDate
					&& fDeletionAuthor == o.fDeletionAuthor && fDeletionDate == o.fDeletionDate;
		}
	}

	private final DefaultDocument fDocument;
	private final Target fMain = new Target(false);
	private final Deque<State> fStack = new ArrayDeque<>();
	private State fState = new State();
	private Section fSection;

	private final List<Color> fColors = new ArrayList<>();
	private int fRed;
	private int fGreen;
	private int fBlue;
	private boolean fColorSet;

	private final List<String> fAuthors = new ArrayList<>();
	private final StringBuilder fAuthorName = new StringBuilder();

	private final StringBuilder fAnnotationAuthor = new StringBuilder();
	private final StringBuilder fAnnotationId = new StringBuilder();

	public DocumentBuilder(DefaultDocument document) {
		fDocument = document;
		fState.fTarget = fMain;
		newSection();
	}

	@Override
	public void processGroupStart() {
		fStack.push(fState);
		fState = fState.copy();
	}

	@Override
	public void processGroupEnd() {
		State closed = fState;
		fState = fStack.isEmpty() ? closed.copy() : fStack.pop();
		if (closed.fOwnsTarget) {
			finishTarget(closed);
		}
	}

	@Override
	public void processDocumentEnd() {
		if (fMain.fCurrent != null) {
			closeParagraph(fMain);
		}
	}

	@Override
	public void processString(String string) {
		switch (fState.fDestination) {
		case TEXT:
			appendText(string);
			break;
		case COLOR_TABLE:
			for (char c : string.toCharArray()) {
				if (c == ';') {
					fColors.add(fColorSet ? new Color(fRed, fGreen, fBlue) : null);
					fRed = fGreen = fBlue = 0;
					fColorSet = false;
				}
			}
			break;
		case REVISION_TABLE:
			for (char c : string.toCharArray()) {
				if (c == ';') {
					fAuthors.add(fAuthorName.toString().trim());
					fAuthorName.setLength(0);
				} else {
					fAuthorName.append(c);
				}
			}
			break;
		case ANNOTATION_AUTHOR:
			fAnnotationAuthor.append(string);
			break;
		case ANNOTATION_ID:
			fAnnotationId.append(string);
			break;
		case ANNOTATION_DATE:
			fState.fTarget.fDate.append(string);
			break;
		default:
			break;
		}
	}

	@Override
	public void processCommand(Command command, int parameter, boolean hasParameter, boolean optional) {
		if (command.getCommandType() == CommandType.Destination) {
			processDestination(command);
			return;
		}
		if (optional) {
			// a group marked \* whose command is no destination here, e.g. \nonshppict
			fState.fDestination = Destination.SKIP;
			return;
		}
		State s = fState;
		boolean on = !hasParameter || parameter != 0;
		switch (command) {
		case optionalcommand:
			s.fDestination = Destination.SKIP;
			break;
		case par:
		case row:
			closeParagraph(s.fTarget);
			break;
		case sect:
			closeParagraph(s.fTarget);
			if (s.fTarget == fMain) {
				newSection();
			}
			break;
		case pard:
			s.fLeftIndent = 0;
			break;
		case li:
			s.fLeftIndent = parameter;
			break;
		case plain:
			s.resetCharacterFormat();
			break;
		case b:
			s.fBold = on;
			break;
		case i:
			s.fItalic = on;
			break;
		case strike:
			s.fStrike = on;
			break;
		case ul:
			s.fUnderline = on ? UnderlineStyle.SINGLE : UnderlineStyle.NONE;
			break;
		case ulnone:
			s.fUnderline = UnderlineStyle.NONE;
			break;
		case uldb:
			s.fUnderline = UnderlineStyle.DOUBLE;
			break;
		case ulw:
			s.fUnderline = UnderlineStyle.WORD;
			break;
		case ulth:
			s.fUnderline = UnderlineStyle.THICK;
			break;
		case uld:
			s.fUnderline = UnderlineStyle.DOTTED;
			break;
		case uldash:
			s.fUnderline = UnderlineStyle.DASHED;
			break;
		case uldashd:
			s.fUnderline = UnderlineStyle.DASH_DOTTED;
			break;
		case uldashdd:
			s.fUnderline = UnderlineStyle.DASH_DOT_DOTTED;
			break;
		case ulldash:
			s.fUnderline = UnderlineStyle.LONG_DASHED;
			break;
		case ulthd:
			s.fUnderline = UnderlineStyle.THICK_DOTTED;
			break;
		case ulthdash:
			s.fUnderline = UnderlineStyle.THICK_DASHED;
			break;
		case ulthdashd:
			s.fUnderline = UnderlineStyle.THICK_DASH_DOTTED;
			break;
		case ulthdashdd:
			s.fUnderline = UnderlineStyle.THICK_DASH_DOT_DOTTED;
			break;
		case ulthldash:
			s.fUnderline = UnderlineStyle.THICK_LONG_DASHED;
			break;
		case ulwave:
			s.fUnderline = UnderlineStyle.WAVE;
			break;
		case ulhwave:
			s.fUnderline = UnderlineStyle.HEAVY_WAVE;
			break;
		case ululdbwave:
			s.fUnderline = UnderlineStyle.DOUBLE_WAVE;
			break;
		case cf:
			s.fForeground = parameter;
			break;
		case cb:
		case chcbpat:
		case highlight:
			s.fBackground = parameter;
			break;
		case red:
			fRed = parameter;
			fColorSet = true;
			break;
		case green:
			fGreen = parameter;
			fColorSet = true;
			break;
		case blue:
			fBlue = parameter;
			fColorSet = true;
			break;
		case paperw:
			fDocument.getPageSize().width = parameter;
			break;
		case paperh:
			fDocument.getPageSize().height = parameter;
			break;
		case deleted:
			s.fDeleted = on;
			break;
		case revised:
			s.fRevised = on;
			break;
		case revauthN:
			s.fRevisionAuthor = parameter;
			break;
		case revdttmN:
			s.fRevisionDate = parameter;
			break;
		case revauthdel:
			s.fDeletionAuthor = parameter;
			break;
		case revdttmdel:
			s.fDeletionDate = parameter;
			break;
		case tab:
		case cell:
			processString("\t");
			break;
		case line:
			processString("\u2028");
			break;
		case page:
			processString("\f");
			break;
		case nonbreakingspace:
			processString("\u00a0");
			break;
		case nonbreakinghyphen:
			processString("\u2011");
			break;
		default:
			break;
		}
	}

	private void processDestination(Command command) {
		State s = fState;
		if (s.fDestination != Destination.TEXT) {
			// everything inside a skipped or table group is no text
			s.fDestination = Destination.SKIP;
			return;
		}
		switch (command) {
		case rtf:
		case field:
		case fldrslt:
			break;
		case colortbl:
			s.fDestination = Destination.COLOR_TABLE;
			break;
		case revtbl:
			s.fDestination = Destination.REVISION_TABLE;
			break;
		case atnauthor:
			s.fDestination = Destination.ANNOTATION_AUTHOR;
			break;
		case atnid:
			s.fDestination = Destination.ANNOTATION_ID;
			break;
		case atndate:
			s.fDestination = Destination.ANNOTATION_DATE;
			break;
		case footnote:
		case annotation:
			Target target = new Target(command == Command.annotation);
			if (target.fAnnotation) {
				target.fAuthor = fAnnotationAuthor.length() > 0 ? fAnnotationAuthor.toString() : fAnnotationId.toString();
				fAnnotationAuthor.setLength(0);
				fAnnotationId.setLength(0);
			}
			s.fTarget = target;
			s.fOwnsTarget = true;
			break;
		default:
			s.fDestination = Destination.SKIP;
			break;
		}
	}

	private void newSection() {
		fSection = new Section();
		fDocument.add(fSection);
	}

	private Paragraph currentParagraph(Target target) {
		if (target.fCurrent == null) {
			target.fCurrent = new Paragraph(new ParagraphStyle(fState.fLeftIndent));
		}
		return target.fCurrent;
	}

	private void closeParagraph(Target target) {
		Paragraph paragraph = currentParagraph(target);
		// the paragraph takes the format in force at its end
		paragraph.setStyle(new ParagraphStyle(fState.fLeftIndent));
		if (target == fMain) {
			fSection.add(paragraph);
		} else {
			target.fParagraphs.add(paragraph);
		}
		target.fCurrent = null;
		target.fLastChunk = null;
	}

	private void appendText(String text) {
		State s = fState;
		Target target = s.fTarget;
		Paragraph paragraph = currentParagraph(target);
		if (target.fLastChunk == null || !s.sameCharacterFormat(target.fLastChunkState)
				|| paragraph.getElements().isEmpty()
				|| paragraph.getElements().get(paragraph.getElements().size() - 1) != target.fLastChunk) {
			CharacterStyle style = new CharacterStyle(s.fBold, s.fItalic, s.fStrike, s.fUnderline,
					color(s.fForeground, Color.BLACK), color(s.fBackground, Color.WHITE));
			Chunk chunk;
			if (s.fDeleted) {
				chunk = new DeletedChunk(style, author(s.fDeletionAuthor), date(s.fDeletionDate));
			} else if (s.fRevised) {
				chunk = new RevisedChunk(style, author(s.fRevisionAuthor), date(s.fRevisionDate));
			} else {
				chunk = new Chunk(style);
			}
			paragraph.add(chunk);
			target.fLastChunk = chunk;
			target.fLastChunkState = s.copy();
		}
		target.fLastChunk.append(text);
	}

	private void finishTarget(State closed) {
		Target target = closed.fTarget;
		if (target.fCurrent != null) {
			closeParagraph(target);
		}
		Element element;
		if (target.fAnnotation) {
			StringBuilder text = new StringBuilder();
			for (Paragraph paragraph : target.fParagraphs) {
				if (text.length() > 0) {
					text.append('\n');
				}
				for (Element e : paragraph) {
					if (e instanceof Chunk && !(e instanceof DeletedChunk)) {
						text.append(((Chunk) e).getText());
					}
				}
			}
			Date date;
			try {
				date = date(Integer.parseInt(target.fDate.toString().trim()));
			} catch (NumberFormatException e) {
				date = new Date(0);
			}
			element = new Annotation(target.fAuthor, text.toString(), date);
		} else {
			Footnote footnote = new Footnote();
			for (Paragraph paragraph : target.fParagraphs) {
				footnote.add(paragraph);
			}
			element = footnote;
		}
		currentParagraph(fState.fTarget).add(element);
	}

	private Color color(int index, Color fallback) {
		Color color = index >= 0 && index < fColors.size() ? fColors.get(index) : null;
		return color != null ? color : fallback;
	}

	private Author author(int index) {
		return new Author(index >= 0 && index < fAuthors.size() ? fAuthors.get(index) : "");
	}

	/**
	 * Decodes a DTTM value: minute in bits 0-5, hour 6-10, day 11-15, month 16-19, years since
	 * 1900 in 20-28. No value gives the epoch.
	 */
	private static Date date(int dttm) {
		if (dttm == 0) {
			return new Date(0);
		}
		Calendar calendar = new GregorianCalendar(((dttm >> 20) & 0x1ff) + 1900, ((dttm >> 16) & 0xf) - 1,
				(dttm >> 11) & 0x1f, (dttm >> 6) & 0x1f, dttm & 0x3f);
		return calendar.getTime();
	}
}
