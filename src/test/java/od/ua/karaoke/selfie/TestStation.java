package od.ua.karaoke.selfie;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.android.controller.ActivityController;

/** Test helpers shared by the screen tests. */
final class TestStation {
    private TestStation() {}

    /**
     * Closes the screen and waits until NetworkDiscovery's one search at a time has ended, so
     * that the next test's search is not skipped.
     */
    static void finish(ActivityController<MainActivity> controller) throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Field f = NetworkDiscovery.class.getDeclaredField("isDiscovering");
        f.setAccessible(true);
        AtomicBoolean discovering = (AtomicBoolean) f.get(null);
        for (int i = 0; i < 200 && discovering.get(); i++) {
            Thread.sleep(50);
        }
    }
}
