package com.example.pingwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: MainActivity run in Robolectric, its host. Taps each button named in the
 * system property tap (view ids, comma separated) and prints the toast and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView txtResult = activity.findViewById(R.id.txtResult);
        // Without the tap property, btnBaidu is tapped first, then btnGoogle.
        for (String name : System.getProperty("tap", "btnBaidu,btnGoogle").split(",")) {
            int id = activity.getResources().getIdentifier(name.trim(), "id", activity.getPackageName());
            System.out.println(name + ": " + tap(activity, id) + "\n" + txtResult.getText());
        }
    }

    /** Taps the view and idles the main looper until a toast shows; returns the toast's text. */
    static String tap(Activity activity, int id) throws InterruptedException {
        // Clears earlier toasts so that a toast left over from the previous tap is not taken as
        // this tap's answer.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and idles the main looper so that posted callbacks such as the toast
        // can run. Only sleeps are counted, so the limit is roughly 60 s.
        for (int waited = 0; !done.getAsBoolean(); waited += 10) {
            if (waited > 60000) throw new AssertionError("no answer in 60 s");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
