/*
 * Shows a "my page" screen made of two web pages that can flip in 3D to reveal each other. The
 * outer fragment hides the action bar and hosts a two-view fragment, passing it the same
 * arguments, visibility hints and reloads. That inner fragment fetches a feed whose two entries
 * give the URLs for two web-view fragments. It can also paint a blurred, tinted copy of the
 * activity background behind them, and it raises screen brightness while visible. A link that
 * routes to transition 1 flips the clicked page's container away and shows the other with a
 * half-second rotation.
 */
package li.yapp.sdk.fragment.webview;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import jp.wasabeef.blurry.Blurry;

import li.yapp.sdk.R;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLBrightness;
import li.yapp.sdk.model.gson.YLMypageJSON;
import li.yapp.sdk.model.gson.fragmented.YLCustomDetailJSON;
import li.yapp.sdk.rx.request.RequestObservable;

public class YLMypageFragment extends YLBaseFragment {

    /**
     * Created in onCreate, so it is null until then; setUserVisibleHint checks for that, but
     * reloadData does not.
     */
    YLMypageTwoViewFragment twoViewFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        twoViewFragment = new YLMypageTwoViewFragment();
        twoViewFragment.setArguments(getArguments());
        // The parent fragment manager is used, not the child one, so the inner fragment replaces
        // whatever sits in R.id.content_fragment.
        getFragmentManager().beginTransaction().replace(R.id.content_fragment, twoViewFragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // The action bar views are looked up by id only when the host is a YLFragmentBaseActivity,
        // where those ids are expected to exist.
        if(activity instanceof YLFragmentBaseActivity){
            activity.findViewById(R.id.actionbar).setVisibility(View.GONE);
            activity.findViewById(R.id.actionbarPadding).setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(twoViewFragment != null){
            twoViewFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();
        twoViewFragment.reloadData();
    }

    /**
     * Fetches the my-page feed, installs the two web-view fragments and flips between them. It
     * answers the YLFragmentInFragment queries for the root fragment and the front child.
     */
    public static class YLMypageTwoViewFragment extends YLBaseFragment implements YLFragmentInFragment{

        View rootView;
        YLMyWebviewFragment firstWebviewFragment;
        YLMyWebviewFragment secondWebviewFragment;
        /**
         * Gates the brightness switch in setUserVisibleHint; it is false only briefly inside
         * onCreateView.
         */
        boolean isCurrentFragment = true;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_mypage_two_view,container,false);
            Bundle args = getArguments();
            boolean isScrollMenu = args.getBoolean("SCROLL_MENU", false);
            boolean isCurrent = args.getBoolean("BUNDLE_IS_CURRENT_FRAGMENT", false);

            // In a scroll menu the stored current flag is applied once through setUserVisibleHint,
            // so brightness only changes if this page is current. The flag then goes back to true
            // and the argument is removed, so a later view creation does not reapply it.
            if(isScrollMenu){
                isCurrentFragment = isCurrent;
                setUserVisibleHint(isCurrent);
                isCurrentFragment = true;
                args.remove("BUNDLE_IS_CURRENT_FRAGMENT");
            }
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            applyBrightness(YLBrightness.BRIGHTNESS_HIGH);
            // A reload happens on the first resume, when neither child exists yet, and again
            // whenever either child still has isAutoReloading set.
            boolean shouldReload =
                    firstWebviewFragment == null
                            || secondWebviewFragment == null
                            || firstWebviewFragment.isAutoReloading
                            || secondWebviewFragment.isAutoReloading;

            if(shouldReload){
                reloadData();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            applyBrightness(YLBrightness.BRIGHTNESS_RESET);
        }

        /**
         * Brightness only changes while this fragment is the visible page, so a hidden page in a
         * pager cannot brighten or reset the screen.
         */
        private void applyBrightness(int brightnessLevel) {
            if(getUserVisibleHint()){
                YLBrightness.switchBrightness(getActivity(), brightnessLevel);
            }
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if(isCurrentFragment){
                if(isVisibleToUser) {
                    YLBrightness.switchBrightness(getActivity(), YLBrightness.BRIGHTNESS_HIGH);
                }else {
                    YLBrightness.switchBrightness(getActivity(), YLBrightness.BRIGHTNESS_RESET);
                }
            }
        }


        @Override
        public void reloadData() {
            // The request URL is tabbarLink._href. On success the two web-view fragments are
            // rebuilt; on failure a "no data" toast is shown if the fragment is still attached.
            setRequestObservable(new RequestObservable(tabbarLink._href, YLMypageJSON.class, new Consumer<YLMypageJSON>() {
                @Override
                public void accept(YLMypageJSON json) {
                    FragmentActivity activity = getActivity();
                    // The response can arrive after the fragment has detached, and then there is
                    // nothing to update.
                    if(activity == null){
                        return;
                    }

                    YLAnalytics.sendScreenTrackingForPointsCard(activity, json.feed.title ,json.feed.id);
                    // The screen view is tracked first, so it is sent even when the feed does not
                    // have exactly two entries. In that case no web views are created.
                    if (json.feed.entry.size() != 2) {
                        return;
                    }

                    YLMypageJSON.ParsedCategory parsedCategory = json.feed.getParsedCategory(activity);

                    // Each child gets its own container id and the other one's. The client uses
                    // this pair to know which container to hide and which to show. Entry 0 goes to
                    // the first container and entry 1 to the second.
                    firstWebviewFragment = new YLMyWebviewFragment();
                    Bundle argsForFirst = new Bundle();
                    argsForFirst.putString("url", json.feed.entry.get(0).content._src);
                    argsForFirst.putInt("currentId", R.id.view_container1);
                    argsForFirst.putInt("anotherId", R.id.view_container2);

                    secondWebviewFragment = new YLMyWebviewFragment();
                    Bundle argsForSecond = new Bundle();
                    argsForSecond.putString("url", json.feed.entry.get(1).content._src);
                    argsForSecond.putInt("currentId", R.id.view_container2);
                    argsForSecond.putInt("anotherId", R.id.view_container1);

                    firstWebviewFragment.setArguments(argsForFirst);
                    secondWebviewFragment.setArguments(argsForSecond);

                    // The child manager scopes the web views to this fragment, which lets
                    // getFrontFragments find them by R.id.view1 and R.id.view2.
                    android.support.v4.app.FragmentManager fm = getChildFragmentManager();
                    fm.beginTransaction().replace(R.id.view1, firstWebviewFragment).commit();
                    fm.beginTransaction().replace(R.id.view2, secondWebviewFragment).commit();

                    // A negative style disables the background entirely. Styles 0 to 2 tint with
                    // an alpha of 120 out of 255; any other non-negative value uses a transparent
                    // tint.
                    if (parsedCategory.mypage_blur_effect_style >= 0){
                        rootView.findViewById(R.id.mypage_background).setVisibility(View.VISIBLE);
                        // 背景色を alpha 120, 輝度をスタイルに応じた値にして設定
                        int filterColor;
                        switch (parsedCategory.mypage_blur_effect_style) {
                            case 0: // 薄い
                                filterColor = Color.HSVToColor(120,new float[]{0f,0f,1f}); // 白色
                                break;
                            case 1: // 濃い
                                filterColor = Color.HSVToColor(120,new float[]{0f,0f,0.5f}); // グレー
                                break;
                            case 2: // ダーク
                                filterColor = Color.HSVToColor(120,new float[]{0f,0f,0.1f}); // 黒
                                break;
                            default:
                                filterColor = Color.TRANSPARENT;
                        }
                        // This captures the activity's custom_background_view, downsamples it by
                        // 8, blurs it with radius 10 and overlays the tint, then draws the result
                        // into this fragment's background image.
                        Blurry.with(activity)
                                .radius(10)
                                .sampling(8)
                                .color(filterColor)
                                .capture(activity.findViewById(R.id.custom_background_view))
                                .into((ImageView)rootView.findViewById(R.id.mypage_background_image));
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                    FragmentActivity activity = getActivity();
                    if(activity == null){
                        return;
                    }
                    Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
            }));
        }

        @Override
        public Fragment getContentRootFragment() {
            Fragment parent = getParentFragment();
            // Only a YLRootFragment parent counts as the content root; any other parent yields
            // null.
            if(parent != null && parent instanceof YLRootFragment){
                return parent;
            }
            return null;
        }

        @Override
        public Fragment[] getFrontFragments() {
            Fragment frontFragment = null;
            // When both containers are visible, the second check overwrites the first, so view2's
            // fragment wins. When neither is visible, an empty array is returned.
            if(rootView.findViewById(R.id.view1).getVisibility() == View.VISIBLE){
                frontFragment = getChildFragmentManager().findFragmentById(R.id.view1);
            }
            if(rootView.findViewById(R.id.view2).getVisibility() == View.VISIBLE){
                frontFragment = getChildFragmentManager().findFragmentById(R.id.view2);
            }
            return frontFragment != null ? new Fragment[]{frontFragment} : new Fragment[0];
        }

        @Override
        public void refreshOnViewInFront() {
            reloadData();
        }

        /**
         * The request is forwarded only when the parent implements the same interface; otherwise
         * it is dropped.
         */
        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallow) {
            Fragment parent = getParentFragment();
            if(parent != null && parent instanceof YLFragmentInFragment){
                ((YLFragmentInFragment)parent).requestDisallowInterceptTouchEvent(disallow);
            }
        }

        @Override
        public boolean popFirstBackStack() {
            return false;
        }
    }

    /**
     * A detail web view with the receivers and progress dialog turned into no-ops. It loads a
     * single URL given by the two-view fragment.
     */
    public static class YLMyWebviewFragment extends YLCustomDetailFragment{
        @Override
        public void setupReceiver() {

        }

        @Override
        public void reloadData() {
            super.reloadData();
        }

        @Override
        public void clearReceiver() {

        }

        @Override
        protected void updateWebview() {
            // The URL comes from the inherited args field, while SCROLL_MENU is read from
            // getArguments(). Clearing isAutoReloading after the load stops the parent's onResume
            // from reloading again.
            if (args.containsKey("url")){
                String url = args.getString("url");
                FragmentActivity activity = getActivity();
                loadUrl(activity, webView, url, getExtraHeaders(activity, url));
                isAutoReloading = false;

                Bundle args = getArguments();
                boolean isScrollMenu = args.getBoolean("SCROLL_MENU", false);
                // Points-card tracking runs here only outside a scroll menu.
                if (!isScrollMenu && getActivity() != null){
                    YLAnalytics.sendScreenTrackingForPointsCard(getActivity(), url);
                }
            }
        }

        @Override
        protected void setupWebview(WebView webView) {
            super.setupWebview(webView);
            webView.setOnKeyListener(null);
            // The client receives this fragment's arguments so that it can read currentId and
            // anotherId when a flip link is tapped.
            webView.setWebViewClient(new YLMypageFragment.MyWebViewClient(this, feed, args));
        }

        @Override
        public void showProgressDialog() {

        }

        @Override
        public void hideProgressDialog() {

        }
    }

    /**
     * Intercepts links in a my-page web view; only links that route to transition 1 flip to the
     * other view.
     */
    public static class MyWebViewClient extends YLCustomDetailFragment.MyWebViewClient{

        Bundle args;

        public MyWebViewClient(YLBaseFragment fragment, YLCustomDetailJSON.Feed feed, Bundle args) {
            super(fragment, feed);
            this.args = args;
        }

        @Override
        protected boolean overrideUrlLoading(Context context, WebView webView, Uri uri){
            String url = uri.toString();
            int transition = YLRouter.getTransition(context, url);
            // Any transition other than 1 falls back to the base client's routing.
            if(transition <= 0 || transition != 1){
                return super.overrideUrlLoading(context, webView, uri);
            }

            // getInt returns 0 when these keys are missing, and findViewById(0) then fails, so the
            // method returns true without flipping.
            int currentId = args.getInt("currentId");
            int anotherId = args.getInt("anotherId");
            Fragment parent = fragment.getParentFragment();

            View parentView = null;
            if(parent != null){
                parentView = parent.getView();
            }
            // Each early exit still returns true, so the link is consumed and the web view never
            // navigates to it.
            if(parentView == null){
                return true;
            }
            View currentView = parentView.findViewById(currentId);
            View anotherView = parentView.findViewById(anotherId);
            if(currentView == null || anotherView == null){
                return true;
            }

            // The flip starts from a known state, with the current container shown and the other
            // hidden. The animator swaps them at the halfway point.
            currentView.setVisibility(View.VISIBLE);
            anotherView.setVisibility(View.GONE);

            FrontBackSwitchAnimator switchAnimator = new FrontBackSwitchAnimator(currentView, anotherView, anotherView.getWidth()/2,anotherView.getHeight()/2);
            // The animation runs on the parent view, so both containers rotate together around the
            // given pivot.
            parentView.startAnimation(switchAnimator);
            return true;
        }
    }

    /**
     * A 500 ms rotation about the Y axis that swaps two views at the midpoint, so the second
     * appears as the back face of the first. Fill-after keeps the final matrix.
     */
    public static class FrontBackSwitchAnimator extends Animation{

        private View frontView;
        private View backView;
        /**
         * Ensures the visibility swap happens once, even though applyTransformation runs on every
         * frame past the midpoint.
         */
        private boolean switched;
        private Camera camera;
        private float pivotX,pivotY;

        public FrontBackSwitchAnimator(View fromView, View toView, int pivotX, int pivotY){
            frontView = fromView;
            backView = toView;
            this.pivotX = pivotX;
            this.pivotY = pivotY;

            setDuration(500);
            setFillAfter(true);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The Camera is created here, so applyTransformation depends on the framework calling
            // initialize first.
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The angle runs 0→90 in the first half, then is shifted by −180 so it runs −90→0. At
            // t=0.25 the angle is 45; at t=0.75 it is 135−180=−45. The back view is therefore
            // never drawn mirrored.
            float degree = 180f * interpolatedTime;

            if(interpolatedTime >= 0.5f ){
                degree -= 180f;
                if(!switched){
                    frontView.setVisibility(View.GONE);
                    backView.setVisibility(View.VISIBLE);
                    switched = true;
                }
            }

            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degree);
            camera.getMatrix(matrix);
            camera.restore();
            // The rotation is moved so it happens around (pivotX, pivotY) rather than around the
            // view's top-left corner.
            matrix.preTranslate(-pivotX,-pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }
}
