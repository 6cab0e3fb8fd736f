package wsmr.notredame.book;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric is its host. Launches the manifest's launcher activity as a device
 * would and prints what the screen shows. Run by `mvn test -Dtest=Start`; the ordinary test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Device.boot();
        Activity launcher = Device.launch();
        System.out.println(Device.screen(launcher.getWindow().getDecorView()));
    }
}
