package com.veldato.controlmovil.geoposition;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.ui.activities.SplashActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the backend stand-in on this machine, then the app from its
 * launcher activity under Robolectric, printing each screen it reaches. Not a test: surefire runs
 * it only when it is named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        BackendStub backend = TestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        // A person grants the seven permissions that the splash screen asks for.
        TestSupport.grantPermissions();
        Activity screen = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        print(screen);
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next != null) {
            print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get());
        }
        backend.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
