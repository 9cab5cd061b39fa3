/*
 * Stand-in for the device's launcher: starts TikWatch in Robolectric as a tap on its icon does
 * (the application from the manifest, then the launcher activity) with the backend stand-in
 * running, and prints what the app loaded. Run it with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.Backend;
import de.obtevo.tikwatch.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {

  @BeforeClass public static void backend() throws Exception {
    Backend.start();
  }

  @Test public void start() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("de.obtevo.tikwatch", MainActivity.class.getName());
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("Anwendung: " + RuntimeEnvironment.getApplication().getClass().getName());
    System.out.println("Aktivitaet: " + a.getClass().getName() + " (" + a.getTitle() + ")");
    System.out.println("Geladen: " + shadowOf(web).getLastLoadedUrl());
  }
}
