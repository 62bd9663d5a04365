/*
 * Plays a scripted intro over a map fragment, then swaps in a continue fragment. A loading overlay
 * shows first; cancelLoadProgress, loadAnimations and setTransparentFocus are public so outside
 * code can reveal the figures, start the sequence and enable tap-to-skip. The sequence runs the up
 * animation on ll_friend, then after 1.5 s the left animation on ll_friend2, then after 2 s
 * endAnimation; tapping transparent_focus jumps straight to endAnimation after notifying the
 * PresentationListener. The static active flag, true from afterViews or onStart until onStop,
 * guards both fragment transactions.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.navigation.Navigation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_presentation)
public class PresentationActivity extends AppCompatActivity {

    // ********************************************************************************** Inject
    @ViewById TextView loading_text;
    @ViewById RelativeLayout loading, transparent_focus;
    @ViewById LinearLayout ll_me, ll_friend, ll_friend2;
    @ViewById ImageView iv_me, iv_user_demo, iv_user_demo2;
    @ViewById TextView tv_friend, tv_friend_two;

    @Bean Navigation mNavigation;

    Context context;

    // **************************************************************************** Global Variable
    static boolean active = false;
    /**
     * Both listeners are attached in afterViews, so loadAnimations must be called after it for the
     * chain to continue.
     */
    private Animation up, left;

    private PresentationListener presentationListener;

    // ********************************************************************************* App Flow
    @AfterViews
    void afterViews() {
        context = this;

        loading.setVisibility(View.VISIBLE);
        loading_text.setText(getString(R.string.commons_getting_location));
        // Set here as well as in onStart because afterViews runs during creation, before onStart;
        // without it setDefaultFragment would skip the first fragment.
        active = true;
        setDefaultFragment();

        left = AnimationUtils.loadAnimation(context, R.anim.translate_friend);
        up = AnimationUtils.loadAnimation(context, R.anim.translate_friend2);
        up.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                tv_friend.setText(getResources().getString(R.string.commons_presentation_friend_title));

                // The second figure appears 1500 ms after the first finishes moving.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ll_friend2.setVisibility(View.VISIBLE);
                        ll_friend2.startAnimation(left);
                    }
                }, 1500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
        left.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ending the left animation starts the final 2000 ms wait.
                waitAMomentPlease();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
        // Lets the user skip the rest of the sequence once setTransparentFocus has shown this
        // layer.
        transparent_focus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // notify the listener before ending the animation
                if (presentationListener != null)
                    presentationListener.onCancelMapAnimation();
                endAnimation();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    // ********************************************************************************* Listener

    public interface PresentationListener {
        /**
         * Implemented by whoever registers through setPresentationListener to learn that the user
         * skipped the animation.
         */
        public void onCancelMapAnimation();
    }

    // ********************************************************************************* App Flow

    /**
     * Loads the presentation map fragment
     */
    private void setDefaultFragment() {
        // No transaction is started once onStop has cleared active.
        if (active) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mNavigation.changePresentationFragment(Navigation.TAG_PRESENTATION_MAP, ft, R.id.fl_container);
        }
    }

    /**
     * Second part of animation
     */
    private void waitAMomentPlease() {
        tv_friend_two.setText(getString(R.string.commons_presentation_friend_two_title));
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                endAnimation();
            }
        }, 2000);
    }

    /**
     * Move forward to the next presentation fragment
     */
    private void endAnimation() {
        // Both the timer and a tap reach here; hiding the layer stops further taps, and the active
        // check skips the transaction after onStop.
        if (active) {
            transparent_focus.setVisibility(View.GONE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mNavigation.changePresentationFragment(Navigation.TAG_PRESENTATION_CONTINUE, ft, R.id.fl_container);
        }
    }

    /**
     * Map animation load ready, starts up animation
     */
    public void loadAnimations() {
        ll_friend.startAnimation(up);
    }

    /**
     * Hides the loading overlay and shows the first two figures; ll_friend2 stays hidden until its
     * own animation.
     */
    public void cancelLoadProgress() {
        loading.setVisibility(View.GONE);
        ll_me.setVisibility(View.VISIBLE);
        ll_friend.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the tap layer that allows skipping to endAnimation.
     */
    public void setTransparentFocus() {
        transparent_focus.setVisibility(View.VISIBLE);
    }

    /**
     * subscribe the listener provided
     */
    public void setPresentationListener(PresentationListener presentationListener) {
        // A single listener is kept; setting a new one replaces the previous, and null turns
        // notification off.
        this.presentationListener = presentationListener;
    }
}
