/*
 * Stores a scheduler configuration as an immutable pair: a clock and a map of values per
 * configuration key. Both are checked for null when the object is built and are returned as given.
 * Two configurations are equal when their clocks and value maps are equal, even when they are
 * different SchedulerConfig implementations.
 */
package scheduler;

import config.ConfigKey;
import java.util.Map;
import timing.Clock;

final class AutoSchedulerConfig extends SchedulerConfig {
    private final Clock clock;
    private final Map<ConfigKey, ConfigValue> values;

    /**
     * The map is kept by reference, so changes made to it later through the caller's reference
     * show up in this config.
     */
    AutoSchedulerConfig(
            Clock clock,
            Map<ConfigKey, ConfigValue> map) {
        if (clock == null) {
            throw new NullPointerException("Null clock");
        } else {
            this.clock = clock;
            if (map == null) {
                throw new NullPointerException("Null values");
            } else {
                this.values = map;
            }
        }
    }

    @Override
    Clock getClock() {
        return this.clock;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else {
            // Comparing through the SchedulerConfig getters lets any implementation with the same
            // clock and values compare equal.
            if (object instanceof SchedulerConfig) {
                SchedulerConfig schedulerConfig = (SchedulerConfig) object;
                if (!this.clock.equals(schedulerConfig.getClock()) || !this.values.equals(schedulerConfig.getValues())) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    Map<ConfigKey, ConfigValue> getValues() {
        return this.values;
    }

    @Override
    public int hashCode() {
        // Mixes both fields with the multiplier 1000003. This uses the same two fields as equals,
        // so equal configs always produce the same hash.
        return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
    }

    @Override
    public String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }
}
