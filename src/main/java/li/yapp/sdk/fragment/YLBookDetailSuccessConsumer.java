/*
 * Handles a successful book-detail response. It replaces the fragment's pages with one image
 * button per entry and makes a cover open the reader when its entry has an "alternate" link. It
 * shows the first entry, centers one page in the display using padding, records the page and feed
 * titles and sends screen tracking. The response needs at least one entry, since showEntry(0)
 * reads the first one.
 */
package li.yapp.sdk.fragment;

import android.view.View;
import android.widget.ImageButton;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.YLBookReaderActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBookDetailJSON;
import li.yapp.sdk.module.GlideApp;

class YLBookDetailSuccessConsumer implements Consumer<YLBookDetailJSON> {
    final YLBookDetailFragment fragment;

    YLBookDetailSuccessConsumer(YLBookDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(YLBookDetailJSON json) {
        fragment.scrollContent.removeAllViews();
        // create scrollview pageitem.
        fragment.entries = json.feed.entry;
        for(final YLBookDetailJSON.Entry entry : fragment.entries){
            ImageButton imgBtn = (ImageButton)fragment.layoutInflater.inflate(R.layout.pager_book,fragment.scrollContent, false);
            GlideApp.with(fragment).load(entry.content._src).apply(new RequestOptions().fitCenter()).into(imgBtn);
            for (YLLink link : entry.link) {
                // Only the first "alternate" link attaches a listener; covers without one have no
                // click action.
                if(link._rel!=null&&link._rel.equals("alternate")){
                    imgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            YLRedirectConfig.from(fragment).entry(entry).activityClass(YLBookReaderActivity.class).redirect();
                        }
                    });
                    break;
                }
            }
            fragment.scrollContent.addView(imgBtn);
        }
        // adjust horizontal scrollview padding for paging.
        fragment.showEntry(0);
        // Padding is reset and paging turned off before measuring, so the measured width covers
        // the pages alone.
        fragment.scrollContent.setPadding(0,0,0,0);
        fragment.scrollView.enablePaging(0.0f);
        // measure(0, 0) uses UNSPECIFIED specs, giving the content's natural width.
        fragment.scrollContent.measure(0, 0);
        int scrollWidth = fragment.scrollContent.getMeasuredWidth();
        int disp = YLApplication.getDisplayWidth(fragment.getActivity());
        // Page width is the average width, and the padding centers one page: a display of 1080
        // with three pages totalling 1800 gives width 600 and padding 240 on each side.
        float width = (float)scrollWidth/fragment.entries.size();
        int padding = Math.round((disp-width)/2.f);
        fragment.scrollContent.setPadding(padding,0,padding,0);
        fragment.scrollView.enablePaging(width);
        // get title of the navigation for page title of analytics.
        fragment.pageTitle = fragment.getNavigationTitle();
        // Falls back to the NAVIGATION_TITLE argument and then to an empty string.
        if (fragment.pageTitle == null || fragment.pageTitle.isEmpty()) {
            fragment.pageTitle = fragment.getArguments().getString("NAVIGATION_TITLE", "");
        }
        // get feed_title and feed_id.
        fragment.feedTitle = json.feed.title;
        // A null feed title becomes "", which also makes onResume's non-null check send tracking
        // on later resumes.
        if (fragment.feedTitle == null) {
            fragment.feedTitle = "";
        }
        fragment.feedId = json.feed.id;
        // send screen tracking.
        fragment.sendScreenTracking(fragment.feedTitle, fragment.feedId);
    }
}
