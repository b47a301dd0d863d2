/*
 * Screen activity that adds window features, a banner ad, the sound ball music control and
 * notification dialogs, and forwards back presses and permission results to fragments. Two local
 * broadcast receivers drive it: notificationReceiver, registered from onStart to onStop, shows a
 * dialog for each INTENT_FILTER_NOTIFICATION broadcast, while soundBallControlReceiver, registered
 * only while the window has focus, mirrors player state onto soundBall. setupAd runs on every
 * onResume and creates, reloads or removes the AdView from the ad unit id and the hide_ad
 * preference, and adView is paused, resumed and destroyed with the lifecycle. Subclasses such as
 * YLFragmentBaseActivity set navigationBar, which the title setters use.
 */
package li.yapp.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.YLNotificationDialogFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLActionBar;
import li.yapp.sdk.view.YLSoundBall;
import li.yapp.sdk.view.YLSupportFragmentActivity;

public class YLFragmentActivity extends YLSupportFragmentActivity {
	private static final String logTag = YLFragmentActivity.class.getSimpleName();

	public static final String INTENT_FILTER_NOTIFICATION = "INTENT_FILTER_NOTIFICATION";

	public YLActionBar navigationBar;
	/**
	 * Reset to false in onCreate and passed to initSoundBall when the ball is first created.
	 */
	protected boolean hasTabBar;

	// SoundBallを使用する場合にセットする
	public YLSoundBall soundBall;

