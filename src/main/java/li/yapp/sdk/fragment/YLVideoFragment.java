/*
 * Shows a video feed as a list with two tabs above it, which switch between a wide-image cell
 * layout (mode 0) and a compact list layout (mode 1). onResume calls reloadData, which fetches the
 * feed from tabbarLink._href, picks the tab from an earlier choice or from a style category in the
 * feed, and hands the entries to the adapter. Tab clicks and reloads share selectedTab and the
 * adapter's viewMode, and both reset the adapter so rows are rebuilt in the new layout. Tapping a
 * row opens a YouTube link through the vnd.youtube scheme, routes other links through YLRouter,
 * and may send screen tracking.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLVideoJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLImageView;

/**
 *  ビデオを並べたビュー
 *
 *
 */
public class YLVideoFragment extends YLBaseFragment {
	private final static String TAG9 = "YLVideoFragment";

	private ListView listView;
	private MyAdapter adapter;
	LinearLayout tabBar;
	String[] tabTitles;
	/**
	 * selectedTab starts at this marker so reloadData can tell that no tab has been picked yet and
	 * may take the tab from the feed.
	 */
	private int noTabSelected = -1;
	int selectedTab = noTabSelected;

	public View onCreateView( final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState ) {
		// Inflate the layout for this fragment
		final View v = inflater.inflate( R.layout.fragment_video, container, false );

		// カスタマイズを適用
		YLCustomView.customFragmentView(this, v);

	    // Adapter を生成
		adapter = new MyAdapter( getActivity() );

	    listView = (ListView) v.findViewById( R.id.list );
	    tabBar = (LinearLayout) inflater.inflate( R.layout.content_tab_bar, listView, false );
	    tabTitles = new String[2];
	    tabTitles[0] = getString( R.string.video_tab_0 );
	    tabTitles[1] = getString( R.string.video_tab_1 );
	    int count = tabTitles.length;
	    // Each tab gets an equal share of the display width; with two tabs on a 1080-pixel
	    // display, each tab is 540 pixels wide.
	    int width = (int)Math.floor( YLApplication.getDisplayWidth( getActivity() ) / count );
	    for( int i = 0; i < count; i++ ) {
	    	LinearLayout tabIndicator = (LinearLayout)LayoutInflater.from( getActivity() ).inflate(R.layout.content_tab_indicator, null);
	    	tabIndicator.setLayoutParams( new LinearLayout.LayoutParams( width, LinearLayout.LayoutParams.MATCH_PARENT ) );
	    	tabBar.addView( tabIndicator );
	    	Button tabButton = (Button)tabIndicator.findViewById( R.id.content_tab_button );
	    	boolean isLastTab = (count - 1) == i;
	    	YLCustomView.customContentTab( getActivity(), tabButton, width, isLastTab );
	    	// The index is stored as a string tag so the shared click handler can read back which
	    	// tab was pressed.
	    	tabButton.setTag( String.format( "%d", i ) );
	    	tabButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					int tab = Integer.parseInt( v.getTag().toString() );
					// Only the pressed tab is marked selected, and every other button in the bar
					// is cleared.
					for( int i = 0, count = tabBar.getChildCount(); i < count; i++ ) {
						Button tabButton = (Button)tabBar.getChildAt( i ).findViewById( R.id.content_tab_button );
						tabButton.setSelected( i == tab );
					}
					selectedTab = tab;
					// ViewModeを切り替えてアダプタを設定し直し、その後に0番目の項目を選択状態にする
					adapter.viewMode = tab;
					// Setting the adapter again makes the list drop its recycled rows, so getView
					// does not reuse a row inflated for the other mode.
					listView.setAdapter( adapter );
					// The tab bar is header position 0, so position 1 is the first video entry.
					listView.setSelection( 1 );
				}
			} );
	    	tabButton.setText( tabTitles[i] );
	    }
		listView.addHeaderView( tabBar );

	    listView.setDividerHeight( 0 );
	    listView.setAdapter( adapter );
		listView.setSelection(1);

		listView.setOnItemClickListener( new ListView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// Row positions count the header, so it is subtracted; a tap on the tab bar gives
				// a negative index and is ignored.
				position = position - listView.getHeaderViewsCount();
				if( position < 0 ) {
					return;
				}
				YLVideoJSON.Entry item = adapter.getItem( position );

				// Only the first link of an entry is used.
				YLLink link = item.link.get( 0 );
				if( link != null && link._href != null && !link._href.isEmpty() ) {
					Uri uri = Uri.parse( link._href );
					YLApplication app = (YLApplication) getActivity().getApplication();
					// Any background music the app is playing is stopped before a video starts.
					if ( app.hasMusic) {
						app.getMusicPlayer().stop();
					}
					if (uri.getHost().endsWith("youtube.com")) {
						// For a path such as /embed/abc, splitting on slashes gives an empty
						// string, embed and abc, so the third element is the video id abc.
						String[] path = uri.getPath().split("/");
						String videoId = path[2];
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("vnd.youtube:" + videoId));
						intent.putExtra("VIDEO_ID", videoId);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							// 対応するアプリが無い場合は何もしない
						}
					} else {
						YLRouter.redirectToActivity( YLVideoFragment.this, item );
					}
					// Screen tracking is sent only when the SCROLL_MENU argument is false or
					// missing.
					boolean scroll_menu = getArguments().getBoolean("SCROLL_MENU", false);
					if (!scroll_menu) {
						FragmentActivity act = getActivity();
						if (act != null) {
							YLAnalytics.sendScreenTrackingForVideo(act, item.title, null);
						}
					}
				}
			}
		} );

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadData();
	}

	@Override
	public void reloadData() {
		// A successful response goes to the consumer below, and a failed request shows a no-data
		// toast instead.
		setRequestObservable( new RequestObservable<YLVideoJSON>( tabbarLink._href, YLVideoJSON.class, new Consumer<YLVideoJSON>() {
			@Override
			public void accept(YLVideoJSON videos) {
				if (videos != null && videos.feed != null) {
					int tab = 0;
					// A tab already chosen by the user or by an earlier load wins over the feed's
					// own preference.
					if( selectedTab != noTabSelected ) {
						tab = selectedTab;
					} else {
						if( videos.feed.category != null ) {
							for( YLCategory category : videos.feed.category ) {
								if( category._scheme != null && category._term != null ) {
									String[] urlParts = category._scheme.split( "\\/" );
									// Only a category whose scheme ends in the path segment style
									// counts; a scheme ending in /style with term 1 opens the list
									// layout, and without one the tab stays 0.
									if( urlParts[urlParts.length - 1].equals( "style" ) ) {
										tab = Integer.parseInt( category._term );
										break;
									}
								}
							}
						}
					}
					for( int i = 0, count = tabBar.getChildCount(); i < count; i++ ) {
						Button tabButton = (Button)tabBar.getChildAt( i ).findViewById( R.id.content_tab_button );
						tabButton.setSelected( i == tab );
					}
					selectedTab = tab;
					// ViewModeを切り替えてアダプタを設定し直し、その後に0番目の項目を選択状態にする
					adapter.viewMode = tab;
					listView.setAdapter( adapter );
					listView.setSelection( 1 );
					// Entries are set after the adapter reset so the list shows the new data in
					// the chosen layout.
					adapter.setListItems(videos.feed.entry);
					adapter.notifyDataSetChanged();
				}
				boolean scroll_menu = getArguments().getBoolean("SCROLL_MENU", false);
				if (!scroll_menu && videos != null && videos.feed != null) {
					FragmentActivity act = getActivity();
					if (act != null) {
						// Feed-level tracking sends the feed title and id, while a row tap sends
						// the entry title with no id.
						YLAnalytics.sendScreenTrackingForVideo(act, videos.feed.title, videos.feed.id);
					}
				}
			}
		}, error -> Toast.makeText( getActivity(), R.string.no_data_found, Toast.LENGTH_LONG ).show() ) );
	}

	/**
	 * リストアダプタ
	 */
	private static class MyAdapter extends YLGsonFeedAdapter<YLVideoJSON.Entry> {

        /** セルの形状を決めるViewModeのプロパティ */
        int viewMode;

		public MyAdapter( Activity activity ) {
			super( activity );
		}

		/**
		 * The layout, image loader and view classes differ by viewMode, so a row is only valid for
		 * the mode it was inflated in.
		 */
		public View getView( int position, View convertView, ViewGroup parent ) {
            // viewModeによって別の形状を設定する

			/** [0] 横長 */
            if( viewMode == 0 ) {
    			if( convertView == null ) {
    				convertView = inflater.inflate( R.layout.cell_video, parent, false );
    			}
    			YLVideoJSON.Entry item = getItem( position );
    			YLImageView imageView = (YLImageView) convertView.findViewById( R.id.icon );
    			TextView titleView = (TextView) convertView.findViewById( R.id.text );
    			if( item.content != null && item.content._src != null && !item.content._src.isEmpty() ) {
    				// For a source containing youtube, /0.jpg is appended to form the thumbnail
    				// address; other sources are loaded as given.
    				String imgUrl = item.content._src.contains("youtube")
							? String.format("%s/0.jpg", item.content._src)
							: item.content._src;
					// Mode 0 loads the picture through YLImageUtil into a YLImageView.
					YLImageUtil.setImageWithUri( activity, imageView, imgUrl );
    				imageView.setVisibility( View.VISIBLE );
    			} else {
    				imageView.setVisibility( View.GONE );
    			}
    			if( item.title != null && !item.title.isEmpty() ) {
    				titleView.setText( item.title );
    				titleView.setVisibility( View.VISIBLE );
    			} else {
    				titleView.setVisibility( View.GONE );
    			}
				YLCustomView.customListViewCell( activity, convertView );
				YLCustomView.customListViewCellText( activity, titleView );
            }

			/** [1] リスト */
            if( viewMode == 1 ) {
    			if( convertView == null ) {
    				convertView = inflater.inflate( R.layout.cell_video_list, parent, false );
    			}
    			YLVideoJSON.Entry item = getItem( position );
    			ImageView imageView = convertView.findViewById( R.id.image_view );
    			TextView titleView = (TextView) convertView.findViewById( R.id.text );
    			if( item.content != null && item.content._src != null && !item.content._src.isEmpty() ) {
    				String imgUrl = item.content._src.contains("youtube")
							? String.format("%s/0.jpg", item.content._src)
							: item.content._src;
    				// Mode 1 loads through Glide, shows a 20 percent thumbnail first, and skips
    				// animation and transformations so the image is drawn as fetched.
    				GlideApp.with(activity)
							.load(imgUrl)
							.thumbnail(0.2f)
							.apply(new RequestOptions().dontAnimate().dontTransform())
							.into(imageView);
    				imageView.setVisibility( View.VISIBLE );
    			} else {
    				imageView.setVisibility( View.GONE );
    			}
    			if( item.title != null && !item.title.isEmpty() ) {
    				titleView.setText( item.title );
    				titleView.setVisibility( View.VISIBLE );
    			} else {
    				titleView.setVisibility( View.GONE );
    			}
				YLCustomView.customListViewCell( activity, convertView );
				YLCustomView.customListViewCellText( activity, titleView );
            }

			return convertView;
		}
	}
}
