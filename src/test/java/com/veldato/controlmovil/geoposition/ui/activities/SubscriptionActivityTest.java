/*
 * Robolectric test of the subscription screen when no in-app billing service is available. It
 * checks that the screen shows the unavailable toast and keeps only the inactive panel visible. It
 * also checks that clicking both buy buttons starts no activity, either plain or for result, and
 * stores no subscription end date.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.veldato.controlmovil.geoposition.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Test
    public void withoutTheBillingServiceTheViewStaysInactiveAndBuyingDoesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        SubscriptionActivity_ activity = Robolectric.buildActivity(SubscriptionActivity_.class).setup().get();
        // Runs the tasks queued on the main looper during setup, so the toast and the visibility
        // changes have been applied before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-app billing service is unavailable"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bp_inactive).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_bp_active).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        activity.findViewById(R.id.btn_buy_1m).performClick();
        activity.findViewById(R.id.btn_buy_12m).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both queues are checked: the application's for plain starts and the activity's for
        // starts that wait for a result.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bp_inactive).getVisibility());
        // After the clicks, the default preferences must still hold no subscription end date.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .contains("com.veldato.controlmovil.geoposition_subscription_date_end"));
    }
}
