/*
 * Holds a version made of major, minor and micro text parts plus an optional pre-release tag,
 * written like "1.2.3_b4" and bound to XML attributes through JAXB. parse splits such text, and
 * the constructor trims every part and turns blank ones into null. compareTo orders versions part
 * by part with NaturalStringComparator, so "1.10" follows "1.9". toString rebuilds the text that
 * parse accepts, and toPrettyString spells out alpha and beta tags.
 */
package com.obrivik.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlJavaTypeAdapter(value = VersionXmlAdapter.class, type = String.class)
public class Version implements Comparable<Version> {

	public final static char kSeparator = '.';
	public final static char kPreReleaseSeparator = '_';

	@XmlAttribute(name = "major")
	private String fMajor;
	@XmlAttribute(name = "minor")
	private String fMinor;
	@XmlAttribute(name = "micro")
	private String fMicro;
	@XmlAttribute(name = "preRelease")
	private String fPreRelease;

	/**
	 * With every part null the result is invalid. This constructor also gives JAXB the no-argument
	 * constructor it needs.
	 */
	public Version() {
		this(null, null, null, null);
	}

	public Version(final String major, final String minor, final String micro) {
		this(major, minor, micro, null);
	}

	public Version(final String major, final String minor, final String micro, final String preReleaseInfo) {
		fMajor = normalizeComponent(major);
		fMinor = normalizeComponent(minor);
		fMicro = normalizeComponent(micro);
		fPreRelease = normalizeComponent(preReleaseInfo);
	}

	public static Version parse(final String version) {
		int versionLength = version.length();
		// Only the first '_' splits the text, so the tag may itself hold '.' or '_'. A '.' after
		// it does not count toward the numbers.
		int preReleaseIndex = version.indexOf(kPreReleaseSeparator);
		int mainVersionEnd = versionLength;
		String preReleaseInfo = null;
		if (preReleaseIndex >= 0) {
			preReleaseInfo = version.substring(preReleaseIndex + 1);
			mainVersionEnd = preReleaseIndex;
		}
		String major = null;
		String minor = null;
		String micro = null;
		int majorAndMinorSeparator = version.indexOf(kSeparator);
		if (majorAndMinorSeparator >= 0 && majorAndMinorSeparator < mainVersionEnd) {
			major = version.substring(0, majorAndMinorSeparator);
			int minorAndMicroSeparator = version.indexOf(kSeparator, majorAndMinorSeparator + 1);
			if (minorAndMicroSeparator >= 0 && minorAndMicroSeparator <= mainVersionEnd) {
				minor = version.substring(majorAndMinorSeparator + 1, minorAndMicroSeparator);
				micro = version.substring(minorAndMicroSeparator + 1, mainVersionEnd);
			}
			else {
				minor = version.substring(majorAndMinorSeparator + 1, mainVersionEnd);
			}
		}
		else {
			// With no '.', the whole main part is the major. An empty string gives a null major
			// and so an invalid version.
			major = version.substring(0, mainVersionEnd);
		}

		return new Version(major, minor, micro, preReleaseInfo);
	}

	@XmlTransient
	public boolean isValid() {
		// A major is required, and a micro is allowed only with a minor.
		return fMajor != null && (fMinor != null || fMicro == null);
	}

	public String getMajor() {
		return fMajor;
	}

	public String getMinor() {
		return fMinor;
	}

	public String getMicro() {
		return fMicro;
	}

	public String getPreRelease() {
		return fPreRelease;
	}

	@XmlTransient
	public boolean isAlpha() {
		// charAt(0) cannot fail, because normalizeComponent never keeps an empty string.
		return fPreRelease != null && fPreRelease.charAt(0) == 'a';
	}

	@XmlTransient
	public boolean isBeta() {
		return fPreRelease != null && fPreRelease.charAt(0) == 'b';
	}

	@XmlTransient
	public boolean isInterim() {
		String preRelease = fPreRelease;
		if (preRelease == null) {
			preRelease = fMicro;
		}
		return preRelease != null && preRelease.indexOf(kSeparator) >= 0;
	}

