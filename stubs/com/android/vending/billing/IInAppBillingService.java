/*
 * Stand-in for the Google Play billing service (API 3, "inapp" items). There is no Play Store here:
 * Stub.asInterface gives one in-process store. It answers unpaid: billing is supported, nothing is
 * owned and every purchase ends with response 1 (user cancelled). Only tests set Stub.sPaid; then
 * getBuyIntent takes the item as owned (7 when it already is) and returns the purchase screen's
 * result in the Intent of its BUY_INTENT, getPurchases lists what is owned and consumePurchase
 * removes it (8 when it is not owned).
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub implements IInAppBillingService {
        public static boolean sPaid = false;
        private static final Store sStore = new Store();

        /**
         * Ignores the binder and always gives the one static store, unlike the AIDL-generated
         * asInterface of the real service, which returns null for a null binder.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return sStore;
        }
    }

    final class Store implements IInAppBillingService {
        private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
        private final Map<String, String> mTokens = new HashMap<String, String>();
        private int mOrders = 0;

        private Store() {
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            Bundle bundle = new Bundle();
            if (!Stub.sPaid) {
                bundle.putInt("RESPONSE_CODE", 1);
                return bundle;
            }
            if (mOwned.containsKey(sku)) {
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
            mOrders++;
            String purchaseData;
            try {
                purchaseData = new JSONObject().put("orderId", "order." + mOrders).put("packageName", packageName)
                        .put("productId", sku).put("purchaseToken", "token." + mOrders)
                        .put("developerPayload", developerPayload).toString();
            } catch (JSONException e) {
                throw new RemoteException(e.getMessage());
            }
            mOwned.put(sku, purchaseData);
            mTokens.put("token." + mOrders, sku);
            Intent purchaseResult = new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", "");
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), mOrders,
                    purchaseResult, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
            return bundle;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            String sku = mTokens.remove(purchaseToken);
            if (sku == null) {
                return 8;
            }
            mOwned.remove(sku);
            return 0;
        }
    }
}
