/*
 * Decides whether a text change is displayed and supplies its author color, revision color and
 * margin character by delegating to the revision manager, the author manager and the display
 * settings. Three flags hold the state, and the enabled flag gates the other two: the effective
 * getters return a flag only if enabled is also true. Each setter returns early when the value is
 * unchanged; otherwise it stores the value and calls the matching adopt hook so subclasses can
 * react.
 */
package com.obrivik.ui.swt.changes;

import com.obrivik.model.changes.AuthorManager;
import com.obrivik.model.changes.ChangeDisplaySettings;
import com.obrivik.model.changes.RevisionInfo;
import com.obrivik.model.changes.RevisionManager;
import com.obrivik.model.changes.ShowRevisionsMode;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.textengine.Color;

public class BasicChangeManager implements ChangeDisplayManager {
	
	protected final RevisionManager fRevisionManager;
	protected final AuthorManager fAuthorManager;
	protected final ChangeDisplaySettings fChangeDisplaySettings;

	private boolean fEnabled = true;
	private boolean fTrackChanges = false;
	private boolean fShowChanges = false;
	
	public BasicChangeManager(RevisionManager revisionManager, AuthorManager authorManager,
			ChangeDisplaySettings changeDisplaySettings) {
		fRevisionManager = revisionManager;
		fAuthorManager = authorManager;
		fChangeDisplaySettings = changeDisplaySettings;
	}
	
	/**
	 * Calls both hooks because enabled feeds both effective values. For example, disabling while
	 * show is on turns getShowChanges from true to false even though the show flag itself is
	 * unchanged.
	 */
	public void setEnabled(boolean enabled) {
		if (fEnabled == enabled) {
			return;
		}
		fEnabled = enabled;
		adoptEnabledAndTrack();
		adoptEnabledAndShow();
	}
	
	public void setShowChanges(boolean showChanges) {
		if (fShowChanges == showChanges) {
			return;
		}
		fShowChanges = showChanges;
		adoptEnabledAndShow();
	}
	
	public void setTrackChanges(boolean trackChanges) {
		if (fTrackChanges == trackChanges) {
			return;
		}
		fTrackChanges = trackChanges;
		adoptEnabledAndTrack();
	}
	
	/**
	 * A hook for subclasses to manage their own state and/or applying visual cues when track changes is at
	 * a new enablement state.
	 */
	protected void adoptEnabledAndTrack() {
	}
	
	/**
	 * A hook for subclasses to manage their own state and/or applying visual cues when show changes is at
	 * a new enablement state.
	 */
	protected void adoptEnabledAndShow() {
	}
	
	@Override
	public final ChangeDisplaySettings getChangeDisplaySettings() {
		return fChangeDisplaySettings;
	}

	@Override
	public boolean showTextChange(TextChangeInfo textChangeInfo) {
		// A null info, or showing being off or disabled, means the change is hidden before any
		// manager is touched.
		if (textChangeInfo == null || !getShowChanges()) {
			return false;
		}
		
		// Author and revision are passed to the managers before the filters below, so this also
		// happens for changes that the revision or author filter then hides.
		ensureAuthor(textChangeInfo.getAuthor());
		ensureRevision(textChangeInfo.getRevisionID());
		
		// In CURRENT_REVISION mode, only changes whose revision ID equals the current revision ID
		// pass. Other modes skip this test.
		if (fChangeDisplaySettings.getShowRevisionsMode() == ShowRevisionsMode.CURRENT_REVISION
				&& !fRevisionManager.getCurrentRevisionID().equals(textChangeInfo.getRevisionID())) {
			return false;
		}
		
		if (fChangeDisplaySettings.isDisabledAuthor(textChangeInfo.getAuthor())) {
			return false;
		}
		
		return true;
	}

	protected void ensureRevision(String revisionID) {
		fRevisionManager.ensureRevision(revisionID);
	}

	protected void ensureAuthor(String author) {
		fAuthorManager.ensureAuthor(author);
	}
	
	/**
	 * @return whether changes should be tracked
	 */
	public final boolean getTrackChanges() {
		return fTrackChanges && fEnabled;
	}

	/**
	 * @return whether changes should be shown
	 */
	public final boolean getShowChanges() {
		return fShowChanges && fEnabled;
	}
	
	@Override
	public Color getAuthorColor(String author, Color defaultColor) {
		return fAuthorManager.getAuthorColor(author, defaultColor);
	}
	
	@Override
	public Color getRevisionColor(String revisionID, Color defaultColor) {
		return fRevisionManager.getRevisionColor(revisionID, defaultColor);
	}
	
	@Override
	public String getMarginCharacter(String revisionID) {
		// An unknown revision ID falls back to an asterisk instead of failing.
		RevisionInfo revisionInfo = fRevisionManager.findRevision(revisionID);
		if (revisionInfo == null) {
			return "*";
		}
		return revisionInfo.getMarginCharacter();
	}
}
