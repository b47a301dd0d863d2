/*
 * Loads the home feed from the tab's link on each resume and picks a child fragment to show it.
 * The request callback reads the category whose scheme fragment is "!/home?animation" to choose
 * the animation fragment, and the "!/home?style" category for a bit flag that swaps list-style
 * fragments for the thumbnail fragment. The chosen fragment receives the feed, serialized back to
 * JSON, in its arguments and replaces the content of the base layout. The stored entries let
 * thumbnail clicks open the link of the matching entry.
 */
package li.yapp.sdk.fragment.home;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;

public class YLHomeFragment extends YLBaseFragment implements YLHomeThumbnailFragment.OnThumbnailButtonClickListener {
	/**
	 * Replaced by each successful load; onThumbnailButtonClick reads it by position.
	 */
	private List<YLHomeJSON.Entry> entries;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_base, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Because reloadData runs on each resume, returning to the screen fetches the feed again
		// and replaces the child fragment.
		reloadData();
	}

	@Override
	public void reloadData() {
		// The first consumer handles the parsed YLHomeJSON and the second handles any error from
		// the request.
		RequestObservable requestObservable = new RequestObservable(
				tabbarLink._href,
				YLHomeJSON.class,
				new Consumer<YLHomeJSON>() {
					@Override
					public void accept(YLHomeJSON json) {

						entries = json.feed.entry;

						Fragment fragment = null;
						int style = 0;

						for (YLCategory category : json.feed.category) {
							// Categories with a null term are skipped before their scheme is
							// parsed.
							if( category._term == null ) {
								continue;
							}
							String value = category._term;
							String rel = Uri.parse(category._scheme).getFragment();
							if ("!/home?animation".equals(rel)) {
								// An unknown animation value falls back to YLHomeVerticalFragment.
								// Without any animation category, fragment stays null and no child
								// fragment is shown.
								if (value.equals("horizontalstripe")) {
									fragment = new YLHomeHorizontalFragment();
								} else if (value.equals("fade")) {
									fragment = new YLHomeVerticalFragment();
								} else if (value.equals("flip")) {
									fragment = new YLHomeFlipFragment();
								} else if (value.equals("mosaic")) {
									fragment = new YLHomeMosaicFragment();
								} else if (value.equals("circlefadeout") || value.equals("circlefadein")) {
									// circlefadein sets fadeIn to true and circlefadeout sets it
									// to false.
									fragment = YLHomeCircleFadeFragment.newInstance(value.equals("circlefadein"));
								} else {
									fragment = new YLHomeVerticalFragment();
								}
							}

							if ("!/home?style".equals(rel)) {
								// A style value that is not an integer makes parseInt throw
								// NumberFormatException.
								style = Integer.parseInt(value);
							}
						}

						// サムネイル表示の時にフラグメントを変換
						if( (style & 1) > 0) {
							// The thumbnail switch tests bit 1 of style: 3 has it set and 2 does
							// not. Only the horizontal and vertical fragments are replaced.
							if( fragment instanceof YLHomeHorizontalFragment ) {
								fragment = new YLHomeThumbnailFragment();
							} else if( fragment instanceof YLHomeVerticalFragment ) {
								fragment = new YLHomeThumbnailFragment();
							}
						}

						// フラグメントを表示する
						if (fragment != null) {
							new StringBuilder("HomeFragment class = ").append(fragment.getClass().getSimpleName());
							Bundle args;
							// Existing arguments are reused, so values set by newInstance, such as
							// fadeIn, are kept next to "feed".
							if (fragment.getArguments() == null) {
								args = new Bundle();
							} else {
								args = fragment.getArguments();
							}
							args.putString("feed", YLGsonUtil.gson().toJson(json.feed));
							fragment.setArguments(args);

							FragmentManager fm = getChildFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							// replace removes any child fragment added by an earlier load.
							ft.replace(R.id.fragment_home_base_layout, fragment);
							ft.commit();
						}

						// アナリティクスの送信処理
						if( ! getArguments().getBoolean("SCROLL_MENU", false) ) {
							// Screen tracking is skipped when the SCROLL_MENU argument is true;
							// getArguments must be non-null at this point.
							FragmentActivity activity = getActivity();
							if( activity != null ) {
								YLAnalytics.sendScreenTrackingForHome(activity, json.feed.title, json.feed.id);
							}
						}

					}
				},
				new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) {
						// Any request error shows a long "no data" toast and leaves the current
						// child fragment in place.
						Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
					}
				}
		);
		setRequestObservable(requestObservable);
	}

	@Override
	public void onThumbnailButtonClick(View view, int position) {
		// position indexes the most recently loaded entries; a link is followed only when the
		// entry's first link has a non-empty href.
		YLHomeJSON.Entry entry = entries.get(position);
		if( entry.link != null && !entry.link.isEmpty() ) {
			YLLink link = entry.link.get(0);
			if( link._href != null && !link._href.isEmpty() ) {
				YLRouter.redirectToActivity(this, entry);
			}
		}
	}
}
