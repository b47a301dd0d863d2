package li.yapp.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.view.YLSupportFragmentActivity;

/**
 * The launcher. A launch link with "?code=" brings its activation code. Without a code the user
 * signs in first; with one the tab bar is loaded and the main screen follows, after the welcome
 * pages when the tab bar feed says so.
 */
public class YLSplashActivity extends YLSupportFragmentActivity {
    private boolean started = false;
    private boolean resumed = false;

    private final BroadcastReceiver activationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent when sign-in or an activation ends; only a code that the server accepts goes on.
            if (hasActivationCode()) {
                start();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        LocalBroadcastManager.getInstance(this).registerReceiver(activationReceiver,
                new IntentFilter("YLActivationCenterDidFinishActivatingNotification"));

        Uri uri = getIntent().getData();
        if (uri != null && uri.isHierarchical() && uri.getQueryParameter("code") != null) {
            YLActivationCodeManager.getInstance(this).setActivationCode(uri.getQueryParameter("code"));
        }
        if (hasActivationCode()) {
            start();
        } else {
            startActivity(new Intent(this, YLActivationActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tapped while the app runs comes here; the main screen gets its extras.
        setIntent(intent);
        if (hasActivationCode()) {
            start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activationReceiver);
        super.onDestroy();
    }

    private boolean hasActivationCode() {
        String code = YLActivationCodeManager.getInstance(this).getActivationCode();
        return code != null && !code.isEmpty();
    }

    private void start() {
        if (started) return;
        started = true;
        ((YLApplication) getApplication()).getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
            @Override
            public void onRetrieve(YLTabbarJSON json) {
                Intent next = getNextIntent(YLSplashActivity.this, getIntent());
                if (json.feed.is_welcome) {
                    // The welcome pages not yet seen come first; they hand on to the same screen.
                    next.setClass(YLSplashActivity.this, YLWelcomeActivity.class);
                    next.putExtra("skipLoadedLink", true);
                }
                next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(next);
                finish();
            }

            @Override
            public void onError(Throwable error) {
                // The server refused the code or could not be reached: another try may follow.
                // A screen in front of the splash (the app picker) reports the error itself.
                started = false;
                if (resumed) {
                    Toast.makeText(YLSplashActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The intent of the screen after the splash: the main screen, with the launch link and the
     * extras (such as the notification identifier) of the launch intent.
     */
    public static Intent getNextIntent(Activity activity, Intent intent) {
        Intent next = new Intent(activity, YLMainActivity.class);
        if (intent != null) {
            next.setData(intent.getData());
            if (intent.getExtras() != null) {
                next.putExtras(intent.getExtras());
            }
        }
        return next;
    }
}
