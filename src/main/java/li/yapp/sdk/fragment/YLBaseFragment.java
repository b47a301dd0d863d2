/*
 * Base fragment for the app's screens that handles their setup, request handling and event wiring.
 * onCreate parses the "entry" and "link" JSON arguments and injects the HTTP client and request
 * cache. onResume registers the EventBus subscription and music-mode receiver and then either runs
 * an action deferred from onActivityResult or attaches the sound ball. onPause unregisters both
 * and disposes the current request. Subclasses override reloadData, which a YLReloadFragmentEvent
 * triggers, and start work through setRequestObservable, which keeps at most one live request.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.YLMainActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.event.YLReloadFragmentEvent;
import li.yapp.sdk.interfaces.YLProgressDialogInterface;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLUri;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLSoundBall;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class YLBaseFragment extends Fragment implements YLProgressDialogInterface {
	private static final String TAG = YLFragment.class.getSimpleName();
    protected static final String EXTRA_SHOW_UPDATE_MESSAGE = "showUpdateMessage";

    /**
     * Holds work chosen in onActivityResult until the next onResume; tryHandlePendingAction
     * ignores the boolean returned by run.
     */
    private interface ActionFromOnActivityResult {
        boolean run();
    }

    @Inject
    OkHttpClient okHttpClient;

    @Inject
    RequestCacheObservable requestCacheObservable;

    public boolean isMusicFragment;

    /**
     * Set only by setRequestObservable(RequestObservable2); while true, showProgressDialog does
     * nothing because cached content is already on screen.
     */
    private boolean hasCache = false;
    private ActionFromOnActivityResult pendingAction = null;

	protected Bundle args;
	protected YLTabbarJSON.Entry tabbarEntry;
	protected YLLink tabbarLink;

	Disposable requestDisposable;

    /**
     * Does nothing when cached data exists, and shows the dialog only when the host is a
     * YLSupportFragmentActivity.
     */
    public void showProgressDialog() {
        if (hasCache) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof YLSupportFragmentActivity) {
            ((YLSupportFragmentActivity) activity).showProgressDialog(getChildFragmentManager());
        }
    }

    public void hideProgressDialog() {
        FragmentActivity activity = getActivity();
        if (activity instanceof YLSupportFragmentActivity) {
            ((YLSupportFragmentActivity) activity).hideProgressDialog();
        }
    }

    @Override
    public Observable<Response> callRequestCache(Request.Builder request) {
        // Depends on the injection in onCreate, because requestCacheObservable is null before it
        // runs.
        return requestCacheObservable.create(getActivity(), request);
    }

    public RequestCacheObservable getRequestCacheObservable() {
        return requestCacheObservable;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional: with no Bundle, or without a key, tabbarEntry and tabbarLink
		// stay null.
		args = getArguments();
		isMusicFragment = false;
		Gson gson = YLGsonUtil.gson();
		if(args!=null) {
			if(args.containsKey("entry")) {
				tabbarEntry = gson.fromJson(args.getString("entry"), YLTabbarJSON.Entry.class);
			}
			if(args.containsKey("link")) {
				tabbarLink = gson.fromJson(args.getString("link"), YLLink.class);
				// In-app links reach the screen as the API address that the request layer takes.
				YLUri uri = tabbarLink == null || tabbarLink._href == null ? null : new YLUri(getActivity(), tabbarLink._href);
				// The href is replaced only when YLUri yields an HTTP URL; any other link keeps
				// its original href.
				if (uri != null && uri.getHttpUrl() != null) {
					tabbarLink._href = uri.toString();
				}
			}
		}

		// Dagger Injection
        ((YLApplication)getActivity().getApplication()).getApplicationComponent().inject(this);
        ((YLApplication)getActivity().getApplication()).getApplicationComponent().inject(requestCacheObservable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unregistering first keeps the register call from running on a subscriber that is still
		// registered, which EventBus rejects with an exception.
		clearReceiver();
		setupReceiver();
        // When a deferred action ran, the sound-ball step is skipped for this resume.
        if (tryHandlePendingAction()) {
            return;
        }
		//change sound ball icon animation
		YLApplication application = (YLApplication) getActivity().getApplication();
        // The sound ball is attached only if the app has music, a player exists and the host is a
        // YLMainActivity that has a soundBall.
        if (application.hasMusic) {
            YLMusicPlayer musicPlayer = application.getMusicPlayer();
            if (musicPlayer != null) {
                FragmentActivity activity = getActivity();
                if (activity instanceof YLMainActivity) {
                    YLSoundBall soundBall = ((YLMainActivity) activity).soundBall;
                    if (soundBall != null) {
                        musicPlayer.setCurrentSoundBall(soundBall, activity);
                    }
                }
            }
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        clearReceiver();
		// Disposing the in-flight request keeps its callbacks from reaching a fragment that is no
		// longer in the foreground.
		if(requestDisposable!=null&&!requestDisposable.isDisposed()){
			requestDisposable.dispose();
		}
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2: barcode reader request
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // An invalid barcode shows a toast. A valid barcode with a null or empty completion
            // does nothing. Otherwise the redirect waits in pendingAction and runs at the next
            // onResume.
            boolean isValidBarcode = data.getBooleanExtra("EX_IS_VALID_BARCODE", false);
            if (isValidBarcode) {
                final String barcodeCompletion = data.getStringExtra("EX_BARCODE_COMPLETION");
                if (barcodeCompletion != null && !barcodeCompletion.isEmpty()) {
                    pendingAction = new ActionFromOnActivityResult() {
                        @Override
                        public boolean run() {
                            YLRouter.redirectToFakeEntry(YLBaseFragment.this, barcodeCompletion);
                            return true;
                        }
                    };
                }
            } else {
                Toast.makeText(getActivity(), R.string.invalid_code, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the pending action at most once, clears it, and returns true so onResume can stop
     * early.
     */
    private boolean tryHandlePendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
            return true;
        }
        return false;
    }

	//receiver
	public void setupReceiver() {
		EventBus.getDefault().register(this);
        // The isMore flag is checked the same way in clearReceiver, so the music receiver is
        // registered and unregistered as a pair.
        if (!((YLApplication) getActivity().getApplication()).isMore){
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(musicModeReceiver, new IntentFilter("YLSoundBallDidUpdateReceiver"));
        }
	}
	public void clearReceiver() {
        EventBus.getDefault().unregister(this);
        if (!((YLApplication) getActivity().getApplication()).isMore){
		    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(musicModeReceiver);
        }
	}
	/**
	 * Each fragment registered while resumed gets this event and reloads itself; the toast appears
	 * only when the event asks for the update message.
	 */
	@Subscribe
	public void onEvent(YLReloadFragmentEvent reloadEvent) {
		reloadData();
        if (reloadEvent.getShowUpdateMessage()) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.message_updated), Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Casts whatever fragment is in R.id.content; getNavigationTitle needs one to be there and to
	 * be a YLRootFragment.
	 */
	public YLRootFragment getRootFragment() {
		YLRootFragment rootFragment = (YLRootFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content);
		return rootFragment;
	}
	public String getNavigationTitle() {
		return getRootFragment().getNavigationTitle();
	}
    public YLTabbarJSON.Entry getTabbarEntry() {
        return tabbarEntry;
    }

    public YLLink getTabbarLink() {
        return tabbarLink;
    }

    //上書き
    public void reloadData() {
    }

	/**
	 * Disposes the previous request first, so only the newest one can deliver results; onPause
	 * disposes the one kept here.
	 */
	public void setRequestObservable(RequestObservable requestObservable) {
		if (requestDisposable != null && !requestDisposable.isDisposed()) {
			requestDisposable.dispose();
		}
		requestDisposable = requestObservable.request(this);
	}

	public void setRequestObservable(RequestObservable2 requestObservable) {
		if (requestDisposable != null && !requestDisposable.isDisposed()) {
			requestDisposable.dispose();
		}
		// hasCache is set before the request starts, so a progress dialog shown while it runs is
		// suppressed when a cache exists.
		hasCache = requestObservable.getCache() != null;
		requestDisposable = requestObservable.call().request(this);
	}

	/**
	 * Tells the music player whether the fragment that received the broadcast is a music screen;
	 * the null check skips broadcasts that arrive after the fragment has left its activity.
	 */
	private BroadcastReceiver musicModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (getActivity() != null){
                YLMusicPlayer musicPlayer = ((YLApplication) getActivity().getApplication()).getMusicPlayer();
                if (musicPlayer != null) {
                    musicPlayer.changeMode(isMusicFragment);
                }
            }
		}
	};
}
