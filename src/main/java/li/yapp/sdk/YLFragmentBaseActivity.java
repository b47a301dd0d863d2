/*
 * Hosts one YLRootFragment in R.id.content, built from the launching intent's extras, below a
 * navigation bar. onCreate hides the bar when the NO_NAVIGATION_BAR extra is a non-empty string,
 * or else builds navigationBar from the tabbar JSON that YLApplication passes to a callback. It
 * then sets the title, applies the custom view, sets up the ad and shows the root fragment.
 * onNewIntent repeats the title and fragment steps for the new extras and puts the replacement on
 * the back stack.
 */
package li.yapp.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.view.YLActionBar;
import li.yapp.sdk.view.YLCustomView;

import org.json.JSONException;
import org.json.JSONObject;

public class YLFragmentBaseActivity extends YLFragmentActivity {
    private static final String logTag = YLFragmentBaseActivity.class.getSimpleName();

    // ナビゲーションバーを表示しないことを指定するBundleキー
    public static String BUNDLE_NO_NAVIGATION_BAR = "NO_NAVIGATION_BAR";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_fragment);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // ナビゲーションバーを表示しない
        // Intentに渡されるようなので確認をしてナビゲーションバーの表示
        boolean isNavigationBar = false;
        if(bundle != null) {
            // The "" default keeps isEmpty from failing when the key is missing; any non-empty
            // value sets isNavigationBar, which here means the bar is hidden.
            String noNavigationBar = bundle.getString(BUNDLE_NO_NAVIGATION_BAR, "");
            if(noNavigationBar.isEmpty() == false) {
                isNavigationBar = true;
            }
        }

        // ナビゲーションバーを表示しない
        if(isNavigationBar) {
            View v = findViewById(R.id.actionbar);
            v.setVisibility(View.GONE);
            v = findViewById(R.id.actionbarPadding);
            v.setVisibility(View.GONE);
        }
        else {
            // アクティビティのナビゲーションバーを作成して表示する
            YLApplication app = (YLApplication) getApplication();
            app.getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
                @Override
                public void onRetrieve(YLTabbarJSON tabbarJSON) {
                    // Built inside the callback, so navigationBar may still be null when
                    // applyNavigationTitle runs below, and setNavigationTitle then only stores the
                    // title.
                    navigationBar = new YLActionBar(YLFragmentBaseActivity.this, tabbarJSON);
                    // 描画する
                    navigationBar.draw();
                }
            });
        }

        // ナビゲーションバーのタイトルを設定する
        applyNavigationTitle(bundle);

        // 全画面におけるRoot Viewの設定
        YLCustomView.customActivityView(this);

        setupAd();

        // Fragmentを作成して表示する
        YLRootFragment rootFragment = new YLRootFragment();
        // The whole extras bundle, possibly null, becomes the root fragment's arguments.
        rootFragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, rootFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();

        // ナビゲーションバーのタイトルを設定する
        applyNavigationTitle(bundle);

        // Fragmentを作成して表示する
        YLRootFragment rootFragment = new YLRootFragment();
        rootFragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, rootFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Unlike in onCreate, the replacement goes on the back stack, so Back restores the
        // previous root fragment.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * ナビゲーションバーのタイトルを設定する
     */
    private void applyNavigationTitle(Bundle bundle){
        // The NAVIGATION_TITLE extra wins, then the entry JSON's non-empty title with each CRLF
        // pair turned into a space ("A\r\nB" gives "A B"), then its id, set but hidden. A missing
        // entry parses as "{}" and sets nothing; a malformed one throws JSONException, which is
        // printed and leaves the title unchanged.
        if (bundle == null) {
            return;
        }
        try{
            JSONObject entry = new JSONObject(bundle.getString("entry", "{}"));
            String navigationTitle = bundle.getString("NAVIGATION_TITLE");
            if (navigationTitle != null) {
                setNavigationTitle(navigationTitle);
            } else {
                if (entry.has("title") && !entry.getString("title").isEmpty()) {
                    setNavigationTitle(entry.getString("title").replaceAll("\r\n", " "));
                } else if (entry.has("id") && !entry.getString("id").isEmpty()) {
                    setNavigationTitle(entry.getString("id"));
                    setNavigationTitleInvisible();
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
}
