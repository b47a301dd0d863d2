/*
 * Base activity that receives an HTTP client and a request cache by injection, shows and hides one
 * loading dialog at a time, and passes activity results to registered in-app billing helpers.
 * onCreate must run before either getter is used, since both fields are only filled by injection
 * there. showProgressDialog and hideProgressDialog share the progressDialog reference, and
 * onSaveInstanceState clears it. Each billing helper registered with addInAppBillingHelper stays
 * in the list until it handles a result in onActivityResult.
 */
package li.yapp.sdk.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.example.android.trivialdrivesample.util.IabHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.YLLoadingDialogFragment;
import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public class YLSupportFragmentActivity extends AppCompatActivity {
    private static final String TAG = "YLSupportFragmentActivity";
    @Inject
    RequestCacheObservable  requestCacheObservable;
    @Inject
    OkHttpClient okHttpClient;
    private YLLoadingDialogFragment progressDialog;

    List<IabHelper> inAppBillingHelpers = new ArrayList<>();

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        ((YLApplication) this.getApplication()).getApplicationComponent().inject(this);
        ((YLApplication) this.getApplication()).getApplicationComponent().inject(requestCacheObservable);
    }

    @Override
    protected void onResume ( ) {
        super.onResume();
    }


    public RequestCacheObservable getRequestCacheObservable() {
        return requestCacheObservable;
    }

    public OkHttpClient getOkHttpClient(){
        return okHttpClient;
    }

    /**
     * Synchronized together with hideProgressDialog so the reference is not replaced while another
     * caller is dismissing it.
     */
    public synchronized void showProgressDialog ( FragmentManager fragmentManager ) {
        //既に出力中の場合は閉じる
        hideProgressDialog();

        //再度プログレス表示
        progressDialog = YLLoadingDialogFragment.newInstance();
        progressDialog.show( fragmentManager, TAG );
    }

    public synchronized void hideProgressDialog ( ) {
        // Nothing to do when no dialog was shown, or after onSaveInstanceState has cleared the
        // reference.
        if ( progressDialog == null ) return;


        // FIXME: これでうまくいかないことがある
        if(progressDialog.getFragmentManager() != null) {
            progressDialog.dismissAllowingStateLoss();
        } else {
            final Dialog        dialog = progressDialog.getDialog();
            if( dialog != null ) {
                dialog.dismiss();
            }
        }
    }

    public void addInAppBillingHelper ( IabHelper helper ) {
        // Duplicates are ignored, so a helper is offered each result at most once per call.
        if( inAppBillingHelpers.contains( helper ) == false ) inAppBillingHelpers.add( helper );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The dialog is dismissed and forgotten before the state is saved, so a later hide call
        // does nothing.
        hideProgressDialog( );
        progressDialog = null;

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        // Only the low 16 bits are kept, because the support library adds bits above them for
        // fragment requests; for example 0x10001 becomes 1, the code the helper started with.
        int lowReq = 0xFFFF & requestCode;
        for ( IabHelper helper : inAppBillingHelpers ) {
            if ( helper.handleActivityResult( lowReq, resultCode, data ) ) {
                // Removing inside the loop is followed by an immediate return, so the iteration
                // never continues over the changed list.
                inAppBillingHelpers.remove( helper );
                return;
            }
        }
        // Reached only when no helper claimed the result, so the default handling still sees the
        // full request code.
        super.onActivityResult( requestCode, resultCode, data );
    }
}
