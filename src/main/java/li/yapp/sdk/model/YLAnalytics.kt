/*
 * Turns app screen views and user actions into analytics calls. Three enums supply fixed strings
 * for screens, actions and categories. The per-feature wrappers build a screen name, or an event's
 * category, action and label, with null and empty fallbacks. They then call sendScreenTracking or
 * one of the sendEvent overloads, and those hand everything to YLGoogleAnalytics. Activity-based
 * events are rerouted through the activity's Application, and the Date-taking overload puts a
 * formatted date in front of the label. The object keeps no state of its own; YLAnalyticsEvent is
 * a separate mutable holder of five optional fields that can render them as a query URL.
 */
package li.yapp.sdk.model

import android.app.Activity
import android.app.Application
import android.content.Context
import com.google.gson.annotations.SerializedName
import java.net.URLEncoder
import java.util.Date
import kotlin.jvm.Transient
import li.yapp.sdk.R
import li.yapp.sdk.util.YLAPIUtil
import li.yapp.sdk.util.YLISO8601Date

object YLAnalytics {

    /**
     * Passed as the screen argument to every YLGoogleAnalytics call below.
     */
    enum class YLAnalyticsScreen {
        MORE,
        BIO,
        BOOK_MASTER,
        BOOK_DETAIL,
        BOOK_READER,
        CONTACT,
        COUPON_MASTER,
        COUPON_DETAIL,
        CUSTOM,
        HOME,
        LEGAL_MASTER,
        LEGAL_DETAIL,
        MUSIC,
        PHOTO_MASTER,
        PHOTO_DETAIL,
        PHOTO_ALBUM,
        PR_MASTER,
        PR_DETAIL,
        PRODUCT_MASTER,
        PRODUCT_DETAIL,
        SHOP_MASTER,
        SHOP_DETAIL,
        VIDEO,
        NOTIFICATION,
        MY_PAGE,
        SCROLL_MENU,
        FAVORITE,
        FORM,
        LOGIN,
        CAROUSEL,
        STAMP_CARD,
        CODE_READER,
        INTRO,
        PUSH,
        HISTORY,
        GEOFENCE,
        BEACON;

        /**
         * The when is an expression over the enum, so it must be exhaustive: adding a constant
         * without a branch here fails compilation. Each branch returns a fixed string that does
         * not depend on any context.
         */
        fun getValue(): String = when(this){
            MORE -> "その他"
            BIO -> "バイオ"
            BOOK_MASTER -> "電子書籍(一覧)"
            BOOK_DETAIL -> "電子書籍(詳細)"
            BOOK_READER -> "電子書籍(Reader)"
            CONTACT -> "連絡先"
            COUPON_MASTER -> "クーポン(一覧)"
            COUPON_DETAIL -> "クーポン(詳細)"
            CUSTOM -> "ウェブビュー"
            HOME -> "ホーム"
            LEGAL_MASTER -> "著作権(一覧)"
            LEGAL_DETAIL -> "著作権(詳細)"
            MUSIC -> "ミュージック"
            PHOTO_MASTER -> "フォト(一覧)"
            PHOTO_DETAIL -> "フォト(詳細)"
            PHOTO_ALBUM -> "フォト(Album)"
            PR_MASTER -> "ニュース(一覧)"
            PR_DETAIL -> "ニュース(詳細)"
            PRODUCT_MASTER -> "カタログ(一覧)"
            PRODUCT_DETAIL -> "カタログ(詳細)"
            SHOP_MASTER -> "ショップ(一覧)"
            SHOP_DETAIL -> "ショップ(詳細)"
            VIDEO -> "ビデオ"
            NOTIFICATION -> "通知"
            MY_PAGE -> "ポイントカード"
            SCROLL_MENU -> "スクロールメニュー"
            FAVORITE -> "お気に入り"
            FORM -> "フォーム"
            LOGIN -> "ログイン"
            CAROUSEL -> "カルーセル"
            STAMP_CARD -> "スタンプカード"
            CODE_READER -> "コードリーダー"
            INTRO -> "イントロ"
            PUSH -> "プッシュ通知"
            HISTORY -> "履歴"
            GEOFENCE -> "ジオプッシュ"
            BEACON -> "Beacon"
        }
    }

