/*
 * Describes one navigation request: the target entry and link, back-stack and global-root flags,
 * how HTTP links are opened, a Bundle, the activity class and the parent fragment id. The nested
 * Builder collects these values, and build() turns them into an immutable-looking config. Builders
 * are started from a context, a fragment or the main activity, or by copying an existing config
 * with newBuilder. redirect() passes the config to YLRouter.redirectToActivity. build() also
 * derives the global-root flag from a switch_global query parameter and, when no link was given,
 * takes the link from the entry.
 */
package li.yapp.sdk.model;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import li.yapp.sdk.YLMainActivity;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLUri;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import okhttp3.HttpUrl;

@SuppressWarnings("unused")
public class YLRedirectConfig {
    /**
     * Values of the three-way HTTP mode read by isSendExternalIntentOnHttp. The default is
     * BY_LINK_TYPE.
     */
    public  static int SEND_EXTERNAL_INTENT_ON_HTTP_YES = 1;
    public  static int SEND_EXTERNAL_INTENT_ON_HTTP_NO = 2;
    public  static int SEND_EXTERNAL_INTENT_ON_HTTP_BY_LINK_TYPE = 3;
    public  static int SEND_EXTERNAL_INTENT_ON_HTTP_DEFAULT = SEND_EXTERNAL_INTENT_ON_HTTP_BY_LINK_TYPE;

    protected Context context;
    protected RequestCacheObservable requestCacheObservable;

    protected YLCommonEntry entry;
    protected YLBaseFragment fragment = null;

    /**
     * Set only through Builder.fakeEntry(YLLink) or, in build(), derived from the entry's URL
     * link.
     */
    protected YLLink link = null;

    /** バックスタックに積まないか */
    protected boolean skipBackstack = false;
    /** 画面をGlobalRootFragment(タブなし)にする */
    protected boolean switchGlobalRootFragment = false;
    /** Webviewをそのまま表示しない */
    protected int sendExternalIntentOnHttp = SEND_EXTERNAL_INTENT_ON_HTTP_DEFAULT;
    /** アクティビティへ渡すデータ */
    protected Bundle bundle = new Bundle();
    /** 起動するアクティビティ */
    protected Class<? extends YLSupportFragmentActivity> activityClass;
    /** 遷移元のYLFragmentId */
    protected int parentFragmentId;

    /**
     * Private, so configs come only from Builder.build().
     */
    private YLRedirectConfig(Context context, RequestCacheObservable requestCacheObservable) {
        this.context = context;
        this.requestCacheObservable = requestCacheObservable;
    }

    public static Builder from(Context context, RequestCacheObservable requestCacheObservable) {
        Builder builder = new Builder();
        builder.context = context;
        builder.requestCacheObservable = requestCacheObservable;
        return builder;
    }

    /**
     * The context is the fragment's activity, which is null while the fragment is detached;
     * redirect() then returns false.
     */
    public static Builder from(YLBaseFragment fragment) {
        Builder builder = new Builder();
        builder.fragment  = fragment;
        builder.context   = fragment.getActivity();
        builder.requestCacheObservable = fragment.getRequestCacheObservable();
        return builder;
    }


    public static Builder from(YLMainActivity activity) {
        Builder builder = new Builder();
        builder.context   = activity;
        builder.requestCacheObservable = activity.getRequestCacheObservable();
        return builder;
    }

    /**
     * Copies every field except link, which is reset to null so build() derives it again from the
     * entry. The Bundle object itself is shared, so putBundle on the new builder also changes this
     * config's bundle.
     */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.context   = this.context;
        builder.requestCacheObservable = this.requestCacheObservable;
        builder.fragment  = this.fragment;

        builder.entry            = this.entry;
        builder.skipBackstack    = this.skipBackstack;
        builder.switchGlobalRootFragment   = this.switchGlobalRootFragment;
        builder.sendExternalIntentOnHttp       = this.sendExternalIntentOnHttp;
        builder.bundle           = this.bundle;
        builder.activityClass    = this.activityClass;
        builder.parentFragmentId = this.parentFragmentId;

