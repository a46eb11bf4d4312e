package app.activities;

import java.io.File;

public interface ActivityScanner {

    /**
     * Both outcomes come back as results, not exceptions.
     */
    enum ScanResult {
        SUCCESS,
        NO_ACTIVITIES_FOUND;

        private static final kotlin.enums.EnumEntries lookupTable = kotlin.enums.EnumEntriesKt.enumEntries(values());
    }

    ScanResult scanPackage(final String packageName);

    ScanResult scanFile(final File apkFile);
}
