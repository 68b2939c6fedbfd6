/*
 * Stand-in for Google Play's in-app billing service interface (IInAppBillingService, version 3).
 * The store is not part of this project: the stand-in store answers as one where nothing has
 * been paid. Products exist, nothing is owned, and no purchase can be made.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub {
        /** The service behind the binder when it is one; else the unpaid stand-in store. */
        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            // A null binder gets the unpaid store here, where an AIDL-generated Stub returns null.
            // A remote binder also gets the unpaid store instead of a proxy to the service.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new UnpaidStore();
        }
    }

    class UnpaidStore implements IInAppBillingService {
        private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                try {
                    // Each detail here holds only productId and type; Google Play's SKU details
                    // also carry price, title and description.
                    details.add(new JSONObject().put("productId", sku).put("type", type).toString());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return b;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return b;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return ITEM_NOT_OWNED;
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
