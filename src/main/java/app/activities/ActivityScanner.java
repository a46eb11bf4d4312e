package app.activities;

import java.io.File;

public interface ActivityScanner {

    /**
     * Both outcomes come back as results, not exceptions.
     */
    enum ScanResult {
        SUCCESS,
        NO_ACTIVITIES_FOUND;

        private static final enums.EntryList lookupTable = enums.EntryLists.of(values());
    }

    ScanResult scanPackage(final String packageName);

    ScanResult scanFile(final File apkFile);
}
