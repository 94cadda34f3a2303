/*
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase:firebase-crashlytics),
 * written for this project: the real SDK cannot start without the maker's Firebase project, so
 * nothing is sent anywhere. Not the real class: it keeps the log lines, custom keys and recorded
 * exceptions in memory and writes each to android.util.Log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide crash reporter. Safe to use from any thread.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a line to the log that goes with the next report.
     */
    public synchronized void log(String message) {
        logs.add(message);
        Log.d(TAG, "log: " + message);
    }

    /**
     * Records a non-fatal exception; null is ignored with a warning, as in the real SDK.
     */
    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        recordedExceptions.add(throwable);
        Log.w(TAG, "non-fatal exception recorded (keys " + customKeys.keySet() + ")", throwable);
    }

    /**
     * Sets several custom keys at once; existing keys get the new values.
     */
    public synchronized void setCustomKeys(CustomKeysAndValues keysAndValues) {
        customKeys.putAll(keysAndValues.keysAndValues);
        Log.d(TAG, "custom keys: " + keysAndValues.keysAndValues.keySet());
    }

    /**
     * Stand-in only (not in the real SDK): the log lines so far, oldest first.
     */
    public synchronized List<String> getLogs() {
        return Collections.unmodifiableList(new ArrayList<>(logs));
    }

    /**
     * Stand-in only (not in the real SDK): the custom keys now set.
     */
    public synchronized Map<String, String> getCustomKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(customKeys));
    }

    /**
     * Stand-in only (not in the real SDK): the exceptions recorded so far, oldest first.
     */
    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(recordedExceptions));
    }

    /**
     * Stand-in only (not in the real SDK): forgets all logs, keys and exceptions, for tests that
     * share the process.
     */
    public synchronized void reset() {
        logs.clear();
        customKeys.clear();
        recordedExceptions.clear();
    }
}
