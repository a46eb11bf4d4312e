/*
 * Scans a package URL or a file and reports whether any activities were found.
 */
package app.activities;

import java.io.File;

public interface ActivityScanner {

    enum ScanResult {
        SUCCESS,
        NO_ACTIVITIES_FOUND;

        /**
         * Kotlin entries list built from this enum's values().
         */
        private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    }

    ScanResult scanPackage(final String url);

    ScanResult scanFile(final File file);
}
