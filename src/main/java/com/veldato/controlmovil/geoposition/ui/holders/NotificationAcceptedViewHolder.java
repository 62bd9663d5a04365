/*
 * Holds the views of a notification row that has a single revoke action: avatar, title, date,
 * description and the revoke icon with its container. All of them are looked up once in the
 * constructor.
 */
package com.veldato.controlmovil.geoposition.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.veldato.controlmovil.geoposition.R;

public class NotificationAcceptedViewHolder extends NotificationViewHolder{

    public RoundedImageView contactIcon;
    public TextView title;
    public TextView date;
    public TextView description;
    public ImageView actionIcon;
    public RelativeLayout rlAction;

    public NotificationAcceptedViewHolder(View v) {
        super(v);

        contactIcon = (RoundedImageView) v.findViewById(R.id.iv_icon_contact);
        title = (TextView) v.findViewById(R.id.tv_title);
        date = (TextView) v.findViewById(R.id.tv_date);
        description = (TextView) v.findViewById(R.id.tv_description);

        // The action fields are bound to the revoke-specific ids, not to the iv_action and
        // rl_action ids that contact rows use, so the layout must define the revoke ids.
        actionIcon = (ImageView) v.findViewById(R.id.iv_action_revoke);
        rlAction = (RelativeLayout) v.findViewById(R.id.rl_action_revoke);

    }
}
