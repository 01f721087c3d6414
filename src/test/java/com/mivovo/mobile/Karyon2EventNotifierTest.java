/*
 * Runs Karyon2EventNotifier and its job service against a local HTTP server that always serves the
 * same feed, counts requests and sends a status the test can change. configurePolling stores the
 * URL, creates the notification channel, asks for POST_NOTIFICATIONS and schedules one job. runJob
 * then acts as the scheduler: it starts Karyon2EventJobService, waits for it to finish and reads
 * back what was posted. Posted and seen ids last between job runs, so the order of configuring,
 * marking events seen and running the job matters in each test.
 */
package com.mivovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Karyon2EventNotifierTest {
    /**
     * Five events: boss and bonus get posted, while ox (active false), the blank id and seen
     * (marked before the job runs) are skipped; boss has no active field and still counts as
     * active.
     */
    private static final String EVENTS = "{\"events\":["
            + "{\"id\":\"boss\",\"title\":\"Boss\",\"body\":\"The boss is here\"},"
            + "{\"id\":\"ox\",\"active\":false,\"title\":\"OX\"},"
            + "{\"id\":\" \",\"title\":\"No id\"},"
            + "{\"id\":\"seen\",\"title\":\"Seen\"},"
            + "{\"id\":\"bonus\",\"active\":true,\"title\":\"Bonus\",\"body\":\"Double drops\"}]}";

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The field is volatile because the server's handler thread reads it while the test thread
     * changes it.
     */
    private volatile int status = 200;
    private String url;
    private Activity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back afterwards to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events.json", exchange -> {
            hits.incrementAndGet();
            byte[] body = EVENTS.getBytes(StandardCharsets.UTF_8);
            // The feed body is sent with any status, so on a 503 only the status can stop the job
            // from posting.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events.json";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down at once, without waiting for open exchanges.
        server.stop(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Does the system's part: starts the job service and waits until it reports the job finished. */
    private List<String> runJob() throws Exception {
        Karyon2EventJobService service = Robolectric.buildService(Karyon2EventJobService.class).create().get();
        assertTrue(service.onStartJob(null));
        // onStartJob returns true, so the job goes on in the background; this waits up to 500 × 10
        // ms for jobFinished and fails if it never comes.
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(service).getIsJobFinished());
        List<String> posted = new ArrayList<>();
        // Collects every notification still showing, not only those from this run, which is why
        // tests cancel all notifications between runs.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            posted.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        return posted;
    }

    @Test
    public void configurePollingSchedulesOnceOrCancels() {
        // Surrounding spaces are trimmed before the URL is stored, and a second call with the same
        // URL still leaves one pending job.
        Karyon2EventNotifier.configurePolling(activity, true, "  " + url + "  ");
        Karyon2EventNotifier.configurePolling(activity, true, url);
        assertEquals(url, app.getSharedPreferences("mivovo_event_prefs", Context.MODE_PRIVATE).getString("events_url", null));
        assertNotNull(notifications().getNotificationChannel(Karyon2EventNotifier.CHANNEL_ID));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, scheduler().getAllPendingJobs().size());
        // The job id is fixed and compared exactly as written.
        assertEquals(88412, scheduler().getAllPendingJobs().get(0).getId());

        // An invalid URL cancels the existing job instead of leaving it scheduled; disabling
        // polling does the same.
        Karyon2EventNotifier.configurePolling(activity, true, "ftp://host/events.json");
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
        Karyon2EventNotifier.configurePolling(activity, true, url);
        Karyon2EventNotifier.configurePolling(activity, false, url);
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
    }

    @Test
    public void validatesEventsUrls() {
        assertTrue(Karyon2EventNotifier.isValidEventsUrl("https://game.example/api/events.json?v=2"));
        assertTrue(Karyon2EventNotifier.isValidEventsUrl("HTTP://h/events.json"));
        assertFalse(Karyon2EventNotifier.isValidEventsUrl(null));
        assertFalse(Karyon2EventNotifier.isValidEventsUrl("   "));
        assertFalse(Karyon2EventNotifier.isValidEventsUrl("ftp://h/events.json"));
        assertFalse(Karyon2EventNotifier.isValidEventsUrl("file:///events.json"));
        // The path must end exactly in "/events.json"; a longer suffix or a longer last segment
        // fails, and so does a URL over 500 characters long.
        assertFalse(Karyon2EventNotifier.isValidEventsUrl("https://h/events.json.bak"));
        assertFalse(Karyon2EventNotifier.isValidEventsUrl("https://h/myevents.json"));
        assertFalse(Karyon2EventNotifier.isValidEventsUrl("https://h/" + "a".repeat(500) + "/events.json"));
    }

    @Test
    public void jobPostsNewActiveEventsOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Karyon2EventNotifier.configurePolling(activity, true, url);
        // The spaces around the id are trimmed, so it matches the event "seen".
        Karyon2EventNotifier.markEventSeen(app, " seen ");
        assertEquals(List.of("Boss: The boss is here", "Bonus: Double drops"), runJob());
        notifications().cancelAll();
        assertTrue(runJob().isEmpty());
        // Both runs fetched the feed; the second posted nothing because the first had recorded
        // boss and bonus.
        assertEquals(2, hits.get());
    }

    @Test
    public void jobPostsNothingWithoutPermissionOrOnError() throws Exception {
        Karyon2EventNotifier.configurePolling(activity, true, url);
        // Without the permission, the job finishes without fetching anything, so hits stays at 0.
        assertTrue(runJob().isEmpty());
        assertEquals(0, hits.get());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        status = 503;
        // With status 503, the job fetches once and posts nothing, even though the body still
        // holds events.
        assertTrue(runJob().isEmpty());
        assertEquals(1, hits.get());
    }
}