        builder.link = null;
        return builder;
    }

    /**
     * Redirect to fragment or external application.
     *
     */
    public boolean redirect() {
        // Routing happens only when a context exists; the false result lets callers see that
        // nothing happened.
        if (this.context != null) {
            YLRouter.redirectToActivity(this);
            return true;
        }
        return false;
    }

    public Context getContext() {
        return this.context;
    }

    public RequestCacheObservable getRequestCacheObservable() {
        return requestCacheObservable;
    }

    public YLCommonEntry getEntry() {
        return this.entry;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    public Class<? extends YLSupportFragmentActivity> getActivityClass() {
        return this.activityClass;
    }

    public int getParentFragmentId() { return this.parentFragmentId; }

    public YLBaseFragment getFragment() {
        return this.fragment;
    }

    public boolean isSkipBackstack() {
        return this.skipBackstack;
    }

    public boolean isSwitchGlobalRootFragment() {
        return this.switchGlobalRootFragment;
    }

    /**
     * YES gives true and NO gives false. BY_LINK_TYPE gives true only for a loadable link of type
     * "text/html"; for example, a link of type "application/pdf" gives false. Any other value also
     * gives false.
     */
    public boolean isSendExternalIntentOnHttp() {
        if (this.sendExternalIntentOnHttp == SEND_EXTERNAL_INTENT_ON_HTTP_YES) {
            return true;
        }
        if (this.sendExternalIntentOnHttp == SEND_EXTERNAL_INTENT_ON_HTTP_NO) {
            return false;
        }
        if (this.sendExternalIntentOnHttp == SEND_EXTERNAL_INTENT_ON_HTTP_BY_LINK_TYPE) {
            return (this.link != null) && this.link.canLoadUrl() && this.link._type.equals("text/html");
        }

        return false;
    }

    public static class Builder {
        protected Context context;
        protected RequestCacheObservable requestCacheObservable;

        private YLCommonEntry entry;
        protected YLBaseFragment fragment = null;

        private YLLink link = null;
        private boolean skipBackstack = false;
        private boolean switchGlobalRootFragment = false;

        private int sendExternalIntentOnHttp = SEND_EXTERNAL_INTENT_ON_HTTP_DEFAULT;
        private Bundle bundle = new Bundle();
        private Class<? extends YLSupportFragmentActivity> activityClass;
        private int parentFragmentId;

        public Builder entry(YLCommonEntry entry) {
            this.entry = entry;
            return this;
        }

        /**
         * No link is stored here, so build() falls back to the entry's own URL link.
         */
        public Builder fakeEntry(String link) {
            this.entry = YLCommonEntry.makeFakeEntry(link);
            return this;
        }

        /**
         * The given link is kept as is, and build() will not replace it with one derived from the
         * entry.
         */
        public Builder fakeEntry(YLLink yllink) {
            this.link = yllink;
            this.entry = YLCommonEntry.makeFakeEntry(yllink);
            return this;
        }

        public Builder bundle(Bundle bundle) {
            this.bundle = bundle;
            return this;
        }

        @Deprecated
        public Builder bundle(HashMap<String, Object> language) {
            Bundle bundle = new Bundle();
            if(language != null){
                for (Map.Entry<String, Object> entry : language.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue().toString());
                }
            }
            this.bundle = bundle;
            return this;
        }

        public Builder activityClass(Class<? extends YLSupportFragmentActivity> activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public Builder parentFragmentId(int parentFragmentId) {
            this.parentFragmentId = parentFragmentId;
            return this;
        }

        public Builder putBundle(String key, String value) {
            // Guards against a null Bundle that bundle(Bundle) may have stored.
            if (this.bundle == null) {
                this.bundle = new Bundle();
            }
            this.bundle.putString(key, value);
            return this;
        }

        public Builder skipBackstack() {
            this.skipBackstack = true;
            return this;
        }

        public Builder switchGlobalRootFragment() {
            this.switchGlobalRootFragment = true;
            return this;
        }

        /**
         * @deprecated use sendExternalIntentOnHttp(int) instead.
         */
        @Deprecated
        public Builder sendExternalIntentOnHttp(boolean sendExternalIntentOnHttp) {
            // true maps to YES and false to NO, so BY_LINK_TYPE can only be set through the int
            // overload.
            this.sendExternalIntentOnHttp = sendExternalIntentOnHttp ? SEND_EXTERNAL_INTENT_ON_HTTP_YES : SEND_EXTERNAL_INTENT_ON_HTTP_NO;
            return this;
        }

        public Builder sendExternalIntentOnHttp(int sendExternalIntentOnHttp) {
            this.sendExternalIntentOnHttp = sendExternalIntentOnHttp;
            return this;
        }

        public Builder catchHttpOnCurrentWebview() {
            this.sendExternalIntentOnHttp = SEND_EXTERNAL_INTENT_ON_HTTP_NO;
            return this;
        }

        /**
         * Build RedirectConfig.
         *
         * @return built RedirectConfig
         */
        public YLRedirectConfig build() {
            // An entry must have been set beforehand, because its URL link is read below.
            YLRedirectConfig schemeHandler = new YLRedirectConfig(this.context, this.requestCacheObservable);
            schemeHandler.entry = this.entry;
            schemeHandler.link = this.link;
            schemeHandler.bundle = this.bundle;
            schemeHandler.activityClass = this.activityClass;
            schemeHandler.fragment  = this.fragment;
            schemeHandler.parentFragmentId = this.parentFragmentId;

            schemeHandler.skipBackstack          = this.skipBackstack;
            schemeHandler.switchGlobalRootFragment       = this.switchGlobalRootFragment;

            //Support switch_global query parameter for contents url.
            String url = this.entry.getUrlLink();
            if (url != null) {
                YLUri yluri = new YLUri(this.context, url);
                HttpUrl uri = yluri.getHttpUrl();
                if (uri != null) {
                    String switchGlobal = uri.queryParameter("switch_global");
                    // Any non-empty switch_global value, such as ?switch_global=1, turns the flag
                    // on. The query can only turn it on, never clear a flag the builder already
                    // set.
                    if ((switchGlobal != null) && !switchGlobal.isEmpty()) {
                        schemeHandler.switchGlobalRootFragment = true;
                    }
                }
            }

            if (schemeHandler.link == null) {
                schemeHandler.link = schemeHandler.entry.getUrlYLLink();
            }
            schemeHandler.sendExternalIntentOnHttp = this.sendExternalIntentOnHttp;

            return schemeHandler;
        }

        /**
         * Builds and routes in one step, discarding the boolean returned by redirect().
         */
        public void redirect() {
            YLRedirectConfig config = build();
            config.redirect();
        }
    }
}
