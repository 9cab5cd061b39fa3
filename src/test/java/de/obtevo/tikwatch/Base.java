/*
 * Shared Robolectric base for the app's tests. It starts the backend once per class and resets it
 * before each test. It has helpers to reach the application, launch MainActivity through its
 * lifecycle, find its WebView and the registered bridge object, inspect notifications, and wait
 * for the app's worker threads.
 */
package de.obtevo.tikwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.Backend;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Backend stand-in running and fresh for every test; the app's own joins as helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {

  static final String TOKEN = "tok-device-one";
  /**
   * Tests compare stored results against these fixed values; PushTest expects KEY to be kept while
   * a short key or one ending in a slash is stored as empty.
   */
  static final String KEY = "devkey_0123456789abcdefABCD";

  /**
   * Runs once before any test of a class, so the backend is reachable for the whole class.
   */
  @BeforeClass public static void backend() throws Exception {
    Backend.start();
  }

  /**
   * Clears the backend's data before every test, so one test's config edits and recorded actions
   * do not reach the next.
   */
  @Before public void freshBackend() throws Exception {
    Backend.reset();
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static ActivityController<MainActivity> launch(Intent in) {
    // setup runs the activity through create, start, resume and visible, so onResume has already
    // set Updater.foreground to true.
    return Robolectric.buildActivity(MainActivity.class, in).setup();
  }

  static WebView web(MainActivity a) {
    // MainActivity passes its WebView to setContentView, so it is the content frame's first child.
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The page's view of the app: the object registered as window.TikWatch. */
  static MainActivity.Bridge bridge() {
    // Each call launches a new activity, so every bridge has its own WebView and its own
    // Downloads.
    MainActivity a = launch(new Intent(app(), MainActivity.class)).get();
    return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface(MainActivity.BRIDGE);
  }

  static ShadowNotificationManager notifications() {
    return shadowOf(app().getSystemService(NotificationManager.class));
  }

  /** Waits for the app's worker threads, running the main looper meanwhile. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // At most 200 rounds of 25 ms, about five seconds; idling the main looper runs whatever the
    // workers post to it.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    // One last idle runs work posted during the final sleep before the condition decides between
    // success and timeout.
    shadowOf(Looper.getMainLooper()).idle();
    if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }
}
