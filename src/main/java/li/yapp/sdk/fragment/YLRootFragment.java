/*
 * Hosts one child fragment per routable link of an entry, with a tab bar to switch between them
 * that is shown only when there are two or more. onCreateView builds tabItems from the "entry"
 * argument and creates one button per item. onResume then commits the selected tab's fragment into
 * content_fragment if the slot is empty, and tab clicks replace it through selectTab. The
 * visibility hint, back navigation, front-fragment lookup and refresh are forwarded to that child,
 * and touch-intercept requests are passed to the parent.
 */
package li.yapp.sdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.webview.YLMypageFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLRootFragment extends YLFragment implements YLFragmentInFragment {


    /**
     * Built only while still null, so items already present when the view is recreated are kept,
     * and the tab buttons are rebuilt from them.
     */
    protected ArrayList<YLRouteitem> tabItems = null;
    private LinearLayout            tabBar;
    /**
     * Outlives view recreation, so onResume restores the same tab.
     */
    private int                     selectedIndex = 0;
    private Fragment                currentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_root, container, false);
        YLCustomView.customFragmentView(this, rootView);
        tabBar = (LinearLayout)rootView.findViewById(R.id.content_tabbar);
        YLCustomView.customContentTabLayout(getActivity(), tabBar);
        tabBar.setVisibility(View.GONE);

        FragmentActivity activity = getActivity();

        final YLEntry entry;

        Bundle args = getArguments();
        // The entry arrives as a JSON string; with no such argument the entry is null and no tabs
        // are built.
        if(args!= null && args.containsKey("entry") && args.getString("entry") != null) {
            entry = YLGsonUtil.gson().fromJson(args.getString("entry"), YLEntry.class);
        } else {
            entry = null;
        }

        if (tabItems == null) {
            tabItems = new ArrayList<>();
            if(entry != null){
                for (YLLink link : entry.link) {
                    // Links without an href, or whose fragment class YLRouter cannot resolve, are
                    // skipped, so a tab index need not match a link index.
                    if (link._href != null && !link._href.isEmpty()) {
                        Class<?> fragmentClass = YLRouter.getFragmentClass(activity, link);
                        if(fragmentClass != null){
                            YLRouteitem item = new YLRouteitem();
                            if (link._title != null) {item.title = link._title;}
                            item.clss = fragmentClass;
                            item.entry = entry;
                            item.link = link;
                            tabItems.add(item);
                        }
                    }
                }
            }
        }
        final int TAB_COUNT = tabItems.size();

        if (TAB_COUNT > 0) {
            // Equal width per tab, e.g. 1080 / 3 gives 360.
            int tabWidth = (int) Math.floor(YLApplication.getDisplayWidth(activity) / TAB_COUNT);
            for (int i = 0; i < TAB_COUNT; i++) {
                YLRouteitem routeitem = tabItems.get(i);
                View tabIndicator = LayoutInflater.from(activity).inflate(R.layout.content_tab_indicator, null);
                tabIndicator.setLayoutParams(new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                tabBar.addView(tabIndicator);

                Button button = (Button) tabIndicator.findViewById(R.id.content_tab_button);
                YLCustomView.customContentTab(activity, button, tabWidth, TAB_COUNT - 1 == i);
                button.setTag(String.format("%d", i));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = Integer.parseInt(((Button) v).getTag().toString());
                        selectTab(index, false);
                    }
                });
                button.setText(routeitem.title);
                YLCustomView.customListViewCellAccesoryText(activity, button);
            }
            // With a single tab the button is still built, but the bar stays hidden, since there
            // is nothing to switch to.
            if (TAB_COUNT > 1) {
                tabBar.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A child already in the container, such as one restored by the child manager, is left
        // alone. Otherwise the tab is forced, because selectedIndex starts at 0 and would equal
        // the index and return early.
        if (getChildFragmentManager().findFragmentById(R.id.content_fragment) == null) {
            selectTab(selectedIndex, true);
        }
    }

    private void selectTab(int index, boolean force) {
        // Clicking the tab that is already selected does nothing unless the call is forced.
        if (!force && index == selectedIndex) {
            return;
        }
        // With no items nothing is selected, and the container stays empty.
        if (tabItems.size() > 0) {
            selectedIndex = index;
            // タブボタンの選択状態を設定する
            for (int i = 0; i < tabBar.getChildCount(); i++) {
                View indicator = tabBar.getChildAt(i);
                Button button = (Button)indicator.findViewById(R.id.content_tab_button);
                button.setSelected(i == index);
            }
            // フラグメントを切り替える
            currentFragment = tabItems.get(index).getFragment(getArguments());
            if (currentFragment != null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_fragment, currentFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 画面に映っているかどうかを子フラグメントにも伝える
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Passes the hint down, because the child sits in the child manager and receives no hint
        // of its own from the pager.
        if (currentFragment != null) {
            currentFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * ネストした内部のフラグメントスタックをpopする必要がある時はこれをoverrideする
     * trueを返したらすでに何らかの内部のフラグメントがpopされたと見なす
     */
    @Override
    public boolean popFirstBackStack(){
        // The deepest nested container gets the first chance to pop. Otherwise the back stack of
        // the manager holding the front child (this fragment's child manager) is popped. False
        // means there was nothing to pop here, so the caller can handle back itself.
        Fragment frontFragment = getChildFragmentManager().findFragmentById(R.id.content_fragment);
        if(frontFragment instanceof YLFragmentInFragment && ((YLFragmentInFragment) frontFragment).popFirstBackStack()){
            return true;
        }
        else{
            if (frontFragment == null) {
                return false;
            }
            FragmentManager fragmentManager = frontFragment.getFragmentManager();
            if(fragmentManager != null && fragmentManager.getBackStackEntryCount()>0) {
                fragmentManager.popBackStack();
                return true;
            }
            else{
                return false;
            }
        }
    }

    /**
     * 自身の子のFragment群のうち現在画面に表示されているものを返す
     */
    @Override
    public Fragment[] getFrontFragments(){
        // Holds at most one fragment, the one in content_fragment, and is empty before any tab has
        // been committed.
        Fragment frontFragment = getChildFragmentManager().findFragmentById(R.id.content_fragment);
        if (frontFragment != null) {
            return new Fragment[]{frontFragment};
        }
        return new Fragment[]{};
    }

    /**
     * 画面に表示されているものについてデータを更新する
     */
    @Override
    public void refreshOnViewInFront(){
        // Nested containers refresh their own front children; a my-page web view child reloads its
        // data, and any other child is left as it is.
        Fragment[] frontFragments = getFrontFragments();
        for (Fragment frontFragment : frontFragments){
            if(frontFragment instanceof YLFragmentInFragment){
                ((YLFragmentInFragment)frontFragment).refreshOnViewInFront();
            }
            else if(frontFragment instanceof YLMypageFragment.YLMyWebviewFragment){
                ((YLMypageFragment.YLMyWebviewFragment)frontFragment).reloadData();
            }
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept){
        // The request is passed up only when the parent is also a nested container; otherwise it
        // is dropped.
        Fragment parentFragment = getParentFragment();
        if(parentFragment!=null && parentFragment instanceof YLFragmentInFragment){
            ((YLFragmentInFragment)parentFragment).requestDisallowInterceptTouchEvent(disallowIntercept);
        }

    }

    @Override
    public Fragment getContentRootFragment() {
        // Always null.
        return null;
    }
}
