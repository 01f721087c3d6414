/*
 * Drives each static entry point of Karyon2AntiCheatBridge, Karyon2ApkFileProvider and
 * Karyon2EventNotifier from one Robolectric activity and prints every result, acting out the
 * system and the user between calls. The order is fixed. It reads the device and APK reports
 * first. It then tries an install before and after install permission is granted. Last, it sets up
 * polling, runs the pending job by hand and lists the notifications that were posted.
 */
package com.mivovo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game engine's part: makes the static calls its scripts make and prints what comes
 * back. Android's and its user's parts run through Robolectric and are marked [android] and
 * [user]. Not in the default test run; the README shows how to start it with -Dapk and -DeventsUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    /**
     * The "[engine]" prefix sets the engine's own calls apart from the "[android]" and "[user]"
     * lines.
     */
    private static void print(String what, Object value) {
        System.out.println("[engine] " + what + " -> " + value);
    }

    /** Calls installApk, then shows the screen it started; the system installer reads the APK back. */
    private static void install(Activity activity, String path) {
        print("installApk", Karyon2ApkFileProvider.installApk(activity, path));
        // getNextStartedActivity takes the next intent started since the last check, so each
        // install call sees only what this installApk call started; it is null when nothing was
        // started, as happens for an error result.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) return;
        System.out.println("[android] started " + started.getAction() + " " + started.getDataString()
                + " type=" + started.getType() + " flags=0x" + Integer.toHexString(started.getFlags()));
        // Only the ACTION_VIEW intent carries the content URI that the installer reads; the
        // settings screen, shown while permission is missing, is only printed.
        if (!Intent.ACTION_VIEW.equals(started.getAction())) return;
        // The query has a null projection; the provider returns a null cursor for a name it
        // refuses, hence the null check.
        try (Cursor c = activity.getContentResolver().query(started.getData(), null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                System.out.println("[android] installer read " + c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        + ", " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) + " bytes");
            }
        }
    }

    @Test
    public void run() throws Exception {
        // Both properties default to an empty string, so run() works without them: with no apk the
        // copy is skipped and installApk gets an empty path.
        String apkPath = System.getProperty("apk", "");
        String eventsUrl = System.getProperty("eventsUrl", "");
        // setup() takes the activity through create, start and resume, so it can start other
        // activities and request permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();

        print("getDeviceId", Karyon2AntiCheatBridge.getDeviceId(activity));
        print("getApkCertSha256", Karyon2AntiCheatBridge.getApkCertSha256(activity));
        print("getApkFileSha256", Karyon2AntiCheatBridge.getApkFileSha256(activity));
        print("detectEmulator", Karyon2AntiCheatBridge.detectEmulator());
        print("scanEnvironment", Karyon2AntiCheatBridge.scanEnvironment(activity));

        print("getInstalledVersionCode", Karyon2ApkFileProvider.getInstalledVersionCode(activity));
        print("getInstalledVersionName", Karyon2ApkFileProvider.getInstalledVersionName(activity));
        print("canRequestPackageInstalls", Karyon2ApkFileProvider.canRequestPackageInstalls(activity));
        String placed = "";
        // The copy happens only when the property names an existing regular file; otherwise placed
        // stays empty and both installs report what installApk returns for that path.
        if (!apkPath.isEmpty() && new File(apkPath).isFile()) {
            // The game's patcher downloads updates into this folder.
            File dir = new File(activity.getExternalFilesDir(null), "Karyon2Patch/apk");
            // The result of mkdirs is ignored; on a rerun the folder already exists, and
            // REPLACE_EXISTING overwrites an earlier copy with the same name.
            dir.mkdirs();
            File target = new File(dir, new File(apkPath).getName());
            Files.copy(new File(apkPath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            placed = target.getAbsolutePath();
            System.out.println("[engine] patcher placed " + placed);
        }
        // This first attempt comes before permission is granted, so a real file leads to the
        // unknown-sources settings screen; the second attempt, after the flag is set, goes on to
        // the installer.
        install(activity, placed);
        System.out.println("[user] allows installs from unknown sources");
        // The user's choice on the settings screen is modelled by setting the flag that the
        // package manager shadow reports.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        print("canRequestPackageInstalls", Karyon2ApkFileProvider.canRequestPackageInstalls(activity));
        install(activity, placed);

        Karyon2EventNotifier.configurePolling(activity, true, eventsUrl);
        System.out.println("[engine] configurePolling(true, " + eventsUrl + ")");
        // The grant happens only if configurePolling actually asked for the permission; without
        // the grant, the job posts no notifications.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("[user] grants " + Manifest.permission.POST_NOTIFICATIONS);
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The count is 0 or 1: configurePolling schedules a single job and cancels it for an
        // invalid URL, such as a blank one.
        System.out.println("[android] pending jobs: " + scheduler.getAllPendingJobs().size());
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Integer division by 60000 gives whole minutes, e.g. 900000 ms prints as 15 min.
            System.out.println("[android] pending job " + job.getId() + " every " + job.getIntervalMillis() / 60000 + " min");
            // Nothing runs a scheduled job by itself here, so the service is built and onStartJob
            // is called directly with null parameters.
            Karyon2EventJobService service = Robolectric.buildService(Karyon2EventJobService.class).create().get();
            System.out.println("[android] runs job " + job.getId());
            service.onStartJob(null);
            // onStartJob returns before the work ends, so this polls the shadow's finished flag
            // every 10 ms; after 1000 tries (about 10 s) it moves on without failing.
            for (int i = 0; i < 1000 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(10);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("[android] notifications posted: " + shadowOf(manager).getAllNotifications().size());
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // The title and text extras hold the event's title and body as the notifier set them.
            System.out.println("[android] notification " + n.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
