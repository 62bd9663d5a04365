/*
 * Finds the row's text views once, when the holder is built, so binding fills them without
 * searching the view tree.
 */
package com.veldato.controlmovil.geoposition.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;

/**
 * Row holder for a notification without actions: title, date and description only.
 */
public class NotificationDefaultViewHolder extends NotificationViewHolder{

    public TextView title;
    public TextView date;
    public TextView description;

    /**
     * A layout lacking any of the three ids leaves that field null.
     */
    public NotificationDefaultViewHolder(View v) {
        super(v);

        title = (TextView) v.findViewById(R.id.tv_title);
        date = (TextView) v.findViewById(R.id.tv_date);
        description = (TextView) v.findViewById(R.id.tv_description);

    }
}
