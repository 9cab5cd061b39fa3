/*
 * Starts push setup once when the application process is created.
 */
package de.obtevo.tikwatch;

import android.app.Application;

public class TikWatchApp extends Application {
  @Override public void onCreate() {
    super.onCreate();
    Push.init(this);
  }
}
