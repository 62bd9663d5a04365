/*
 * Shared abstract parent of the notification row holders, so code can handle the accepted and
 * request row kinds through one type.
 */
package com.veldato.controlmovil.geoposition.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class NotificationViewHolder extends RecyclerView.ViewHolder{
    public NotificationViewHolder(View itemView) {
        super(itemView);
    }
}
