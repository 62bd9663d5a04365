/*
 * Hosts the app's main screen. It switches between a contacts tab and a map tab inside one
 * fragment container, forwards search-box text to a registered MainActivityListener, and loads
 * contact photos into the shared LocalizadorApp.contactsImages cache on a background task. It can
 * also check in-app subscriptions through BillingProcessor, save the result in default
 * SharedPreferences and register it with a web service. activeTabTAG and the listener are shared
 * state that the tab, search and billing paths all read. Views and the Navigation bean are
 * injected before afterViews runs, and afterViews must run before any tab click or search
 * callback.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.NotificationRepository;
import com.veldato.controlmovil.geoposition.navigation.Navigation;
import com.veldato.controlmovil.geoposition.services.PermanentNotificationService_;
import com.veldato.controlmovil.geoposition.services.SyncContactService;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;
import com.veldato.controlmovil.geoposition.webservices.WSSubscription;
import com.veldato.controlmovil.geoposition.webservices.WSUtils;
import com.veldato.controlmovil.geoposition.webservices.models.Subscription;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The generated subclass inflates activity_main and menu_main and injects the annotated views and
 * bean. The same instance also receives the BillingProcessor callbacks once checkSubsctiption has
 * created bp.
 */
@EActivity(R.layout.activity_main)
@OptionsMenu(R.menu.menu_main)
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private static final String TAG = "MainActivity";

    /**
     * Holds the activity itself, assigned at the start of afterViews; changeTab, the icon and
     * dialog helpers, and the picture loader all resolve resources and content through it.
     */
    private Context context;

    /**
     * Checked before PRODUCT_ID_12M in getSubscriptionsInfo, so an account holding both is treated
     * as the one-month product; it also selects a one-month end date.
     */
    private static final String PRODUCT_ID_1M = "com.veldato.controlmovil.geoposition.oneplusfive1m";
    private static final String PRODUCT_ID_12M = "com.veldato.controlmovil.geoposition.oneplusfive12";
    /**
     * Passed unchanged to the BillingProcessor constructor in checkSubsctiption.
     */
    private static final String BP_LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Contact order last handed over by the fragment; null until setlContactsOrderByFragment runs,
     * which makes loadContactsImages fall back to the repository.
     */
    private ArrayList<Contact> lContacts;
    /**
     * Stays null until checkSubsctiption runs; onBillingInitialized, getSubscriptionsInfo,
     * onDestroy and onActivityResult all check it for null before use.
     */
    private BillingProcessor bp;

    private SearchManager searchManager;
    /**
     * Kept as a field so the SearchView's listener is this weakly referencing instance rather than
     * an inner class holding the activity.
     */
    private MyOnQueryTextListener mQueryTextListener;
    /**
     * Optional receiver of search and subscription events; every call site checks it for null, so
     * events fired before a listener is set are dropped.
     */
    private MainActivityListener mainActivityListener;
    /**
     * Tag of the tab currently shown; the click handlers compare against it, so it must be set,
     * which setDefaultPosition does in afterViews, before either tab can be clicked.
     */
    private String activeTabTAG;

    @ViewById
    Toolbar toolbar;

    @ViewById
    RelativeLayout rl_parent_view, rl_map, rl_contacts;
    @ViewById
    RelativeLayout loading;
    @ViewById
    CardView cv_search_view;

    @ViewById
    SearchView search_view;

    @ViewById
    TextView tv_toolbar_title;

    @ViewById
    View view_active_contacts, view_active_map;

    @Bean
    Navigation mNavigation;

    private Menu menu;

    private SharedPreferences preferences;
    /**
     * Phone number saved under this key, or an empty string when absent; it becomes the user field
     * of the Subscription sent to the web service.
     */
    private String userId;

    public void setMainActivityListener(MainActivityListener mainActivityListener) {
        this.mainActivityListener = mainActivityListener;
    }

    /**
     * Runs once the views and the Navigation bean are injected.
     */
    @AfterViews
    void afterViews() {
        // context and preferences are set first because setDefaultPosition reaches changeTab,
        // which resolves colors through this.context.
        this.context = this;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.userId = preferences.getString("com.veldato.controlmovil.geoposition_user_phone", "");

        this.setupActionBar();
        //First fragment tab loaded.
        this.setDefaultPosition();
        // checkServices runs on every afterViews, so the sync service is started each time the
        // activity is created.
        this.checkServices();
        //Search components
        this.searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Must be created before setupSearchInterface, which attaches it to search_view.
        this.mQueryTextListener = new MyOnQueryTextListener(this);
        this.setupSearchInterface();
        Answers.getInstance().logCustom(new CustomEvent("App Loaded"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeping the menu lets updateNotificationsIcon change the icon later from onResume or the
        // broadcast receiver.
        this.menu = menu;
        this.updateNotificationsIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the menu may not exist yet, in which case updateNotificationsIcon
        // does nothing and onCreateOptionsMenu applies the icon instead.
        this.updateNotificationsIcon();
    }

    /**
     * Show the search view
     *
     * @param show True to show it
     */
    public void showSearchView(boolean show) {
        // GONE rather than INVISIBLE, so the card takes no layout space while hidden.
        if (show) {
            MainActivity.this.cv_search_view.setVisibility(View.VISIBLE);
        } else {
            MainActivity.this.cv_search_view.setVisibility(View.GONE);
        }
    }

    private void setupSearchInterface() {
        this.search_view.setQueryHint(this.getString(R.string.contacts_search_hint));
        this.search_view.setIconifiedByDefault(false);
        // IME_ACTION_DONE makes the keyboard show a done action instead of a search action.
        this.search_view.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.search_view.setOnQueryTextListener(this.mQueryTextListener);
        // Searchable info is attached only when the system SearchManager was obtained.
        if (this.searchManager != null && search_view != null) {
            this.search_view.setSearchableInfo(this.searchManager
                    .getSearchableInfo(this.getComponentName()));
        }
        // Starts from an empty, unfocused query with the keyboard hidden; the listener is notified
        // only if one is already registered.
        this.cancelSearch();
    }

    /**
     * Changes the notifications icon to know when notifications are unreaded
     */
    private void updateNotificationsIcon() {
        // menu is null until onCreateOptionsMenu has run, so early calls are skipped.
        if (menu != null) {
            MenuItem itemNotification = menu.findItem(R.id.action_notifications);
            if (itemNotification != null) {
                // Pending icon when the repository reports action notifications, read icon
                // otherwise.
                if (NotificationRepository.areActionsNotifications()) {
                    itemNotification.setIcon(ContextCompat.getDrawable(this.context, R.drawable.ic_notifications_pending));
                } else {
                    itemNotification.setIcon(ContextCompat.getDrawable(this.context, R.drawable.ic_notifications_readed));
                }
            }
        }
    }

    /**
     * Starts the contact sync service and the permanent notification service if it is not running
     */
    private void checkServices() {
        // Sync contacts service
        this.startService(new Intent(this, SyncContactService.class));
        // Permanent notification
        Boolean runningPermanentNotify = false;
        // Scans the running services for PermanentNotificationService_ in this package, so that an
        // instance already running is not started again.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // When the service list is null, the permanent notification service is not started at all.
        if(manager.getRunningServices(Integer.MAX_VALUE) != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (PermanentNotificationService_.class.getName().equals(service.service.getClassName())
                        && service.service.getPackageName().equals(getPackageName())) {
                    runningPermanentNotify = true;
                    break;
                }
            }
            // Started only when no matching entry was found; startService on an existing service
            // would just deliver another start command to it.
            if (!runningPermanentNotify) {
                // Start Permanent Notification
                Intent permanentNotifyIntent = new Intent(this, PermanentNotificationService_.class);
                this.startService(permanentNotifyIntent);
            }
        }
    }

    /**
     * Replaces the container with the contacts fragment and marks the contacts tab, whatever was
     * shown before; revokedByUser reuses it to return to the list.
     */
    public void setDefaultPosition() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        this.mNavigation.changeMainActivityTabFragment(Navigation.TAG_MAIN_CONTACTS, ft, R.id.fl_container);
        this.changeTab(Navigation.TAG_MAIN_CONTACTS);
        this.activeTabTAG = Navigation.TAG_MAIN_CONTACTS;
    }

    /**
     * Configure the action bar
     */
    private void setupActionBar() {
        this.setSupportActionBar(this.toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setTitle("");
        }
        // Set after setSupportActionBar so the launcher icon shows in the navigation slot, while
        // the up and home buttons stay disabled.
        toolbar.setNavigationIcon(R.drawable.ic_action_bar_launcher);
    }

    @Click(R.id.rl_contacts)
    public void onContactTabClicked() {
        // A tap on the tab that is already active is ignored, so the fragment is not replaced
        // again.
        if (!this.activeTabTAG.equals(Navigation.TAG_MAIN_CONTACTS)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            this.mNavigation.changeMainActivityTabFragment(Navigation.TAG_MAIN_CONTACTS, ft, R.id.fl_container);
            this.changeTab(Navigation.TAG_MAIN_CONTACTS);
        }
    }

    @Click(R.id.rl_map)
    public void onMapTabClicked() {
        if (!this.activeTabTAG.equals(Navigation.TAG_MAIN_MAP)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            this.mNavigation.changeMainActivityTabFragment(Navigation.TAG_MAIN_MAP, ft, R.id.fl_container);
            this.changeTab(Navigation.TAG_MAIN_MAP);
        }
    }

    /**
     * Moves the colored indicator and the highlighted background to the chosen tab and gives the
     * other tab the selector drawable; a tag matching neither case changes nothing, including
     * activeTabTAG.
     */
    private void changeTab(String tabTAG) {
        switch (tabTAG) {
            case Navigation.TAG_MAIN_CONTACTS:
                this.view_active_map.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
                this.view_active_contacts.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
                this.activeTabTAG = Navigation.TAG_MAIN_CONTACTS;
                this.rl_map.setBackgroundResource(R.drawable.custom_selector);
                this.rl_contacts.setBackgroundResource(R.color.colorPrimaryLight);
                break;
            case Navigation.TAG_MAIN_MAP:
                this.view_active_map.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
                this.view_active_contacts.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
                this.activeTabTAG = Navigation.TAG_MAIN_MAP;
                this.rl_contacts.setBackgroundResource(R.drawable.custom_selector);
                this.rl_map.setBackgroundResource(R.color.colorPrimaryLight);
                break;
        }
    }

    /**
     * Va al mapa con el seguimiento configurado
     * @param channelId Id del canal
     */
    public void goMap(String channelId, String adminId, String contactId) {
        // Opens the tracked map directly rather than through the map tab.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        this.mNavigation.openTrackedMapFragment(ft, R.id.fl_container, channelId, adminId, contactId);
        // Because activeTabTAG becomes the map tag, a later tap on the map tab is ignored and the
        // tracked map stays in place.
        this.changeTab(Navigation.TAG_MAIN_MAP);
    }

    @OptionsItem(R.id.action_notifications)
    public void onActionBarNotificationsClicked() {
        // Each options item starts its activity with FLAG_ACTIVITY_NEW_TASK through the generated
        // intent builder.
        NotificationActivity_.intent(this.context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }

    @OptionsItem(R.id.action_tracked_preferences)
    public void onActionBarTrackedContactsClicked() {
        TrackingMeContactsActivity_.intent(this.context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }

    @OptionsItem(R.id.action_subscription)
    public void onActionBarSubscribeClicked() {
        SubscriptionActivity_.intent(this.context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }

    @OptionsItem(R.id.action_share)
    public void onActionBarShareClicked() {
        this.shareWithIntent();
    }

    /**
     * Share app by intent
     */
    private void shareWithIntent() {
        // Plain-text send intent. The subject and body are format strings filled with the app
        // name, and the body also with the app URL; the chooser title comes from a third format
        // string.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        share.putExtra(Intent.EXTRA_SUBJECT,
                String.format(this.getString(R.string.commons_share_title), this.getString(R.string.app_name)));

        share.putExtra(Intent.EXTRA_TEXT, String.format(this.getString(R.string.commons_share_description), this.getString(R.string.app_name), this.getString(R.string.app_url)));
        startActivity(
                Intent.createChooser(share,
                        String.format(this.getString(R.string.commons_share_title_2),
                                this.getString(R.string.app_name))));
    }

    @OptionsItem(R.id.action_info)
    public void onActionBarAboutClicked() {
    }

    /**
     * Returns to the contact list and shows a message
     * about the revoked tracking.
     */
    public void revokedByUser(String userName) {
        // Resets to the contacts tab first, so the message shows over the list rather than the map
        // of the revoked contact.
        this.setDefaultPosition();
        UtilsMethods.showMessage(this.context,
                String.format(this.getString(R.string.list_revoke_petition_description), userName),
                this.rl_parent_view);
    }

    @Override
    public void onBackPressed() {
        // With text in the search box, back only clears the search; with an empty query it asks
        // before leaving.
        if (this.search_view.getQuery().toString().length() > 0) {
            this.cancelSearch();
        } else {
            showExitDialog();
        }
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this.context).setTitle(String.format(this.getString(R.string.commons_exit_dialog_title), this.getString(R.string.app_name))).
                setMessage(String.format(this.getString(R.string.commons_exit_dialog_descp), this.getString(R.string.app_name)))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Yes finishes the activity; no only cancels the dialog.
                        MainActivity.this.finish();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(ContextCompat.getDrawable(this.context, R.drawable.ic_launcher))
                .show();
    }

    /**
     * Action when you click to cancel the search
     */
    @Click(R.id.iv_search_cancel)
    public void onCancelSearchClick() {
        this.cancelSearch();
    }

    /**
     * Clean the search view
     */
    private void cancelSearch() {
        // Setting an empty query without submitting still fires onQueryTextChange, so the listener
        // also receives an empty query before onCancelSearchContacts.
        this.search_view.setQuery("", false);
        this.cleanSearchViewFocus();
        this.closeSoftKeyboard();
        if(this.mainActivityListener != null){
            this.mainActivityListener.onCancelSearchContacts();
        }
    }

    /**
     * Clean the search view focus
     */
    private void cleanSearchViewFocus() {
        // search_view is injected, but the helpers still check it for null before touching it.
        if (this.search_view != null) {
            this.search_view.clearFocus();
        }
    }

    /**
     * Close the soft keyboard
     */
    public void closeSoftKeyboard() {
        // Hiding needs a window token; the search view's token is used because the search box is
        // where the keyboard opens.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (this.search_view != null) {
            imm.hideSoftInputFromWindow(this.search_view.getWindowToken(), 0);
        }
    }

    /**
     * Makes a new query
     *
     * @param query Query
     */
    private void newQuery(String query) {
        // Queries reaching the activity before a listener is set are dropped.
        if (this.mainActivityListener != null) {
            this.mainActivityListener.onNewQueryContact(query);
        }
    }

    /**
     * Forwards the search view queries to the activity without keeping a strong reference to it.
     */
    private static class MyOnQueryTextListener implements SearchView.OnQueryTextListener {

        /**
         * A weak reference, so the listener held by the SearchView does not keep the activity
         * alive.
         */
        private final WeakReference<MainActivity> mWeakReference;

        private MyOnQueryTextListener(MainActivity mainActivity) {
            this.mWeakReference = new WeakReference<>(mainActivity);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Both submit and every text change go through the same path, so the contact filter
            // updates as the user types.
            return this.notifyNewQuery(query);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return this.notifyNewQuery(newText);
        }

        /**
         * Returns true when the activity was still reachable and the query was passed on.
         * SearchView then treats the event as handled; false leaves its default handling.
         */
        private boolean notifyNewQuery(String query) {
            boolean hasBeenProcessed = false;
            MainActivity mainActivity = this.mWeakReference.get();
            if (mainActivity != null) {
                mainActivity.newQuery(query);
                hasBeenProcessed = true;
            }
            return hasBeenProcessed;
        }
    }

    /*
     * Stores the contacts in the order given by the fragment, used to load their images.
    */
    public void setlContactsOrderByFragment(ArrayList<Contact> lContactsFragment) {
        // A new list with the same Contact objects, so later additions or removals in the
        // fragment's list do not change the stored order.
        lContacts = new ArrayList<>();
        this.lContacts.addAll(lContactsFragment);
    }

    /**
     * A non-empty stored list loads photos in the fragment's order; a null or empty list falls
     * back to every contact from the repository.
     */
    public void loadContactsImages() {
        if (lContacts != null) {
            if(lContacts.size() > 0) {
                this.loadASyncImages(lContacts);
                // The update broadcast is sent as soon as the background load starts, and again
                // when it finishes.
                this.context.sendBroadcast(new Intent(BroadcastFields.KEY_UPDATE_IMAGE_CONTACTS));
                LogDev.d("CONTACTS", "LOADED BY FRAGMENT ORDER");
            } else {
                this.loadContactsDefault();
            }
        } else {
            this.loadContactsDefault();
        }

    }

    /**
     * The local list shadows the field, so the fallback leaves lContacts untouched.
     */
    private void loadContactsDefault() {
        ArrayList<Contact> lContacts = new ArrayList<>();
        lContacts.addAll(ContactRepository.getAll());
        this.loadASyncImages(lContacts);
        LogDev.d("CONTACTS", "LOADED BY DEFAULT");
    }

    /**
     * Load asnyc the contacts' images
     * @param contactsReaded Contacts whose images are loaded
     */
    private void loadASyncImages(final ArrayList<Contact> contactsReaded) {
        // Picture lookups run on the background thread and the broadcast is sent from
        // onPostExecute on the main thread once every contact has been processed.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                for (Contact contact : contactsReaded) {
                    getContactPicture(contact.getPhoneNumber());
                }
                return "loaded";
            }

            @Override
            protected void onPostExecute(String result) {
                // doInBackground always returns "loaded", so the broadcast follows each completed
                // load.
                if (!result.equals("")) {
                    context.sendBroadcast(new Intent(BroadcastFields.KEY_UPDATE_IMAGE_CONTACTS));
                }
            }
        }.execute();
    }

    /**
     * Locates a contact's photo based on the phone number and stores it in the images cache.
     *
     * @param number  Phone number
     */
    public void getContactPicture(String number) {
        // A null entry is stored first, so every looked-up number has a key even when no photo is
        // found; a found bitmap replaces it at the end.
        if (!LocalizadorApp.contactsImages.containsKey(number)) {
            LocalizadorApp.contactsImages.put(number, null);
        }
        Bitmap bmp = null;
        Cursor cursor = null;
        Cursor cursorPhoto = null;
        byte[] data = null;
        try {
            // Looks up the contact by phone number, then reads the photo blob of the first match
            // from that contact's photo directory.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Data._ID}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    // Only the first matching row is used; if the id column is null, no photo
                    // query is made.
                    if (!cursor.isNull(cursor.getColumnIndex(ContactsContract.Data._ID))) {
                        int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
                        Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                        cursorPhoto = context.getContentResolver().query(
                                photoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
                        if (cursorPhoto != null && cursorPhoto.moveToFirst()) {
                            data = cursorPhoto.getBlob(0);
                            if (data != null) {
                                bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                            }
                            cursorPhoto.close();
                        }
                    }
                }
                cursor.close();
            }
            // With no blob, bmp stays null and the cache keeps the null entry for this number.
            if (data == null) {
                bmp = null;
            }
        } catch (Exception e) {
            // Here we ignore errors
        } finally { // If the cursor is empty or an exception occurs, we shut it down
            // Closes the lookup and photo cursors when an empty photo row or an exception skipped
            // the close inside the try.
            if (cursor != null && !cursor.isClosed()) {
                // The cursor is closed only if still open, so a cursor already closed in the try
                // is not closed twice.
                cursor.close();
            }
            if (cursorPhoto != null && !cursorPhoto.isClosed()) {
                cursorPhoto.close();
            }
        }
        // Errors are swallowed, so a failed lookup simply leaves the number mapped to null.
        if (bmp != null) {
            LocalizadorApp.contactsImages.put(number, bmp);
        }
    }

    /**
     * Check if there is an active subscription
     */
    public void checkSubsctiption() {
        // IAB Code
        this.bp = new BillingProcessor(this.context, BP_LICENSE_KEY, this);
    }

    @Override
    public void onProductPurchased(String productID, TransactionDetails transactionDetails) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // A billing failure is reported to the listener as a subscription check error.
        if(this.mainActivityListener != null){
            this.mainActivityListener.onCheckSubscriptionError();
        }
    }

    @Override
    public void onBillingInitialized() {
        if (this.bp != null) {
            LogDev.d(TAG, "BILLING INITIATED");
            // Refreshes owned purchases from Google Play before they are checked; the returned
            // flag is only logged.
            boolean loaded = this.bp.loadOwnedPurchasesFromGoogle();
            LogDev.d(TAG, "LOADED PURCHASES FROM GOOGLE: " + loaded);
            this.getSubscriptionsInfo();
        }
    }

    /**
     * The status of subscription is obtained
     */
    private void getSubscriptionsInfo() {
        if (this.bp != null) {
            boolean subscribed = false;
            TransactionDetails transactionDetails = null;
            LogDev.d(TAG, "GET SUBSCRIPTIONS INFO");

            // The checks run in order, so when both products are active only the one-month details
            // are used.
            if(this.bp.isSubscribed(PRODUCT_ID_1M)) {
                transactionDetails = this.bp.getSubscriptionTransactionDetails(PRODUCT_ID_1M);
                subscribed = true;
                LogDev.d(TAG, "CHECKED SUBSRIPTION ACTIVE 1M");
            } else if(this.bp.isSubscribed(PRODUCT_ID_12M)) {
                subscribed = true;
                transactionDetails = this.bp.getSubscriptionTransactionDetails(PRODUCT_ID_12M);
                LogDev.d(TAG, "CHECKED SUBSRIPTION ACTIVE 12M");
            } else {
                LogDev.d(TAG, "CHECKED SUBSRIPTION INACTIVE");
            }

            // Subscribed with missing transaction details falls to the expired branch, the same as
            // not subscribed.
            if (subscribed && transactionDetails != null) {
                // Each field is read from a fresh parseResponseData call on the purchase info.
                long startDay = transactionDetails.purchaseInfo.parseResponseData().purchaseTime.getTime();
                DateTime dateStartTime =  new DateTime(startDay);
                String productId = transactionDetails.purchaseInfo.parseResponseData().productId;
                // When productId matches neither case, the end date stays at the current time.
                DateTime dateEndTime = new DateTime();

                switch (productId) {
                    case PRODUCT_ID_1M:
                        // End is the purchase time plus one calendar month, or one year for the
                        // twelve-month product.
                        dateEndTime = dateStartTime.plusMonths(1);
                        break;
                    case PRODUCT_ID_12M:
                        dateEndTime = dateStartTime.plusYears(1);
                        break;
                }

                String token = transactionDetails.purchaseInfo.parseResponseData().purchaseToken;
                String payload = transactionDetails.purchaseInfo.parseResponseData().developerPayload;

                // Five separate edits, each applied on its own, store the period, product, token
                // and payload for other screens to read.
                this.preferences.edit().putLong("com.veldato.controlmovil.geoposition_subscription_date_end", dateEndTime.getMillis()).apply();
                this.preferences.edit().putLong("com.veldato.controlmovil.geoposition_subscription_date_start", dateStartTime.getMillis()).apply();
                this.preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_name", productId).apply();
                this.preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_token", token).apply();
                this.preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_order_id", payload).apply();

                if( this.mainActivityListener != null) {
                    // The listener hears the retry event before the web service call is made.
                    mainActivityListener.onCheckSubscriptionRetry();
                }
                // Times are sent in seconds; a purchase time of 1,500,000,000,000 ms becomes
                // 1,500,000,000.
                Subscription subscription = new Subscription(this.userId, productId, token, payload, dateStartTime.getMillis() / 1000, dateEndTime.getMillis() / 1000);

                //Subscription ws register
                WSSubscription.postSubscription(this.context, subscription, new WSUtils.VolleyCallbackListener() {
                    @Override
                    public void onDefaultError() {
                        // Default errors and handled error codes both reach the listener as
                        // onCheckSubscriptionError; only success reports
                        // onCheckSubscriptionSuccess.
                        if(MainActivity.this.mainActivityListener != null) {
                            MainActivity.this.mainActivityListener.onCheckSubscriptionError();
                        }
                        LogDev.d(TAG, "WS POST SUBSCRIPTION ERROR");
                    }

                    @Override
                    public void onCodeManageError(int code) {
                        if(MainActivity.this.mainActivityListener != null) {
                            MainActivity.this.mainActivityListener.onCheckSubscriptionError();
                        }
                        LogDev.d(TAG, "WS POST SUBSCRIPTION ERROR: " + code);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        if(MainActivity.this.mainActivityListener != null) {
                            MainActivity.this.mainActivityListener.onCheckSubscriptionSuccess();
                        }
                    }
                });

            } else {
                if(this.mainActivityListener != null) {
                    mainActivityListener.onCheckSubscriptionExpired();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Billing resources are released before the activity is destroyed, and only when
        // checkSubsctiption created them.
        if (this.bp != null) {
            this.bp.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first; super handles it only when there is no
        // processor or the processor did not handle it.
        if(this.bp == null || !this.bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Implemented by whoever registers through setMainActivityListener; the search and
     * subscription-check events are delivered through it.
     */
    public interface MainActivityListener {
        void onCancelSearchContacts();

        void onCheckSubscriptionRetry();
        void onCheckSubscriptionExpired();
        void onCheckSubscriptionError();
        void onCheckSubscriptionSuccess();

        void onNewQueryContact(String query);
    }

    /**
     * Receives broadcasts for the two listed actions through the AndroidAnnotations-generated
     * receiver.
     */
    @Receiver(actions = {BroadcastFields.KEY_LOCATION_NOT_AVAIBLE,
    BroadcastFields.KEY_NEW_PETITION})
    public void locationReceiverActions(Intent intent){
        switch (intent.getAction()){
            case BroadcastFields.KEY_LOCATION_NOT_AVAIBLE:
                // Shows the no-location message with an action that opens the system location
                // settings.
                UtilsMethods.showMessageWithAction(this.context,
                        this.getString(R.string.commons_error_no_location_avaible), rl_parent_view,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                MainActivity.this.startActivity(intent);
                            }});
                break;
            case BroadcastFields.KEY_NEW_PETITION:
                // A new request may add a pending notification, so the menu icon is refreshed.
                this.updateNotificationsIcon();
                break;
        }
    }
}
