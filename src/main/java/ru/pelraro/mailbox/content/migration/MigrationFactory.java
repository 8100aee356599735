package ru.pelraro.mailbox.content.migration;

/**
 * Picks the migration between two schema versions.
 */
public class MigrationFactory {

    /**
     * No version has a step-by-step migration, so every pair is refused; the helper then rebuilds
     * the tables.
     */
    public static Migration createMigration(int oldVersion, int newVersion) {
        // The message names both versions, so the refused pair can be identified.
        throw new IllegalArgumentException("No migration from version " + oldVersion + " to " + newVersion);
    }
}
