/*
 * Forwards named events with string fields to Firebase Analytics, gated by a consent check made on
 * every post. Until initialize has been called, or whenever the check returns false, postEvent
 * drops the event.
 */
package com.zentetor.monarch.app;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public final class Analytics {
    private static FirebaseAnalytics firebaseAnalytics;
    private static ConsentChecker consentChecker;

    public static void initialize(Context context,
                                  ConsentChecker consentChecker) {
        Analytics.consentChecker = consentChecker;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void postEvent(String name, HashMap<String, String> eventFields) {
        if (consentChecker != null && consentChecker.userHasConsented()) {
            Bundle bundle = new Bundle();
            // A null field map still logs the event, with an empty bundle.
            if (eventFields != null) {
                for (String key : eventFields.keySet()) {
                    bundle.putString(key, eventFields.get(key));
                }
            }
            firebaseAnalytics.logEvent(name, bundle);
        }
    }

    public interface ConsentChecker {
        boolean userHasConsented();
    }
}
