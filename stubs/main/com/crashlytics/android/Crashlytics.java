/*
 * Stand-in for the older Fabric Crashlytics entry point: hands on to the FirebaseCrashlytics
 * stand-in, which logs locally.
 */
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {
  public static void logException(Throwable throwable) {
    FirebaseCrashlytics.getInstance().recordException(throwable);
  }
}
