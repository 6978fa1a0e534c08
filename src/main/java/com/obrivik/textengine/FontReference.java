package com.obrivik.textengine;

import org.eclipse.swt.SWT;

/**
 * Class used to reference a font based on file path, face index and fauxStyle.
 */
public class FontReference {

    /**
     * The path to the file
     */
    private String fFilePath;

    /**
     * The face index within the file
     */
    private int fFaceIndex;

    /**
     * The style (faux) flags (Bold, Italic).
     */
    private int fFauxStyle;

    /**
     * The ctor.
     * @param filePath
     * @param faceIndex
     * @param fauxStyle
     */
    public FontReference(String filePath, int faceIndex, int fauxStyle) {
        // The faux style is read by toString as SWT.NORMAL, SWT.BOLD, SWT.ITALIC or BOLD | ITALIC.
        fFilePath = filePath;
        fFaceIndex = faceIndex;
        fFauxStyle = fauxStyle;
    }

    /**
     * Get the file path.
     * @return the file path.
     */
    public String getFilePath() {
        return fFilePath;
    }

    /**
     * Get the face index.
     * @return the face index.
     */
    public int getFaceIndex() {
        return fFaceIndex;
    }

    /**
     * Get the faux style encoded as integer.
     * @return the faux style.
     */
    public int getFauxStyle() {
        return fFauxStyle;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj == null || (obj.getClass() != this.getClass()))
            return false;

        FontReference other = (FontReference) obj;

        // The file path must be non-null here and in hashCode.
        return fFilePath.equals(other.fFilePath)
            && fFaceIndex == other.fFaceIndex
            && fFauxStyle == other.fFauxStyle;
    }

    @Override
    public int hashCode() {
        // Example: face index 1 and faux style 2 add 4 + 2 = 6 to 17 times the path hash. Int
        // overflow wraps, which does no harm for a hash.
        return 17 * fFilePath.hashCode()
            + (fFaceIndex << 2)
            + fFauxStyle;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("FontReference(");
        builder.append('"')
               .append(fFilePath)
               .append("\", ");
        builder.append(fFaceIndex)
               .append(", ");
        // Only the four SWT combinations are named. Any other value appends nothing, so the output
        // ends in ", )".
        switch (fFauxStyle) {
            case SWT.NORMAL:
                builder.append("none");
                break;
            case SWT.ITALIC:
                builder.append("italic");
                break;
            case SWT.BOLD:
                builder.append("bold");
                break;
            case SWT.BOLD | SWT.ITALIC:
                builder.append("bold & italic");
                break;
            default:
        }
        builder.append(')');

        return builder.toString();
    }
}
