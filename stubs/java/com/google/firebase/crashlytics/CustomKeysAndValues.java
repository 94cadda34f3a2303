/*
 * Stand-in for Firebase Crashlytics' CustomKeysAndValues (com.google.firebase:firebase-crashlytics),
 * written for this project: the real SDK cannot start without the maker's Firebase project. Not
 * the real class.
 */
package com.google.firebase.crashlytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of custom keys for FirebaseCrashlytics.setCustomKeys, made with its Builder.
 */
public final class CustomKeysAndValues {

    final Map<String, String> keysAndValues;

    private CustomKeysAndValues(Map<String, String> keysAndValues) {
        this.keysAndValues = Collections.unmodifiableMap(new LinkedHashMap<>(keysAndValues));
    }

    public static class Builder {

        private final Map<String, String> keysAndValues = new LinkedHashMap<>();

        public Builder() {
        }

        /**
         * A later value for the same key replaces the earlier one.
         */
        public Builder putString(String key, String value) {
            keysAndValues.put(key, value);
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(keysAndValues);
        }
    }
}
