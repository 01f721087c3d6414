/*
 * Tests Karyon2ApkFileProvider through the activity's ContentResolver and through its static
 * install helpers. Files are written under Karyon2Patch/apk in the external or internal files
 * folder and reached by bare name through content URIs on the provider's authority. The tests fix
 * the lookup order, which names and operations are refused, and the exact intent installApk starts
 * with and without install permission.
 */
package com.mivovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Karyon2ApkFileProviderTest {
    /**
     * Every URI is this prefix plus a bare file name; the provider resolves the name itself.
     */
    private static final String BASE = "content://" + Karyon2ApkFileProvider.AUTHORITY + "/";
    private Activity activity;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
    }

    /**
     * Writes size zero bytes to root/Karyon2Patch/apk/name; mkdirs lets both roots be used in one
     * test.
     */
    private static File apk(File root, String name, int size) throws IOException {
        File dir = new File(root, "Karyon2Patch/apk");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void manifestGivesLabelIconAndVersion() {
        Context app = activity.getApplicationContext();
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        assertEquals(R.mipmap.app_icon, app.getApplicationInfo().icon);
        // The version code and name come from the test app's own package: 1 and "1.0".
        assertEquals(1, Karyon2ApkFileProvider.getInstalledVersionCode(activity));
        assertEquals("1.0", Karyon2ApkFileProvider.getInstalledVersionName(activity));
    }

    @Test
    public void servesApkFromExternalFolderBeforeInternal() throws Exception {
        // The same name exists in both folders with different sizes, so a reported size of 3000
        // shows the external copy is chosen.
        apk(activity.getExternalFilesDir(null), "game.apk", 3000);
        apk(activity.getFilesDir(), "game.apk", 2000);
        Uri uri = Uri.parse(BASE + "game.apk");
        // The unknown "other" column is still returned, in the position asked for, with a null
        // value.
        try (Cursor c = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "other"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("game.apk", c.getString(0));
            assertEquals(3000, c.getLong(1));
            assertTrue(c.isNull(2));
        }
        // The file is opened with mode "rw"; the test checks only that this succeeds and reports
        // the external file's 3000 bytes.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "rw")) {
            assertEquals(3000, pfd.getStatSize());
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        // With no external copy, the lookup falls back to the internal folder, and an upper-case
        // .APK suffix is accepted.
        apk(activity.getFilesDir(), "inner.APK", 10);
        try (Cursor c = resolver.query(Uri.parse(BASE + "inner.APK"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(10, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void rejectsUnsafeWrongOrMissingNamesAndWrites() throws Exception {
        apk(activity.getFilesDir(), "notes.txt", 2000);
        // Covers an encoded slash after "..", a name containing "..", a non-APK file that exists,
        // and a missing file; each gives a null cursor and a FileNotFoundException.
        for (String name : new String[] {"..%2Fgame.apk", "a..apk", "notes.txt", "missing.apk"}) {
            Uri uri = Uri.parse(BASE + name);
            assertNull(name, resolver.query(uri, null, null, null, null));
            try {
                resolver.openFileDescriptor(uri, "r");
                fail(name);
            } catch (FileNotFoundException expected) {
            }
        }
        // The provider is read-only: insert, update and delete all throw
        // UnsupportedOperationException, even for a valid name.
        Uri uri = Uri.parse(BASE + "game.apk");
        try {
            resolver.insert(uri, new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.update(uri, new ContentValues(), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(uri, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void installAsksForPermissionThenStartsInstaller() throws Exception {
        String path = apk(activity.getExternalFilesDir(null), "update.apk", 4096).getAbsolutePath();
        // Without install permission, installApk returns NEEDS_PERMISSION and opens the
        // unknown-sources settings page for this package instead of the installer.
        assertEquals("NEEDS_PERMISSION", Karyon2ApkFileProvider.installApk(activity, path));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.mivovo.mobile", settings.getDataString());

        // Once the shadow reports the permission, the same path goes to the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(Karyon2ApkFileProvider.canRequestPackageInstalls(activity));
        assertEquals("OK", Karyon2ApkFileProvider.installApk(activity, path));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The absolute path becomes a content URI that carries only the file name, with the APK
        // MIME type and FLAG_GRANT_READ_URI_PERMISSION so the installer may read it.
        assertEquals(BASE + "update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor c = resolver.query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 1 of the default projection is SIZE, here the full 4096 bytes.
            assertEquals(4096, c.getLong(1));
        }
    }

    @Test
    public void installRejectsEmptyMissingAndShortFiles() throws Exception {
        // A 1023-byte file is refused just like an empty path or a missing file, while the
        // 4096-byte file in the previous test is accepted.
        String small = apk(activity.getFilesDir(), "small.apk", 1023).getAbsolutePath();
        for (String path : new String[] {"", "/no/such/file.apk", small}) {
            assertTrue(path, Karyon2ApkFileProvider.installApk(activity, path).startsWith("ERROR:"));
        }
        // No error result starts an activity, neither the settings page nor the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
