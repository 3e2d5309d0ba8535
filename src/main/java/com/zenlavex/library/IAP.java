/*
 * Drives in-app purchases through the Play Billing library. init binds the billing service, builds
 * and connects a BillingClient, loads details for the registered in-app SKUs and, 2.5 seconds
 * after they arrive, refreshes owned items. Results are kept in static fields (SKU_DETAILS,
 * PURCHASES, CURRENT_SKU) that getPrice, hasPurchase, purchase and consumePurchase read later.
 * Outcomes return to native code through onPurchaseSuccess, setOwnedSKU and the consume callbacks,
 * and to the user through toasts. init must precede every other call.
 */
package com.zenlavex.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IAP {
    /**
     * In-app SKU ids whose details are queried once the client connects. registerSKU appends here,
     * so it needs init to have created the list, and only ids present when the query runs get
     * prices.
     */
    private static ArrayList<String> ITEMS;
    private static ArrayList<String> SUBS;
    /**
     * SKU from the latest purchase call. The already-owned response and the verification task
     * carry no SKU of their own, so both grant this one.
     */
    static String CURRENT_SKU;
    static String VERIFICATION_URL;
    public static BillingClient mBillingClient;
    private static Activity activity;
    static IInAppBillingService mService;
    static SkuDetails.SkuDetailsResult SKU_DETAILS;
    /**
     * Latest in-app purchase query result. It is overwritten after each granted purchase, each
     * restore, each inventory refresh and each consume request.
     */
    static Purchase.PurchasesResult PURCHASES;
    static ProgressDialog pd;


    /**
     * Order matters here. The lists must exist before getSKUList, and both the purchase listener
     * and the setup callback read ITEMS and activity.
     */
    public static void init(Activity act) {
        activity = act;

        ITEMS = new ArrayList<String>();
        SUBS = new ArrayList<String>();

        // Runs after the lists are created, so any registerSKU call made during it has somewhere
        // to store its id.
        getSKUList();

        ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);

            }
        };
        // Binds the billing service by action and package. mService is set asynchronously when the
        // service connects and cleared on disconnect.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mBillingClient = new BillingClient.Builder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                // One update can carry several purchases. Each is granted on its own, and each
                // re-runs the synchronous purchase query.
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // with a known billing patcher installed, reject purchases carrying a too short token
                        if (isAppInstalled("com.dimonvideo.luckypatcher") ||
                                isAppInstalled("com.chelpus.lackypatch") ||
                                isAppInstalled("com.android.vending.billing.InAppBillingService.LACK") ||
                                isAppInstalled("com.android.vending.billing.InAppBillingService.CLON")) {
                            // A token under 25 characters gets an error toast and no grant. For
                            // example, a 20-character token is refused and a 40-character one is
                            // granted. The check applies only when one of the listed packages is
                            // found.
                            if (purchase.getPurchaseToken().length() < 25) {
                                Toast.makeText(activity, "Purchase Incorrect. Contact : support@studio.example if you believe this is an error", Toast.LENGTH_LONG).show();
                            } else {
                                onPurchaseSuccess(purchase.getSku());
                                Toast.makeText(activity, "Purchase Success", Toast.LENGTH_LONG).show();
                                PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            }
                        } else {
                            onPurchaseSuccess(purchase.getSku());
                            Toast.makeText(activity, "Purchase Success", Toast.LENGTH_LONG).show();
                            PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        }
                    }
                } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                    Toast.makeText(activity, "Purchase Canceled", Toast.LENGTH_SHORT).show();
                } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    // This response brings no purchase object, so the SKU stored by the most
                    // recent purchase call is granted instead.
                    onPurchaseSuccess(CURRENT_SKU);
                    Toast.makeText(activity, "Item Restored", Toast.LENGTH_LONG).show();
                    PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                } else {

                    // Every other code lands here, including OK with a null purchase list, and the
                    // toast shows the numeric code.
                    Toast.makeText(activity, "Purchase Failed : #" + responseCode, Toast.LENGTH_SHORT).show();
                }
            }
        }).build();


        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponse) {
                // A failed setup or a later disconnect is not retried in this class, so isReady
                // stays false and purchase and consumePurchase only toast.
                if (billingResponse == BillingClient.BillingResponse.OK) {
                    // The billing client is ready, load the SKU details.
                    mBillingClient.querySkuDetailsAsync(BillingClient.SkuType.INAPP, ITEMS,
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult skuDetailsResult) {
                                    // Details are stored only for an OK result with a list.
                                    // Otherwise SKU_DETAILS stays null, getPrice returns an empty
                                    // string, and no timed refresh is scheduled.
                                    if (skuDetailsResult.getResponseCode() == BillingClient.BillingResponse.OK && skuDetailsResult.getSkuDetailsList() != null) {
                                        SKU_DETAILS = skuDetailsResult;
                                        final TimerTask tt = new TimerTask() {
                                            @Override
                                            public void run() {
                                                refreshInventory();
                                            }
                                        };
                                        // The refresh runs on a new Timer thread after 2500 ms;
                                        // refreshInventory then posts its work to the UI thread
                                        // itself.
                                        new Timer().schedule(tt, 2500);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Type 0 means an in-app item and any other value a subscription. init must have created the
     * lists first.
     */
    public static void registerSKU(int type, String skuname) {
        if (type == 0) {
            ITEMS.add(skuname);
        } else {
            SUBS.add(skuname);
        }
    }

    /**
     * Implemented through JNI and called once per purchase found on each inventory refresh.
     */
    public static native void setOwnedSKU(String skuname);

    public static native void getSKUList();

    /**
     * Does nothing until the client is connected. The synchronous cached query runs on the UI
     * thread and reports each purchased SKU to native code.
     */
    public static void refreshInventory() {
        if (isReady()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (PURCHASES != null && PURCHASES.getPurchasesList() != null) {
                        for (Purchase purchase : PURCHASES.getPurchasesList()) {
                            setOwnedSKU(purchase.getSku());
                        }
                    }
                }
            });
        }
    }

    /**
     * Scans the loaded details and returns the formatted price of the last match. It returns an
     * empty string when details never loaded or the id is unknown.
     */
    public static String getPrice(String skuname) {
        String price = "";
        if (SKU_DETAILS == null) {
            return price;
        } else {
            for (SkuDetails details : SKU_DETAILS.getSkuDetailsList()) {
                if (details.getSku().equals(skuname)) {
                    price = details.getPrice();
                }
            }
        }
        return price;
    }

    /**
     * Reads only the cached query, not the store. It returns true if any cached purchase has this
     * SKU, and false when no query has run yet.
     */
    public static boolean hasPurchase(String skuname) {
        boolean purchased = false;
        if (PURCHASES == null) {
            return purchased;
        } else {
            for (Purchase purchase : PURCHASES.getPurchasesList()) {
                if (purchase.getSku().equals(skuname)) {
                    purchased = true;
                }
            }
        }
        return purchased;
    }

    /**
     * On the not-ready path it only toasts. CURRENT_SKU is set before posting, so the
     * already-owned branch of the listener can name the item. An item already in PURCHASES is
     * granted again locally and no billing flow opens.
     */
    public static void purchase(final String skuname) {

        if (!isReady()) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "couldn't connect to billing \ntry open Google Play Store app manually and try again", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }

        CURRENT_SKU = skuname;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasPurchase(skuname)) {
                    onPurchaseSuccess(skuname);
                    Toast.makeText(activity, "Item Restored", Toast.LENGTH_LONG).show();
                } else {
                    // With this package installed, the billing flow is not launched and only an
                    // error toast appears.
                    if(IAP.isAppInstalled("cc.madkite.freedom")) {
                        Toast.makeText(activity, "Purchase error! \nBilling intercepted by malicious app.", Toast.LENGTH_LONG).show();
                    } else {
                        BillingFlowParams.Builder builder = new BillingFlowParams.Builder()
                                .setSku(skuname)
                                .setType(BillingClient.SkuType.INAPP);
                        mBillingClient.launchBillingFlow(activity, builder.build());
                    }
                }
            }
        });
    }

    /**
     * Works in two steps. It first refreshes PURCHASES on the UI thread, then after 500 ms looks
     * up the token for skuname and consumes it. The result reaches native code through
     * onConsumeSuccess or onConsumeFailed, and success also refreshes the inventory.
     */
    public static void consumePurchase(final String skuname) {

        if (!isReady()) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "please check internet connection and restart app", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Processing purchase...", Toast.LENGTH_LONG).show();

                PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

            }
        });


        // consume after a short delay so the purchase query above has run
        final TimerTask tt = new TimerTask() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(String purchaseToken, int responseCode) {
                                if (responseCode == BillingClient.BillingResponse.OK) {
                                    onConsumeSuccess(skuname);
                                    refreshInventory();
                                } else {
                                    onConsumeFailed(skuname);
                                }
                            }
                        };
                        // Stays empty when no cached purchase matches, yet consumeAsync is still
                        // called, so the response code decides between success and failure. When
                        // several purchases share the SKU, the last one's token is used.
                        String TOKEN = "";
                        if (PURCHASES != null && PURCHASES.getPurchasesList() != null) {
                            for (Purchase purchase : PURCHASES.getPurchasesList()) {
                                if (purchase.getSku().equals(skuname)) {
                                    TOKEN = purchase.getPurchaseToken();
                                }
                            }
                        }
                        mBillingClient.consumeAsync(TOKEN, listener);

                    }
                });
            }

        };

        new Timer().schedule(tt, 500);
    }

    /**
     * Ready means init has stored an activity, the client exists and the client reports a live
     * connection. Missing any of these gives false.
     */
    private static boolean isReady() {
        boolean to_return = true;
        if (activity == null) {
            to_return = false;
        }
        if (mBillingClient == null) {
            to_return = false;
        }
        // The null test keeps this call from running on a client that init has not built yet.
        if (mBillingClient != null && !mBillingClient.isReady()) {
            to_return = false;
        }
        return to_return;
    }

    public static native void onSubscriptionEnd(String skuname);

    /**
     * Native grant hook. It can fire repeatedly for one SKU, for example on a restore or a
     * repeated purchase call.
     */
    public static native void onPurchaseSuccess(String skuname);

    public static native void onConsumeSuccess(String skuname);

    public static native void onConsumeFailed(String skuname);

    /**
     * Fetches VERIFICATION_URL, parses the body as one JSON object and grants CURRENT_SKU when
     * purchaseState is 0. A non-cancelable progress dialog is shown before the request and
     * dismissed after the result is handled.
     */
    protected static class VerifyPurchase extends AsyncTask<Void, Void, JSONObject> {

        protected void onPreExecute(){
            super.onPreExecute();

            pd = new ProgressDialog(activity);
            pd.setMessage("Please wait");
            pd.setCancelable(false);
            pd.show();
        }

        protected JSONObject doInBackground(Void... params) {
            BufferedReader reader = null;

            try {
                URL url = new URL(VERIFICATION_URL);
                URLConnection conn = url.openConnection();
                // Lines are joined without separators before parsing, so the body is read as one
                // string.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuffer sb = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject _json = new JSONObject(sb.toString());
                return _json;
            }

            catch (Exception e) {
                // Any failure, whether network or parse, is logged and becomes a null result, and
                // onPostExecute then grants nothing.
                Log.e("IAP", "VerifyPurchase Error", e);
                return null;
            }
            finally {
                // Runs on success and on failure alike; a close error is only printed.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onPostExecute(JSONObject result) {
            if(result != null){
                System.out.println("VERIFICATION RESPONSE : "+result);

                try {
                    // A missing or non-integer purchaseState throws JSONException, which is
                    // printed and skipped, so nothing is granted. Any value other than 0 is also
                    // not granted.
                    int purchaseState = result.getInt("purchaseState");

                    if(purchaseState == 0){
                        System.out.println("VERIFICATION PURCHASED");
                        onPurchaseSuccess(CURRENT_SKU);
                    } else {
                        System.out.println("VERIFICATION NOT PURCHASED");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Runs after both the null and the parsed result, so the dialog from onPreExecute is
            // dismissed in either case.
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Asks the package manager for the named package, and NameNotFoundException means it is
     * absent. It needs the activity stored by init.
     */
    public static boolean isAppInstalled(String uri) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(uri, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
