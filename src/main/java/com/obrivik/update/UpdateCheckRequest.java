/*
 * Carries the data for an update check as a JAXB root element: operating system, product build,
 * license and hardware identity, beta preference, and any update already offered. An instance is
 * filled either through the twelve-argument constructor or through the no-argument constructor
 * plus setters. isValid then reports whether the required fields are present. equals and hashCode
 * both draw on the same thirteen fields, protocol version included, and toString builds a readable
 * summary that skips null parts.
 */
package com.obrivik.update;

import com.obrivik.util.ObjectUtils;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class UpdateCheckRequest
{
    /**
     * Shared constant from which every new instance takes its protocol version; changing it
     * changes what getProtocolVersion reports for all requests built afterwards.
     */
    public static final int kProtocolVersion = 1;
    /**
     * There is no setter, and neither constructor assigns this, so within this class the value
     * only comes from the initializer above.
     */
    private int fProtocolVersion = kProtocolVersion;

    /**
     * The OS and product fields below are the ones isValid requires, except the two bitness flags,
     * which are primitives and always have a value.
     */
    private OsType fOsType;
    private String fOsName;
    private Version fOsVersion;
    private boolean fOs64Bit;

    private Version fProductVersion;
    private boolean fProduct64Bit;
    private ProductFlavor fProductFlavor;

    /**
     * The license key may stay null; isValid does not check it.
     */
    private String fLicenseKey;
    private String fHardwareId;
    private boolean fAcceptsBetaReleases;

    /**
     * Optional: null means no update was offered, but a non-null version must pass its own
     * isValid.
     */
    private Version fProductVersionOffered;
    /**
     * Only shown by toString when an offered version is present.
     */
    private boolean fReleaseNotesDisplayed;

    public UpdateCheckRequest()
    {
    }

    /**
     * Assigns every field except the protocol version, which keeps its initializer value; no
     * argument is checked here, so validity is left to isValid.
     */
    public UpdateCheckRequest(OsType osType, String osName, Version osVersion,
                              boolean os64Bit, Version productVersion,
                              boolean product64Bit,
                              ProductFlavor productFlavor, String licenseKey,
                              String hardwareId, boolean acceptsBetaReleases,
                              Version productVersionOffered,
                              boolean releaseNotesDisplayed)
    {
        fOsType = osType;
        fOsName = osName;
        fOsVersion = osVersion;
        fOs64Bit = os64Bit;
        fProductVersion = productVersion;
        fProduct64Bit = product64Bit;
        fProductFlavor = productFlavor;
        fLicenseKey = licenseKey;
        fHardwareId = hardwareId;
        fAcceptsBetaReleases = acceptsBetaReleases;
        fProductVersionOffered = productVersionOffered;
        fReleaseNotesDisplayed = releaseNotesDisplayed;
    }

    public int getProtocolVersion()
    {
        return fProtocolVersion;
    }

    public OsType getOsType()
    {
        return fOsType;
    }

    public void setOsType(OsType osType)
    {
        fOsType = osType;
    }

    public String getOsName()
    {
        return fOsName;
    }

    public void setOsName(String osName)
    {
        fOsName = osName;
    }

    public Version getOsVersion()
    {
        return fOsVersion;
    }

    public void setOsVersion(Version osVersion)
    {
        fOsVersion = osVersion;
    }

    public boolean isOs64Bit()
    {
        return fOs64Bit;
    }

    public void setOs64Bit(boolean os64Bit)
    {
        fOs64Bit = os64Bit;
    }

    public Version getProductVersion()
    {
        return fProductVersion;
    }

    public void setProductVersion(Version productVersion)
    {
        fProductVersion = productVersion;
    }

    public boolean isProduct64Bit()
    {
        return fProduct64Bit;
    }

    public void setProduct64Bit(boolean product64Bit)
    {
        fProduct64Bit = product64Bit;
    }

    public ProductFlavor getProductFlavor()
    {
        return fProductFlavor;
    }

    public void setProductFlavor(ProductFlavor productFlavor)
    {
        fProductFlavor = productFlavor;
    }

    public String getLicenseKey()
    {
        return fLicenseKey;
    }

    public void setLicenseKey(String licenseKey)
    {
        fLicenseKey = licenseKey;
    }

    public String getHardwareId()
    {
        return fHardwareId;
    }

    public void setHardwareId(String hardwareId)
    {
        fHardwareId = hardwareId;
    }

    /**
     * Returns the same flag as isAcceptsBetaReleases; the is-prefixed form matches
     * setAcceptsBetaReleases under JavaBeans naming, giving the pair a property name.
     */
    public boolean acceptsBetaReleases()
    {
        return fAcceptsBetaReleases;
    }

    public boolean isAcceptsBetaReleases()
    {
        return fAcceptsBetaReleases;
    }

    public void setAcceptsBetaReleases(boolean acceptsBetaReleases)
    {
        fAcceptsBetaReleases = acceptsBetaReleases;
    }

    public Version getProductVersionOffered()
    {
        return fProductVersionOffered;
    }

    public void setProductVersionOffered(Version productVersionOffered)
    {
        fProductVersionOffered = productVersionOffered;
    }

    public boolean isReleaseNotesDisplayed()
    {
        return fReleaseNotesDisplayed;
    }

    public void setReleaseNotesDisplayed(boolean releaseNotesDisplayed)
    {
        fReleaseNotesDisplayed = releaseNotesDisplayed;
    }

    /**
     * Marked transient so JAXB does not treat it as a property named valid. Each null test comes
     * before the matching isValid call, so a missing version yields false rather than a
     * NullPointerException. Example: a request with all required fields set, no license key and a
     * null offered version is valid. The same request with an offered version whose isValid is
     * false is not valid.
     */
    @XmlTransient
    public boolean isValid()
    {
        return (fOsType != null) &&
               (fOsName != null) &&
               (fOsVersion != null) && fOsVersion.isValid() &&
               (fProductVersion != null) && fProductVersion.isValid() &&
               (fProductFlavor != null) &&
               (fHardwareId != null) &&
               ((fProductVersionOffered == null) || fProductVersionOffered.isValid());
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        } else if ((o == null) || (o.getClass() != getClass())) {
            return false;
        } else {
            UpdateCheckRequest that = (UpdateCheckRequest)o;
            // Primitives and enum constants are compared with ==; the six object fields go to
            // areTuplesEqual as this object's six followed by the other's six in the same order,
            // so both halves must keep matching positions.
            return (this.fProtocolVersion == that.fProtocolVersion) &&
                   (this.fOsType == that.fOsType) &&
                   (this.fOs64Bit == that.fOs64Bit) &&
                   (this.fProduct64Bit == that.fProduct64Bit) &&
                   (this.fProductFlavor == that.fProductFlavor) &&
                   (this.fAcceptsBetaReleases == that.fAcceptsBetaReleases) &&
                   (this.fReleaseNotesDisplayed == that.fReleaseNotesDisplayed) &&
                   ObjectUtils.areTuplesEqual(this.fOsName, this.fOsVersion, this.fProductVersion,
                                              this.fLicenseKey, this.fHardwareId, this.fProductVersionOffered,
                                              that.fOsName, that.fOsVersion, that.fProductVersion,
                                              that.fLicenseKey, that.fHardwareId, that.fProductVersionOffered);
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the same thirteen fields equals compares, which keeps equal requests hashing
        // alike; any field added to one method must be added to the other.
        return ObjectUtils.hashCode(fProtocolVersion, fOsType, fOsName, fOsVersion, fOs64Bit, fProductVersion,
                                    fProduct64Bit, fProductFlavor, fLicenseKey, fHardwareId, fAcceptsBetaReleases,
                                    fProductVersionOffered, fReleaseNotesDisplayed);
    }

    @Override
    public String toString()
    {
        // Missing parts are skipped but bitness is always written. For example, LINUX with OS name
        // "Linux", a 64-bit OS, a 32-bit product and flavor FREE gives UpdateCheckRequest(OS:
        // LINUX / Linux <osVersion> 64 bit, product: <productVersion> 32 bit FREE).
        StringBuilder stringBuilder = new StringBuilder("UpdateCheckRequest(");
        stringBuilder.append("OS: ");
        if (fOsType != null) {
            stringBuilder.append(fOsType.name());
        }
        if (fOsName != null) {
            stringBuilder.append(" / ").append(fOsName);
        }
        if (fOsVersion != null) {
            stringBuilder.append(' ').append(fOsVersion);
        }
        stringBuilder.append(fOs64Bit? " 64 bit" : " 32 bit");
        stringBuilder.append(", product:");
        if (fProductVersion != null) {
            stringBuilder.append(' ').append(fProductVersion);
        }
        stringBuilder.append(fProduct64Bit? " 64 bit" : " 32 bit");
        if (fProductFlavor != null) {
            stringBuilder.append(' ').append(fProductFlavor.name());
        }
        if (fLicenseKey != null) {
            stringBuilder.append(", license key: ").append(fLicenseKey);
        }
        if (fHardwareId != null) {
            stringBuilder.append(", hardware ID: ").append(fHardwareId);
        }
        if (fAcceptsBetaReleases) {
            stringBuilder.append(", accepts betas");
        }
        if (fProductVersionOffered != null) {
            stringBuilder.append(", update offered: ");
            stringBuilder.append(fProductVersionOffered);
            // The release-notes note depends on an offered version, so the flag is not printed
            // when fProductVersionOffered is null.
            if (fReleaseNotesDisplayed) {
                stringBuilder.append(" (release notes displayed)");
            }
        }
        return stringBuilder.append(')').toString();
    }
}
