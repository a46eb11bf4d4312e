package app.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Starts an app that views a URL or a file; SUCCESS when one was started.
 */
public class ActivityIntentLauncher implements ActivityScanner {

    private final Activity activity;

    public ActivityIntentLauncher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public ScanResult scanPackage(final String url) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The file goes out as a FileProvider content URI, typed by its extension.
     */
    @Override
    public ScanResult scanFile(final File file) {
        // The authority must match this package's FileProvider, and the file must lie under one of
        // its roots, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        // The read grant lets the chosen app open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, activity.getContentResolver().getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return launch(intent);
    }

    private ScanResult launch(Intent intent) {
        // startActivity would throw when no app matches, so checking first turns that case into
        // NO_ACTIVITIES_FOUND.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return ScanResult.NO_ACTIVITIES_FOUND;
        }
        activity.startActivity(intent);
        return ScanResult.SUCCESS;
    }
}
