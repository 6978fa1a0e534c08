package com.obrivik.model.changes;

/** Specifies which revisions should be displayed */
public enum ShowRevisionsMode {
	/** Display only the current revision. */
	CURRENT_REVISION,

	/** Display all revisions. */
	ALL_REVISIONS;
}
