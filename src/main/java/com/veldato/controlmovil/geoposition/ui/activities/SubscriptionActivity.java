/*
 * Shows the user's Google Play subscription status and lets them buy a one-month or twelve-month
 * plan. It also mirrors the active purchase into shared preferences and a web service. On setup
 * the activity creates a BillingProcessor, whose callbacks (initialized, purchased, history
 * restored, error) drive every later step. Each status check picks the owned product, shows the
 * active or inactive panel, and works out an end date as purchase time plus one month or one year.
 * That end date, with the token and payload, is saved locally and posted to the server through
 * postSubsctiptionWS.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;
import com.veldato.controlmovil.geoposition.webservices.WSSubscription;
import com.veldato.controlmovil.geoposition.webservices.WSUtils;
import com.veldato.controlmovil.geoposition.webservices.models.Subscription;

import java.math.BigDecimal;
import java.util.Currency;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.json.JSONObject;

@EActivity(R.layout.activity_subscription)
public class SubscriptionActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    private static final String TAG = "SubscriptionActivity";

    private static final String BP_LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * These IDs are passed to subscribe and compared against the productId in the purchase data,
     * so they must match the Play Console products exactly; they are compile-time constants so
     * they can serve as switch case labels.
     */
    private static final String PRODUCT_ID_1M = "com.veldato.controlmovil.geoposition.oneplusfive1m";
    private static final String PRODUCT_ID_12M = "com.veldato.controlmovil.geoposition.oneplusfive12";

    /**
     * Injected by matching the field name to a view id in the layout; these stay null until
     * afterViews runs.
     */
    @ViewById
    Toolbar toolbar;
    @ViewById
    TextView tv_toolbar_title;
    @ViewById
    TextView tv_active_description_type, tv_active_description_date;
    @ViewById
    RelativeLayout rl_bp_active, rl_bp_inactive;
    @ViewById
    TextView loading_text;
    @ViewById
    RelativeLayout loading;

    private Context context;
    private SharedPreferences preferences;

    private String userId;
    /**
     * Stays null when the in-app billing service is missing. setActiveView and
     * getSubscriptionsInfo use it without a null check because they are reached only from this
     * processor's own callbacks.
     */
    private BillingProcessor bp;

    @AfterViews
    void afterViews() {
        // The user id falls back to an empty string when no phone number has been stored, and that
        // value is then sent in every Subscription posted from this screen.
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        userId = preferences.getString("com.veldato.controlmovil.geoposition_user_phone", "");

        setupActionBar();

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            UtilsMethods.showToast(context, "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        } else {
            // Creating the processor starts binding to Play billing; onBillingInitialized fires
            // later, so the loading overlay is shown here and hidden in getSubscriptionsInfo or
            // onBillingError.
            bp = new BillingProcessor(this, BP_LICENSE_KEY, this);
            loading_text.setText(getString(R.string.commons_loading_subscriptions));
            loading.setVisibility(View.VISIBLE);
        }

        // The inactive panel is the default until the billing callbacks report an owned
        // subscription.
        setInactiveView();

        Answers.getInstance().logCustom(new CustomEvent("Show In-App Purchases"));

    }

    /**
     * Switches to the active panel and fills in the plan title and end date. It prefers the store
     * listing title and falls back to the string resource when the listing is missing or its title
     * is empty. An unknown productId still shows the active panel, but with both text views blank.
     */
    public void setActiveView(String productId) {
        String productTypeTitle = "";
        String dateEnd = "";
        rl_bp_inactive.setVisibility(View.GONE);
        rl_bp_active.setVisibility(View.VISIBLE);
        if (productId.equals(PRODUCT_ID_1M)) {
            productTypeTitle = getString(R.string.subscription_1m_title);

            SkuDetails productDetails = bp.getSubscriptionListingDetails(PRODUCT_ID_1M);
            TransactionDetails transactionDetails = bp.getSubscriptionTransactionDetails(PRODUCT_ID_1M);
            transactionDetails.purchaseInfo.parseResponseData();
            if (productDetails != null && productDetails.title != null && !productDetails.title.equals("")) {
                productTypeTitle = productDetails.title;
            }

            // Joda adds calendar units, not fixed lengths: a purchase on the 31st plus one month
            // lands on the last day of a shorter month, for example the 30th.
            DateTime date = new DateTime(transactionDetails.purchaseTime.getTime());
            dateEnd = date.plusMonths(1).toString("dd-MM-yyyy");

            showTransactionDetails(transactionDetails);

        } else if (productId.equals(PRODUCT_ID_12M)) {
            productTypeTitle = getString(R.string.subsription_12m_title);

            SkuDetails productDetails = bp.getSubscriptionListingDetails(PRODUCT_ID_12M);
            TransactionDetails transactionDetails = bp.getSubscriptionTransactionDetails(PRODUCT_ID_12M);
            if (productDetails != null && productDetails.title != null && !productDetails.title.equals("")) {
                productTypeTitle = productDetails.title;
            }

            DateTime date = new DateTime(transactionDetails.purchaseTime.getTime());
            dateEnd = date.plusYears(1).toString("dd-MM-yyyy");

            showTransactionDetails(transactionDetails);

        }

        tv_active_description_type.setText(productTypeTitle);
        tv_active_description_date.setText(dateEnd);
    }

    /**
     * Debug output only; it re-parses the purchase response for every field it logs.
     */
    private void showTransactionDetails(TransactionDetails transactionDetails) {
        Log.d(TAG, "payload:" + transactionDetails.purchaseInfo.parseResponseData().developerPayload);
        Log.d(TAG, "autoRenewing:" + transactionDetails.purchaseInfo.parseResponseData().autoRenewing);
        Log.d(TAG, "orderId:" + transactionDetails.purchaseInfo.parseResponseData().orderId);
        Log.d(TAG, "package:" + transactionDetails.purchaseInfo.parseResponseData().packageName);
        Log.d(TAG, "purchase state:" + transactionDetails.purchaseInfo.parseResponseData().purchaseState);
        Log.d(TAG, "purchase time:" + transactionDetails.purchaseInfo.parseResponseData().purchaseTime);
        Log.d(TAG, "productid:" + transactionDetails.purchaseInfo.parseResponseData().productId);
    }

    public void setInactiveView() {
        rl_bp_inactive.setVisibility(View.VISIBLE);
        rl_bp_active.setVisibility(View.GONE);
    }

    /**
     * The processor is released before super.onDestroy so its binding to the billing service does
     * not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to a billing purchase flow;
        // any other result, or any result when billing never started, goes to the default
        // handling.
        if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBillingInitialized() {
        if (bp != null) {
            LogDev.d(TAG, "BILLING INITIATED");
            // This refreshes the processor's cached purchases from Google Play so the isSubscribed
            // checks below reflect the current account. The result is only logged, and the status
            // check goes ahead even if the refresh failed.
            boolean loaded = bp.loadOwnedPurchasesFromGoogle();
            LogDev.d(TAG, "LOADED PURCHASES FROM GOOGLE: " + loaded);
            getSubscriptionsInfo();
        }
    }

    /**
     * The one-month plan is checked first, so if both plans are owned only the monthly one is
     * shown and synced.
     */
    private void getSubscriptionsInfo() {
        loading.setVisibility(View.GONE);
        boolean subscribed = false;
        TransactionDetails transactionDetails = null;
        if (bp.isSubscribed(PRODUCT_ID_1M)) {
            subscribed = true;
            setActiveView(PRODUCT_ID_1M);
            transactionDetails = bp.getSubscriptionTransactionDetails(PRODUCT_ID_1M);
            LogDev.d(TAG, "SUBSRIPTION ACTIVE 1M");
        } else if (bp.isSubscribed(PRODUCT_ID_12M)) {
            subscribed = true;
            transactionDetails = bp.getSubscriptionTransactionDetails(PRODUCT_ID_12M);
            setActiveView(PRODUCT_ID_12M);
            LogDev.d(TAG, "SUBSRIPTION ACTIVE 12M");
        } else {
            setInactiveView();
            LogDev.d(TAG, "SUBSRIPTION INACTIVE");
        }

        if (subscribed && transactionDetails != null) {
            long startDay = transactionDetails.purchaseInfo.parseResponseData().purchaseTime.getTime();
            DateTime dateStartTime = new DateTime(startDay);
            // Defaults to the current time and stays there only if the purchase's productId
            // matches neither constant.
            DateTime dateEndTime = new DateTime();
            String productId = transactionDetails.purchaseInfo.parseResponseData().productId;
            switch (productId) {
                case PRODUCT_ID_1M:
                    dateEndTime = dateStartTime.plusMonths(1);
                    break;
                case PRODUCT_ID_12M:
                    dateEndTime = dateStartTime.plusYears(1);
                    break;
            }
            String token = transactionDetails.purchaseInfo.parseResponseData().purchaseToken;
            String payload = transactionDetails.purchaseInfo.parseResponseData().developerPayload;

            // Only refresh a stored subscription that ends earlier than the current one
            long currentDateEndStored = preferences.getLong("com.veldato.controlmovil.geoposition_subscription_date_end", -1);
            // A missing stored end date (-1) also skips the write and the post, so this path only
            // extends a record that onProductPurchased already created.
            if (currentDateEndStored != -1 && currentDateEndStored < dateEndTime.getMillis()) {
                // Each value is applied in its own edit, so the five keys are written
                // independently rather than as one atomic update.
                preferences.edit().putLong("com.veldato.controlmovil.geoposition_subscription_date_end", dateEndTime.getMillis()).apply();
                preferences.edit().putLong("com.veldato.controlmovil.geoposition_subscription_date_start", dateStartTime.getMillis()).apply();
                preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_name", productId).apply();
                preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_token", token).apply();
                preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_order_id", payload).apply();

                // Times are sent in whole seconds; integer division truncates, so 1,500 ms becomes
                // 1 s.
                Subscription subscription = new Subscription(userId, productId, token, payload,
                        dateStartTime.getMillis() / 1000, dateEndTime.getMillis() / 1000);
                postSubsctiptionWS(subscription);
            }
        }

        // Diagnostic logging of the processor's cached state, always reading the monthly product
        // regardless of which plan was found.
        LogDev.d(TAG, "SUBS: " + bp.listOwnedSubscriptions());
        LogDev.d(TAG, "DET: " + bp.getSubscriptionListingDetails(PRODUCT_ID_1M));
        LogDev.d(TAG, "TRANS: " + bp.getSubscriptionTransactionDetails(PRODUCT_ID_1M));
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
        }
        tv_toolbar_title.setText(getString(R.string.commons_subscription));
    }

    /**
     * The back key and the toolbar home arrow share one exit path, which just finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        exitSubscription();
    }

    @OptionsItem(android.R.id.home)
    void homeSelected() {
        exitSubscription();
    }

    private void exitSubscription() {
        finish();
    }

    @Override
    public void onProductPurchased(String productIdentifier, TransactionDetails transactionDetails) {
        LogDev.d(TAG, "PRODUCT PURCHASED: " + transactionDetails.toString());
        setActiveView(transactionDetails.productId);
        Log.d(TAG, "payload:" + transactionDetails.purchaseInfo.parseResponseData().developerPayload);
        Log.d(TAG, "autoRenewing:" + transactionDetails.purchaseInfo.parseResponseData().autoRenewing);
        Log.d(TAG, "orderId:" + transactionDetails.purchaseInfo.parseResponseData().orderId);
        Log.d(TAG, "package:" + transactionDetails.purchaseInfo.parseResponseData().packageName);
        Log.d(TAG, "purchase state:" + transactionDetails.purchaseInfo.parseResponseData().purchaseState);
        Log.d(TAG, "purchase time:" + transactionDetails.purchaseInfo.parseResponseData().purchaseTime);
        Log.d(TAG, "productid:" + transactionDetails.purchaseInfo.parseResponseData().productId);

        long startDay = transactionDetails.purchaseInfo.parseResponseData().purchaseTime.getTime();
        DateTime dateStartTime = new DateTime(startDay);
        DateTime dateEndTime = new DateTime();
        String productId = transactionDetails.purchaseInfo.parseResponseData().productId;
        switch (productId) {
            case PRODUCT_ID_1M:
                dateEndTime = dateStartTime.plusMonths(1);
                // The analytics price and currency are fixed values here, not read from the SKU
                // listing, so they need changing by hand if store prices change.
                Answers.getInstance().logPurchase(new PurchaseEvent()
                        .putItemPrice(BigDecimal.valueOf(8.90))
                        .putCurrency(Currency.getInstance("EUR"))
                        .putItemName("Answers Shirt")
                        .putItemType("1 MONTH")
                        .putItemId(PRODUCT_ID_1M)
                        .putSuccess(true));
                break;
            case PRODUCT_ID_12M:
                dateEndTime = dateStartTime.plusYears(1);
                Answers.getInstance().logPurchase(new PurchaseEvent()
                        .putItemPrice(BigDecimal.valueOf(44.50))
                        .putCurrency(Currency.getInstance("EUR"))
                        .putItemName("Answers Shirt")
                        .putItemType("12 MONTHS")
                        .putItemId(PRODUCT_ID_12M)
                        .putSuccess(true));
                break;
        }
        String token = transactionDetails.purchaseInfo.parseResponseData().purchaseToken;
        String payload = transactionDetails.purchaseInfo.parseResponseData().developerPayload;


        // These are the same five preference keys that getSubscriptionsInfo reads and later
        // extends, so key names must stay in sync between the two methods.
        preferences.edit().putLong("com.veldato.controlmovil.geoposition_subscription_date_end", dateEndTime.getMillis()).apply();
        preferences.edit().putLong("com.veldato.controlmovil.geoposition_subscription_date_start", dateStartTime.getMillis()).apply();
        preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_name", productId).apply();
        preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_token", token).apply();
        preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_order_id", payload).apply();


        Subscription subscription = new Subscription(userId, productId, token, payload,
                dateStartTime.getMillis() / 1000, dateEndTime.getMillis() / 1000);
        postSubsctiptionWS(subscription);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        LogDev.d(TAG, "PURCHASE RESTORED: ");
        getSubscriptionsInfo();
    }

    @Override
    public void onBillingError(int errorCode, Throwable throwable) {
        loading.setVisibility(View.GONE);
        String mesg = "";
        if (throwable != null) {
            mesg = throwable.getMessage();
        }
    }

    /**
     * Both buy buttons do nothing when billing is unavailable. Otherwise they launch the Play
     * purchase flow, whose result arrives through onActivityResult and then onProductPurchased.
     */
    @Click(R.id.btn_buy_1m)
    void onBuy1mClicked() {
        LogDev.d(TAG, " Clicked BUY 1m");
        if (bp != null) {
            bp.subscribe(this, PRODUCT_ID_1M);
        }
    }

    @Click(R.id.btn_buy_12m)
    void onBuy12mClicked() {
        LogDev.d(TAG, " Clicked BUY 12m");
        if (bp != null) {
            bp.subscribe(this, PRODUCT_ID_12M);
        }
    }

    /**
     * Each result of the post is only logged, so a failed upload is not retried here. The local
     * preferences stay written whether or not the server accepted the data.
     */
    private void postSubsctiptionWS(Subscription subscription) {
        WSSubscription.postSubscription(context, subscription, new WSUtils.VolleyCallbackListener() {
            @Override
            public void onDefaultError() {
                LogDev.d(TAG, "WS POST SUBSCRIPTION ERROR");
            }

            @Override
            public void onCodeManageError(int code) {
                LogDev.d(TAG, "WS POST SUBSCRIPTION ERROR: " + code);

            }

            @Override
            public void onSuccess(JSONObject result) {
                LogDev.d(TAG, "WS POST SUBSCRIPTION SUCCESS: ");
            }
        });
    }

}
