/*
 * Book-detail screen that shows a feed of books as horizontally paged cover images, with a detail
 * panel for the current page. onActivityCreated calls reloadData, which requests tabbarLink's href
 * as YLBookDetailJSON. YLBookDetailSuccessConsumer builds the pages, fills entries and calls
 * showEntry(0), and each later page change calls showEntry through the scroll delegate. showEntry
 * rebuilds the title, summary, authors, category table and link buttons. Each button either opens
 * a purchase link in an external viewer or redirects to the book reader, and both paths send
 * analytics.
 */
package li.yapp.sdk.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.YLBookReaderActivity;
import li.yapp.sdk.delegate.YLHorizontalScrollViewDelegate;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBookDetailJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLHorizontalScrollView;

public class YLBookDetailFragment extends YLBaseFragment implements YLHorizontalScrollViewDelegate {

	private TableLayout infoTable;
	private LinearLayout buttonsLayout;
	private LinearLayout cell;
	private TextView authorView, summaryView, titleView;
	private TextView authorTitleView;
	/**
	 * Kept from onCreateView because the success consumer and showEntry inflate pages and buttons
	 * after this method returns.
	 */
	LayoutInflater layoutInflater;

    YLHorizontalScrollView scrollView;
    LinearLayout scrollContent;
	/**
	 * Null until the first successful response; showEntry indexes into it.
	 */
	List<YLBookDetailJSON.Entry> entries;

	/**
	 * These three are filled by the success consumer and used only for analytics.
	 */
	String pageTitle;
	String feedTitle;
	String feedId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		layoutInflater = inflater;
		View view = inflater.inflate(R.layout.fragment_book_detail, container, false);
		YLCustomView.customFragmentView(this, view);


		cell = (LinearLayout)view.findViewById(R.id.cell);
		authorView = (TextView)view.findViewById(R.id.author);
		authorTitleView = (TextView) view.findViewById(R.id.author_title);
		titleView = (TextView)view.findViewById(R.id.title);
		summaryView = (TextView)view.findViewById(R.id.summary);
		buttonsLayout = (LinearLayout)view.findViewById(R.id.buttons);

		FragmentActivity activity = getActivity();
		YLCustomView.customListViewCell(activity, cell);
		YLCustomView.customListViewCellText(activity, titleView);
		YLCustomView.customListViewCellDetailText(activity, summaryView);
		YLCustomView.customListViewCellDetailText(activity, authorView);
		YLCustomView.customListViewCellText(activity, authorTitleView);

        scrollView = (YLHorizontalScrollView)view.findViewById(R.id.scroll_view);
        // Registering as the delegate makes each page change call onHorizontalScrollPageChanged.
        scrollView.delegate = this;
        scrollContent = (LinearLayout) view.findViewById(R.id.scroll_content);

		infoTable = (TableLayout)view.findViewById(R.id.info_table);
		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here because the views from onCreateView exist and onCreate has parsed
        // tabbarLink.
        reloadData();
    }

	@Override
	public void onResume() {
		super.onResume();
        // feedTitle is null until the first response, and the consumer sends that first screen
        // tracking itself, so this sends tracking only on resumes after a load.
        if (feedTitle!=null) {
            sendScreenTracking(feedTitle, feedId);
        }
	}

    public void reloadData() {
        // Needs a non-null tabbarLink from the "link" argument. A failed request prints the stack
        // trace and shows a no-data toast.
        setRequestObservable(new RequestObservable(tabbarLink._href, YLBookDetailJSON.class, new YLBookDetailSuccessConsumer(this), new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }));

        getActivity();
       	showProgressDialog();
    }
	/**
	 * position must be a valid index into entries, as both the consumer's showEntry(0) and the
	 * page numbers from the scroll view are.
	 */
	final void showEntry(final int position) {
        FragmentActivity activity = getActivity();
        final YLBookDetailJSON.Entry entry = entries.get(position);
		final String title = entry.title;
		titleView.setText(title);
		summaryView.setText(entry.summary);
		final String authorNames = entry.authorsWithComma(getActivity());
		// An empty author string hides both the value and its label, so no blank "author" row is
		// shown.
		if(authorNames.isEmpty()){
			authorView.setVisibility(View.GONE);
			authorTitleView.setVisibility(View.GONE);
		}else {
			authorView.setText(authorNames);
			authorView.setVisibility(View.VISIBLE);
			authorTitleView.setVisibility(View.VISIBLE);
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);

		// カテゴリ表示．
		infoTable.removeAllViews();
        // One two-column row per category, with the label on the left and the term on the right.
        // The table is cleared first so rows from the previous page do not remain.
        for ( YLCategory category : entry.category ) {
			TableRow row = new TableRow(activity);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams();
			rowParams.span = 1;
			TextView labelText = new TextView(activity);
			labelText.setText(category._label);
			labelText.setLayoutParams(params);
			labelText.setPadding(0,0,15,0);
			YLCustomView.customListViewCellText(activity, labelText);
			row.addView(labelText, rowParams);
			TextView termText = new TextView(activity);
			termText.setText(category._term);
			termText.setLayoutParams(params);
			YLCustomView.customListViewCellDetailText(activity, termText);
			row.addView(termText, rowParams);
			infoTable.addView(row);
		}

		// ボタン生成．
		buttonsLayout.removeAllViews();
        for ( final YLLink link : entry.link ) {
			Button buttonView = (Button) layoutInflater.inflate(R.layout.button_read, buttonsLayout, false);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) buttonView.getLayoutParams();
            // Only the first button gets a left margin: with three links the left margins are 10,
            // 0 and 0.
            p.setMargins(buttonsLayout.getChildCount() == 0 ? 10 : 0, 2, 0, 10);
            buttonView.setLayoutParams(p);
			final String linkTitle = link._title;
			buttonView.setText(linkTitle);
            buttonView.setAllCaps(false);

			// 購入ボタンなら背景を変える．
            if (link._rel.equals("via")) {
                buttonView.setBackgroundResource(R.drawable.shopnowbutton);
            }

			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // The entry is read again at click time from the captured position, so after a
                    // reload the button uses whatever entry is now at that index.
                    YLBookDetailJSON.Entry entry1 = entries.get(position);
					// The analytics action label is the link title followed by the action-button
					// string.
					final String actionButton = getString(R.string.analytics_action_button);
					// open outside browser in purchase-button case.
					if (link._rel.equals("via")) {
						Uri uri = Uri.parse(link._href);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
						// analytics
						FragmentActivity activity = getActivity();
						if (activity != null) {
							YLAnalytics.sendEventForBookDetailPurchase(activity, pageTitle, linkTitle + actionButton, title);
						}
						return;
					}

                    // Every non-"via" link sends the page's entry to the book reader.
                    YLRedirectConfig.from(YLBookDetailFragment.this)
                            .entry(entry1)
                            .activityClass(YLBookReaderActivity.class)
                            .redirect();

					// analytics
					FragmentActivity activity = getActivity();
					if (activity != null) {
						YLAnalytics.sendEventForBookDetailRead(activity, pageTitle, linkTitle + actionButton, title);
					}
				}
			});
			buttonsLayout.addView(buttonView);
		}
	}

    /**
     * Sends nothing when the fragment has no activity.
     */
    final void sendScreenTracking(String feedTitle, String feedId) {
        FragmentActivity activity = getActivity();
        if (activity!=null) {
            YLAnalytics.sendScreenTrackingForBookDetail(activity, feedTitle, feedId);
        }
    }

    @Override
    public void onHorizontalScrollPageChanged(int pageNumber) {
        showEntry(pageNumber);
    }
}
