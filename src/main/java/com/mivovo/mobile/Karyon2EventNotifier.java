/*
 * Posts local Android notifications for in-game events read from a remote events.json feed.
 * configurePolling stores the enabled flag and feed URL in private SharedPreferences and schedules
 * or cancels a persisted 15-minute periodic job. checkEventsSync reads those preferences, fetches
 * and parses the feed, and calls showNotification for each active event id not already in the
 * stored seen set. markEventSeen and checkEventsSync both update that seen set; checks started
 * through checkNowAsync run one at a time on EXECUTOR.
 */
package com.mivovo.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mivovo oyun içi etkinlik bildirimleri.
 *
 *  - Bildirim yalnızca Android yerel bildirimi oluşturur.
 *  - Server URL/host bu sınıfta bulunmaz.
 */
public final class Karyon2EventNotifier {

    private static final String TAG = "Karyon2Events";
    public static final String CHANNEL_ID = "mivovo_events";
    private static final String CHANNEL_NAME = "Mivovo Etkinlik Bildirimleri";
    private static final String PREFS_NAME = "mivovo_event_prefs";
    private static final String KEY_ENABLED = "events_enabled";
    private static final String KEY_URL = "events_url";
    /**
     * Preference key for the string set of event ids already notified, capped at 64 entries after
     * each poll that adds ids.
     */
    private static final String KEY_SEEN = "seen_event_ids";
    /**
     * Fixed job id, so a new schedule or a cancel always refers to the same periodic job.
     */
    private static final int JOB_ID = 88412;
    private static final int REQ_POST_NOTIF = 88413;
    /**
     * Only the first 32 array entries are examined per poll; later entries wait until earlier ones
     * leave the feed.
     */
    private static final int MAX_EVENTS_PER_POLL = 32;
    /**
     * Limit of 262144 (256 * 1024), checked against the running count of characters read from the
     * response.
     */
    private static final int MAX_EVENTS_JSON_BYTES = 256 * 1024;

