/*
 * Stand-in for Firebase Crashlytics (the served artifact needs a Firebase project): the members
 * the app calls, reporting to the local log instead of a crash server.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
  private boolean collectionEnabled;

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void setCrashlyticsCollectionEnabled(boolean enabled) {
    collectionEnabled = enabled;
  }

  public void recordException(Throwable throwable) {
    if (collectionEnabled) Log.e("Crashlytics", "recorded exception", throwable);
  }
}
