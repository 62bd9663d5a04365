/*
 * Wraps WebsocketService with two broadcast receivers tied to the service's lifetime. The first
 * calls connectWebSocket for one action. The second passes the whole intent to closeChannelSocket
 * for either of two actions, so that method can read the intent's extras. Both receivers are
 * registered in onCreate before the parent's setup and are unregistered in onDestroy before the
 * parent's teardown.
 */
package com.veldato.controlmovil.geoposition.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class WebsocketService_
    extends WebsocketService {

  private final IntentFilter intentFilter1_ = new IntentFilter();

  private final BroadcastReceiver connectWebSocketReceiver_ = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      connectWebSocket();
    }

  }
  ;

  private final IntentFilter intentFilter2_ = new IntentFilter();

  private final BroadcastReceiver closeChannelSocketReceiver_ = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      closeChannelSocket(intent);
    }

  }
  ;

  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  /**
   * Receivers are registered before super.onCreate, so broadcasts can reach them while the parent
   * is still setting up.
   */
  private void init_() {
    intentFilter1_.addAction("reconnect_socketcom.veldato.controlmovil.geoposition_");
    registerReceiver(connectWebSocketReceiver_, intentFilter1_);
    // Both close actions share one receiver, so either one leads to the same closeChannelSocket
    // call.
    intentFilter2_.addAction("close_channel_webservicecom.veldato.controlmovil.geoposition_");
    intentFilter2_.addAction("close_channel_socketcom.veldato.controlmovil.geoposition_");
    registerReceiver(closeChannelSocketReceiver_, intentFilter2_);
  }

  @Override
  public void onCreate() {
    init_();
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Each receiver is registered exactly once in onCreate, so each must be unregistered exactly
    // once here, before the parent shuts down.
    unregisterReceiver(connectWebSocketReceiver_);
    unregisterReceiver(closeChannelSocketReceiver_);
    super.onDestroy();
  }

  public static class IntentBuilder_
      extends ServiceIntentBuilder<IntentBuilder_> {

    public IntentBuilder_(Context context) {
      super(context, WebsocketService_.class);
    }

  }

}
