/*
 * Runs Karyon2EventNotifier's event check when the job scheduler starts this job, using the
 * notifier's shared executor.
 */
package com.mivovo.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;

public class Karyon2EventJobService extends JobService {
    /**
     * The notifier's thread, shared with checkNowAsync, runs checks in order, off the main thread.
     */
    private static final ExecutorService WORKER = Karyon2EventNotifier.EXECUTOR;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Returning true keeps the job open while the worker runs; finally calls jobFinished
        // without asking for a reschedule, even if the check throws.
        WORKER.execute(() -> {
            try {
                Karyon2EventNotifier.checkEventsSync(getApplicationContext());
            } finally {
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule a job stopped early.
        return true;
    }
}
