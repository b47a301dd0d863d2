/*
 * Stand-in for the second app store's billing AIDL interface, which no registry serves: the same calls as
 * Google Play's version 3, as li.yapp.sdk.delegate.YLIabServiceDelegate makes them. The store behind it is
 * com.android.vending.billing.StandInStore.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInRakutenCheckoutService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInRakutenCheckoutService {
        public static IInRakutenCheckoutService asInterface(IBinder binder) {
            return binder instanceof IInRakutenCheckoutService ? (IInRakutenCheckoutService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