    /**
     * Its getValue results become the action argument of sendEvent; OPEN and NOTIFY are shared by
     * the push, geofence and beacon senders, each time paired with a different category.
     */
    enum class YLAnalyticsAction {
        NOTIFY,
        OPEN,
        DETAIL,
        CLOSE,
        HISTORY_OPEN,
        HISTORY_DETAIL,
        ADD_FAVORITE,
        COMPLETE,
        PRIZE_DISPLAY,
        PRIZE_DETAIL,
        READ_SUCCESS,
        ACTION_BUTTON_USE;

        /**
         * Only ACTION_BUTTON_USE reads context, looking up a string resource so its text follows
         * the app's resources. Every other constant ignores the parameter, so callers may leave it
         * out for them.
         */
        fun getValue(context: Context? = null): String {
            return when (this) {
                NOTIFY -> "通知"
                OPEN -> "通知開封"
                DETAIL -> "通知詳細"
                CLOSE -> "通知閉じる"
                HISTORY_OPEN -> "履歴開封"
                HISTORY_DETAIL -> "履歴詳細"
                ADD_FAVORITE -> "お気に入り追加"
                COMPLETE -> "完了"
                PRIZE_DISPLAY -> "特典表示"
                PRIZE_DETAIL -> "特典詳細"
                READ_SUCCESS -> "読み取り成功"
                // With a null context this yields an empty action instead of failing, so callers
                // that need the text must pass a context, as sendEventForCouponDetailUse does.
                ACTION_BUTTON_USE -> context?.getString(R.string.analytics_action_button_use) ?: ""
            }
        }
    }

    /**
     * Supplies the category argument of events. Several constants share names with
     * YLAnalyticsScreen, but the two enums are separate and their strings can differ, as they do
     * for BEACON and HISTORY.
     */
    enum class YLAnalyticsCategory {
        PUSH,
        GEOFENCE,
        BEACON,
        HISTORY,
        STAMP,
        CODE_READER,
        COUPON;

        /**
         * Exhaustive when, as in the other enums, so each new constant needs its own branch.
         */
        fun getValue(): String {
            return when (this) {
                PUSH -> "プッシュ通知"
                GEOFENCE -> "ジオプッシュ"
                BEACON -> "iBeacon"
                HISTORY -> "通知履歴"
                STAMP -> "スタンプ"
                CODE_READER -> "コードリーダー"
                COUPON -> "Coupon"
            }
        }
    }

    /**
     * Compile-time constants on the object, which Java sees as static final fields of YLAnalytics.
     */
    const val SCROLL_MENU = "SCROLL_MENU"
    const val NAVIGATION_TITLE = "NAVIGATION_TITLE"

    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTracking(activity: Activity, screen: YLAnalyticsScreen, title: String?, id: String? = null) {
        // The screen name is the title unless it is null or empty, then the id, then an empty
        // string. For example, title "" with id "42" gives "42". A title of " " is kept, because a
        // blank string is not empty.
        YLGoogleAnalytics.sendGAScreenTracking(activity, screen, (if (title.isNullOrEmpty()) id else title) ?: "")
    }

    /**
     * Passes its context straight to YLGoogleAnalytics.sendGAEvent. Kotlin chooses it for callers
     * holding a plain Context, such as the coupon, stamp-card prize-detail and beacon senders
     * below.
     */
    @JvmStatic
    @JvmOverloads
    fun sendEvent(context: Context, screen: YLAnalyticsScreen, category: String, action: String, label: String? = null, value: Long? = null) {
        YLGoogleAnalytics.sendGAEvent(context, screen, category, action, label, value)
    }

    /**
     * Kotlin picks this overload for an Activity argument because Activity is more specific than
     * Context. It forwards the activity's Application, so YLGoogleAnalytics receives the
     * application rather than the activity.
     */
    @JvmStatic
    @JvmOverloads
    fun sendEvent(activity: Activity, screen: YLAnalyticsScreen, category: String, action: String, label: String? = null, value: Long? = null) {
        // activity.application has the static type Application, so this call resolves to the
        // Application overload below, not back to this one or to the Context one.
        sendEvent(activity.application, screen, category, action, label, value)
    }

