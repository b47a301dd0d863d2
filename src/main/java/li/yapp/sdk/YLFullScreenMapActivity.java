package li.yapp.sdk;

import android.os.Bundle;
import android.widget.FrameLayout;

import li.yapp.sdk.fragment.YLFullScreenMapFragment;
import li.yapp.sdk.view.YLSupportFragmentActivity;

/**
 * The full-screen map of a shop feed. The intent's extras (link_href, currentLocationOption,
 * centerLocationLat/Lng, zoomSize) become the map fragment's arguments.
 */
public class YLFullScreenMapActivity extends YLSupportFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        setContentView(content);

        if (savedInstanceState == null) {
            YLFullScreenMapFragment fragment = new YLFullScreenMapFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }
}
