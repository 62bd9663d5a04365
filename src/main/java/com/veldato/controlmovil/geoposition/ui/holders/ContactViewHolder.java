/*
 * Shared abstract parent of the contact row holders, so code can handle every contact row kind
 * through one type.
 */
package com.veldato.controlmovil.geoposition.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ContactViewHolder extends RecyclerView.ViewHolder{
    public ContactViewHolder(View itemView) {
        super(itemView);
    }
}
