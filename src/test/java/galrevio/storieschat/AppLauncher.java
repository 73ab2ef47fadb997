/*
 * Finds the activity the manifest marks as launcher, starts it, follows it to the screen it routes
 * to and prints that screen's texts. The print method walks the view tree depth first and writes
 * one line for each visible text view with text or a hint.
 */
package galrevio.storieschat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric (README): opens the manifest's LAUNCHER activity, lets it
 * route, and prints the screen it lands on. Not a test: Surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The launcher class is read from the launch intent and loaded by name, so this keeps
        // working if the manifest's launcher changes.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Ui.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        System.out.println("started " + splash.getClass().getSimpleName());
        Activity screen = Ui.next(splash, 2500);
        System.out.println("landed on " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here skips the whole subtree of a hidden view, including any visible children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shown text wins. An empty field with the hint "Email" prints "[Email]", and an empty
            // view without a hint prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
