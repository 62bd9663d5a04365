/*
 * Defines the keys under which the app stores device data, user profile and location data, contact
 * sync state and subscription details. Old-version keys sit alongside them. Each value is fixed
 * when the class loads.
 */
package com.veldato.controlmovil.geoposition.utils;

/**
 * Keys for stored preferences, each APP_PACKAGE followed by a name; for example,
 * "com.veldato.controlmovil.geoposition_user_name". Changing a value leaves data saved under the
 * old key unread.
 */
public class PreferencesFields {

    /**
     * Used here as a prefix, unlike BroadcastFields, which appends the same text as a suffix.
     */
    public static final String APP_PACKAGE = "com.veldato.controlmovil.geoposition_";

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////// DEVICE INFO FIELDS ///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    public static final String KEY_DEVICE_IMEI = APP_PACKAGE+"device_imei";
    /**
     * The stored key text is user_push_token, even though the constant is grouped under device
     * fields.
     */
    public static final String KEY_DEVICE_PUSH_TOKEN = APP_PACKAGE+"user_push_token";
    public static final String KEY_DEVICE_OS = APP_PACKAGE+"device_os";

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////// USER INFO FIELDS /////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    public static final String KEY_USER_LOGGED = APP_PACKAGE+"user_logged";
    /**
     * The last known position and its related data are stored under separate keys, one value per
     * key, not as a single record.
     */
    public static final String KEY_USER_NAME = APP_PACKAGE+"user_name";
    public static final String KEY_USER_SURNAME = APP_PACKAGE+"user_surname";
    public static final String KEY_USER_PHONE = APP_PACKAGE+"user_phone";
    public static final String KEY_USER_EMAIL = APP_PACKAGE+"user_email";
    public static final String KEY_USER_DIGITS_TOKEN = APP_PACKAGE+"user_digits_token";
    public static final String KEY_USER_BATTERY = APP_PACKAGE+"user_battery";
    public static final String KEY_USER_LOCALE = APP_PACKAGE+"user_locale";
    public static final String KEY_USER_LONGITUDE = APP_PACKAGE+"user_longitude";
    public static final String KEY_USER_LATITUDE = APP_PACKAGE+"user_latitude";
    public final static String KEY_USER_ALTITUDE = APP_PACKAGE + "user_altitude";
    public final static String KEY_USER_SPEED = APP_PACKAGE + "user_speed";
    public final static String KEY_USER_DATE_INFO = APP_PACKAGE + "user_date_info";
    public final static String KEY_USER_ACCURACY = APP_PACKAGE + "user_accuracy";
    public final static String KEY_USER_OPERATOR = APP_PACKAGE + "user_operator";
    public final static String KEY_USER_CELL_ID = APP_PACKAGE + "user_cell_id";

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////// CONTACTS AND REQUEST INFO FIELDS /////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    public static final String KEY_CONTACT_POST_AND_CLEAN = APP_PACKAGE+"contact_post_and_clean";
    /**
     * The stored key text is contact_read.
     */
    public static final String KEY_CONTACT_LAST_READ = APP_PACKAGE+"contact_read";

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////// SUBSCRIPTION INFO FIELDS /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    public static final String KEY_SUBSCRIPTION_ORDERID = APP_PACKAGE+"subscription_order_id";
    /**
     * Each subscription detail has its own key, so the stored subscription data is spread over
     * these five entries.
     */
    public static final String KEY_SUBSCRIPTION_NAME = APP_PACKAGE+"subscription_name";
    public static final String KEY_SUBSCRIPTION_DATE_START = APP_PACKAGE+"subscription_date_start";
    public static final String KEY_SUBSCRIPTION_DATE_END = APP_PACKAGE+"subscription_date_end";
    public static final String KEY_SUBSCRIPTION_TOKEN = APP_PACKAGE+"subscription_token";

    ///////////////////////////////////////////////////////////////////////////////
    /////////////////////// DEPRECATED VERSION CODE FIELDS ////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    public static final String KEY_USER_OLD_VERSION_TOKEN = "DigitsToken";
    /**
     * This key and the token key above are bare names without APP_PACKAGE. Data is read from them
     * exactly as written.
     */
    public static final String KEY_USER_OLD_VERSION_PHONE = "DigitsNumberPhone";

}