	// SoundBall用ブロードキャストレシーバー
	private BroadcastReceiver soundBallControlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "next" and "prev" are shown as "play" on the ball; other control types pass through
			// unchanged.
			String controlType = intent.getStringExtra("controlType");
			if (controlType.equals("next") || controlType.equals("prev"))
				controlType = "play";
			if (soundBall != null)
				soundBall.selectControlButton(controlType);
		}
	};

	private String navigationTitle;
	private AdView adView;

	// Notification用ブロードキャストレシーバー
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showNotificationDialog(intent);
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		hasTabBar = false;

		// タイトルバーを非表示にする
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// コンテンツ遷移を有効にする
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Window features must be requested before content is set, so subclasses call
			// super.onCreate before setContentView, as YLFragmentBaseActivity does.
			this.requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		}
	}

	@Override
	protected void onStart() {
		YLApplication app = (YLApplication)getApplication();
		super.onStart();

		// 音楽が使用されていなければSoundBallを非表示にする
		if (app.hasMusic == false) {
			// Layouts without a soundBallArea view are left as they are.
			View soundBallArea = this.findViewById(R.id.soundBallArea);

			if (soundBallArea != null)
				soundBallArea.setVisibility(View.GONE);
		}

		// Notification機能の登録
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
				new IntentFilter(INTENT_FILTER_NOTIFICATION));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with the registration in onStart, so notification dialogs are shown only while
		// the activity is started.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
	}

	@Override
	protected void onPause() {
		if(adView != null) {
			adView.pause();
		}
		// Before Lollipop the WebView cookie store is synced through CookieSyncManager, which has
		// to be stopped and started with the activity; later versions skip it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			CookieSyncManager.getInstance().stopSync();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adView != null) {
			adView.resume();
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			CookieSyncManager.getInstance().startSync();
		}
		// Runs on every resume, so a change to hide_ad takes effect the next time the screen comes
		// to the front.
		setupAd();
	}

	@Override
	protected void onDestroy() {
		if(adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * backpress時にトップのMainActivityだったら stack をpopする
	 */
	@Override
	public void onBackPressed() {
		// MainActivity のときのみ
		if (this instanceof YLMainActivity) {
			// Back is consumed only when the content fragment popped an entry from its child back
			// stack; otherwise the default handling runs.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
			// 子Fragmentのバックスタックをpopする
			if (fragment instanceof YLFragmentInFragment && ((YLFragmentInFragment) fragment).popFirstBackStack()) {
				// pop中なので何もしない
				return;
			}
		}

		super.onBackPressed();
	}


	/**
	 * フォーカスに応じてSoundBall用レシーバーを登録・解除し、SoundBallを描画する
	 * @param hasFocus ウィンドウがフォーカスを得たかどうか
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			// Only the activity whose window has focus receives sound ball control broadcasts; the
			// receiver comes back on the next focus gain.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(soundBallControlReceiver);
			return;
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(soundBallControlReceiver,
				new IntentFilter("YLSoundballControlChangedNotification"));
		// sound ball 描画をする
		YLApplication app = (YLApplication)getApplication();
		if (app.hasMusic) {
			YLMusicPlayer musicPlayer = app.getMusicPlayer();
			if (musicPlayer != null) {
				// The ball is created once per activity and reused; when initSoundBall returns
				// null nothing else is set up and the next focus gain tries again.
				if (soundBall == null) {
					// 画面生成
					soundBall = musicPlayer.initSoundBall(this, hasTabBar);
					// 初期化失敗している
					if (soundBall == null)
						return;
				}
				// ボールのプログレスバーをセットする
				musicPlayer.initSoundBallProgress(this);
				// Runs on every focus gain, so the player drives the ball of the screen now in
				// front.
				musicPlayer.setCurrentSoundBall(soundBall, this);
			}
		}
	}

	/**
	 * ナビゲーションバーのタイトルを設定する
	 */
	public void setNavigationTitle(String title) {
		// The title is kept even while navigationBar is null, so getNavigationTitle still returns
		// it; the bar is updated only if it exists at call time.
		navigationTitle = title;
		if(navigationBar != null)
			navigationBar.setTitle(title);
	}

	/**
	 * ナビゲーションバーのタイトルを返す
	 */
	public String getNavigationTitle() {
		return navigationTitle;
	}

	/**
	 * ナビゲーションバーのタイトルを非表示にする(IDを表示している時に使用する)
	 */
	public void setNavigationTitleInvisible() {
		if(navigationBar != null)
			navigationBar.setTitleVisibility(View.INVISIBLE);
	}

	/**
	 * AdView表示処理
	 */
	public void setupAd() {
		String adUnitId = getString(R.string.ad_unit_id);
		// With no ad unit id nothing is created, and an existing banner is not removed either.
		if(adUnitId == null || adUnitId.isEmpty()){
			// 表示しない
			return;
		}
		// 広告IDが見つかった場合は表示する
		RelativeLayout ad_container = (RelativeLayout)findViewById(R.id.ad_container);

		// Screens without an ad_container view get no ad.
		if(ad_container != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean hideAd = prefs.getBoolean("hide_ad", false);
			if(!hideAd) {
				// One AdView per activity is created and reused; each call hides it, sets a new
				// listener and loads a fresh ad, and it turns visible only in onAdLoaded, so a
				// failed load leaves it hidden.
				if(adView == null) {
					adView = new AdView(this);
					adView.setAdUnitId(adUnitId);
					adView.setAdSize(AdSize.BANNER);
					ad_container.addView(adView);
				}
				adView.setVisibility(View.GONE);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						adView.setVisibility(View.VISIBLE);
					}
				});
				AdRequest.Builder builder = new AdRequest.Builder();
				YLApplication app = (YLApplication)getApplication();
				// In preview mode the request lists test devices: one fixed id plus each id in the
				// ad_test_devices array.
				if(app.isPreview()) {
					builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
					for(String device_id: getResources().getStringArray(R.array.ad_test_devices)){
						builder.addTestDevice(device_id);
					}
				}
				adView.loadAd(builder.build());
			}else{
				// Turning hide_ad on removes and destroys the banner; the null field lets a later
				// call build a new one once the preference is off again.
				if(adView != null) {
					ad_container.removeAllViews();
					adView.destroy();
					adView = null;
				}
			}
		}
	}

	/**
	 * Notificationダイアログを表示する
	 */
	public void showNotificationDialog(Intent intent) {
		// An "Entry" extra carries the whole entry as JSON and is shown at once; otherwise only
		// "entry_id" is given and YLNotifier looks the entry up, posting it with
		// notifyMessageWithEntry rather than showing a dialog here.
		if (intent.hasExtra("Entry")){
			String gsonStr = intent.getStringExtra("Entry");
			final YLNotifyNotificationJSON.Entry entry = YLGsonUtil.gson().fromJson(gsonStr, YLNotifyNotificationJSON.Entry.class);

			YLNotificationDialogFragment notifiDialog = YLNotificationDialogFragment.newInstance(entry);
			FragmentManager manager = getSupportFragmentManager();
			Fragment prev = manager.findFragmentByTag(NOTIFICATOIN_DIALOG_FRAGMENT_TAG);
			// The older dialog is removed first so that only the newest notification is shown
			// under the tag.
			if (null != prev) {
				// 既にダイアログが表示されている場合は、ダイアログを一度閉じる
				manager.beginTransaction().remove(prev).commit();
			}
			notifiDialog.show(manager, NOTIFICATOIN_DIALOG_FRAGMENT_TAG);

			// Only the first category whose scheme ends with "/ns/notification?type" picks the
			// analytics event: term "geofence" sends a geo push open event, and a term other than
			// ibeacon, geofence or push sends none.
			for (YLCategory category : entry.category) {
				if (category._scheme.endsWith("/ns/notification?type")) {
					String type = category._term;
					if (type.equals("ibeacon")) {
						YLAnalytics.sendEventBeaconOpen(this, entry.summary, entry.updated);
					} else if (type.equals("geofence")) {
						YLAnalytics.sendEventGeoPushOpen(this, entry.summary, entry.updated);
					} else if (type.equals("push")) {
						YLAnalytics.sendEventPushOpen(this, entry.summary, entry.updated);
					}
					break;
				}
			}
		} else {
			String msgId = intent.getStringExtra("entry_id");
			final YLNotifier notifier = YLNotifier.getInstance(this);
			notifier.findFromCacheOrRequest(getRequestCacheObservable(), msgId,
				new YLNotifier.OnRetrieveNotificationEntryListener() {
					@Override
					public void onRetrieve(YLNotifyNotificationJSON.Entry entry) {
						if (null != entry) {
							notifier.notifyMessageWithEntry(entry, 7, false);
						}
					}
				});
		}
	}

	public static final String FRAGMENT_MANAGER_SKIPPING_BACK_STACK = "FRAGMENT_MANAGER_SKIPPING_BACK_STACK";
	public static final String FRAGMENT_MANAGER_SKIPPING_BACK_STACK_LAST_FRAGMENT = "FRAGMENT_MANAGER_SKIPPING_BACK_STACK_LAST_FRAGMENT";
	public static final int FLAG_RESULT_PREFERENCE = 1;
	public static final int FLAG_RESULT_BARCODE = 2;
	public static final int FLAG_RESULT_FILECHOOSER = 3;
	public static final String NOTIFICATOIN_DIALOG_FRAGMENT_TAG = "NotificationDialogFragment";

	/**
	 * A permission asked for by the activity (YLRuntimePermission, a request code under 0x10000)
	 * is answered to the screens' fragments too, as a fragment's own request is.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A code such as 2 has no upper bits set and is sent to every added fragment; a
		// fragment-started code such as 0x10002 fails this test and is left to the superclass.
		if ((requestCode & 0xffff0000) == 0) {
			dispatchPermissionsResult(getSupportFragmentManager().getFragments(), requestCode, permissions, grantResults);
		}
	}

	/**
	 * Walks the fragment tree depth first, each parent before its children; null entries and
	 * fragments not added are skipped together with their children.
	 */
	private static void dispatchPermissionsResult(java.util.List<Fragment> fragments, int requestCode, String[] permissions, int[] grantResults) {
		for (Fragment fragment : fragments) {
			if (fragment != null && fragment.isAdded()) {
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				dispatchPermissionsResult(fragment.getChildFragmentManager().getFragments(), requestCode, permissions, grantResults);
			}
		}
	}
}
