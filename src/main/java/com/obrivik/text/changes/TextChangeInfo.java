package com.obrivik.text.changes;

/**
 * Change metadata: time, author, revision id, type and optional context.
 */
public class TextChangeInfo {
    private final String fAuthor;
    private final long fTimeStamp;
    private final String fRevisionID;
    private final Type fType;
    private final TextChangeContext fContext;
    public enum Type {NONE, INSERT, REMOVE, MARK, COMMENT};
    /**
     * Shared default built by the three-argument constructor: type NONE, time stamp 0 and no
     * context.
     */
    public static TextChangeInfo NULL = new TextChangeInfo("", 0, "");
    /**
     * Creates a TextChangeInfo with the User's credentials.
     * @param author identifies change author
     * @param timeStamp time of change
     * @param revisionID identifies state of document at the time of the change
     */
    public TextChangeInfo(final String author, final long timeStamp, final String revisionID) {
        this(author, timeStamp, revisionID, Type.NONE);
    }
    /**
     * Creates a TextChangeInfo with the User's credentials and change type.
     * @param author identifies change author
     * @param timeStamp time of change
     * @param revisionID identifies state of document at the time of the change
     * @param type the Type of this TextChange
     */
    public TextChangeInfo(final String author, final long timeStamp, final String revisionID, final Type type) {
        this(author, timeStamp, revisionID, type, null/*context*/);
    }
    /**
     * Creates a TextChangeInfo with the User's credentials and change type.
     * @param author identifies change author
     * @param timeStamp time of change
     * @param revisionID identifies state of document at the time of the change
     * @param type the Type of this TextChange
     * @param context rich context for the change
     */
    public TextChangeInfo(final String author, final long timeStamp, final String revisionID,
            final Type type, final TextChangeContext context) {
        // Only the context may be null, and a negative time stamp is rejected as well. The setters
        // below build through here, so setAuthor(null) and similar calls throw
        // IllegalArgumentException.
        if (author == null || timeStamp < 0 || revisionID == null || type == null) {
            throw new IllegalArgumentException("author: " + author
                                               + ", timeStamp: " + timeStamp
                                               + ", revisionID: " + revisionID
                                               + ", type: " + type);
        }
        fAuthor = author;
        fTimeStamp = timeStamp;
        fRevisionID = revisionID;
        fType = type;
        fContext = context;
    }
    /**
     * Returns a TextChangeInfo with the specified author.
     * @param newAuthor the author to set in the new TextChangeInfo
     * @return a TextChangeInfo with the specified author.
     */
    public final TextChangeInfo setAuthor(final String newAuthor) {
        // Returns this when nothing changes and otherwise a new instance, so an existing
        // TextChangeInfo is never modified and can be shared between TextChange clones. A null
        // newAuthor fails equals and is then rejected by the constructor.
        if (fAuthor.equals(newAuthor)) {
            return this;
        }
        return new TextChangeInfo(newAuthor, fTimeStamp, fRevisionID, fType, fContext);
    }
    /**
     * Returns the author of the change identified by this TextChangeInfo.
     * @return author of the change identified by this TextChangeInfo
     */
    public final String getAuthor() {
        return fAuthor;
    }
    /**
     * Returns a TextChangeInfo with the specified time stamp.
     * @param newTimeStamp the time stamp to set in the new TextChangeInfo
     * @return a TextChangeInfo with the specified time stamp
     */
    public final TextChangeInfo setTimeStamp(final long newTimeStamp) {
        // A negative value reaches the constructor and throws.
        if (fTimeStamp == newTimeStamp) {
            return this;
        }
        return new TextChangeInfo(fAuthor, newTimeStamp, fRevisionID, fType, fContext);
    }
    /**
     * Returns the time stamp for the change identified by this TextChangeInfo.
     * @return the time stamp for this TextChangeInfo
     */
    public final long getTimeStamp() {
        return fTimeStamp;
    }
    /**
     * Returns a TextChangeInfo with the specified revision ID.
     * @param newRevisionID the revision ID to set in the new TextChangeInfo
     * @return a TextChangeInfo with the specified revision ID
     */
    public final TextChangeInfo setRevisionID(final String newRevisionID) {
        if (fRevisionID.equals(newRevisionID)) {
            return this;
        }
        return new TextChangeInfo(fAuthor, fTimeStamp, newRevisionID, fType, fContext);
    }
    /**
     * Returns the revision ID for the change identified by this TextChangeInfo.
     * @return the revision ID for this TextChangeInfo
     */
    public final String getRevisionID() {
        return fRevisionID;
    }
    /**
     * Returns a TextChangeInfo with the specified type.
     * @param newType the type to set in the new TextChangeInfo
     * @return a TextChangeInfo with the specified type
     */
    public final TextChangeInfo setType(final Type newType) {
        // A null newType is never equal here and is rejected by the constructor.
        if (fType.equals(newType)) {
            return this;
        }
        return new TextChangeInfo(fAuthor, fTimeStamp, fRevisionID, newType, fContext);
    }
    /**
     * Returns the type of the change identified by this TextChangeInfo.
     * @return type of the change identified by this TextChangeInfo
     */
    public final Type getType() {
        return fType;
    }
    /**
     * Returns a TextChangeInfo with the specified context.
     * @param newContext the context to set in the new TextChangeInfo
     * @return a TextChangeInfo with the specified context
     */
    public final TextChangeInfo setContext(final TextChangeContext newContext) {
        // An equal context, or null on both sides, keeps this instance. Passing null is allowed
        // and drops the context.
        if ((fContext != null && fContext.equals(newContext)) || (fContext == null && newContext == null)) {
            return this;
        }
        return new TextChangeInfo(fAuthor, fTimeStamp, fRevisionID, fType, newContext);
    }
    /**
     * Returns the context of the change identified by this TextChangeInfo.
     * @return context of the change identified by this TextChangeInfo
     */
    public final TextChangeContext getContext() {
        return fContext;
    }
    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, and the context only when present.
        long hashCode = fTimeStamp * 13 + fAuthor.hashCode();
        hashCode = hashCode * 13 + fRevisionID.hashCode();
        hashCode = hashCode * 13 + fType.hashCode();
        if (fContext != null) {
            hashCode = hashCode * 13 + fContext.hashCode();
        }
        // The mask keeps the low 31 bits, so the result is never negative. A long of -1 gives
        // 2147483647.
        return (int) (hashCode & 0x07FFFFFFF);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Exact class match, so a subclass instance never equals this one.
        if (o != null && o.getClass() == getClass()) {
            final TextChangeInfo otherTextChangeInfo = (TextChangeInfo) o;
            // Context is compared null-safely: two null contexts are equal, but a null and a
            // non-null one are not.
            return (fTimeStamp == otherTextChangeInfo.fTimeStamp
                    && fAuthor.equals(otherTextChangeInfo.fAuthor)
                    && fRevisionID.equals(otherTextChangeInfo.fRevisionID)
                    && fType.equals(otherTextChangeInfo.fType)
                    && (fContext != null ? fContext.equals(otherTextChangeInfo.fContext)
                        : otherTextChangeInfo.fContext == null));
        } else {
            return false;
        }
    }
    /**
     * Return a String description of this TextChangeInfo.
     * @return this TextChangeInfo formatted as a String
     */
    @Override
    public String toString() {
        return "(" + fAuthor
               + ", " + fTimeStamp
               + ", " + fRevisionID
               + ", " + fType
               + (fContext != null ? (", " + fContext) : "")
               + ")";
    }
    /**
     * Returns whether this TextChangeInfo has the same author and revision ID as another, without regard to other fields.
     * @param otherTextChangeInfo the TextChangeInfo to compare this TextChangeInfo with
     * @return whether this TextChangeInfo has the same author and revision ID as otherTextChangeInfo
     */
    public boolean isSameAuthorAndRevision(final TextChangeInfo otherTextChangeInfo) {
        // A null argument counts as a mismatch rather than an error.
        if (otherTextChangeInfo == null) {
            return false;
        }
        return (fAuthor.equals(otherTextChangeInfo.fAuthor)
                && fRevisionID.equals(otherTextChangeInfo.fRevisionID));
    }
    /**
     * Returns whether this TextChangeInfo has the same author, revision ID and type as another, without regard to time or context.
     * @param otherTextChangeInfo the TextChangeInfo to compare this TextChangeInfo with.
     * @return whether this TextChangeInfo has the same author, revision ID and type as otherTextChangeInfo
     */
    public boolean isCompatible(final TextChangeInfo otherTextChangeInfo) {
        // Time stamp and context are ignored, which lets MutableTextChangeList merge adjacent
        // changes made at different times. The merge then keeps the newer info.
        return (isSameAuthorAndRevision(otherTextChangeInfo)
                && fType.equals(otherTextChangeInfo.fType));
    }
}