    /**
     * Same forwarding as the Context overload, but typed to Application so that the Activity
     * overload can route into it. The push and geofence notify senders also call it directly.
     */
    @JvmStatic
    @JvmOverloads
    fun sendEvent(application: Application, screen: YLAnalyticsScreen, category: String, action: String, label: String? = null, value: Long? = null) {
        YLGoogleAnalytics.sendGAEvent(application, screen, category, action, label, value)
    }

    /**
     * Told apart from the label overloads by the Date in fifth position, so callers pass the date
     * before the label.
     */
    @JvmStatic
    @JvmOverloads
    fun sendEvent(activity: Activity, screen: YLAnalyticsScreen, category: String, action: String, date: Date, label: String? = null, value: Long? = null) {
        // The label becomes the slash-separated date from YLISO8601Date, a space, then the label;
        // a null label leaves a trailing space. Because the rebuilt label is a String, this call
        // resolves to the Activity overload above and from there to the Application one.
        sendEvent(
                activity,
                screen,
                category,
                action,
                YLISO8601Date.getDateStringSeparateSlash(date) + " " + (label ?: ""),
                value)
    }

    // ----------------------------------------------------------------------
    // BIO
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForBio(activity: Activity, title: String?, id: String? = null) {
        // Like the other sendScreenTrackingFor wrappers, this only fixes the screen constant; the
        // title-then-id fallback happens in sendScreenTracking.
        sendScreenTracking(activity, YLAnalyticsScreen.BIO, title, id)
    }

