/*
 * Combines seven constraint trackers, all built on the application context, and reports work spec
 * ids to a ConstraintsCallback. replaceWork gives the same work specs to every tracker and passes
 * this object to each tracker's g. a keeps only the ids that no tracker reports through d and
 * passes them to onEligible, while b forwards its ids unchanged to onUnconstrained. Every public
 * method holds the same lock.
 */
package work.constraints;

import android.content.Context;

import b1.j_2;

import g1.c_2;
import g1.d_2;
import g1.e_2;
import g1.f_2;
import g1.g_2;
import g1.h_2;

import j1.p_2;

import l1.a_2;

import java.util.ArrayList;
import java.util.List;

public class WorkConstraintsTracker implements g1.c_2.a_2 {

    private static final String TAG = j_2.f("WorkConstraintsTracker");

    /**
     * Checked in this order by isConstraintFree, which stops at the first tracker that reports the
     * id.
     */
    private final g1.c_2<?>[] constraintTrackers;

    private final ConstraintsCallback listener;
    /**
     * isConstraintFree takes this lock again while a already holds it; that works because Java
     * monitors are reentrant.
     */
    private final Object lock;

    public WorkConstraintsTracker(Context context, a_2 taskExecutor, ConstraintsCallback listener) {
        Context applicationContext = context.getApplicationContext();
        this.listener = listener;
        this.constraintTrackers = new c_2[] {
                new g1.a_2(applicationContext, taskExecutor),
                new g1.b_2(applicationContext, taskExecutor),
                new h_2(applicationContext, taskExecutor),
                new d_2(applicationContext, taskExecutor),
                new g_2(applicationContext, taskExecutor),
                new f_2(applicationContext, taskExecutor),
                new e_2(applicationContext, taskExecutor)
        };
        this.lock = new Object();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void a(List<String> workSpecIds) {
        synchronized (lock) {
            // onEligible is still called when no id passes, with an empty list.
            List<String> eligibleWorkSpecIds = new ArrayList<>();
            for (String workSpecId : workSpecIds) {
                if (isConstraintFree(workSpecId)) {
                    j_2.c().a(TAG, String.format("Constraints met for %s", workSpecId));
                    eligibleWorkSpecIds.add(workSpecId);
                }
            }

            // A null listener is accepted; results are then dropped.
            if (listener != null) {
                listener.onEligible(eligibleWorkSpecIds);
            }
        }
    }

    @Override
    public void b(List<String> workSpecIds) {
        synchronized (lock) {
            if (listener != null) {
                listener.onUnconstrained(workSpecIds);
            }
        }
    }

    /**
     * Returns false at the first tracker whose d answers true for the id, logging that tracker's
     * class name. Returns true only when none does.
     */
    @SuppressWarnings("unchecked")
    public boolean isConstraintFree(String workSpecId) {
        synchronized (lock) {
            for (c_2 constraintTracker : constraintTrackers) {
                if (constraintTracker.d(workSpecId)) {
                    j_2.c().a(TAG, String.format("Work %s constrained by %s", workSpecId,
                            constraintTracker.getClass().getSimpleName()));
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Clears all the trackers and adds the workSpecs.
     *
     * @param unConstrainedWorkSpecs A list of {@link p_2}s to track.
     */
    public void replaceWork(Iterable<p_2> unConstrainedWorkSpecs) {
        // Each pass covers every tracker before the next pass starts, so all trackers hold the new
        // specs before any of them is given this object again.
        synchronized (lock) {
            // The listener is detached while the tracked work specs are replaced.
            for (c_2<?> constraintTracker : constraintTrackers) {
                constraintTracker.g(null);
            }
            for (c_2<?> constraintTracker : constraintTrackers) {
                constraintTracker.e(unConstrainedWorkSpecs);
            }
            for (c_2<?> constraintTracker : constraintTrackers) {
                constraintTracker.g(this);
            }
        }
    }

    /**
     * Resets the tracker to its initial state.
     */
    public void reset() {
        // Calls f on each tracker in array order under the lock.
        synchronized (lock) {
            for (c_2<?> constraintTracker : constraintTrackers) {
                constraintTracker.f();
            }
        }
    }
}
