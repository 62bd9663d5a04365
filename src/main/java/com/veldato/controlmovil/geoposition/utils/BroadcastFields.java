/*
 * Defines the intent action strings that the app's components use to signal each other. Examples
 * are socket reconnection, channel closing, petition events, push tokens, contact updates, map
 * updates and missing location. LocationUtils sends KEY_LOCATION_NOT_AVAIBLE when location
 * services are off. Each value is fixed when the class loads, from a literal plus APP_PACKAGE.
 */
package com.veldato.controlmovil.geoposition.utils;

/**
 * Intent action names. Each is a name followed by APP_PACKAGE; for example, "reconnect_socket"
 * becomes "reconnect_socketcom.veldato.controlmovil.geoposition_". Senders and receivers must use
 * the same constant, and changing a value stops existing receivers from matching.
 */
public class BroadcastFields {

    /**
     * Only a suffix, not an action. It holds the same text as PreferencesFields.APP_PACKAGE but is
     * declared separately, so editing one leaves the other unchanged.
     */
    public final static String APP_PACKAGE = "com.veldato.controlmovil.geoposition_";

    public final static String KEY_RECONNECT_SOCKET = "reconnect_socket"+APP_PACKAGE;

    public final static String KEY_CLOSE_CHANNEL_EXTRA_CONTACT = "close_channel_extra_contact"+APP_PACKAGE;
    public final static String KEY_CLOSE_CHANNEL_EXTRA_ADMIN = "close_channel_extra_admin"+APP_PACKAGE;

    public final static String KEY_CLOSE_CHANNEL_EXTRA = "close_channel_extra"+APP_PACKAGE;
    /**
     * The action text is close_channel_webservice, not the WS abbreviation in the constant name.
     */
    public final static String KEY_CLOSE_CHANNEL_WS = "close_channel_webservice"+APP_PACKAGE;
    public final static String KEY_CLOSE_CHANNEL_SOCKET = "close_channel_socket"+APP_PACKAGE;
    /**
     * The action text begins with quit_petition, even though the constant is named for the user
     * quitting.
     */
    public final static String KEY_USER_QUIT = "quit_petition"+APP_PACKAGE;

    public final static String KEY_NEW_PETITION = "new_petition"+APP_PACKAGE;
    public final static String KEY_CANCEL_PETITION = "cancel_petition"+APP_PACKAGE;
    public final static String KEY_ACCEPT_PETITION = "accept_petition"+APP_PACKAGE;

    public final static String KEY_REVOKE_PETITION = "revoke_petition"+APP_PACKAGE;
    public final static String KEY_REVOKE_PETITION_USERNAME = "revoke_petition_user_name"+APP_PACKAGE;

    public final static String KEY_PUSH_TOKEN = "push_token" + APP_PACKAGE;
    public final static String KEY_PUSH_TOKEN_OBJECT = "push_token_object" + APP_PACKAGE;

    public final static String KEY_NEW_CONTACT = "new_contact"+APP_PACKAGE;
    public final static String KEY_UPDATE_IMAGE_CONTACTS = "update_image_contacts"+APP_PACKAGE;

    public final static String KEY_SOCKET_UPDATE_MAP = "socket_update_map"+APP_PACKAGE;

    /**
     * LocationUtils.getSimpleLocation sends this when location services are off, in place of a
     * fix. Receivers must match the string exactly as spelled here.
     */
    public final static String KEY_LOCATION_NOT_AVAIBLE = "location_not_avaible"+APP_PACKAGE;

}
