/*
 * A manual run helper rather than a check: nothing is asserted, and the result is the printed
 * screen text.
 */
package od.ua.karaoke.selfie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here: mvn -q test -Dtest=RunApp -Dserver=URL.
 * It opens MainActivity with the app's own deep link to the station, runs it for about 10 s and
 * prints the screen: the text of each shown TextView and Button, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        // Without -Dserver it targets port 8899 on loopback.
        String server = System.getProperty("server", "http://127.0.0.1:8899");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("karaoke-selfie://connect?server=" + server));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // 100 rounds of 100 ms real sleep plus 100 ms of looper time, so background network
        // threads and the main-thread tasks they post both get to run.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("---- Karaoke Selfie ----");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden views and everything under them are skipped. A Button is a TextView, so its label
        // prints and it is not searched further.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