    // ----------------------------------------------------------------------
    // 電子書籍
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForBookMaster(activity: Activity, title: String?, id: String? = null) {
        // The book list, detail and reader wrappers differ only in the screen constant they pass.
        sendScreenTracking(activity, YLAnalyticsScreen.BOOK_MASTER, title, id)
    }

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForBookDetail(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.BOOK_DETAIL, title, id)
    }

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForBookReader(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.BOOK_READER, title, id)
    }

    /**
     * The event wrappers that take category and action from the caller replace a null with an
     * empty string, because sendEvent needs non-null values. The label passes through unchanged,
     * null included.
     */
    @JvmStatic
    fun sendEventForBookDetailRead(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.BOOK_DETAIL, category ?: "", action ?: "", label)
    }

    @JvmStatic
    fun sendEventForBookDetailPurchase(activity: Activity, category: String?, action: String?, label: String?) {
        // Makes the same call as sendEventForBookDetailRead; only the category and action the
        // caller supplies tell the two events apart.
        sendEvent(activity, YLAnalyticsScreen.BOOK_DETAIL, category ?: "", action ?: "", label)
    }

    @JvmStatic
    fun sendEventForBookReaderShare(activity: Activity, category: String?, action: String?) {
        // No label argument here, so sendEvent's default null label is used.
        sendEvent(activity, YLAnalyticsScreen.BOOK_READER, category ?: "", action ?: "")
    }

    @JvmStatic
    fun sendEventForBookReaderPurchase(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.BOOK_READER, category ?: "", action ?: "", label)
    }

    // ----------------------------------------------------------------------
    // COUPON
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForCouponMaster(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.COUPON_MASTER, title, id)
    }

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForCouponDetail(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.COUPON_DETAIL, title, id)
    }

    /**
     * Category and action are fixed here, with the action text read from a string resource through
     * the activity. The event goes through the Activity overload of sendEvent, so
     * YLGoogleAnalytics receives the application.
     */
    @JvmStatic
    fun sendEventForCouponDetailUse(activity: Activity, label: String?) {
        sendEvent(
                activity, YLAnalyticsScreen.COUPON_DETAIL, YLAnalyticsCategory.COUPON.getValue(),
                YLAnalyticsAction.ACTION_BUTTON_USE.getValue(activity), label)
    }

    /**
     * Sends the same event as the Activity version, but through the Context overload of sendEvent,
     * which passes this context on unchanged. An Activity argument binds to the Activity version
     * instead, since that type is more specific.
     */
    @JvmStatic
    fun sendEventForCouponDetailUse(context: Context, label: String?) {
        sendEvent(
                context, YLAnalyticsScreen.COUPON_DETAIL, YLAnalyticsCategory.COUPON.getValue(),
                YLAnalyticsAction.ACTION_BUTTON_USE.getValue(context), label)
    }

    /**
     * Shares the name, but this four-argument form takes category and action from the caller
     * instead of the fixed coupon values.
     */
    @JvmStatic
    fun sendEventForCouponDetailUse(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.COUPON_DETAIL, category ?: "", action ?: "", label)
    }

    @JvmStatic
    fun sendEventForCouponMasterFavorite(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.COUPON_MASTER, category ?: "", action ?: "", label)
    }

    @JvmStatic
    fun sendEventForCouponDetailFavorite(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.COUPON_DETAIL, category ?: "", action ?: "", label)
    }

    // ----------------------------------------------------------------------
    // CUSTOM Webview
    // ----------------------------------------------------------------------

    // An empty or null title falls back to id, then to contentName.
    @JvmStatic
    fun sendScreenTrackingForCustom1(activity: Activity, title: String?, id: String? = null, contentName: String?, url: String?) {
        // If title, id and contentName are all empty or null, the name starts with "". A null
        // url is concatenated as the text "null". For example, title
        // "", id "7", url "u" gives "7 ＞ u".
        sendScreenTracking(
                activity,
                YLAnalyticsScreen.CUSTOM,
                ((if (title.isNullOrEmpty()) (if (id.isNullOrEmpty()) contentName else id) else title) ?: "") + " ＞ " + url)
    }
    @JvmStatic
    fun sendScreenTrackingForCustom1(activity: Activity, title: String?, contentName: String?, url: String?) {
        sendScreenTrackingForCustom1(activity, title, null, contentName, url)
    }

    /**
     * Unlike Custom1 there is no title fallback: the name is the fixed prefix joined with the url,
     * and a null url becomes the text "null".
     */
    @JvmStatic
    fun sendScreenTrackingForCustom2(activity: Activity, url: String?) {
        sendScreenTracking(
                activity,
                YLAnalyticsScreen.CUSTOM,
                "ウェブビュー ＞ " + url)
    }

    // ----------------------------------------------------------------------
    // HOME
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForHome(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.HOME, title, id)
    }

    // ----------------------------------------------------------------------
    // Legal
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForLegalMaster(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.LEGAL_MASTER, title, id)
    }

    // ----------------------------------------------------------------------
    // MUSIC
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForMusicDetail(activity: Activity, title: String?, id: String? = null) {
        // The screen and the purchase event below share the single MUSIC constant.
        sendScreenTracking(activity, YLAnalyticsScreen.MUSIC, title, id)
    }

    @JvmStatic
    fun sendEventForMusicDetailPurchase(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.MUSIC, category ?: "", action ?: "", label)
    }

    // ----------------------------------------------------------------------
    // Photo
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForPhotoMaster(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.PHOTO_MASTER, title, id)
    }

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForPhotoDetail(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.PHOTO_DETAIL, title, id)
    }

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForPhotoAlbum(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.PHOTO_ALBUM, title, id)
    }

    /**
     * Sends no label, so sendEvent's default null is used.
     */
    @JvmStatic
    fun sendEventForPhotoDetailToolbar(activity: Activity, category: String?, action: String?) {
        sendEvent(activity, YLAnalyticsScreen.PHOTO_DETAIL, category ?: "", action ?: "")
    }

    // ----------------------------------------------------------------------
    // PRMaster
    // ----------------------------------------------------------------------

    @JvmStatic
    fun sendScreenTrackingForPRMasterWithContentName(
            activity: Activity, contentName: String?, id: String? = null, title: String?) {
        // The fallback here starts with contentName, then id, then "". The title is wrapped in
        // full-width parentheses followed by a fixed suffix. For example, contentName "" with id
        // "9" and title "Top" gives "9（Topタブ）", and a null title gives "9（タブ）".
        sendScreenTracking(
                activity,
                YLAnalyticsScreen.PR_MASTER,
                ((if (contentName.isNullOrEmpty()) id else contentName) ?: "") + "（" + (title ?: "") + "タブ）")
    }

    @JvmStatic
    fun sendScreenTrackingForPRMasterWithContentName(
            activity: Activity, contentName: String?, title: String?) {
        // Passes a null id, so a null or empty contentName leaves the part before the parenthesis
        // empty.
        sendScreenTrackingForPRMasterWithContentName(activity, contentName, null, title)
    }

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForPRMaster(activity: Activity, title: String?, id: String? = null) {
        // This plain variant uses the ordinary title-then-id name, without the parenthesised part.
        sendScreenTracking(activity, YLAnalyticsScreen.PR_MASTER, title, id)
    }

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForPRDetail(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.PR_DETAIL, title, id)
    }

    // ----------------------------------------------------------------------
    // PRODUCT
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForProductMaster(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.PRODUCT_MASTER, title, id)
    }

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForProductDetail(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.PRODUCT_DETAIL, title, id)
    }

    /**
     * Sends no label; the call, inquire and button variants below pass the caller's label through
     * instead.
     */
    @JvmStatic
    fun sendEventForProductDetailAction(activity: Activity, category: String?, action: String?) {
        sendEvent(activity, YLAnalyticsScreen.PRODUCT_DETAIL, category ?: "", action ?: "")
    }

    @JvmStatic
    fun sendEventForProductDetailCall(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.PRODUCT_DETAIL, category ?: "", action ?: "", label)
    }

    @JvmStatic
    fun sendEventForProductDetailInquire(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.PRODUCT_DETAIL, category ?: "", action ?: "", label)
    }

    @JvmStatic
    fun sendEventForProductDetailButton(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.PRODUCT_DETAIL, category ?: "", action ?: "", label)
    }

    // ----------------------------------------------------------------------
    // SHOP
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForShopMaster(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.SHOP_MASTER, title, id)
    }

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForShopDetail(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.SHOP_DETAIL, title, id)
    }

    @JvmStatic
    fun sendEventForShopDetailFavorite(activity: Activity, title: String?, id: String? = null) {
        // The category is the title, or the id when the title is null or empty, plus a fixed
        // suffix. The action is a fixed string and no label is sent. For example, title null with
        // id "5" gives the category "5:お気に入りボタン".
        sendEvent(activity, YLAnalyticsScreen.SHOP_DETAIL, ((if (title.isNullOrEmpty()) id else title) ?: "") + ":お気に入りボタン", "お気に入りに追加")
    }

    @JvmStatic
    fun sendEventForShopDetailButton(activity: Activity, category: String?, action: String?, label: String?) {
        sendEvent(activity, YLAnalyticsScreen.SHOP_DETAIL, category ?: "", action ?: "", label)
    }

    // ----------------------------------------------------------------------
    // VIDEO
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForVideo(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.VIDEO, title, id)
    }

    // ----------------------------------------------------------------------
    // NOTIFICATION
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForNotification(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.NOTIFICATION, title, id)
    }

    @JvmStatic
    fun sendEventForNotificationDetail(activity: Activity, label: String?, date: Date) {
        // Uses the Date overload, so the label sent is the formatted date, a space and the label.
        // Category HISTORY with action HISTORY_DETAIL tells it apart from the open event below,
        // which uses HISTORY_OPEN.
        sendEvent(
                activity,
                YLAnalyticsScreen.NOTIFICATION,
                YLAnalyticsCategory.HISTORY.getValue(),
                YLAnalyticsAction.HISTORY_DETAIL.getValue(),
                date,
                label)
    }

    @JvmStatic
    fun sendEventForNotificationOpen(activity: Activity, label: String?, date: Date) {
        sendEvent(
                activity,
                YLAnalyticsScreen.NOTIFICATION,
                YLAnalyticsCategory.HISTORY.getValue(),
                YLAnalyticsAction.HISTORY_OPEN.getValue(),
                date,
                label)
    }

    // ----------------------------------------------------------------------
    // MORE
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForMore(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.MORE, title, id)
    }

    @JvmStatic
    fun sendScreenTrackingForIntroduction(activity: Activity, url: String) {
        // YLAPIUtil.endpoint supplies the host whose content-API prefix is stripped below.
        val endpoint = YLAPIUtil.endpoint(activity)
        sendScreenTracking(
                activity,
                YLAnalyticsScreen.INTRO,
                "イントロ ＞ " + url.replace("https://${endpoint.host}/api/content", ""))
    }

    // ----------------------------------------------------------------------
    // MY_PAGE
    // ----------------------------------------------------------------------

    @JvmStatic
    fun sendScreenTrackingForPointsCard(activity: Activity, title: String?, id: String? = null) {
        // This overload has a default id but no @JvmOverloads, so Java sees only the
        // three-argument form, and a two-argument Java call reaches the url overload below. In
        // Kotlin, a non-null String second argument also resolves to the url overload, since
        // String is more specific than String?.
        sendScreenTracking(activity, YLAnalyticsScreen.MY_PAGE, title, id)
    }

    @JvmStatic
    fun sendScreenTrackingForPointsCard(activity: Activity, url: String) {
        val endpoint = YLAPIUtil.endpoint(activity)
        // Strips the content-API prefix the same way as sendScreenTrackingForIntroduction, but
        // under a different fixed prefix.
        sendScreenTracking(activity,
                YLAnalyticsScreen.MY_PAGE,
                "ポイントカード ＞ " + url.replace("https://${endpoint.host}/api/content", ""))
    }

    // ----------------------------------------------------------------------
    // ScrollMenu
    // ----------------------------------------------------------------------

    @JvmStatic
    fun sendScreenTrackingForScrollMenu(
            activity: Activity, contentName: String?, contentID: String?, title: String?, id: String? = null) {
        // The name joins two fallbacks with " ＞ ": contentName or else contentID, then title or
        // else id. Each side becomes "" when both its values are null or empty. For example,
        // contentName null, contentID "c1", title "" and id "t2" give "c1 ＞ t2".
        sendScreenTracking(
                activity,
                YLAnalyticsScreen.SCROLL_MENU,
                ((if (contentName.isNullOrEmpty()) contentID else contentName) ?: "") + " ＞ " + ((if (title.isNullOrEmpty()) id else title) ?: ""))
    }

    @JvmStatic
    fun sendScreenTrackingForScrollMenu(
            activity: Activity, contentName: String?, contentID: String?, title: String?) {
        // Supplies a null id so that callers without one can use four arguments from Java as well
        // as Kotlin.
        sendScreenTrackingForScrollMenu(activity, contentName, contentID, title, null)
    }

    // ----------------------------------------------------------------------
    // StampCard
    // ----------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun sendScreenTrackingForStampCard(activity: Activity, title: String?, id: String? = null) {
        sendScreenTracking(activity, YLAnalyticsScreen.STAMP_CARD, title, id)
    }

    @JvmStatic
    fun sendEventStampCardComplete(activity: Activity, event: YLAnalyticsEvent?) {
        // The label is the event's screenName followed by a fixed suffix; a null event or
        // screenName leaves only the suffix.
        sendEvent(
                activity,
                YLAnalyticsScreen.STAMP_CARD,
                YLAnalyticsCategory.STAMP.getValue(),
                YLAnalyticsAction.COMPLETE.getValue(),
                (event?.screenName ?: "") + "完了")
    }

    @JvmStatic
    fun sendEventStampCardPrizeDisplay(activity: Activity, event: YLAnalyticsEvent?) {
        // The event's label goes in front of a fixed suffix, with "?" used when the event or its
        // label is null. For example, label "3" gives "3個目の特典表示".
        sendEvent(
                activity,
                YLAnalyticsScreen.STAMP_CARD,
                YLAnalyticsCategory.STAMP.getValue(),
                YLAnalyticsAction.PRIZE_DISPLAY.getValue(),
                (event?.label ?: "?") + "個目の特典表示")
    }

    @JvmStatic
    fun sendEventStampCardPrizeDetail(context: Context, event: YLAnalyticsEvent?) {
        // Takes a Context, so it routes through the Context overload of sendEvent and hands that
        // context on as it is, unlike the Activity-based stamp senders above.
        sendEvent(
                context,
                YLAnalyticsScreen.STAMP_CARD,
                YLAnalyticsCategory.STAMP.getValue(),
                YLAnalyticsAction.PRIZE_DETAIL.getValue(),
                (event?.label ?: "?") + "個目の特典詳細")
    }

    // ----------------------------------------------------------------------
    // Push
    // ----------------------------------------------------------------------

    @JvmStatic
    fun sendEventPushOpen(activity: Activity, label: String?, date: Date) {
        // The open, close and detail events carry a Date, so they use the Date overload and put
        // the formatted date in front of the label.
        sendEvent(
                activity,
                YLAnalyticsScreen.PUSH,
                YLAnalyticsCategory.PUSH.getValue(),
                YLAnalyticsAction.OPEN.getValue(),
                date,
                label)
    }

    @JvmStatic
    fun sendEventPushNotify(application: Application, label: String?) {
        // The notify event takes an Application and calls the Application overload directly, with
        // no date and the label unchanged.
        sendEvent(
                application,
                YLAnalyticsScreen.PUSH,
                YLAnalyticsCategory.PUSH.getValue(),
                YLAnalyticsAction.NOTIFY.getValue(),
                label)
    }

    @JvmStatic
    fun sendEventPushClose(activity: Activity, label: String?, date: Date) {
        sendEvent(
                activity,
                YLAnalyticsScreen.PUSH,
                YLAnalyticsCategory.PUSH.getValue(),
                YLAnalyticsAction.CLOSE.getValue(),
                date,
                label)
    }

    @JvmStatic
    fun sendEventPushDetail(activity: Activity, label: String?, date: Date) {
        sendEvent(
                activity,
                YLAnalyticsScreen.PUSH,
                YLAnalyticsCategory.PUSH.getValue(),
                YLAnalyticsAction.DETAIL.getValue(),
                date,
                label)
    }

    // ----------------------------------------------------------------------
    // Geopush
    // ----------------------------------------------------------------------

    @JvmStatic
    fun sendEventGeoPushOpen(activity: Activity, label: String?, date: Date) {
        // Same pattern as the push senders, under the GEOFENCE screen and category: open is
        // date-prefixed, notify is not.
        sendEvent(
                activity,
                YLAnalyticsScreen.GEOFENCE,
                YLAnalyticsCategory.GEOFENCE.getValue(),
                YLAnalyticsAction.OPEN.getValue(),
                date,
                label)
    }

    @JvmStatic
    fun sendEventGeoPushNotify(application: Application, label: String?) {
        sendEvent(
                application,
                YLAnalyticsScreen.GEOFENCE,
                YLAnalyticsCategory.GEOFENCE.getValue(),
                YLAnalyticsAction.NOTIFY.getValue(),
                label)
    }

    // ----------------------------------------------------------------------
    // Beacon
    // ----------------------------------------------------------------------

    @JvmStatic
    fun sendEventBeaconOpen(activity: Activity, label: String?, date: Date) {
        // The Activity form sends the OPEN action with a date-prefixed label.
        sendEvent(
                activity,
                YLAnalyticsScreen.BEACON,
                YLAnalyticsCategory.BEACON.getValue(),
                YLAnalyticsAction.OPEN.getValue(),
                date,
                label)
    }

    @JvmStatic
    fun sendEventBeaconOpen(context: Context, label: String?) {
        // The Context form sends the NOTIFY action with the label unchanged, so the two overloads
        // of this name record different actions.
        sendEvent(
                context,
                YLAnalyticsScreen.BEACON,
                YLAnalyticsCategory.BEACON.getValue(),
                YLAnalyticsAction.NOTIFY.getValue(),
                label)
    }

    @JvmStatic
    fun sendEventBeaconEnter(context: Context, title: String, identifier: String, date: String) {
        // Enter and exit differ only in the flag they pass to sendEventBeacon.
        sendEventBeacon(context, title, identifier, true, date)
    }

    @JvmStatic
    fun sendEventBeaconExit(context: Context, title: String, identifier: String, date: String) {
        sendEventBeacon(context, title, identifier, false, date)
    }

    /**
     * Packs title, identifier and direction into the action string. For example, title "Lobby",
     * identifier "b1" and enter give "Lobby:b1:ENTER". The date string fills the label slot of the
     * Context overload of sendEvent, since it is the fifth argument there, and no date formatting
     * is applied.
     */
    private fun sendEventBeacon(context: Context, title: String, identifier: String, isEnter: Boolean, date: String) {
        sendEvent(
                context,
                YLAnalyticsScreen.BEACON,
                YLAnalyticsCategory.BEACON.getValue(),
                "$title:$identifier:${if (isEnter) "ENTER" else "EXIT"}",
                date)
    }

    // ---------------------------------------------------------------------

    //region DataClass

    class YLAnalyticsEvent {

        companion object {
            @Transient
            const val API_LOG = "https://log.service.example/v1/event"
            @Transient
            const val KEY_SCREEN_NAME = "screen-name"
            @Transient
            const val KEY_CATEGORY = "category"
            @Transient
            const val KEY_ACTION = "action"
            @Transient
            const val KEY_LABEL = "label"
            @Transient
            const val KEY_VALUE = "value"
        }

        /**
         * All five fields are mutable and start as null; logURL leaves out any that are still
         * null.
         */
        @SerializedName("screen-name")
        var screenName: String? = null
        @SerializedName("category")
        var category: String? = null
        @SerializedName("action")
        var action: String? = null
        @SerializedName("label")
        var label: String? = null
        @SerializedName("value")
        var value: String? = null

        /**
         * Builds a GET URL for the log endpoint from the five fields in a fixed order
         * (screen-name, category, action, label, value), skipping null ones. Values are
         * URL-encoded as UTF-8. With screenName "A" and label "2" only, the result is the endpoint plus
         * "?screen-name=A&label=2". An empty string is not null, so label "" still adds "&label=".
         */
        fun logURL() : String? {

            // Each field that is present appends an ampersand and key=value. URLEncoder uses form
            // encoding, so a space in a value becomes "+".
            val queryBuffer = StringBuffer()
            screenName?.let {queryBuffer.append("&$KEY_SCREEN_NAME=${URLEncoder.encode(it, "UTF-8")}")}
            category?.let {queryBuffer.append("&$KEY_CATEGORY=${URLEncoder.encode(it, "UTF-8")}")}
            action?.let {queryBuffer.append("&$KEY_ACTION=${URLEncoder.encode(it, "UTF-8")}")}
            label?.let {queryBuffer.append("&$KEY_LABEL=${URLEncoder.encode(it, "UTF-8")}")}
            value?.let {queryBuffer.append("&$KEY_VALUE=${URLEncoder.encode(it, "UTF-8")}")}

            // Only the first ampersand is removed, whichever field produced it, and the separators
            // after it stay.
            val params = queryBuffer.toString().removePrefix("&")

            // The query is empty only when all five fields are null, and then no URL is returned
            // at all.
            if (params.isEmpty()) {
                return null
            } else {
                return "$API_LOG?$params"
            }
        }
    }

    //endregion

    // ----------------------------------------------------------------------
    // Code Reader
    // ----------------------------------------------------------------------

    @JvmStatic
    fun sendScreenTrackingForCodeReader(activity: Activity, title: String?) {
        // Passes no id, so a null or empty title gives an empty screen name.
        sendScreenTracking(activity, YLAnalyticsScreen.CODE_READER, title)
    }

    @JvmStatic
    fun sendEventForCodeReaderRead(activity: Activity, label: String?) {
        // Category and action are fixed and only the label varies. The event goes through the
        // Activity overload, so YLGoogleAnalytics receives the application.
        sendEvent(
                activity,
                YLAnalyticsScreen.CODE_READER,
                YLAnalyticsCategory.CODE_READER.getValue(),
                YLAnalyticsAction.READ_SUCCESS.getValue(),
                label)
    }

    // ----------------------------------------------------------------------

}
