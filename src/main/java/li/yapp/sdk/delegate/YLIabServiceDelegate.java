/*
 * Selects one of two in-app billing services when it is constructed and sends each billing call to
 * the bound interface for that service. Callers bind using the intent from getServiceIntent, pass
 * the connected IBinder to createWithService, and only after that call isBillingSupported,
 * getSkuDetails, getBuyIntent, getPurchases or consumePurchase. clearService drops both
 * interfaces, so createWithService must run again before further billing calls. Exactly one of the
 * two interface fields is in use, chosen by serviceType.
 */
package li.yapp.sdk.delegate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import jp.co.valvilio.appmarket.billing.IInRakutenCheckoutService;

import li.yapp.sdk.util.YLIabUtil;

public class YLIabServiceDelegate {
    static final String TAG = YLIabServiceDelegate.class.getSimpleName();

    /**
     * These two values are the only cases every switch handles; any other serviceType would leave
     * the switches unmatched, so calls would return their initial -1 or null.
     */
    public static final int SERVICE_GOOGLE_PLAY = 1;
    public static final int SERVICE_RAKUTEN = 2;

    Context context;
    int serviceType;

    /**
     * Only the field that matches serviceType is ever set by createWithService; the other stays
     * null for the lifetime of the object.
     */
    com.android.vending.billing.IInAppBillingService billingService;
    jp.co.valvilio.appmarket.billing.IInRakutenCheckoutService rakutenService;

    /**
     * The default is SERVICE_GOOGLE_PLAY. It becomes SERVICE_RAKUTEN only when the app holds the
     * "jp.co.valvilio.appmarket.billing.BIND" permission, and it never changes afterwards.
     */
    public YLIabServiceDelegate(Context context){
        this.context = context;
        serviceType = SERVICE_GOOGLE_PLAY;
        if (YLIabUtil.hasPermission(context,"jp.co.valvilio.appmarket.billing.BIND")) {
            serviceType = SERVICE_RAKUTEN;
        }
    }

    /**
     * After this call the billing methods have no interface to call until createWithService
     * supplies a new binder.
     */
    public void clearService(){
        billingService = null;
        rakutenService = null;
    }

    /**
     * Wraps the binder with the AIDL Stub.asInterface for the chosen service. The binder must come
     * from binding the intent returned by getServiceIntent, or the wrong proxy type would wrap it.
     */
    public void createWithService(IBinder service){
        switch (serviceType){
            case SERVICE_GOOGLE_PLAY:
                billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
                break;
            case SERVICE_RAKUTEN:
                rakutenService = jp.co.valvilio.appmarket.billing.IInRakutenCheckoutService.Stub.asInterface(service);
                break;
        }
    }

    /**
     * Setting the package makes the intent explicit, so binding goes only to that store's billing
     * service and not to another app declaring the same action.
     */
    public Intent getServiceIntent(){
        Intent serviceIntent = null;
        switch (serviceType){
            case SERVICE_GOOGLE_PLAY:
                serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                break;
            case SERVICE_RAKUTEN:
                serviceIntent = new Intent("jp.co.valvilio.appmarket.billing.BIND");
                serviceIntent.setPackage("jp.co.valvilio.appmarket");
                break;
        }
        return serviceIntent;
    }

    /**
     * Passes the arguments through unchanged and returns the service's response code, with -1 only
     * when no case matches; RemoteException from the binder call goes to the caller.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        int billingSupported = -1;
        switch (serviceType){
            case SERVICE_GOOGLE_PLAY:
                billingSupported = billingService.isBillingSupported(apiVersion,packageName,type);
                break;
            case SERVICE_RAKUTEN:
                billingSupported = rakutenService.isBillingSupported(apiVersion,packageName,type);
                break;
        }
        return  billingSupported;
    }

    /**
     * Returns the service's Bundle for the queried SKUs as received, without reading or changing
     * it.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle querySkus) throws RemoteException {
        Bundle skuDetails = null;
        switch (serviceType){
            case SERVICE_GOOGLE_PLAY:
                skuDetails = billingService.getSkuDetails(apiVersion,packageName,type,querySkus);
                break;
            case SERVICE_RAKUTEN:
                skuDetails = rakutenService.getSkuDetails(apiVersion,packageName,type,querySkus);
                break;
        }
        return  skuDetails;
    }

    /**
     * Returns the service's buy-intent Bundle unchanged; reading it and starting the purchase flow
     * is left to the caller.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        Bundle buyIntent = null;
        switch (serviceType){
            case SERVICE_GOOGLE_PLAY:
                buyIntent = billingService.getBuyIntent(apiVersion,packageName,sku,type,developerPayload);
                break;
            case SERVICE_RAKUTEN:
                buyIntent = rakutenService.getBuyIntent(apiVersion,packageName,sku,type,developerPayload);
                break;
        }
        return  buyIntent;
    }

    /**
     * The continuation token is forwarded as given, so the caller pages through purchases by
     * passing back the token from the previous Bundle.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String skuType, String continuationToken) throws RemoteException {
        Bundle purchased = null;
        switch (serviceType){
            case SERVICE_GOOGLE_PLAY:
                purchased = billingService.getPurchases(apiVersion,packageName,skuType,continuationToken);
                break;
            case SERVICE_RAKUTEN:
                purchased = rakutenService.getPurchases(apiVersion,packageName,skuType,continuationToken);
                break;
        }
        return  purchased;
    }

    /**
     * Returns the service's response code for the consume request, or -1 only when no case
     * matches.
     */
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        int response = -1;
        switch (serviceType){
            case SERVICE_GOOGLE_PLAY:
                response = billingService.consumePurchase(apiVersion,packageName,purchaseToken);
                break;
            case SERVICE_RAKUTEN:
                response = rakutenService.consumePurchase(apiVersion,packageName,purchaseToken);
                break;
        }
        return  response;
    }
}
