/*
 * Shows the presentation layout and, when the continue button is tapped, starts the login activity
 * with FLAG_ACTIVITY_NEW_TASK and then finishes the activity that hosts this fragment.
 */
package com.veldato.controlmovil.geoposition.ui.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.ui.activities.LoginActivity_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_presentation_screen)
public class PresentationScreenFragment extends Fragment {

    @AfterViews
    void afterViews() {

    }

    @Click(R.id.bt_continue)
    void onContinueClick() {
        LoginActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        // Finishing after the start call closes the host activity, so the presentation screen is
        // not left behind the login screen.
        getActivity().finish();
    }
}
