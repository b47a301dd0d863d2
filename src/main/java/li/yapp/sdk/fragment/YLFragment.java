package li.yapp.sdk.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import li.yapp.sdk.YLFragmentActivity;

/**
 * A top-level screen of a tab (a root or the More list). Its title goes to the navigation bar
 * whenever it comes to the front.
 */
public class YLFragment extends Fragment {
    private String navigationTitle;

    public void setNavigationTitle(String navigationTitle) {
        this.navigationTitle = navigationTitle;
    }

    public String getNavigationTitle() {
        return navigationTitle;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (navigationTitle != null && activity instanceof YLFragmentActivity) {
            ((YLFragmentActivity) activity).setNavigationTitle(navigationTitle);
        }
    }
}
