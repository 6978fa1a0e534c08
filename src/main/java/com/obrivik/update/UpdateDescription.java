/*
 * Describes one available update as a JAXB root element: its version, a display form of it, where
 * the release notes and the update itself can be fetched, and a checksum together with its type.
 * With no constructor declared, the implicit no-argument one leaves every field null until a
 * setter or JAXB fills it. equals and hashCode use all six fields. UpdateCheckReply compares and
 * prints its lists through them and toString. toString lists only the non-null parts, separated by
 * commas.
 */
package com.obrivik.update;

import com.obrivik.util.ObjectUtils;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UpdateDescription
{
    private Version fVersion;
    private String fPrettyVersion;
    /**
     * Both locations are kept as plain strings, so nothing here checks that they parse as URIs.
     */
    private String fReleaseNotesUri;
    private String fUpdateUri;
    /**
     * The checksum and its type are independent strings; either may be set without the other.
     */
    private String fChecksumType;
    private String fChecksum;

    public Version getVersion()
    {
        return fVersion;
    }

    public void setVersion(Version version)
    {
        fVersion = version;
    }

    public String getPrettyVersion()
    {
        return fPrettyVersion;
    }

    public void setPrettyVersion(String prettyVersion)
    {
        fPrettyVersion = prettyVersion;
    }

    public String getReleaseNotesUri()
    {
        return fReleaseNotesUri;
    }

    public void setReleaseNotesUri(String releaseNotesUri)
    {
        fReleaseNotesUri = releaseNotesUri;
    }

    public String getUpdateUri()
    {
        return fUpdateUri;
    }

    public void setUpdateUri(String updateUri)
    {
        fUpdateUri = updateUri;
    }

    public String getChecksumType()
    {
        return fChecksumType;
    }

    public void setChecksumType(String checksumType)
    {
        fChecksumType = checksumType;
    }

    public String getChecksum()
    {
        return fChecksum;
    }

    public void setChecksum(String checksum)
    {
        fChecksum = checksum;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        } else if ((o == null) || (o.getClass() != getClass())) {
            return false;
        } else {
            UpdateDescription that = (UpdateDescription)o;
            // Passes this object's six fields followed by the other's six in the same order, so
            // both halves must keep matching positions.
            return ObjectUtils.areTuplesEqual(this.fVersion, this.fPrettyVersion, this.fReleaseNotesUri, this.fUpdateUri,
                                              this.fChecksumType, this.fChecksum,
                                              that.fVersion, that.fPrettyVersion, that.fReleaseNotesUri, that.fUpdateUri,
                                              that.fChecksumType, that.fChecksum);
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the same six fields equals compares, so equal descriptions hash alike.
        return ObjectUtils.hashCode(fVersion, fPrettyVersion, fReleaseNotesUri, fUpdateUri, fChecksumType, fChecksum);
    }

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder("UpdateDescription(");
        // Counts parts already written so a comma goes before every part but the first; the
        // post-increment tests the old count and then bumps it.
        int partCount = 0;
        if (fVersion != null) {
            partCount++;
            stringBuilder.append("version: ").append(fVersion);
        }
        if (fPrettyVersion != null) {
            // Example: with no version, the pretty part sees a count of 0, writes no comma and
            // raises the count to 1, so the next part gets ", ".
            if (partCount++ > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("pretty: ").append(fPrettyVersion);
        }
        if (fReleaseNotesUri != null) {
            if (partCount++ > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("release notes: ").append(fReleaseNotesUri);
        }
        if (fUpdateUri != null) {
            if (partCount++ > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("update: ").append(fUpdateUri);
        }
        // One checksum part is written if either value is set; with both it reads "checksum:
        // <checksum> (<type>)", and with only the type it reads "checksum: (<type>)".
        if ((fChecksum != null) || (fChecksumType != null)) {
            if (partCount++ > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("checksum:");
            if (fChecksum != null) {
                stringBuilder.append(' ').append(fChecksum);
            }
            if (fChecksumType != null) {
                stringBuilder.append(" (").append(fChecksumType).append(')');
            }
        }
        return stringBuilder.append(')').toString();
    }
}
