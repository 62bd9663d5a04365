/*
 * Gives PushTokenIntentService an intent builder whose generatePushtoken() sets the
 * "generatePushtoken" action. onHandleIntent runs the parent's handling first and then calls
 * generatePushtoken when the action matches.
 */
package com.veldato.controlmovil.geoposition.services;

import android.content.Context;
import android.content.Intent;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class PushTokenIntentService_
    extends PushTokenIntentService {

  public final static String ACTION_GENERATE_PUSHTOKEN = "generatePushtoken";

  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  @Override
  public void onHandleIntent(Intent intent) {
    super.onHandleIntent(intent);
    String action = intent.getAction();
    // Calling equals on the constant means an intent with a null action is skipped rather than
    // throwing.
    if (ACTION_GENERATE_PUSHTOKEN.equals(action)) {
      super.generatePushtoken();
    }
  }

  public static class IntentBuilder_
      extends ServiceIntentBuilder<IntentBuilder_> {

    public IntentBuilder_(Context context) {
      super(context, PushTokenIntentService_.class);
    }

    public IntentBuilder_ generatePushtoken() {
      action(ACTION_GENERATE_PUSHTOKEN);
      return this;
    }

  }

}
