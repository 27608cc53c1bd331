/*
 * Wraps the billing service for in-app items. startSetup binds the service and reports support
 * from the connection callback; after that, launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync share mService and one busy flag taken by flagStartAsync. A purchase ends when the
 * activity passes its result to handleActivityResult, while queries and consumes make the remote
 * call on a new thread and finish through postToListener on the main looper. dispose unbinds and
 * sets mDisposed, after which posted results return before ending the operation or calling the
 * listener.
 */
package com.rennonix.sdk.util.googlePlay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Google Play in-app billing helper (billing API 3, "inapp" items). Only one asynchronous
 * operation (purchase, inventory query or consume) runs at a time; starting another throws
 * IllegalStateException until it ends or flagEndAsync is called. Queries and consumes run off the
 * UI thread and call their listeners on it; after dispose, pending listeners are dropped.
 */
public class IabHelper {
    /**
     * Store response codes start at 0; the helper's own failure codes are negative, from -1001
     * down, so the two sets stay apart.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Billing API version sent with every service call.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Tied to the main looper, so posted listener calls run on the UI thread whichever thread
     * posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mDisposed = false;
    /**
     * Changed only by flagStartAsync and flagEndAsync; mAsyncOperation names the running operation
     * for the exception message and debug log.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Null until onServiceConnected runs, and again after a disconnect or dispose; the operations
     * below call it directly.
     */
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;
    /**
     * Request code of the last purchase screen launched; handleActivityResult ignores results
     * carrying any other code.
     */
    private int mRequestCode = 0;
    /**
     * Listener of the purchase in flight, held from launchPurchaseFlow until handleActivityResult
     * calls it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    /**
     * The key is the app's licence key; this helper checks no signatures, so it is not kept.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    /**
     * Binds to the Play billing service and checks that it supports in-app items; the listener
     * gets the result on the UI thread (response 3 when the service can't be bound).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection object is kept so dispose can unbind this same instance.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is dropped, and the setup listener is
                // never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Returns 0 when in-app billing is supported for this package; any other code
                    // becomes a failed result.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, "Billing v3 supported: " + response);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug(result.getMessage());
                // Runs on the main thread, where Android delivers service connection callbacks.
                if (listener != null) listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection will arrive, so the listener is answered
        // here, on the caller's thread, with response 3.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        }
    }

    public void dispose() {
        // Set first so results already posted to the main looper see it and are dropped.
        mDisposed = true;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            // Throws instead of queueing: the caller has to wait for the listener, or call
            // flagEndAsync, before starting the next operation.
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Public so a caller can release the guard by hand; releasing it while an operation still runs
     * lets a second one start beside it.
     */
    public void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Asks the store for a buy intent and starts its purchase screen; the result comes back
     * through handleActivityResult with requestCode. A store that refuses goes straight to the
     * listener with its response.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Taken before the remote call; each caught failure below releases it before calling the
        // listener.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored only on success, so a refused launch leaves the previous request code and
                // listener in place.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The guard stays held here and is released when handleActivityResult receives
                // this request code.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item, response: " + response);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        logDebug(result.getMessage());
        flagEndAsync();
        // The failure reaches the listener synchronously on the caller's thread, with a null
        // purchase.
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the purchase screen's result; returns false for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before flagEndAsync so unrelated activity results leave a running operation
        // untouched.
        if (requestCode != mRequestCode) return false;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else {
            // A missing RESPONSE_CODE extra counts as success (0).
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            // RESULT_OK with response 0 parses the purchase; RESULT_OK with any other response
            // reports that response; any other result code, such as RESULT_CANCELED, is reported
            // as -1005 whatever the response.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                try {
                    purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException | NullPointerException e) {
                    // Invalid or unreadable purchase data becomes -1002 with a null purchase.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            }
        }
        logDebug(result.getMessage());
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
        // true tells the activity that this helper consumed the result.
        return true;
    }

    /**
     * Lists the owned items, following the store's continuation token.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The guard is released only through postToListener on the main thread.
        flagStartAsync("refresh inventory");
        // Captured before the thread starts, so the worker keeps using this service even if
        // dispose later clears the field.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // null asks for the first page; each later page sends the token that the
                    // previous page returned.
                    String continueToken = null;
                    int response;
                    do {
                        Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                        response = ownedItems.getInt("RESPONSE_CODE");
                        // A non-OK page stops paging, and its code becomes the result. Example:
                        // page 1 answers 0 with two items and a token, then page 2 answers 6, so
                        // the listener gets response 6 and an inventory holding those two items.
                        if (response != BILLING_RESPONSE_RESULT_OK) break;
                        for (String purchaseData : ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                            inv.addPurchase(new Purchase(purchaseData));
                        }
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    } while (!TextUtils.isEmpty(continueToken));
                    result = new IabResult(response, "Inventory refresh, response: " + response);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    // One unparsable purchase ends the query; items parsed before it stay in inv,
                    // which the listener still receives.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final IabResult finalResult = result;
                postToListener(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The purchase token names the item to consume; response 0 means the store
                    // consumed it.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consume " + purchase.getSku() + ", response: " + response);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                postToListener(new Runnable() {
                    @Override
                    public void run() {
                        // Arguments come as purchase then result, the reverse of the purchase
                        // listener's order.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Ends the async operation and calls the listener on the UI thread, unless disposed by then.
     */
    private void postToListener(final Runnable listenerCall) {
        // Posting makes flagEndAsync and the listener run on the main thread, after any work
        // already queued there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once disposed, the posted call neither ends the operation nor calls the
                // listener.
                if (mDisposed) return;
                // Released before the listener runs, so the listener can start the next operation,
                // such as a consume after a query.
                flagEndAsync();
                listenerCall.run();
            }
        });
    }
}
