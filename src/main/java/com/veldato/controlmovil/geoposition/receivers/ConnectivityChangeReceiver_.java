/*
 * Empty final subclass of ConnectivityChangeReceiver that adds nothing of its own.
 */
package com.veldato.controlmovil.geoposition.receivers;

public final class ConnectivityChangeReceiver_ extends ConnectivityChangeReceiver {
}
