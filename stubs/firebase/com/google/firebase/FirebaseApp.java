/*
 * Stand-in for Firebase's FirebaseApp (the real library is not served here as a usable jar):
 * keeps the apps initialised in this process, i.e. for this application context.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class FirebaseApp {

  /** Apps per application object; a new process brings a new application and no apps. */
  private static final Map<Context, List<FirebaseApp>> APPS = new WeakHashMap<>();

  private final FirebaseOptions options;

  private FirebaseApp(FirebaseOptions options) {
    this.options = options;
  }

  public static List<FirebaseApp> getApps(Context c) {
    synchronized (APPS) {
      List<FirebaseApp> apps = APPS.get(c.getApplicationContext());
      return apps == null ? Collections.emptyList() : new ArrayList<>(apps);
    }
  }

  /** Starts the default app; a second default app is refused, as by the real library. */
  public static FirebaseApp initializeApp(Context c, FirebaseOptions options) {
    synchronized (APPS) {
      List<FirebaseApp> apps = APPS.computeIfAbsent(c.getApplicationContext(), k -> new ArrayList<>());
      if (!apps.isEmpty()) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
      FirebaseApp app = new FirebaseApp(options);
      apps.add(app);
      return app;
    }
  }
}
