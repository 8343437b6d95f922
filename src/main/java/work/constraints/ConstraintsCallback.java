/*
 * Callback for lists of work spec ids reported as eligible or unconstrained.
 */
package work.constraints;

import java.util.List;

public interface ConstraintsCallback {

    void onUnconstrained(List<String> workSpecIds);
    void onEligible(List<String> workSpecIds);
}