	public String toPrettyString() {
		if (isAlpha() || isBeta()) {
			// Group 1 starts after the leading lowercase letters. So the tag "beta3" on 1.2.3
			// gives "1.2.3 BETA 3", and a plain "b" gives "1.2.3 BETA".
			Matcher matcher = Pattern.compile("[a-z]*(.*)").matcher(fPreRelease);
			if (matcher.matches()) {
				String buildLevel = fPreRelease.substring(matcher.start(1));
				StringBuffer buf = new StringBuffer(new Version(fMajor, fMinor, fMicro).toString());
				buf.append(' ');
				buf.append(isAlpha() ? "ALPHA" : "BETA");
				if (buildLevel.length() > 0) {
					buf.append(' ');
					buf.append(buildLevel);
				}
				return buf.toString();
			}
		}
		return toString();
	}

	public int compareTo(final String version) {
		Version that;
		try {
			that = Version.parse(version);
		}
		catch (Exception e) {
			// Text that fails to parse, including null, becomes an invalid version, which sorts
			// below every valid one.
			that = new Version();
		}
		return compareTo(that);
	}

	@Override
	public int compareTo(final Version that) {
		if (!this.isValid()) {
			return that.isValid() ? -1 : 0;
		}
		if (!that.isValid()) {
			return +1;
		}

		// A null part sorts before any text, so "1.2" precedes "1.2.0", while "1.02" and "1.2"
		// tie.
		int cmp = NaturalStringComparator.staticCompare(fMajor, that.fMajor);
		if (cmp != 0) {
			return cmp;
		}
		cmp = NaturalStringComparator.staticCompare(fMinor, that.fMinor);
		if (cmp != 0) {
			return cmp;
		}
		cmp = NaturalStringComparator.staticCompare(fMicro, that.fMicro);
		if (cmp != 0) {
			return cmp;
		}
		if (fPreRelease == null) {
			// A version with no tag sorts after the same numbers with a tag, so "1.2.3_b4"
			// precedes "1.2.3".
			return that.fPreRelease == null ? 0 : +1; // pre-released comes before release
		}
		if (that.fPreRelease == null) {
			return -1;
		}
		// Tags compare naturally too, so "a2" precedes "b1" and "b9" precedes "b10".
		return NaturalStringComparator.staticCompare(fPreRelease, that.fPreRelease);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		Version that = (Version) obj;
		// Parts compare as exact text here, so "1.02" and "1.2" are unequal even though compareTo
		// returns 0.
		return componentEqals(fMajor, that.fMajor) && componentEqals(fMinor, that.fMinor) && componentEqals(fMicro, that.fMicro)
				&& componentEqals(fPreRelease, that.fPreRelease);
	}

	@Override
	public int hashCode() {
		// The hash is built from the same four fields that equals compares, so equal versions hash
		// alike.
		int hashCode = fMajor != null ? fMajor.hashCode() : 7;
		hashCode = 17 * hashCode + (fMinor != null ? fMinor.hashCode() : 0);
		hashCode = 19 * hashCode + (fMicro != null ? fMicro.hashCode() : 0);
		hashCode = 23 * hashCode + (fPreRelease != null ? fPreRelease.hashCode() : 0);
		return hashCode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (fMajor != null) {
			sb.append(fMajor);
		}
		// The '.' after the major is written whenever a minor or micro follows, so text produced
		// by parse round-trips.
		if (fMinor != null || fMicro != null) {
			sb.append(kSeparator);
		}
		if (fMinor != null) {
			sb.append(fMinor);
		}
		if (fMicro != null) {
			sb.append(kSeparator).append(fMicro);
		}
		if (fPreRelease != null) {
			sb.append(kPreReleaseSeparator).append(fPreRelease);
		}
		return sb.toString();
	}

	// PRIVATE

	private static String normalizeComponent(final String component) {
		// Trimming and mapping blanks to null keeps each part either null or non-empty.
		String s = component != null ? component.trim() : null;
		return s == null || s.length() == 0 ? null : s;
	}

	private static boolean componentEqals(final String component1, final String component2) {
		return component1 != null ? component1.equals(component2) : component2 == null;
	}
}
