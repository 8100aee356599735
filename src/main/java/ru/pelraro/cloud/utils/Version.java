/*
 * Holds a three-part version and orders it part by part, so versions can be sorted and compared.
 */
package ru.pelraro.cloud.utils;

/**
 * An app version major.minor.build; versions order by major, then minor, then build.
 */
public class Version implements Comparable<Version> {

    public final int major;
    public final int minor;
    public final int build;

    public Version(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    @Override
    public int compareTo(Version other) {
        if (major != other.major) {
            return major < other.major ? -1 : 1;
        }
        if (minor != other.minor) {
            return minor < other.minor ? -1 : 1;
        }
        // Example: 1.2.10 against 1.2.9 gets here with equal major and minor and returns 1.
        return build == other.build ? 0 : build < other.build ? -1 : 1;
    }
}
