/*
 * Holds the formatting settings of one paragraph: alignment, indents, spacing, flags, a bullet,
 * tab stops and page-break controls. Each set method first checks whether the new value already
 * matches, and in that case returns the same object. Otherwise it builds a copy through the
 * private copy constructor, and a Setter callback then overwrites the one changed field. Every
 * path that accepts tab stops from a caller sends them through normalizeTabStops, so the stored
 * array stays sorted and free of adjacent duplicates. That lets setTabStops and equals compare the
 * arrays element by element. The page-break fields are public and can also be assigned directly.
 */
package com.obrivik.text.style;

import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Set methods leave the receiver's private fields unchanged, so callers must keep the object each
 * one returns; a call that changes nothing hands back the receiver itself.
 */
public class ParagraphStyleData {

    /**
     * Single empty array shared by every style without tab stops; normalizeTabStops returns it for
     * null or empty input, so fTabStops is never null.
     */
    private static final TabStop[] NO_TAB_STOPS = {};

    private TextAlignment fAlignment;
    private Length fLeftIndent;
    private Length fFirstLineIndent;
    private Length fRightIndent;
    private Length fLineSpacing;
    private Length fGlyphSpacing;
    private Length fParagraphSpacingTop;
    private Length fParagraphSpacingBottom;
    /**
     * The bits are not interpreted here; the value is compared and hashed as a plain int and
     * printed only when nonzero.
     */
    private int fFlags = 0;
    private Bullet fBullet;
    /**
     * Always holds a normalized array, sorted by base unit name and then by position, with no
     * adjacent duplicates, so index order seen through tabStopAt follows that sort.
     */
    private TabStop[] fTabStops;
    /**
     * These six page-break settings are public and not final, so assigning them directly changes
     * this object in place, unlike the set methods, which return a changed copy.
     */
    public PageType fForcePageBreakBefore = PageType.NONE;
    public PageType fForcePageBreakAfter = PageType.NONE;
    public int fMinLinesBeforePageBreak = 0;
    public int fMinLinesAfterPageBreak = 0;
    public boolean fNoPageBreakBeforeParagraph = false;
    public boolean fNoPageBreakBeforeNextParagraph = false;

    /**
     * Callback run by the copy constructor after all fields are copied; each set method supplies
     * one that writes a single field.
     */
    private interface Setter {
        void applyTo(ParagraphStyleData data);
    }

    /**
     * Defaults to left alignment, zero lengths, no flags, no bullet, no tab stops and no
     * page-break constraints; normalization is skipped because the shared empty array is already
     * in normalized form.
     */
    public ParagraphStyleData() {
        this(TextAlignment.LEFT,
                Length.ZERO, Length.ZERO, Length.ZERO,
                Length.ZERO, Length.ZERO, Length.ZERO, Length.ZERO,
                0, null, NO_TAB_STOPS, PageType.NONE, PageType.NONE, 0, 0, false, false, false);
    }

    /**
     * Converts the collection to an array and normalizes it, so order and duplicates in the
     * collection do not matter; flags start at 0 and the page-break settings at their defaults.
     */
    public ParagraphStyleData(TextAlignment alignment,
            Length leftIndent, Length firstLineIndent, Length rightIndent,
            Length lineSpacing, Length glyphSpacing,
            Length paragraphSpacingTop, Length paragraphSpacingBottom,
            Bullet bullet, Collection<TabStop> tabStops) {
        this(alignment, leftIndent, firstLineIndent, rightIndent,
                lineSpacing, glyphSpacing,
                paragraphSpacingTop, paragraphSpacingBottom, 0, bullet,
                tabStops.toArray(new TabStop[tabStops.size()]), PageType.NONE, PageType.NONE, 0, 0, false, false, true);
    }

    /**
     * The caller's array is never stored: normalization clones a non-empty one and replaces a null
     * or empty one with the shared empty array, so later edits to it do not reach this style.
     */
    public ParagraphStyleData(TextAlignment alignment,
            Length leftIndent, Length firstLineIndent, Length rightIndent,
            Length lineSpacing, Length glyphSpacing,
            Length paragraphSpacingTop, Length paragraphSpacingBottom,
            Bullet bullet, TabStop[] tabStops) {
        this(alignment, leftIndent, firstLineIndent, rightIndent,
                lineSpacing, glyphSpacing,
                paragraphSpacingTop, paragraphSpacingBottom, 0, bullet, tabStops, PageType.NONE, PageType.NONE, 0, 0, false, false, true);
    }

