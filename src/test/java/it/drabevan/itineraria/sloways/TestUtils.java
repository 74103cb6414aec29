package it.drabevan.itineraria.sloways;

import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import it.drabevan.itineraria.sloways.fragments.HomeFragment;

import java.util.concurrent.TimeUnit;

/** Starts the app as Android does and waits for work on other threads. */
public class TestUtils {

    /** Launches MainActivity and waits until the splash has given way to Home. */
    public static MainActivity start() {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> current(a) instanceof HomeFragment);
        return a;
    }

    public static Fragment current(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
    }

    /** Clicks the view with that id on the current screen and runs what the click posted. */
    public static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public interface Condition { boolean met(); }

    /** Runs the main looper, with its delayed tasks, until the condition holds (10 s at most). */
    public static void idleUntil(Condition c) {
        long end = System.currentTimeMillis() + 10000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
