// Stand-in for Firebase Crashlytics' CustomKeysAndValues: the keys a report carries.
package com.google.firebase.crashlytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomKeysAndValues {

    final Map<String, Object> values;

    CustomKeysAndValues(Builder builder) {
        values = builder.values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            values.put(key, value);
            return this;
        }

        public Builder putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(this);
        }
    }
}
