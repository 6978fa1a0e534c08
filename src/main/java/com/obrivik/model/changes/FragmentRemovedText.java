/*
 * A removed-text entry for a deleted fragment. It stores only the document and the fragment's ID
 * and looks the fragment up on demand. When the fragment is found and the context is a text-level
 * context, length and text are generated from the fragment at that text level; otherwise a fixed
 * placeholder is reported. Merging and getRemovedText throw, and contentsEqual reports no match
 * with any text object.
 */
package com.obrivik.model.changes;

import com.obrivik.model.Fragment;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.text.changes.TextChangeContext;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextObject;
import com.obrivik.ui.swt.mainpanels.text.generators.FragmentUtils;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGeneratorChangeManager;

import java.util.UUID;

public class FragmentRemovedText extends RemovedText {
  private final ScriptDocument fDocument;
  private UUID fFragmentID;
  
  // Text used when the removed fragment cannot be rendered in the given context
  private static final String sPlaceHolder = "<complex remove>";

  public FragmentRemovedText(final ScriptDocument document, UUID fragmentID) {
    if (document == null) {
      throw new IllegalArgumentException();
    }
    fDocument = document;
    fFragmentID = fragmentID;
  }
  
  public final Fragment getRemovedFragment() {
    // The ID is resolved on every call. A fragment missing from the document, or a found element
    // that is not a Fragment, yields null and sends callers down the placeholder path.
    ScriptElement scriptElement = fDocument.getFragments().find(fFragmentID);
    return scriptElement instanceof Fragment ? (Fragment) scriptElement : null; 
  }
  
  public final void setFragmentID(UUID fragmentID) {
    fFragmentID = fragmentID;
  }
  
  public final UUID getFragmentID() {
    return fFragmentID;
  }

  @Override
  public boolean isComplex() {
    return true;
  }

  @Override
  public Document getRemovedText(TextChangeContext context) {
    throw new RuntimeException("getRemovedText() should not be used!");
  }

  @Override
  public int getTextLength(TextChangeContext context) {
    Fragment removedFragment = getRemovedFragment();
    if (removedFragment !=  null && context instanceof TextGeneratorChangeManager.TextLevelTextChangeContext) {
      TextGeneratorChangeManager.TextLevelTextChangeContext textLevelContext = (TextGeneratorChangeManager.TextLevelTextChangeContext)context;
      boolean showSceneHeadings = textLevelContext.getShowSceneHeadings();
      return FragmentUtils.getTextLength(removedFragment, textLevelContext.getTextLevel(), showSceneHeadings);
    } else {
      // The placeholder holds 16 characters, so that length is reported when there is no
      // resolvable fragment or no text-level context.
      return sPlaceHolder.length();
    }
  }

  @Override
  public String getText(int offset, int length, TextChangeContext context) {
    Fragment removedFragment = getRemovedFragment();
    if (removedFragment !=  null && context instanceof TextGeneratorChangeManager.TextLevelTextChangeContext) {
      TextGeneratorChangeManager.TextLevelTextChangeContext textLevelContext = (TextGeneratorChangeManager.TextLevelTextChangeContext)context;
      boolean showSceneHeadings = textLevelContext.getShowSceneHeadings();
      StringBuilder builder = new StringBuilder();
      // Adapter that lets FragmentUtils write into the local StringBuilder. Line breaks become
      // newline characters, and documents are appended from their start, bounded by toPos.
      FragmentUtils.TextBuilder textBuilder = new FragmentUtils.TextBuilder() {
        private final StringBuilder fStringBuilder = builder;
        
        @Override
        public int length() {
          return fStringBuilder.length();
        }

        @Override
        public void appendLineBreak() {
          fStringBuilder.append('\n');
        }

        @Override
        public void appendDocument(Document document, int toPos) {
          fStringBuilder.append(document.getText(0, toPos));
        }
      };
      // offset + length is passed on as the limit for the collected text.
      FragmentUtils.collectText(textBuilder, offset + length, removedFragment, textLevelContext.getTextLevel(), showSceneHeadings);
      // Text before offset is collected too and then cut off, so the result starts at the
      // requested offset.
      return builder.substring(offset);
    } else {
      // Offsets index the placeholder directly, so offset + length must not exceed 16. For
      // example, offset 1 and length 7 give "complex".
      return sPlaceHolder.substring(offset, offset + length);
    }
  }

  @Override
  public void mergeAtStart(RemovedText oldRemovedText, TextChangeContext context) {
    throw new RuntimeException("mergeAtStart() should not be used!");
  }

  @Override
  public void mergeAtEnd(RemovedText oldRemovedText, TextChangeContext context) {
    throw new RuntimeException("mergeAtEnd() should not be used!");
  }

  @Override
  public boolean contentsEqual(TextObject textObject) {
    // It never compares equal to any text object, even another removal of the same fragment.
    return false;
  }
}
