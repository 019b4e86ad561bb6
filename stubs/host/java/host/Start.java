/*
 * The start (README "Start"): runs the app on its Robolectric host. Before Robolectric creates the Application, Host has
 * started the service stand-in and pointed pz.hosts at it. This launches the manifest's launcher activity (and any
 * activity the app then starts, as the system would), reports a Wi-Fi network as a phone does, lets the app settle and
 * prints the visible texts of the screen.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Host.reportNonVpnNetwork();
        settle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            activity = launch(next);
            settle();
        }
        System.out.println("== " + activity.getClass().getName() + " (service " + Host.service().baseUrl() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** About three seconds: background work runs on real threads, the main looper's clock advances with them. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            String kind = view instanceof EditText ? "[field] " : view instanceof Button ? "[button] " : "";
            if (shown != null && shown.length() > 0) System.out.println(kind + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
