package com.veldato.controlmovil.geoposition.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.InfoContact;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.InfoContactRepository;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LocationUtils;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.PreferencesFields;
import com.veldato.controlmovil.geoposition.webservices.WSList;
import com.veldato.controlmovil.geoposition.webservices.WSUtils;

import io.nlopez.smartlocation.OnLocationUpdatedListener;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.Receiver;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one web socket to the backend (its address with ws in place of http, path /socket) and the
 * channels this device has joined. Messages are JSON objects with "action" and "channel":
 * join, leave, ask (with "phone", the tracked contact) and position (with "phone", "latitude",
 * "longitude", "accuracy" and "time" in milliseconds). The tracker's side, started with
 * trackedContactId, asks its channel for the position and stores the answers; the tracked side,
 * started with only the channelId, answers each ask with its own fix.
 */
@EService
public class WebsocketService extends Service {

    private static final String TAG = "WebsocketService";

    /**
     * Joined channels, each with the tracked contact's phone, or null on the tracked side.
     */
    private final Map<String, String> channels = new HashMap<>();
    /**
     * The socket callbacks run on the client's own thread and are handed over here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebSocketClient client;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String channelId = (intent == null) ? null : intent.getStringExtra("channelId");
        if (channelId != null) {
            channels.put(channelId, intent.getStringExtra("trackedContactId"));
            // A socket still connecting joins every channel once it opens.
            if (client != null && client.isOpen()) {
                joinChannel(channelId);
            } else if (client == null || client.isClosed()) {
                connectWebSocket();
            }
        }
        return START_STICKY;
    }

    /**
     * Opens a new socket; once it is open it joins every channel again.
     */
    @Receiver(actions = BroadcastFields.KEY_RECONNECT_SOCKET)
    void connectWebSocket() {
        if (client != null) {
            client.close();
        }
        client = new SocketClient(URI.create(WSUtils.getBackendUrl().replaceFirst("^http", "ws") + "/socket"));
        client.connect();
    }

    /**
     * Leaves the channel named in the extras. The web service close also tells the server that the
     * socket with that list's contact is closed.
     */
    @Receiver(actions = {BroadcastFields.KEY_CLOSE_CHANNEL_WS, BroadcastFields.KEY_CLOSE_CHANNEL_SOCKET})
    void closeChannelSocket(Intent intent) {
        String channelId = intent.getStringExtra(BroadcastFields.KEY_CLOSE_CHANNEL_EXTRA);
        channels.remove(channelId);
        try {
            send(new JSONObject().put("action", "leave").put("channel", channelId));
        } catch (JSONException e) {
            LogDev.d(TAG, "Error in socket json creation: " + e.getMessage());
        }

        if (BroadcastFields.KEY_CLOSE_CHANNEL_WS.equals(intent.getAction())) {
            WSList.postSocketOpen(this, intent.getStringExtra(BroadcastFields.KEY_CLOSE_CHANNEL_EXTRA_ADMIN),
                    intent.getStringExtra(BroadcastFields.KEY_CLOSE_CHANNEL_EXTRA_CONTACT), false, false, new WSUtils.VolleyCallbackListener() {
                        @Override
                        public void onCodeManageError(int code) {
                            LogDev.d(TAG, "CLOSE SOCKET WS ERROR CODE: " + code);
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            LogDev.d(TAG, "CLOSE SOCKET WS SEND SUCCESFULL");
                        }

                        @Override
                        public void onDefaultError() {
                            LogDev.d(TAG, "CLOSE SOCKET WS ERROR");
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (client != null) {
            client.close();
        }
        super.onDestroy();
    }

    private void joinChannel(String channelId) {
        try {
            send(new JSONObject().put("action", "join").put("channel", channelId));
            String trackedContactId = channels.get(channelId);
            if (trackedContactId != null) {
                send(new JSONObject().put("action", "ask").put("channel", channelId).put("phone", trackedContactId));
            }
        } catch (JSONException e) {
            LogDev.d(TAG, "Error in socket json creation: " + e.getMessage());
        }
    }

    /**
     * Nothing is sent while the socket is not open.
     */
    private void send(JSONObject message) {
        if (client != null && client.isOpen()) {
            client.send(message.toString());
        }
    }

    private void onSocketMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);
            String channelId = message.getString("channel");
            if (!channels.containsKey(channelId)) return;

            boolean tracker = channels.get(channelId) != null;
            switch (message.getString("action")) {
                case "ask":
                    if (!tracker) sendMyPosition(channelId);
                    break;
                case "position":
                    if (tracker) savePosition(message);
                    break;
            }
        } catch (JSONException e) {
            LogDev.d(TAG, "Error in socket message json: " + e.getMessage());
        }
    }

    private void sendMyPosition(final String channelId) {
        final String phone = PreferenceManager.getDefaultSharedPreferences(this).getString(PreferencesFields.KEY_USER_PHONE, "");
        new LocationUtils(this, new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                try {
                    send(new JSONObject().put("action", "position").put("channel", channelId).put("phone", phone)
                            .put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                            .put("accuracy", location.getAccuracy()).put("time", location.getTime()));
                } catch (JSONException e) {
                    LogDev.d(TAG, "Error in socket json creation: " + e.getMessage());
                }
            }
        }).getSimpleLocation();
    }

    /**
     * Keeps one InfoContact per contact, updated with each position, and tells the map.
     */
    private void savePosition(JSONObject message) throws JSONException {
        Contact contact = ContactRepository.findContactByPhone(message.getString("phone"));
        if (contact == null) return;

        InfoContact infoContact = InfoContactRepository.findByContact(contact);
        if (infoContact == null) {
            infoContact = new InfoContact();
            infoContact.setContact(contact);
        }
        infoContact.setLatitude(message.getDouble("latitude"));
        infoContact.setLongitude(message.getDouble("longitude"));
        infoContact.setAccuracy((float) message.getDouble("accuracy"));
        infoContact.setTimeStamp(message.getLong("time"));
        infoContact.save();

        sendBroadcast(new Intent(BroadcastFields.KEY_SOCKET_UPDATE_MAP));
    }

    private class SocketClient extends WebSocketClient {

        SocketClient(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A socket replaced by connectWebSocket is ignored.
                    if (client != SocketClient.this) return;
                    for (String channelId : channels.keySet()) {
                        joinChannel(channelId);
                    }
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (client == SocketClient.this) onSocketMessage(message);
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            LogDev.d(TAG, "Socket closed: " + code + " " + reason);
        }

        @Override
        public void onError(Exception ex) {
            LogDev.d(TAG, "Socket error: " + ex.getMessage());
        }
    }
}
