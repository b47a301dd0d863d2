/*
 * Settings screen with a black list background that loads the preview preferences only when the
 * application is in preview mode; otherwise no preferences are added.
 */
package li.yapp.sdk;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import li.yapp.sdk.application.YLApplication;

public class YLPreferenceActivity extends PreferenceActivity {

    private static final String TAG = "YLPreferenceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getListView().setBackgroundColor(0xFF000000);

        YLApplication app = (YLApplication) getApplication();
        if (app.isPreview()) {
            addPreferencesFromResource(R.xml.preview_preference);
        }
    }

}
