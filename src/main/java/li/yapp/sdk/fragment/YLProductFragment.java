/*
 * Shows a product feed in a ListView whose header is a two-button tab bar: tab 0 lays entries out
 * as rows of three thumbnails, tab 1 as one row per entry with an icon and a title. onCreateView
 * builds the tab bar and the adapter and starts on tab 0, then onActivityCreated calls reloadData,
 * whose success callback fills the adapter and may switch the tab and the thumbnail cropping from
 * a "style" category. selectTab writes the shared adapter's selectedTabIndex and sets the adapter
 * again, so the list rebuilds its rows in the new layout. Taps redirect to the chosen entry and
 * pass the whole entry list as JSON.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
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

import java.util.List;

import jp.wasabeef.glide.transformations.CropSquareTransformation;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLProductJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLProductFragment extends YLBaseFragment {

	protected ListView          listView;
	protected MyAdapter         adapter;

	LinearLayout                tabBar;
	String[]                    tabTitles;

	int                         cellMargin;
	boolean                    squareThumbnails;
	String                      navigationTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_product, container, false);
		YLCustomView.customFragmentView(this, rootView);

		// Padding put around each grid row in getView; it is read on every row bind.
		cellMargin = (int) getActivity().getResources().getDimension(R.dimen.photo_collection_margin);

		adapter = new MyAdapter(this);
		listView = (ListView)rootView.findViewById(R.id.list);
		listView.setDividerHeight(0);
		// Inflated against listView only for layout params; it is attached later as the list
		// header, which shifts every item position by one.
		tabBar = (LinearLayout)inflater.inflate(R.layout.content_tab_bar, listView, false);
		tabTitles = new String[2];
		tabTitles[0] = getString(R.string.product_tab_0);
		tabTitles[1] = getString(R.string.product_tab_1);

		final int TAB_COUNT = tabTitles.length;
		// Each tab gets an equal share of the display width: with a width of 1080 and two tabs,
		// each is 540.
		int tabWidth = (int)Math.floor(YLApplication.getDisplayWidth(getActivity()) / TAB_COUNT);

		for (int i = 0; i < TAB_COUNT; i++) {
			LinearLayout tabIndicator = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.content_tab_indicator, null);
			tabIndicator.setLayoutParams(new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			tabBar.addView(tabIndicator);
			Button button = (Button)tabIndicator.findViewById(R.id.content_tab_button);
			YLCustomView.customContentTab(getActivity(), button, tabWidth, TAB_COUNT-1==i);
			// The tag carries the tab index as text so that one click listener shape can recover
			// which tab was pressed.
			button.setTag(String.format("%d", i));
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int index = Integer.parseInt(((Button)v).getTag().toString());
					selectTab(index);
				}
			});
			button.setText(tabTitles[i]);
		}

		listView.addHeaderView(tabBar);
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		// Position 0 is the tab bar header, so position 1 is the first adapter row.
		listView.setSelection(1);
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// In grid mode each of the three thumbnails has its own click listener, so
						// a tap on the whole row does nothing.
						if (adapter.selectedTabIndex == 0) {
							return;
						}
						// Converts the list position to an adapter index; a tap on the header
						// gives a negative index and is ignored.
						position -= listView.getHeaderViewsCount();
						if (position < 0) {
							return;
						}
						YLProductJSON.Entry entry = adapter.getItem(position);

                        //リストアイテム一覧を渡す
						List<YLProductJSON.Entry> listItems = adapter.getListItems();

						YLRedirectConfig.from(YLProductFragment.this).entry(entry)
								.putBundle("list_items", YLGsonUtil.gson().toJson(listItems)).redirect();
					}
				}
		);

		// Starts in grid mode before any data arrives; reloadData may switch to the list tab once
		// the style category is read.
		selectTab(0);

		// The title falls back from the navigation title to the "NAVIGATION_TITLE" argument and
		// then to the tab bar entry's title; grid taps pass it on to the next screen.
		navigationTitle = getNavigationTitle();
		if (navigationTitle == null || navigationTitle.isEmpty()) {
			navigationTitle = args.getString("NAVIGATION_TITLE", "");
		}
		if (navigationTitle.isEmpty()) {
			navigationTitle = getTabbarEntry().title;
		}

		return rootView;
	}

	private void selectTab(int index) {
		// タブボタンの選択状態を設定する
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			View indicator = tabBar.getChildAt(i);
			Button button = (Button)indicator.findViewById(R.id.content_tab_button);
			button.setSelected(i == index);
		}
		// アダプターを差し替える
		adapter.setSelectedTabIndex(index);
		// Setting the adapter again makes the ListView discard recycled rows, which matters
		// because getView reuses a passed view only by checking it for null, and the two tabs
		// inflate different cell layouts.
		listView.setAdapter(adapter);
		listView.setSelection(1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts only once the activity exists, since the callbacks use getActivity for
		// the adapter refresh, the toast and tracking.
		reloadData();
	}

	@Override
	public void reloadData() {
		Class<?> jsonClass = YLProductJSON.class;
		Consumer<Object> onSuccess = new Consumer<Object>(){
			@Override
			public void accept(Object json) {
				adapter.setListItems(((YLProductJSON)json).feed.entry);
				adapter.notifyDataSetChanged();
				// style カテゴリから表示形式を決定する
				List<YLCategory> categories = ((YLProductJSON) json).feed.category;
				for (YLCategory category : categories ) {
					// Only the last "/" segment of the scheme is compared, so any scheme ending in
					// "/style" matches. The term is a bit set: bit 1 picks the list tab, otherwise
					// the grid, and bit 2 turns square cropping off. For example, "3" gives the
					// list tab without cropping and "0" gives the grid with square crops. Only the
					// first matching category is used, and without one the tab and the cropping
					// stay as they were.
					String[] components = category._scheme.split("\\/");
					if (components[components.length - 1].equals("style")) {
						int bitflag = Integer.parseInt(category._term);
						if ((bitflag & 1) > 0) {
							selectTab(1);
						} else {
							selectTab(0);
						}
						squareThumbnails = true;
						if ((bitflag & 2) > 0) {
							squareThumbnails = false;
						}
						break;
					}
				}

				// Screen tracking is skipped inside a scroll menu, and also when the fragment no
				// longer has an activity by the time the response arrives.
				if (!getArguments().getBoolean("SCROLL_MENU", false)) {
					// スクロールメニュー内でなければ画面トラッキングを送信する
					FragmentActivity activity = getActivity();
					if (activity != null) {
						YLAnalytics.sendScreenTrackingForProductMaster(activity, ((YLProductJSON) json).feed.title, ((YLProductJSON) json).feed.id);
					}
				}
			}
		};
		Consumer<Object> onError = new Consumer<Object>() {
			@Override
			public void accept(Object throwable) {
				((Throwable)throwable).printStackTrace();
				Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
			}
		};
		// Requests the tab bar link's URL and parses the response as YLProductJSON for the
		// callbacks above.
		setRequestObservable(new RequestObservable(tabbarLink._href, jsonClass, onSuccess, onError));
	}

	/**
	 * Serves both layouts from one entry list and switches on selectedTabIndex; in grid mode
	 * getCount returns rows, not entries.
	 */
	public class MyAdapter extends YLGsonFeedAdapter<YLProductJSON.Entry> {

		private YLBaseFragment  fragment;
		private int             selectedTabIndex;

		public MyAdapter(YLBaseFragment fragment) {
			super(fragment.getActivity());
			this.fragment = fragment;
		}

		public void setSelectedTabIndex(int selectedTabIndex) {
			this.selectedTabIndex = selectedTabIndex;
		}

		@Override
		public int getCount() {
			int count = listItems.size();
			if (selectedTabIndex == 0) {
				count = getRowCount();
			}
			return count;
		}

		/**
		 * Rounds up the entry count divided by three: 6 entries give 2 rows, 7 give 3, and 0 gives
		 * 0.
		 */
		private int getRowCount() {
			int count = listItems.size();
			int rowCount = count / 3;
			if (count%3 != 0) {
				rowCount = (int)Math.floor(count / 3) + 1;
			}
			return rowCount;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			FragmentActivity context = YLProductFragment.this.getActivity();

			if (selectedTabIndex == 0) {
				ImageView[] photoViews = new ImageView[3];
				if (view == null) {
					view = inflater.inflate(R.layout.cell_photo_collection, parent, false);
					photoViews[0] = (ImageView)view.findViewById(R.id.photo_0);
					photoViews[1] = (ImageView)view.findViewById(R.id.photo_1);
					photoViews[2] = (ImageView)view.findViewById(R.id.photo_2);
					YLCustomView.customCollectionView(context, photoViews);
				} else {
					photoViews[0] = (ImageView)view.findViewById(R.id.photo_0);
					photoViews[1] = (ImageView)view.findViewById(R.id.photo_1);
					photoViews[2] = (ImageView)view.findViewById(R.id.photo_2);
				}
				// Every row gets top and side margins, but only the last row gets bottom padding,
				// so the gaps between rows are not doubled.
				view.setPadding(
						cellMargin,
						cellMargin,
						cellMargin,
						(getRowCount() - 1 == position) ? cellMargin : 0
				);
				for (int i = 0; i < 3; i++) {
					final ImageView photoView = photoViews[i];
					// Each slot is cleared and hidden first because the view may be recycled from
					// another row; a slot is shown again only when getItem gives an entry.
					photoView.setImageDrawable(null);
					photoView.setVisibility(View.INVISIBLE);
					// Row r, slot i maps to entry r*3+i: row 2, slot 1 is entry 7. With 7 entries,
					// the last row fills only slot 0.
					final YLProductJSON.Entry entry = getItem(position * 3 + i);
					if (entry != null) {
						photoView.setVisibility(View.VISIBLE);
						RequestOptions options = YLGlideSupport.getOptions(context, entry.content._src);
						if (squareThumbnails) {
							options = options.transform(new CropSquareTransformation());
						}
						GlideApp.with((Activity)context).load(entry.content._src).apply(options).into(photoView);
						//タップでエントリへ遷移する
						photoView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								//リストアイテム一覧とナビゲーションタイトルを渡す
								YLRedirectConfig.from(fragment).entry(entry)
										.putBundle("list_items", YLGsonUtil.gson().toJson(listItems))
										.putBundle("NAVIGATION_TITLE", navigationTitle).redirect();
							}
						});
					}
				}
			} else if (selectedTabIndex == 1) {
				if(view == null) {
					view = inflater.inflate(R.layout.cell_product_list, parent, false);
				}
				ImageView imageView = (ImageView)view.findViewById(R.id.icon);
				TextView textView = (TextView)view.findViewById(R.id.text);

				// In list mode each row is one entry, and clicks go through the ListView's item
				// listener.
				YLProductJSON.Entry entry = getItem(position);
				GlideApp.with((Activity)context).load(entry.content._src).apply(new RequestOptions().fitCenter()).into(imageView);
				textView.setText(entry.title);

				YLCustomView.customListViewCell(context, view);
				YLCustomView.customListViewCellText(context, textView);
			}
			return view;
		}
	}
}