    /**
     * Full-field constructor; normalize is false only for the default constructor, whose shared
     * empty array needs no sorting.
     */
    private ParagraphStyleData(TextAlignment alignment,
            Length leftIndent, Length firstLineIndent, Length rightIndent,
            Length lineSpacing, Length glyphSpacing,
            Length paragraphSpacingTop, Length paragraphSpacingBottom,
            int flags, Bullet bullet, TabStop[] tabStops,
            PageType forcePageBreakBefore, PageType forcePageBreakAfter,
            int minLinesBeforePageBreak, int minLinesAfterPageBreak,
            boolean noPageBreakBeforeParagraph, boolean noPageBreakBeforeNextParagraph,
            boolean normalize) {
        this.fAlignment = alignment;
        this.fLeftIndent = leftIndent;
        this.fFirstLineIndent = firstLineIndent;
        this.fRightIndent = rightIndent;
        this.fLineSpacing = lineSpacing;
        this.fGlyphSpacing = glyphSpacing;
        this.fParagraphSpacingTop = paragraphSpacingTop;
        this.fParagraphSpacingBottom = paragraphSpacingBottom;
        this.fFlags = flags;
        this.fBullet = bullet;
        this.fForcePageBreakBefore = forcePageBreakBefore;
        this.fForcePageBreakAfter = forcePageBreakAfter;
        this.fMinLinesBeforePageBreak = minLinesBeforePageBreak;
        this.fMinLinesAfterPageBreak = minLinesAfterPageBreak;
        this.fNoPageBreakBeforeParagraph = noPageBreakBeforeParagraph;
        this.fNoPageBreakBeforeNextParagraph = noPageBreakBeforeNextParagraph;
        if (normalize) {
            this.fTabStops = normalizeTabStops(tabStops);
        } else {
            this.fTabStops = tabStops;
        }
    }

    /**
     * Copies every field of data, sharing the tab-stop array and other references, then lets
     * setter overwrite the field being changed; a field added to the class has to be copied here
     * too, or styles derived through set methods would lose it.
     */
    private ParagraphStyleData(ParagraphStyleData data, Setter setter) {
        fAlignment = data.fAlignment;
        fLeftIndent = data.fLeftIndent;
        fFirstLineIndent = data.fFirstLineIndent;
        fRightIndent = data.fRightIndent;
        fLineSpacing = data.fLineSpacing;
        fGlyphSpacing = data.fGlyphSpacing;
        fParagraphSpacingTop = data.fParagraphSpacingTop;
        fParagraphSpacingBottom = data.fParagraphSpacingBottom;
        fFlags = data.fFlags;
        fBullet = data.fBullet;
        fTabStops = data.fTabStops;
        fForcePageBreakBefore = data.fForcePageBreakBefore;
        fForcePageBreakAfter = data.fForcePageBreakAfter;
        fMinLinesBeforePageBreak = data.fMinLinesBeforePageBreak;
        fMinLinesAfterPageBreak = data.fMinLinesAfterPageBreak;
        fNoPageBreakBeforeParagraph = data.fNoPageBreakBeforeParagraph;
        fNoPageBreakBeforeNextParagraph = data.fNoPageBreakBeforeNextParagraph;
        // Must run last so the changed value is not overwritten by the copies above.
        setter.applyTo(this);
    }

    public TextAlignment getAlignment() {
        return fAlignment;
    }

    public Length getLeftIndent() {
        return fLeftIndent;
    }

    public Length getFirstLineIndent() {
        return fFirstLineIndent;
    }

    public Length getRightIndent() {
        return fRightIndent;
    }

    public Length getLineSpacing() {
        return fLineSpacing;
    }

    public Length getGlyphSpacing() {
        return fGlyphSpacing;
    }

    public Length getParagraphSpacingTop() {
        return fParagraphSpacingTop;
    }

    public Length getParagraphSpacingBottom() {
        return fParagraphSpacingBottom;
    }

    public int getFlags() {
        return fFlags;
    }

    public Bullet getBullet() {
        return fBullet;
    }

    /**
     * Returns a fresh ArrayList, so adding or removing entries in the result leaves this style's
     * stops unchanged.
     */
    public List<TabStop> getTabStops() {
        return new ArrayList<TabStop>(Arrays.asList(fTabStops));
    }

    /**
     * Hands out the stored array itself, without copying, for callers in this package.
     */
    TabStop[] getTabStopsInternal() {
        return fTabStops;
    }

    public int countTabStops() {
        return fTabStops.length;
    }

