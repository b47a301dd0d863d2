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

import io.reactivex.functions.Consumer;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.YLIabHelper;
import li.yapp.sdk.model.gson.YLContributor;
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
            String code = uri.getQueryParameter("code");
            if (hasActivationCode() && !code.equals(YLActivationCodeManager.getInstance(this).getActivationCode())) {
                switchApp(code);
                return;
            }
            YLActivationCodeManager.getInstance(this).setActivationCode(code);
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
     * A launch link to another app than the current one: the current tab bar's contributor for
     * that code says whether switching needs a purchase (switching_restriction 1; its name is the
     * product id). The app switches once the product is bought, else the current app starts.
     */
    private void switchApp(final String code) {
        ((YLApplication) getApplication()).getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
            @Override
            public void onRetrieve(YLTabbarJSON json) {
                for (YLContributor contributor : json.feed.contributor) {
                    if (contributor.hasActivationCode(code)
                            && contributor.switching_restriction == YLContributor.SWITCHING_RESTRICTION_PURCHASE) {
                        final YLIabHelper iabHelper = new YLIabHelper(YLSplashActivity.this);
                        iabHelper.buy(contributor.name)
                                .defaultIfEmpty(new YLIabHelper.Product(contributor.name))
                                .subscribe(new Consumer<YLIabHelper.Product>() {
                                    @Override
                                    public void accept(YLIabHelper.Product product) {
                                        iabHelper.close();
                                        if (product.success) {
                                            YLActivationCodeManager.getInstance(YLSplashActivity.this).setActivationCode(code);
                                        }
                                        start();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                        iabHelper.close();
                                        start();
                                    }
                                });
                        return;
                    }
                }
                YLActivationCodeManager.getInstance(YLSplashActivity.this).setActivationCode(code);
                start();
            }

            @Override
            public void onError(Throwable error) {
                start();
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
