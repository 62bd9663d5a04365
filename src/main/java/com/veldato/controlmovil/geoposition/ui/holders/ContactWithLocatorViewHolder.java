/*
 * Holds the views of one contact row: name, email, phone, avatar and an action icon with its
 * container. The constructor looks each one up once, so code that binds a row reads fields instead
 * of searching the view tree for every item.
 */
package com.veldato.controlmovil.geoposition.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.veldato.controlmovil.geoposition.R;

public class ContactWithLocatorViewHolder extends ContactViewHolder {

    public TextView name;
    public TextView email;
    public TextView phone;

    public RoundedImageView contactIcon;
    public ImageView actionIcon;

    public RelativeLayout itemContactParent;
    public RelativeLayout rlAction;
    /**
     * Each lookup returns null if the inflated layout lacks that id, and a cast throws
     * ClassCastException if the view under an id has another type. ContactWithoutLocatorViewHolder
     * uses the same ids.
     */
    public ContactWithLocatorViewHolder(View v) {
        super(v);

        contactIcon = (RoundedImageView) v.findViewById(R.id.iv_icon_contact);
        name = (TextView) v.findViewById(R.id.tv_name);
        email = (TextView) v.findViewById(R.id.tv_email);
        phone = (TextView) v.findViewById(R.id.tv_phone);

        actionIcon = (ImageView) v.findViewById(R.id.iv_action);

        itemContactParent = (RelativeLayout) v.findViewById(R.id.rl_item_contact);
        rlAction = (RelativeLayout) v.findViewById(R.id.rl_action);

    }
}