    /**
     * The index follows normalized order; an index outside 0 to countTabStops() - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public TabStop tabStopAt(int i) {
        return fTabStops[i];
    }

    public PageType getForcePageBreakBefore() {
        return fForcePageBreakBefore;
    }

    public PageType getForcePageBreakAfter() {
        return fForcePageBreakAfter;
    }

    public int getMinLinesBeforePageBreak() {
        return fMinLinesBeforePageBreak;
    }

    public int getMinLinesAfterPageBreak() {
        return fMinLinesAfterPageBreak;
    }

    public boolean getNoPageBreakBeforeParagraph() {
        return fNoPageBreakBeforeParagraph;
    }

    public boolean getNoPageBreakBeforeNextParagraph() {
        return fNoPageBreakBeforeNextParagraph;
    }

    /**
     * Calls equals on the argument, so alignment must be non-null; an equal value returns this,
     * otherwise a copy with only the alignment changed.
     */
    public ParagraphStyleData setAlignment(final TextAlignment alignment) {
        if (alignment.equals(fAlignment)) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fAlignment = alignment;
            }
        });
    }

    /**
     * The Length setters that follow share this pattern: the argument is compared with equals, so
     * it must be non-null, and an equal value returns the receiver unchanged.
     */
    public ParagraphStyleData setLeftIndent(final Length indent) {
        if (indent.equals(fLeftIndent)) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fLeftIndent = indent;
            }
        });
    }

    public ParagraphStyleData setFirstLineIndent(final Length indent) {
        if (indent.equals(fFirstLineIndent)) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fFirstLineIndent = indent;
            }
        });
    }

    public ParagraphStyleData setRightIndent(final Length indent) {
        if (indent.equals(fRightIndent)) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fRightIndent = indent;
            }
        });
    }

    public ParagraphStyleData setLineSpacing(final Length spacing) {
        if (spacing.equals(fLineSpacing)) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fLineSpacing = spacing;
            }
        });
    }

    public ParagraphStyleData setGlyphSpacing(final Length spacing) {
        if (spacing.equals(fGlyphSpacing)) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fGlyphSpacing = spacing;
            }
        });
    }

    public ParagraphStyleData setParagraphSpacingTop(final Length spacing) {
        if (spacing.equals(fParagraphSpacingTop)) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fParagraphSpacingTop = spacing;
            }
        });
    }

    public ParagraphStyleData setParagraphSpacingBottom(final Length spacing) {
        if (spacing.equals(fParagraphSpacingBottom)) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fParagraphSpacingBottom = spacing;
            }
        });
    }

    /**
     * Flags compare as plain ints; the same value returns the receiver.
     */
    public ParagraphStyleData setFlags(final int flags) {
        if (fFlags == flags) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fFlags = flags;
            }
        });
    }

    /**
     * Compares by identity rather than equals, so passing a distinct Bullet equal to the current
     * one still yields a new object; null clears the bullet.
     */
    public ParagraphStyleData setBullet(final Bullet bullet) {
        if (bullet == fBullet) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fBullet = bullet;
            }
        });
    }

    /**
     * Normalizes first and compares the result with the stored normalized array, so a reordered or
     * duplicated list of the same stops returns this: identical stops at positions 20, 10 and 20
     * in one unit match a style already holding the stops at 10 and 20. Null normalizes to the
     * empty array.
     */
    public ParagraphStyleData setTabStops(TabStop[] tabStops) {
        final TabStop[] normalizedTabStops = normalizeTabStops(tabStops);
        if (areTabStopsEqual(normalizedTabStops, fTabStops)) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fTabStops = normalizedTabStops;
            }
        });
    }

    /**
     * Converts to an array and delegates, so the collection is normalized the same way.
     */
    public ParagraphStyleData setTabStops(Collection<TabStop> tabStops) {
        return setTabStops(tabStops.toArray(new TabStop[tabStops.size()]));
    }

    /**
     * Compared by identity with ==; a matching value returns the receiver.
     */
    public ParagraphStyleData setForcePageBreakBefore(final PageType forcePageBreakBefore) {
        if (forcePageBreakBefore == fForcePageBreakBefore) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fForcePageBreakBefore = forcePageBreakBefore;
            }
        });
    }

    public ParagraphStyleData setForcePageBreakAfter(final PageType forcePageBreakAfter) {
        if (forcePageBreakAfter == fForcePageBreakAfter) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fForcePageBreakAfter = forcePageBreakAfter;
            }
        });
    }

    /**
     * The ints are compared directly, with no range check, so negative counts are stored as given.
     */
    public ParagraphStyleData setMinLinesBeforePageBreak(final int minLinesBeforePageBreak) {
        if (minLinesBeforePageBreak == fMinLinesBeforePageBreak) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fMinLinesBeforePageBreak = minLinesBeforePageBreak;
            }
        });
    }

    public ParagraphStyleData setMinLinesAfterPageBreak(final int minLinesAfterPageBreak) {
        if (minLinesAfterPageBreak == fMinLinesAfterPageBreak) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fMinLinesAfterPageBreak = minLinesAfterPageBreak;
            }
        });
    }

    public ParagraphStyleData setNoPageBreakBeforeParagraph(final boolean noPageBreakBeforeParagraph) {
        if (noPageBreakBeforeParagraph == fNoPageBreakBeforeParagraph) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fNoPageBreakBeforeParagraph = noPageBreakBeforeParagraph;
            }
        });
    }

    public ParagraphStyleData setNoPageBreakBeforeNextParagraph(final boolean noPageBreakBeforeNextParagraph) {
        if (noPageBreakBeforeNextParagraph == fNoPageBreakBeforeNextParagraph) {
            return this;
        }
        return new ParagraphStyleData(this, new Setter() {
            @Override
            public void applyTo(ParagraphStyleData data) {
                data.fNoPageBreakBeforeNextParagraph = noPageBreakBeforeNextParagraph;
            }
        });
    }

    /**
     * Compares every field, including all page-break settings; tab stops compare element-wise in
     * order, which works because both arrays are normalized. Only the bullet may be null on either
     * side; the other object fields are dereferenced, so they must be non-null.
     */
    @Override
    public boolean equals(Object another) {
        if (another == this) {
            return true;
        }
        if (another == null || another.getClass() != getClass()) {
            return false;
        }
        ParagraphStyleData other = (ParagraphStyleData) another;
        return fAlignment.equals(other.fAlignment) &&
                fLeftIndent.equals(other.fLeftIndent) &&
                fRightIndent.equals(other.fRightIndent) &&
                fFirstLineIndent.equals(other.fFirstLineIndent) &&
                fLineSpacing.equals(other.fLineSpacing) &&
                fGlyphSpacing.equals(other.fGlyphSpacing) &&
                fParagraphSpacingTop.equals(other.fParagraphSpacingTop) &&
                fParagraphSpacingBottom.equals(other.fParagraphSpacingBottom) &&
                fFlags == other.fFlags &&
                (fBullet != null ? fBullet.equals(other.fBullet) : other.fBullet == null) &&
                Arrays.equals(fTabStops, other.fTabStops) &&
                fForcePageBreakBefore.equals(other.fForcePageBreakBefore) &&
                fForcePageBreakAfter.equals(other.fForcePageBreakAfter) &&
                fMinLinesBeforePageBreak == other.fMinLinesBeforePageBreak &&
                fMinLinesAfterPageBreak == other.fMinLinesAfterPageBreak &&
                fNoPageBreakBeforeParagraph == other.fNoPageBreakBeforeParagraph &&
                fNoPageBreakBeforeNextParagraph == other.fNoPageBreakBeforeNextParagraph;
    }

    /**
     * Folds the fields into a running value by multiplying by 17 and adding the next hash: with an
     * alignment hash of 2 and a left-indent hash of 3, the first step gives 17 * 2 + 3 = 37. The
     * right indent is not folded in, which still gives equal objects equal hashes; the int
     * arithmetic wraps silently on overflow.
     */
    @Override
    public int hashCode() {
        int result = fAlignment.hashCode();
        result = 17 * result + fLeftIndent.hashCode();
        result = 17 * result + fFirstLineIndent.hashCode();
        result = 17 * result + fLineSpacing.hashCode();
        result = 17 * result + fGlyphSpacing.hashCode();
        result = 17 * result + fParagraphSpacingTop.hashCode();
        result = 17 * result + fParagraphSpacingBottom.hashCode();
        result = 17 * result + fFlags;
        // A null bullet skips this step rather than adding 0, so the number of multiplications
        // depends on whether a bullet is set.
        if (fBullet != null) {
            result = 17 * result + fBullet.hashCode();
        }
        result = 17 * result + Arrays.hashCode(fTabStops);
        result = 17 * result + fForcePageBreakBefore.hashCode();
        result = 17 * result + fForcePageBreakAfter.hashCode();
        result = 17 * result + fMinLinesBeforePageBreak;
        result = 17 * result + fMinLinesAfterPageBreak;
        // Each boolean contributes 1 or 0.
        result = 17 * result + (fNoPageBreakBeforeParagraph ? 1 : 0);
        result = 17 * result + (fNoPageBreakBeforeNextParagraph ? 1 : 0);
        return result;
    }

    /**
     * Builds a one-line summary where spacing reads top + line + bottom; glyph spacing, flags,
     * bullet, tab stops, forced breaks and the no-break options appear only when set, while the
     * orphan and widow line counts are always printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ParagraphStyle(").append(fAlignment);
        sb.append(", indent: ").append(fLeftIndent).append(" / first: ").append(fFirstLineIndent);
        sb.append(", spacing: ").append(fParagraphSpacingTop).append(" + ").append(fLineSpacing).append(" + ").append(fParagraphSpacingBottom);
        // Glyph spacing counts as unset when its numeric value is 0, whatever its unit.
        if (fGlyphSpacing.getValue() != 0) {
            sb.append(", glyph spacing: ").append(fGlyphSpacing);
        }
        if (fFlags != 0) {
            sb.append(", flags: ").append(fFlags);
        }
        if (fBullet != null) {
            sb.append(", ").append(fBullet);
        }
        if (fTabStops.length > 0) {
            sb.append(", ").append(Arrays.toString(fTabStops));
        }
        if (fForcePageBreakBefore != PageType.NONE) {
            sb.append(", force break before on ").append(fForcePageBreakBefore);
        }
        if (fForcePageBreakAfter != PageType.NONE) {
            sb.append(", force break after on ").append(fForcePageBreakAfter);
        }
        sb.append(", min orphans: " + fMinLinesBeforePageBreak);
        sb.append(", min widows: " + fMinLinesAfterPageBreak);
        if (fNoPageBreakBeforeParagraph) {
            sb.append(", no break before paragraph");
        }
        if (fNoPageBreakBeforeNextParagraph) {
            sb.append(", no break before next paragraph");
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Returns a sorted copy without adjacent duplicates; the input array is never reordered.
     */
    private static TabStop[] normalizeTabStops(TabStop[] tabStops) {
        if (tabStops == null || tabStops.length == 0) {
            return NO_TAB_STOPS;
        }
        // Sort stops by base unit, then by position
        tabStops = tabStops.clone();  // Leave the caller's array untouched
        // Orders first by the name of each position's base unit, compared as strings, so all stops
        // sharing a base unit form one contiguous run; within a run, Length.compareTo orders them
        // by position.
        Arrays.sort(tabStops, new Comparator<TabStop>() {
            @Override
            public int compare(TabStop tabStop1, TabStop tabStop2) {
                Length pos1 = tabStop1.getPosition();
                Length pos2 = tabStop2.getPosition();
                int cmp = pos1.getUnit().getBaseUnit().name().compareTo(pos2.getUnit().getBaseUnit().name());
                if (cmp != 0) {
                    return cmp;
                }
                if (cmp == 0) {
                    cmp = pos1.compareTo(pos2);
                }
                return cmp;
            }
        });
        // Remove adjacent duplicates
        int count = 1;
        // Trace for sorted stops 10, 20, 20: i=1 keeps 20 at index 1 and count becomes 2, then i=2
        // equals its neighbour and is skipped, so count ends at 2.
        for (int i = 1; i < tabStops.length; ++i) {
            if (!tabStops[i].equals(tabStops[i - 1])) {
                tabStops[count++] = tabStops[i];
            }
        }
        // Trims to the kept prefix only when something was dropped; otherwise the sorted clone is
        // returned as is.
        if (count != tabStops.length) {
            TabStop[] tmp = new TabStop[count];
            System.arraycopy(tabStops, 0, tmp, 0, count);
            tabStops = tmp;
        }
        return tabStops;
    }

    /**
     * Order-sensitive element-wise comparison; callers pass normalized arrays, so equal sets of
     * stops line up at the same indices. Null is equal only to null.
     */
    private boolean areTabStopsEqual(TabStop[] tabStops1, TabStop[] tabStops2) {
        if (tabStops1 == null) {
            return tabStops2 == null;
        }
        if (tabStops2 == null) {
            return false;
        }
        if (tabStops1.length != tabStops2.length) {
            return false;
        }
        for (int i = 0; i < tabStops1.length; ++i) {
            if (!tabStops1[i].equals(tabStops2[i])) {
                return false;
            }
        }
        return true;
    }

}