    /**
     * One thread runs async and job checks one after another, so they do not overlap on the seen set.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private Karyon2EventNotifier() {}

    public static boolean isValidEventsUrl(String raw) {
        if (raw == null) return false;
        String value = raw.trim();
        if (value.isEmpty() || value.length() > 512) return false;
        try {
            URL url = new URL(value);
            String protocol = url.getProtocol();
            String host = url.getHost();
            String path = url.getPath();
            if (protocol == null) return false;
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) return false;
            return host != null && !host.trim().isEmpty() && path != null && path.endsWith("/events.json");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void ensureChannel(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // An existing channel is left as it is, so these settings apply only when the channel is
        // first created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Oyun içi boss, OX, Ayışığı ve bonus etkinlik bildirimleri");
        channel.enableLights(true);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    public static boolean hasNotificationPermission(Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        // Before Android 13 there is no runtime notification permission, so posting is treated as
        // allowed.
        return true;
    }

    public static void requestPermissionIfNeeded(final Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (hasNotificationPermission(activity)) return;
        // requestPermissions is posted to the UI thread, so callers on any thread may use this
        // method; the result is not read here.
        activity.runOnUiThread(() -> {
            try {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIF);
            } catch (Exception e) {
                Log.w(TAG, "requestPermissions failed: " + e.getMessage());
            }
        });
    }

    public static void configurePolling(Activity activity, boolean enabled, String urlRaw) {
        if (activity == null) return;
        // An invalid URL is stored as an empty string, which also forces the stored enabled flag
        // to false.
        String url = isValidEventsUrl(urlRaw) ? urlRaw.trim() : "";
        Context app = activity.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(KEY_ENABLED, enabled && !url.isEmpty())
                .putString(KEY_URL, url)
                .apply();

        ensureChannel(app);
        if (enabled && !url.isEmpty()) {
            requestPermissionIfNeeded(activity);
        }

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;

        // Disabling, or giving a URL that fails validation, cancels the job even if enabled is
        // true.
        if (!enabled || url.isEmpty()) {
            scheduler.cancel(JOB_ID);
            Log.i(TAG, "Background event polling cancelled.");
            return;
        }

        // If the job is already pending, it is left as it is. Its schedule is not reset, and the
        // new URL is picked up from preferences at the next check.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) return;
        }

        ComponentName component = new ComponentName(app, Karyon2EventJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true);
        int result = scheduler.schedule(builder.build());
        Log.i(TAG, "Scheduled Karyon2EventJobService periodic check: result=" + result + " url=" + urlRaw);
    }

    public static void checkNowAsync(final Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        // The application context is captured so that the queued task does not hold the Activity.
        EXECUTOR.execute(() -> checkEventsSync(app));
    }

    /**
     * Runs network I/O on the calling thread, so it must not be called on the main thread. Every
     * failure, including a timeout or a JSON error, is logged and swallowed.
     */
    public static void checkEventsSync(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing flag defaults to true, but a missing or invalid URL still stops the check on
        // the next line.
        if (!prefs.getBoolean(KEY_ENABLED, true)) return;
        String urlRaw = prefs.getString(KEY_URL, "");
        if (!isValidEventsUrl(urlRaw)) return;
        if (!hasNotificationPermission(context)) return;

        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlRaw);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx response fails the HTTP_OK test and nothing is
            // shown.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(4500);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buf = new char[4096];
                int total = 0;
                int read;
                while ((read = reader.read(buf)) != -1) {
                    total += read;
                    // Returning here skips parsing, so an oversized feed produces no notifications
                    // and leaves the seen set unchanged.
                    if (total > MAX_EVENTS_JSON_BYTES) {
                        Log.w(TAG, "events.json exceeded max byte cap");
                        return;
                    }
                    sb.append(buf, 0, read);
                }
            }
            JSONObject root = new JSONObject(sb.toString());
            JSONArray events = root.optJSONArray("events");
            if (events == null || events.length() == 0) return;

            // The stored set is copied before it is changed, because a set returned by
            // getStringSet must not be modified in place.
            Set<String> seen = new HashSet<>(prefs.getStringSet(KEY_SEEN, new HashSet<>()));
            boolean changed = false;
            int count = Math.min(events.length(), MAX_EVENTS_PER_POLL);
            for (int i = 0; i < count; i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                // Events without an "active" field count as active, and only an explicit false
                // skips them.
                if (!event.optBoolean("active", true)) continue;
                String id = event.optString("id", "").trim();
                // Ids are trimmed and must be 1–128 characters; an id already in the seen set is
                // skipped, so the same event is not posted twice.
                if (id.isEmpty() || id.length() > 128 || seen.contains(id)) continue;
                String title = event.optString("title", "Mivovo Etkinlik").trim();
                if (title.length() > 120) title = title.substring(0, 120);
                String body = event.optString("body", "Sunucuda yeni bir etkinlik başladı!").trim();
                if (body.length() > 500) body = body.substring(0, 500);
                // Maps the id into 2000 and above from its hash. For example, a hash of 123456
                // gives 2000 + 23456 = 25456, and the same id always gets the same notification
                // id.
                int notifId = 2000 + (Math.abs(id.hashCode()) % 100000);
                showNotification(context, notifId, title, body);
                seen.add(id);
                changed = true;
            }

            if (changed) {
                // Removes whichever ids the HashSet iterator yields first until 64 remain. HashSet
                // keeps no insertion order, so the removed ids are not necessarily the oldest.
                while (seen.size() > 64) {
                    String first = seen.iterator().next();
                    seen.remove(first);
                }
                prefs.edit().putStringSet(KEY_SEEN, seen).apply();
            }
        } catch (Exception e) {
            Log.w(TAG, "checkEventsSync warning: " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Adds one trimmed id to the seen set so that later checks skip it. It writes only when the id
     * is new, and it does not run on EXECUTOR.
     */
    public static void markEventSeen(Context context, String eventId) {
        if (context == null || eventId == null || eventId.trim().isEmpty()) return;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> seen = new HashSet<>(prefs.getStringSet(KEY_SEEN, new HashSet<>()));
        if (seen.add(eventId.trim())) {
            prefs.edit().putStringSet(KEY_SEEN, seen).apply();
        }
    }

    /**
     * Silently does nothing without a context, permission or NotificationManager. It creates the
     * channel first if needed, so it can be called directly.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, int notificationId, String title, String body) {
        if (context == null) return;
        if (!hasNotificationPermission(context)) return;
        ensureChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Tapping opens the app's launcher activity. The notification id doubles as the request
        // code, giving each notification its own PendingIntent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = null;
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required on newer Android versions when a PendingIntent is
            // created.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, flags);
        }

        // Uses the application icon, falling back to a system drawable when the application has no
        // icon set.
        int smallIcon = context.getApplicationInfo().icon;
        if (smallIcon == 0) smallIcon = android.R.drawable.ic_popup_reminder;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder
                .setSmallIcon(smallIcon)
                .setContentTitle(title == null || title.isEmpty() ? "Mivovo" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setAutoCancel(true);
        // Before Android 8 there are no channels, so heads-up priority is set on the notification
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        manager.notify(notificationId, builder.build());
        Log.i(TAG, "Posted notification [" + notificationId + "]: " + title);
    }
}
