/*
 * Final subclass of PermanentNotificationService that offers a static intent(context) builder; the
 * builder's intents target this subclass and add nothing beyond ServiceIntentBuilder.
 */
package com.veldato.controlmovil.geoposition.services;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class PermanentNotificationService_
    extends PermanentNotificationService {

  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  public static class IntentBuilder_
      extends ServiceIntentBuilder<IntentBuilder_> {

    public IntentBuilder_(Context context) {
      super(context, PermanentNotificationService_.class);
    }

  }

}
