/*
 * Holds the views of a contact row for the tracking-me list. Unlike the other two contact holders,
 * it has no phone field, so its layout needs no tv_phone view.
 */
package com.veldato.controlmovil.geoposition.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.veldato.controlmovil.geoposition.R;

public class TrackingMeContactViewHolder extends ContactViewHolder {

    public TextView name;
    public TextView email;

    public RoundedImageView contactIcon;
    public ImageView actionIcon;

    public RelativeLayout itemContactParent;
    public RelativeLayout rlAction;
    /**
     * The lookups use the same ids as the other contact holders, except tv_phone, which is never
     * read here.
     */
    public TrackingMeContactViewHolder(View v) {
        super(v);

        contactIcon = (RoundedImageView) v.findViewById(R.id.iv_icon_contact);
        name = (TextView) v.findViewById(R.id.tv_name);
        email = (TextView) v.findViewById(R.id.tv_email);

        actionIcon = (ImageView) v.findViewById(R.id.iv_action);

        itemContactParent = (RelativeLayout) v.findViewById(R.id.rl_item_contact);
        rlAction = (RelativeLayout) v.findViewById(R.id.rl_action);

    }
}
