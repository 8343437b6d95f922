/*
 * Keeps at most one pending delayed runnable per work id. Scheduling a spec first cancels and
 * forgets any runnable already stored for its id, then stores and schedules a new one that hands
 * the spec to the processor when it fires. Cancelling by id removes the stored runnable and
 * cancels it with the scheduler.
 */
package app.scheduling;

import work.Logger;
import work.Scheduler;

import model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

// Keeps one pending delayed runnable per work id.
public class DelayedWorkScheduler {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");
    final WorkProcessor processor;

    private final Scheduler scheduler;
    private final Map<String, Runnable> runnables;

    public DelayedWorkScheduler(
            WorkProcessor processor,
            Scheduler scheduler) {
        this.processor = processor;
        this.scheduler = scheduler;
        this.runnables = new HashMap<>();
    }

    public void schedule(WorkSpec workSpec) {
        // Replacing by id means a second schedule for the same id runs the work only once, at the
        // newer time.
        Runnable runnable = runnables.remove(workSpec.id);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
                processor.startWork(workSpec);
            }
        };
        runnables.put(workSpec.id, r);

        long now = System.currentTimeMillis();
        // The delay is the absolute schedule time minus now: a schedule time 3000 ms ahead gives
        // 3000, and a time already past gives a negative value, which is passed on unchanged.
        long delay = workSpec.getScheduleTime() - now;
        scheduler.schedule(delay, r);
    }

    public void cancel(String workSpecId) {
        Runnable runnable  = runnables.remove(workSpecId);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }
    }
}
