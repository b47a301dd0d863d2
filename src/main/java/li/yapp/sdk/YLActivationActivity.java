/*
 * Login screen: the user enters an email and password, and pressing Enter in either field sends
 * them to the activation center. A successful authorization saves the email, writes the returned
 * app JSON to internal storage and opens the app list screen for a result. When that screen
 * returns, whatever the result, this activity finishes too. In debug builds running in preview
 * mode it also shows an endpoint picker, and choosing an endpoint stores its index and clears the
 * request cache and the stored activation code.
 */
package li.yapp.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.YLActivationCenter;
import li.yapp.sdk.model.gson.fragmented.YLAppJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLDebugUtil;
import li.yapp.sdk.util.YLGsonUtil;

public class YLActivationActivity extends YLActivity implements View.OnKeyListener {
    private EditText emailEditText;
    private EditText passwordEditText;
    public YLAppJSON appJSON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activation);
        this.emailEditText = (EditText) findViewById(R.id.textEmail);
        this.passwordEditText = (EditText) findViewById(R.id.textPassword);
        this.emailEditText.setOnKeyListener(this);
        this.passwordEditText.setOnKeyListener(this);

        YLDefaultManager defaultManager = YLDefaultManager.getInstance(this);
        String email = defaultManager.getEmail();
        // A remembered email from an earlier successful login is prefilled so the cursor can start
        // in the password field.
        if(email != null && !email.isEmpty()) {
            emailEditText.setText(email);
            passwordEditText.requestFocus();
        }else{
            emailEditText.requestFocus();
        }

        // Both conditions must hold for the endpoint picker to appear; otherwise setup ends here.
        if(!YLDebugUtil.isDebug(this) || !YLApplication.isPreview(this)) return;

        findViewById(R.id.spinnerLayout).setVisibility(View.VISIBLE);
        // The cache is cleared on entry so responses fetched from a previously chosen endpoint are
        // not reused.
        clearCache();
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        List<YLAPIUtil.Endpoint> endpoints = YLAPIUtil.getEndpoints(this);
        List<String> list = new ArrayList<>();
        for (YLAPIUtil.Endpoint endpoint : endpoints) {
            list.add(endpoint.getDisplayName());
        }
        // The array is sized from endpoints, which matches list because one display name was added
        // per endpoint.
        String[] displayStrings = list.toArray(new String[endpoints.size()]);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, displayStrings);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // Preselects the saved endpoint so the picker reflects the current setting.
        spinner.setSelection(YLAPIUtil.getEndpointIndex(this));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored by position, so the display names must keep the order
                // returned by getEndpoints.
                YLAPIUtil.setEndpointIndex(view.getContext(), position);
                clearCache();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinner.setSelection(0);
            }
        });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter starts a login; the key-up of the same press falls through
        // and returns false, so one press sends one request.
        switch (event.getAction()){
            case KeyEvent.ACTION_DOWN:
                if(keyCode==KeyEvent.KEYCODE_ENTER){
                    String email = emailEditText.getText().toString();
                    String password = passwordEditText.getText().toString();

                    YLActivationCenter center = YLActivationCenter.defaultCenter(this);
                    // The first consumer receives the emitted app JSON on success. The second
                    // receives any error, which is logged and reported with a toast, and the
                    // fields stay filled so the user can retry.
                    center.authorizeWithEmailObservable(email, password).subscribe(new Consumer() {
                        public void accept(Object obj) {
                            YLAppJSON appJSON = (YLAppJSON) obj;
                            activationCenterDidFinishAuthorizing(appJSON);
                        }
                    }, new Consumer() {
                        public void accept(Object obj) {
                            Throwable error = (Throwable) obj;
                            error.printStackTrace();
                            Toast.makeText(YLActivationActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                        }
                    });
                    // Returning true consumes the Enter key so the field does not also handle it.
                    return true;
                }

        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the app list screen closes, for any request code or result, so the login
        // screen is closed as well.
        finish();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    protected void clearCache() {
        try {
            RequestCacheObservable requestCacheObservable = getRequestCacheObservable();
            // Without an activation code the client has no disk cache to clear.
            if (requestCacheObservable != null && requestCacheObservable.getClient().cache() != null) {
                requestCacheObservable.getClient().cache().evictAll();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stored activation code is cleared even if evicting the cache failed, because the
        // IOException is only logged.
        YLActivationCodeManager.getInstance(this).clear();
    }

    public void activationCenterDidFinishAuthorizing(final YLAppJSON appJSON) {
        YLDefaultManager defaultManager = YLDefaultManager.getInstance(this);
        // The email is read from the field when authorization finishes, not taken from the
        // request, so any edit made while the request ran is what gets saved.
        defaultManager.setEmail(emailEditText.getText().toString());

        this.appJSON = appJSON;

        // The same JSON is stored as app.json and passed on as a string extra, which the next
        // screen parses back into a YLAppJSON.
        YLDebugUtil.setContentToInternalStorage(this, "app.json", YLGsonUtil.gson().toJson(appJSON));

        Intent intent = new Intent(this, YLActivationAppActivity.class);
        intent.putExtra("appJSON", YLGsonUtil.gson().toJson(this.appJSON));
        startActivityForResult(intent, 0);
    }
}
