/*
 * Holds the views of a notification row that offers two actions, cancel and accept. Each action
 * has its own icon and its own container. These sit next to the avatar, title, date and
 * description, and every view is looked up once when the holder is created.
 */
package com.veldato.controlmovil.geoposition.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.veldato.controlmovil.geoposition.R;

public class NotificationRequestViewHolder extends NotificationViewHolder{

    public RoundedImageView contactIcon;
    public TextView title;
    public TextView date;
    public TextView description;
    public ImageView actionIconCancel;
    public ImageView actionIconAccept;
    public RelativeLayout rlActionCancel;
    public RelativeLayout rlActionAccept;

    public NotificationRequestViewHolder(View v) {
        super(v);

        contactIcon = (RoundedImageView) v.findViewById(R.id.iv_icon_contact);
        title = (TextView) v.findViewById(R.id.tv_title);
        date = (TextView) v.findViewById(R.id.tv_date);
        description = (TextView) v.findViewById(R.id.tv_description);

        // Cancel and accept each get a separate icon and a separate container, so code can give
        // each action its own click handler and look.
        actionIconCancel = (ImageView) v.findViewById(R.id.iv_action_cancel);
        actionIconAccept = (ImageView) v.findViewById(R.id.iv_action_accept);

        rlActionCancel = (RelativeLayout) v.findViewById(R.id.rl_action_cancel);
        rlActionAccept = (RelativeLayout) v.findViewById(R.id.rl_action_accept);

    }
}
