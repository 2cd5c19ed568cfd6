package net.brinotor.app_apartment2_android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the stub server, then LoadingActivity as a phone launches it, following every
 * screen the app opens. Each screen is printed with its text and saved as target/screens/start-NN-Name.png.
 * Run with: mvn test -Dtest=StartApp  (-Dandroid.id=... for another device; the default one is bound).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() {
        Phone phone = new Phone(System.getProperty("android.id", Phone.BOUND_DEVICE));
        System.out.println("stub server: " + phone.server.baseUrl());
        phone.launch(LoadingActivity.class);
        String last = "";
        int n = 0;
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            phone.settle(500);
            String screen = phone.describe();
            if (!screen.equals(last)) {
                last = screen;
                System.out.println("SCREEN " + screen);
                System.out.println("  -> " + phone.screenshot(String.format("start-%02d-%s", ++n, phone.top().getClass().getSimpleName())));
            }
        }
        phone.close();
    }
}
