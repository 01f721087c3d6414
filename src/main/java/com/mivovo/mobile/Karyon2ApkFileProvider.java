/*
 * Lets the system installer read downloaded APKs through a content provider and offers static
 * helpers to start an install and read the app's own version. installApk builds a content URI that
 * carries only the file name. When the installer opens or queries that URI, resolveSafeApkFile
 * maps the name back to a file under Karyon2Patch/apk, checking the external files dir first and
 * the internal one second. openFile always opens read-only whatever mode is requested, and insert,
 * delete and update throw.
 */
package com.mivovo.mobile;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class Karyon2ApkFileProvider extends ContentProvider {
    private static final String TAG = "Karyon2ApkUpdater";
    public static final String AUTHORITY = "com.mivovo.mobile.apkprovider";

    @Override
    public boolean onCreate() { return true; }

    /**
     * Uses only the URI's last path segment as a bare file name, rejecting separators, "..", and
     * any name not ending in ".apk" case-insensitively, so "update.APK" passes and "a/../b.apk"
     * does not.
     */
    private File resolveSafeApkFile(Uri uri) throws FileNotFoundException {
        if (uri == null || getContext() == null) {
            throw new FileNotFoundException("Invalid URI or context");
        }

        String fileName = uri.getLastPathSegment();
        if (fileName == null || fileName.isEmpty() ||
                fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
            throw new FileNotFoundException("Unsafe APK file segment: " + fileName);
        }

        if (!fileName.toLowerCase().endsWith(".apk")) {
            throw new FileNotFoundException("Only .apk files are permitted: " + fileName);
        }

        // Dizin sıralaması: önce harici uygulama dizini, sonra dahili dizin taranır.
        // 1) External Scoped Storage
        File extDir = getContext().getExternalFilesDir(null);
        // getExternalFilesDir can return null, in which case only the internal copy is tried; when
        // both copies exist the external one wins.
        if (extDir != null) {
            File f = new File(new File(extDir, "Karyon2Patch/apk"), fileName);
            if (f.exists() && f.isFile()) return f;
        }

        // 2) Internal Storage
        File fallback = new File(new File(getContext().getFilesDir(), "Karyon2Patch/apk"), fileName);
        if (fallback.exists() && fallback.isFile()) return fallback;

        throw new FileNotFoundException("APK not found in Karyon2Patch/apk: " + fileName);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolveSafeApkFile(uri);
        // The requested mode is ignored, so a write-mode open still gets a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        try {
            File f = resolveSafeApkFile(uri);
            String[] cols = proj;
            if (cols == null || cols.length <= 0) {
                cols = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            }
            MatrixCursor cursor = new MatrixCursor(cols, 1);
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) {
                    row[i] = f.getName();
                } else if (OpenableColumns.SIZE.equals(cols[i])) {
                    row[i] = f.length();
                } else {
                    row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception e) {
            Log.e(TAG, "query failed: " + e.getMessage());
            return null;
        }
    }
    /**
     * All mutations throw, so callers can only read files.
     */
    @Override public Uri insert(Uri uri, ContentValues cv) { throw new UnsupportedOperationException("Read-only provider"); }
    @Override public int delete(Uri uri, String sel, String[] args) { throw new UnsupportedOperationException("Read-only provider"); }
    @Override public int update(Uri uri, ContentValues cv, String sel, String[] args) { throw new UnsupportedOperationException("Read-only provider"); }

    /**
     * Sistem APK yükleyicisini açar. Bu sağlayıcı için bir content URI üretir ve
     * ACTION_VIEW ile yükleyiciyi başlatır.
     */
    public static String installApk(Activity activity, String apkAbsolutePath) {
        // Returns "OK", "NEEDS_PERMISSION" or "ERROR:" plus a reason; files under 1024 bytes are
        // rejected as broken before any intent is sent.
        if (activity == null) return "ERROR:Activity null";
        if (apkAbsolutePath == null || apkAbsolutePath.isEmpty()) return "ERROR:APK yolu bos";

        try {
            File apkFile = new File(apkAbsolutePath);
            if (!apkFile.exists() || !apkFile.isFile() || apkFile.length() < 1024L) {
                return "ERROR:APK dosyasi bulunamadi veya bozuk";
            }

            // Android 8+ Unknown Sources politikası
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without install permission it opens this package's settings screen and returns,
                // so the caller must call again after the user grants access.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    settingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(settingsIntent);
                    return "NEEDS_PERMISSION";
                }
            }

            // Only the file name goes into the URI, so the file must sit in a folder
            // resolveSafeApkFile searches. This equals AUTHORITY only for package
            // com.mivovo.mobile.
            String authority = activity.getPackageName() + ".apkprovider";
            Uri apkUri = new Uri.Builder()
                    .scheme("content")
                    .authority(authority)
                    .appendPath(apkFile.getName())
                    .build();

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer activity open apkUri through openFile, and
            // NEW_TASK starts it in its own task.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(installIntent);
            Log.i(TAG, "Launched system package installer for " + apkUri);
            return "OK";
        } catch (Exception e) {
            Log.e(TAG, "installApk failed", e);
            return "ERROR:" + e.getMessage();
        }
    }

    /**
     * Below API 26 there is no per-app install permission, so true is returned.
     */
    public static boolean canRequestPackageInstalls(Activity activity) {
        if (activity == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * Uygulamanın yüklü paket versionCode değerini döner.
     * Başarısızlıkta -1 döner.
     */
    public static int getInstalledVersionCode(Activity activity) {
        if (activity == null) return -1;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The int cast keeps only the low 32 bits of the long code, dropping any major
                // version part.
                return (int) pInfo.getLongVersionCode();
            }
            @SuppressWarnings("deprecation")
            int code = pInfo.versionCode;
            return code;
        } catch (Exception e) {
            Log.w(TAG, "getInstalledVersionCode failed: " + e.getMessage());
            return -1;
        }
    }

    public static String getInstalledVersionName(Activity activity) {
        if (activity == null) return "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // A null versionName is returned as "".
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            Log.w(TAG, "getInstalledVersionName failed: " + e.getMessage());
            return "";
        }
    }
}
