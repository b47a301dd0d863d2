/*
 * Shows product entries as a horizontally swiped, looping pager of child
 * YLProductDetailVerticalFragment pages, under a shared toolbar of action buttons and a sliding
 * info panel. onCreateView binds and tints the views, and onResume then calls reloadData, which
 * loads the entries from the "list_items" argument or from the single tab bar entry and lands on
 * the middle of three copies of the list. The child pages call back through the delegate methods:
 * focusing a page rewires the toolbar and info panel for its entry, a finished load refreshes the
 * current page, and a tap toggles the bars. infoVisible is shared by every handler that opens or
 * closes the panel and by moveItemInfo.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.animation.MarginAnimation;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.delegate.YLProductDetailItemDelegate;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.YLShareItem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLProductDetailJSON;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLShareMenuAdapter;

public class YLProductDetailFragment extends YLBaseFragment implements YLProductDetailItemDelegate {
    /**
     * Created in onCreateView and filled by reloadData; its page count is three times the entry
     * count, so the index arithmetic elsewhere depends on that factor of three.
     */
    private MyFragmentPagerAdapter pagerAdapter;
    private JazzyViewPager viewPager;
    private ImageButton actionButton;
    private ImageButton facebookButton;
    private ImageButton rssButton;
    private ImageButton telButton;
    private ImageButton mailButton;
    private ImageButton cartButton;
    private ImageButton infoButton;
    private ImageButton uriButton;
    private ImageButton twitterButton;
    private RelativeLayout infoLayout;
    private View infoBackground;
    private LinearLayout toolbar;
    private TableLayout infoTable;
    private ImageView modalView;
    private TextView infoTitle;
    private TextView infoSummary;
    private ImageView upArrow;
    private ImageView downArrow;
    private LinearLayout infoInner;
    /**
     * Whether the info panel is open. Each toggle flips it and then passes the new value to
     * moveItemInfo. productDetailItemDidFocus resets it to false, so every newly focused entry
     * starts with the panel collapsed.
     */
    Boolean infoVisible = true;
    /**
     * Looked up on the activity rather than in this fragment's layout; its measured height sets
     * the panel's upper limit, the up arrow's offset and the open margin in moveItemInfo.
     */
    View naviBar;
    /**
     * Screen name passed to the analytics calls in the button handlers. It is resolved once in
     * onCreateView.
     */
    String title;
    int currentIndex = 0;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Pages are built with the child fragment manager, so the per-entry fragments are owned by
        // this fragment and not by the activity.
        View view = inflater.inflate(R.layout.fragment_product_detail, container, false);
        FragmentManager manager = getChildFragmentManager();
        pagerAdapter = new MyFragmentPagerAdapter(manager, this);

        this.viewPager = (JazzyViewPager) view.findViewById(R.id.view_pager);
        viewPager.setFadeEnabled(true);
        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
        viewPager.setAdapter(this.pagerAdapter);
        // Only the scroll-state callback does anything; the other two are required by the
        // interface and left empty.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // This local hides the field of the same name; both branches below use the pager's
                // live position.
                int currentIndex = viewPager.getCurrentItem();
                // Once a fling starts settling, the page being settled on is asked to reload its
                // data.
                if(state == ViewPager.SCROLL_STATE_SETTLING) {
                    // スクロール中にcurrentIndexのRefleshを行う
                    reloadCurrentItem();
                }
                // When scrolling stops, the pager jumps without animation to the same entry in the
                // middle copy. This keeps swipes possible in both directions and gives the looping
                // effect. With 4 entries the count is 12 and offset is 4; resting on page 9 gives
                // 9 % 4 + 4 = 5, and page 5 shows the same entry as page 9. The step assumes at
                // least one entry, because offset is the divisor.
                if(state == ViewPager.SCROLL_STATE_IDLE) {
                    int offset = pagerAdapter.getCount() / 3;
                    int _currentIndex = currentIndex % offset + offset;
                    if (currentIndex != _currentIndex) {
                        viewPager.setCurrentItem(_currentIndex, false);
                    }
                }
            }
        });
        infoLayout = (RelativeLayout) view.findViewById(R.id.info);
        modalView = (ImageView) view.findViewById(R.id.modal_view);
        infoBackground = view.findViewById(R.id.info_background);
        // Tapping the dimmed overlay only closes the panel; while the panel is already closed, the
        // tap does nothing.
        modalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!infoVisible) return;
                infoVisible = false;
                moveItemInfo(infoVisible, 300);
            }
        });
        infoTitle = (TextView) view.findViewById((R.id.info_title));
        infoTable = (TableLayout) view.findViewById(R.id.info_table);
        infoSummary = (TextView) view.findViewById(R.id.info_summary);
        Activity activity = getActivity();
        infoInner = (LinearLayout) view.findViewById(R.id.info_inner);
        YLCustomView.customListViewCell(activity, infoInner);
        YLCustomView.customListViewCellText(activity, infoTitle);
        YLCustomView.customListViewCellDetailText(activity, infoSummary);
        YLCustomView.customItemInfoView(activity, infoBackground);

        // title bar
        toolbar = (LinearLayout) view.findViewById(R.id.toolbar);

        // background
        YLCustomView.customFragmentView(this, view);

        // ボタンの取得
        actionButton = (ImageButton) view.findViewById(R.id.toolbar_action_button);
        uriButton = (ImageButton) view.findViewById((R.id.toolbar_uri_button));
        telButton = (ImageButton) view.findViewById((R.id.toolbar_tel_button));
        mailButton = (ImageButton) view.findViewById((R.id.toolbar_mail_button));
        cartButton = (ImageButton) view.findViewById((R.id.toolbar_cart_button));
        infoButton = (ImageButton) view.findViewById(R.id.toolbar_info_button);
        facebookButton = (ImageButton) view.findViewById(R.id.toolbar_fb_button);
        twitterButton = (ImageButton) view.findViewById(R.id.toolbar_tw_button);
        rssButton = (ImageButton) view.findViewById(R.id.toolbar_rss_button);

        // Tinting is applied only when the app config holds a non-empty color string.
        // Color.parseColor accepts forms such as "#RRGGBB" and throws on any other text. With no
        // color configured, the buttons keep the drawables from the layout.
        String selectedColorString = ((YLApplication)activity.getApplication()).getConfig("tabbar-selected-image-title-color");
        if(selectedColorString != null && !selectedColorString.equals("")) {
            YLCustomView.customImageWithColorOverlay(activity, actionButton, R.drawable.action_btn, Color.parseColor(selectedColorString));
            YLCustomView.customImageWithColorOverlay(activity, uriButton, R.drawable.ico_71_compass, Color.parseColor(selectedColorString));
            YLCustomView.customImageWithColorOverlay(activity, telButton, R.drawable.ico_75_phone, Color.parseColor(selectedColorString));
            YLCustomView.customImageWithColorOverlay(activity, mailButton, R.drawable.ico_18_envelope, Color.parseColor(selectedColorString));
            YLCustomView.customImageWithColorOverlay(activity, cartButton, R.drawable.ico_80_shopping_cart, Color.parseColor(selectedColorString));
            YLCustomView.customImageWithColorOverlay(activity, infoButton, R.drawable.ico_yp_16, Color.parseColor(selectedColorString));
            YLCustomView.customImageWithColorOverlay(activity, facebookButton, R.drawable.ico_facebook, Color.parseColor(selectedColorString));
            YLCustomView.customImageWithColorOverlay(activity, twitterButton, R.drawable.ico_twitter, Color.parseColor(selectedColorString));
            YLCustomView.customImageWithColorOverlay(activity, rssButton, R.drawable.ico_rss, Color.parseColor(selectedColorString));
        }

        // navigation bar
        naviBar = activity.findViewById(R.id.navi_bar);


        /**
         * content container
         */
        LinearLayout contentContainer = (LinearLayout) activity.findViewById(R.id.content_container);
        // The activity's content container may be absent, and its padding is cleared only when it
        // exists, so the pager can fill the screen edge to edge.
        if (contentContainer != null) {
            contentContainer.setPadding(0, 0, 0 ,0);
        }

        this.upArrow = (ImageView) view.findViewById(R.id.upwardsarrow);
        this.downArrow = (ImageView) view.findViewById(R.id.downwardsarrow);
        // The title falls back in three steps: the navigation title, then the "NAVIGATION_TITLE"
        // argument, then the tab bar entry's title. Each step runs only when the one before it
        // gave null or empty.
        title = this.getNavigationTitle();
        if (title == null || title.isEmpty())
            title = args.getString("NAVIGATION_TITLE", "");
        if (title.isEmpty())
            title = getTabbarEntry().title;

        return view;
    }

    /**
     * FragmentStatePagerAdapter.instantiateItem returns the fragment already attached at that
     * position, or builds one through getItem. The cast holds because getItem builds only
     * YLProductDetailVerticalFragment.
     */
    private void reloadCurrentItem() {
        // 現在のFragmentをRefreshする
        YLProductDetailVerticalFragment fragment = (YLProductDetailVerticalFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        fragment.reloadItemData();
    }


    @Override
    public void reloadData() {
        List<YLProductDetailJSON.Entry> entries;
        // With no "list_items" argument, the single tab bar entry is turned into an Entry by
        // writing it to JSON and reading it back, and swiping is disabled because there is nothing
        // to page to.
        if (isDirectLink()) {
            // if top page is direct linked product detail
            entries = new ArrayList<YLProductDetailJSON.Entry>();
            String tabbarEntryJSON = YLGsonUtil.gson().toJson(tabbarEntry);
            entries.add(YLGsonUtil.gson().fromJson(tabbarEntryJSON, YLProductDetailJSON.Entry.class));
            viewPager.setPagingEnabled(false);
        } else {
            // Otherwise the argument holds a JSON array of entries, and swiping is enabled.
            String entryListJSON = args.getString("list_items");
            Type listType = new TypeToken<List<YLProductDetailJSON.Entry>>(){}.getType();
            entries = YLGsonUtil.gson().fromJson(entryListJSON, listType);
            viewPager.setPagingEnabled(true);
        }
        MyFragmentPagerAdapter adapter = pagerAdapter;
        adapter.entries = entries;
        // The entries are replaced before notifyDataSetChanged, so getCount below already reflects
        // the new list.
        adapter.notifyDataSetChanged();

        // The start page is the first page of the middle copy plus the index of the entry whose
        // first link matches the tab bar link. With 5 entries and a match at index 2, offset is 5
        // + 2 = 7. If nothing matches, it stays at 5, which is the first entry. Every entry must
        // have at least one link for this comparison.
        int offset = pagerAdapter.getCount() / 3;
        for (int i = 0; i < entries.size(); i++) {
            YLProductDetailJSON.Entry entry = entries.get(i);
            if (entry.link.get(0)._href.equals(tabbarLink._href)) {
                offset += i;
                break;
            }
        }

        viewPager.setCurrentItem(offset, false);

        // Screen tracking reports the entry at the chosen page; taking the index modulo the list
        // size maps the tripled page number back to a list index.
        if (!entries.isEmpty()) {
            String title = entries.get(viewPager.getCurrentItem() % entries.size()).title;
            String id = entries.get(viewPager.getCurrentItem() % entries.size()).id;

            Activity activity = getActivity();
            if (activity != null) {
                YLAnalytics.sendScreenTrackingForProductDetail(activity, title, id);
            }
        }
    }

    @Override
    public void productDetailItemDidFocus(YLProductDetailJSON.Entry entry, int entrySize) {

        List<YLLink> linkArray = entry.link;

        // ボタンの表示状態を元に戻す
        YLCustomView.setButtonEnabled(uriButton, false);
        YLCustomView.setButtonEnabled(telButton, false);
        YLCustomView.setButtonEnabled(mailButton, false);
        YLCustomView.setButtonEnabled(cartButton, false);
        YLCustomView.setButtonEnabled(facebookButton, false);
        YLCustomView.setButtonEnabled(twitterButton, false);
        YLCustomView.setButtonEnabled(rssButton, false);

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        String shareTitle = entry.title;

        // Set from the "buy" link; it later becomes the store URI that the share menu receives.
        Uri hrefGoogleStore = null;

        // ボタンの設定
        for (final YLLink item : linkArray) {
            String href = item._href;
            final Uri hrefURI = Uri.parse(href);
            if (item._title != null) {
                if (item._title.equals("buy")) {
                    hrefGoogleStore = hrefURI;
                    cartButton.setVisibility(View.VISIBLE);
                    boolean enabled = !href.equals("");
                    YLCustomView.setButtonEnabled(cartButton, enabled);
                    cartButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The analytics label is built the same way in each handler
                                    // below. A title ending in ".png" is appended to a fixed
                                    // prefix string. Any other title is looked up as a string
                                    // resource named "analytics_action_button_" plus the title.
                                    // getIdentifier returns 0 when no such resource exists, and
                                    // the label then stays empty.
                                    String suffix = "";
                                    String buy = "";
                                    if (item._title != null) {
                                        buy = item._title;
                                    }
                                    if (buy.endsWith(".png")) {
                                        suffix =getString(R.string.analytics_action_button_uri) + buy;
                                    } else {
                                         int i = getResources().getIdentifier("analytics_action_button_" + buy, "string", getContext().getPackageName());
                                         if (i != 0) {
                                             suffix = getString(i);
                                         }
                                    }
                                    if (getActivity() != null) {
                                        YLAnalytics.sendEventForProductDetailButton(getActivity(), title, suffix, entry.title);
                                    }
                                    // Opening the link is handed to YLRedirectConfig, with this
                                    // link standing in as the entry to redirect to.
                                    YLRedirectConfig.from(YLProductDetailFragment.this).fakeEntry(item).redirect();
                                }
                            }
                    );
                } else if (item._title.equals("telephone")) {
                    telButton.setVisibility(View.VISIBLE);
                    boolean enabled = !href.equals("");
                    YLCustomView.setButtonEnabled(telButton, enabled);
                    telButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String suffix = "";
                                    String telephone = "";
                                    if (item._title != null) {
                                        telephone = item._title;
                                    }
                                    if (telephone.endsWith(".png")) {
                                        suffix = getString(R.string.analytics_action_button_telephone) + telephone;
                                    } else {
                                         int i = getResources().getIdentifier("analytics_action_button_" + telephone, "string", getContext().getPackageName());
                                         if (i != 0) {
                                             suffix = getString(i);
                                         }
                                    }
                                    FragmentActivity fragmentActivity = getActivity();
                                    if (fragmentActivity != null) {
                                        YLAnalytics.sendEventForProductDetailCall(fragmentActivity, YLProductDetailFragment.this.title, suffix, entry.title);
                                    }
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                    builder.setTitle(getString(R.string.call_telephone));
                                    builder.setItems(new CharSequence[]{
                                            hrefURI.getHost()
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                            intent.setData(Uri.parse(hrefURI.toString().replace("//", "").replace("-", "")));
                                            startActivity(intent);
                                        }
                                    });
                                    builder.show();
                                }
                            }
                    );
                } else if (item._title.equals("email")) {
                    mailButton.setVisibility(View.VISIBLE);
                    boolean enabled = !href.equals("");
                    YLCustomView.setButtonEnabled(mailButton, enabled);
                    mailButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String suffix = "";
                                    String emailTitle = "";
                                    if (item._title != null) {
                                        emailTitle = item._title;
                                    }
                                    if (emailTitle.endsWith(".png")) {
                                        suffix = getString(R.string.analytics_action_button_email) + emailTitle;
                                    } else {
                                        int i = getResources().getIdentifier("analytics_action_button_" + emailTitle, "string", getContext().getPackageName());
                                        if (i != 0) {
                                            suffix = getString(i);
                                        }
                                    }
                                    if (getActivity() != null) {
                                        YLAnalytics.sendEventForProductDetailInquire(getActivity(), title, suffix, entry.title);
                                    }
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    // The message/rfc822 type limits the chooser to apps that
                                    // handle email.
                                    intent.setType("message/rfc822");
                                    // The address is whatever follows the first colon, so
                                    // "mailto:x" yields "x". The text is split on every colon but
                                    // only the second piece is used, so any part after a later
                                    // colon is dropped. With no colon the index is out of range.
                                    String mailAddress = hrefURI.toString().split(":")[1];
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mailAddress });
                                    startActivity(intent);
                                }
                            }
                    );
                } else if (item._title.equals("uri")) {
                    uriButton.setVisibility(View.VISIBLE);
                    boolean enabled = !href.equals("");
                    YLCustomView.setButtonEnabled(uriButton, enabled);
                    // The "uri", "twitter", "facebook" and "rss" handlers below behave the same
                    // way: they show the button, enable it for a non-empty href, report the
                    // analytics label, and redirect to the link.
                    uriButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String suffix = "";
                                    String uriTitle = "";
                                    if (item._title != null) {
                                        uriTitle = item._title;
                                    }
                                    if (uriTitle.endsWith(".png")) {
                                        suffix = getString(R.string.analytics_action_button_uri) + uriTitle;
                                    } else {
                                         int i = getResources().getIdentifier("analytics_action_button_" + uriTitle, "string", getContext().getPackageName());
                                         if (i != 0) {
                                             suffix = getString(i);
                                         }
                                    }
                                    if (getActivity() != null) {
                                        YLAnalytics.sendEventForProductDetailButton(getActivity(), title, suffix, entry.title);
                                    }
                                    YLRedirectConfig.from(YLProductDetailFragment.this).fakeEntry(item).redirect();
                                }
                            }
                    );
                } else if (item._title.equals("twitter")) {
                    twitterButton.setVisibility(View.VISIBLE);
                    boolean enabled = !href.equals("");
                    YLCustomView.setButtonEnabled(twitterButton, enabled);
                    twitterButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String suffix = "";
                                    String uriTitle = "";
                                    if (item._title != null) {
                                        uriTitle = item._title;
                                    }
                                    if (uriTitle.endsWith(".png")) {
                                        suffix = getString(R.string.analytics_action_button_uri) + uriTitle;
                                    } else {
                                         int i = getResources().getIdentifier("analytics_action_button_" + uriTitle, "string", getContext().getPackageName());
                                         if (i != 0) {
                                             suffix = getString(i);
                                         }
                                    }
                                    if (getActivity() != null) {
                                        YLAnalytics.sendEventForProductDetailButton(getActivity(), title, suffix, entry.title);
                                    }
                                    YLRedirectConfig.from(YLProductDetailFragment.this).fakeEntry(item).redirect();
                                }
                            }
                    );
                } else if (item._title.equals("facebook")) {
                    facebookButton.setVisibility(View.VISIBLE);
                    boolean enabled = !href.equals("");
                    YLCustomView.setButtonEnabled(facebookButton, enabled);
                    facebookButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String suffix = "";
                                    String uriTitle = "";
                                    if (item._title != null) {
                                        uriTitle = item._title;
                                    }
                                    if (uriTitle.endsWith(".png")) {
                                        suffix = getString(R.string.analytics_action_button_uri) + uriTitle;
                                    } else {
                                        int i = getResources().getIdentifier("analytics_action_button_" + uriTitle, "string", getContext().getPackageName());
                                        if (i != 0) {
                                            suffix = getString(i);
                                        }
                                    }
                                    if (getActivity() != null) {
                                        YLAnalytics.sendEventForProductDetailButton(getActivity(), title, suffix, entry.title);
                                    }
                                    YLRedirectConfig.from(YLProductDetailFragment.this).fakeEntry(item).redirect();
                                }
                            }
                    );
                } else if (item._title.equals("rss")) {
                    rssButton.setVisibility(View.VISIBLE);
                    boolean enabled = !href.equals("");
                    YLCustomView.setButtonEnabled(rssButton, enabled);
                    rssButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String suffix = "";
                                    String uriTitle = "";
                                    if (item._title != null) {
                                        uriTitle = item._title;
                                    }
                                    if (uriTitle.endsWith(".png")) {
                                        suffix = getString(R.string.analytics_action_button_uri) + uriTitle;
                                    } else {
                                         int i = getResources().getIdentifier("analytics_action_button_" + uriTitle, "string", getContext().getPackageName());
                                         if (i != 0) {
                                             suffix = getString(i);
                                         }
                                    }
                                    if (getActivity() != null) {
                                        YLAnalytics.sendEventForProductDetailButton(getActivity(), title, suffix, entry.title);
                                    }
                                    YLRedirectConfig.from(YLProductDetailFragment.this).fakeEntry(item).redirect();
                                }
                            }
                    );
                }
            }
        }

        // Null when the entry has no "buy" link; the share menu receives it as is.
        final String shareURI = hrefGoogleStore != null ? hrefGoogleStore.toString() : null;
        actionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // シェアする文字の作成
                        String intentText = "";
                        if(entry.title != null && !entry.title.isEmpty()) {
                            intentText = entry.title;
                        }else if(entry.id != null && !entry.id.isEmpty()) {
                            intentText = entry.id;
                        }else if(entry.link.get(0)._href != null && !entry.link.get(0)._href.isEmpty()){
                            intentText = entry.link.get(0)._href;
                        }

                        ListView listView = new ListView(activity);

                        // Each share pick is reported to analytics with the tag and package name
                        // that YLShareItem passes back.
                        YLShareItem.OnShareItemClickListener shareItemClickListener = new YLShareItem.OnShareItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id, String tag, String packageName) {
                                if (activity != null) {
                                    YLAnalytics.sendEventForProductDetailAction(activity, tag, packageName);
                                }
                            }
                        };

                        listView.setOnItemClickListener(
                                YLShareItem.defaultOnItemClickListener(activity, intentText, shareURI, entry.link.get(0)._href, entry.content._type, shareItemClickListener)
                        );

                        YLShareMenuAdapter adapter = new YLShareMenuAdapter(activity);
                        adapter.setListItems(YLShareItem.defaultListItems(activity));
                        listView.setAdapter(adapter);

                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.share_menu_title))
                                .setView(listView)
                                .show();
                    }
                }
        );

        // titleの設定
        infoTitle.setText(entry.title);
        infoSummary.setText(entry.summary);

        List<YLCategory> categoryList = entry.category;
        // Rows from the previously focused entry are removed first, so each category gives exactly
        // one label–term row.
        infoTable.removeAllViews();
        for (YLCategory category : categoryList) {
            TextView labelView = new TextView(activity);
            labelView.setPadding(0, 0, 10, 0);
            labelView.setGravity(Gravity.RIGHT);
            labelView.setText(category._label + ":");
            TextView termView = new TextView(activity);
            termView.setText(category._term);

            YLCustomView.customListViewCellText(activity, labelView);
            YLCustomView.customListViewCellDetailText(activity, termView);

            // Each row has a right-aligned "label:" with 10px of right padding, followed by the
            // term.
            TableRow _row = new TableRow(activity);
            _row.setOrientation(TableRow.HORIZONTAL);
            _row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            _row.addView(labelView);
            _row.addView(termView);
            infoTable.addView(_row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        int height = YLApplication.getDisplayHeight(activity);
        int width = YLApplication.getDisplayWidth(activity);

        // The views are measured by hand at full display width with unbounded height, so their
        // heights can be read right away, before any layout pass, to size and place the panel.
        infoTitle.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        infoTable.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        infoInner.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ViewGroup.LayoutParams infoBackLayoutParams = infoBackground.getLayoutParams();
        // The background and the panel first take the natural height of the inner content. The
        // panel's height may then be replaced below by the height that fits between the bars.
        infoBackLayoutParams.height = infoInner.getMeasuredHeight();
        infoBackground.setLayoutParams(infoBackLayoutParams);
        FrameLayout.LayoutParams infoLayoutParams = ((FrameLayout.LayoutParams)infoLayout.getLayoutParams());
        infoLayoutParams.height = infoInner.getMeasuredHeight();
        infoLayout.setLayoutParams(infoLayoutParams);

        // A new focus always starts with the panel closed, so the first toggle afterwards opens
        // it.
        infoVisible = false;
        // 高さは画面高さからナビバー・ツールバーの各高さとMargin*2を引いたもの
        float dp = 20; //20dpのマージンを常に空ける
        float density = YLApplication.getDensity(activity);
        float scaledPx = dp * density;
        int margin = Math.round(scaledPx);
        // Closed, the panel sits low enough that only its title shows above the toolbar, with a
        // 20dp gap. At a display height of 1920 and a density of 3, the margin is 60px; with a
        // 100px title and a 150px toolbar, marginTop is 1920 - 100 - 150 - 60 = 1610.
        int marginTop = height - infoTitle.getMeasuredHeight() - toolbar.getMeasuredHeight() - margin;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams();
        // The layout params change only when the closed position moves. The height is then capped
        // to the screen minus the nav bar, the toolbar and two margins; with a 150px nav bar in
        // the example above, that is 1920 - 150 - 150 - 120 = 1500.
        if (params.topMargin != marginTop) {
            params.setMargins(0, marginTop, 0, 0);
            params.height = height - naviBar.getMeasuredHeight() - toolbar.getMeasuredHeight() - margin*2;
            infoLayout.setLayoutParams(params);
        }
        // The info button and the panel title both toggle the panel with a 300ms animation.
        infoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        infoVisible = !infoVisible;
                        moveItemInfo(infoVisible, 300);
                    }
                }
        );
        infoTitle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        infoVisible = !infoVisible;
                        moveItemInfo(infoVisible, 300);
                    }
                }
        );
        // The up arrow sits 10dp below the nav bar, and the down arrow 20dp above the closed
        // panel's top edge. With the numbers above, these are 150 + 30 = 180 and 1610 - 60 = 1550.
        ViewGroup.MarginLayoutParams _params = (ViewGroup.MarginLayoutParams) upArrow.getLayoutParams();
        scaledPx = 10 * density;
        margin = Math.round(scaledPx);
        _params.topMargin = naviBar.getMeasuredHeight() + margin;
        upArrow.setLayoutParams(_params);
        _params = (ViewGroup.MarginLayoutParams)downArrow.getLayoutParams();
        scaledPx = 20 * density;
        margin = Math.round(scaledPx);
        _params.topMargin = marginTop - margin;
        downArrow.setLayoutParams(_params);

        // 矢印の表示不可制御
        if (entrySize > 1) {
            upArrow.setVisibility(View.VISIBLE);
            downArrow.setVisibility(View.VISIBLE);
        } else {
            upArrow.setVisibility(View.GONE);
            downArrow.setVisibility(View.GONE);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume resets the entries and returns the pager to the start page
        // each time the fragment comes back.
        this.reloadData();
    }

    /**
     * Animates the panel between its closed margin and its open margin, and fades the overlay in
     * step with it. A true flag opens the panel: the overlay is made visible first and faded in,
     * and the margins are passed in the opposite order to the closing branch. A false flag closes
     * the panel and fades the overlay out; the overlay is set to GONE once the fade ends, so it no
     * longer catches taps.
     */
    public void moveItemInfo (Boolean dismissFlag, int duration) {
        Activity activity = YLProductDetailFragment.this.getActivity();

        int height = YLApplication.getDisplayHeight(activity);
        float dp = 20;
        float density = YLApplication.getDensity(activity);
        float scaledPx = dp * density;
        int margin = Math.round(scaledPx);
        // This recomputes the same closed margin as productDetailItemDidFocus from the current
        // measured heights.
        int marginTop = height - infoTitle.getMeasuredHeight() - toolbar.getMeasuredHeight() - margin;
        // The open position sits half a margin below the nav bar; with a 60px margin, this is the
        // nav bar height plus 30.
        int footMargin = naviBar.getMeasuredHeight() + margin/2;

        MarginAnimation marginAnimation;
        AlphaAnimation alphaAnimation;
        if (!dismissFlag) {
            marginAnimation = new MarginAnimation(infoLayout, 0, 0, footMargin, marginTop);
            alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
        }
        else {
            marginAnimation = new MarginAnimation(infoLayout, 0, 0, marginTop, footMargin);
            modalView.setVisibility(View.VISIBLE);
            alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
        }
        marginAnimation.setDuration(duration);
        infoLayout.startAnimation(marginAnimation);
        alphaAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!dismissFlag)
                            modalView.setVisibility(View.GONE);
                        // The panel is forced visible at the end of each toggle, since a tap
                        // handled by productDetailItemDidClick may have left it GONE.
                        infoLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                }
        );
        alphaAnimation.setDuration(duration);
        modalView.startAnimation(alphaAnimation);
    }

    @Override
    public void productDetailItemDidLoad(String httpUrl, List<YLProductDetailJSON.Entry> entries) {
        // 現在のページのhrefが一致すればreloadCurrentItemを呼び出す
        int currentIndex = viewPager.getCurrentItem();
        YLProductDetailJSON.Entry item = pagerAdapter.getEntry(currentIndex);
        String href = item.link.get(0)._href;
        if (href.equals(httpUrl)) {
            this.reloadCurrentItem();
        }
    }

    /**
     * The fade runs from transparent to opaque, and fill-after keeps the final alpha when it ends.
     * With a false flag, a hidden target stays hidden while it animates.
     */
    private static void fadeIn(final View target, final Boolean isShow) {
        if(isShow){
            target.setVisibility(View.VISIBLE);
        }
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setFillAfter(true);
        animation.setDuration(300);
        target.startAnimation(animation);
    }

    /**
     * This mirrors fadeIn. The target is set to GONE only once the fade has ended, and only when
     * isHide is true.
     */
    private void fadeOut(final View target, final Boolean isHide) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(isHide){
                    target.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        target.startAnimation(animation);
    }

    @Override
    public void productDetailItemDidClick(YLProductDetailJSON.Entry entry) {
        if(modalView.getVisibility() == View.VISIBLE){
            return;
        }
        if(naviBar.getVisibility() == View.VISIBLE){
            //すでに表示されていれば消す
            fadeOut(naviBar, true);
            fadeOut(toolbar, true);
            fadeOut(infoLayout, true);
            // The arrows are hidden through their image alpha, on a 0–255 scale, rather than by
            // fading, so they keep their layout space.
            upArrow.setAlpha(0);
            downArrow.setAlpha(0);
        }else{
            fadeIn(naviBar, true);
            fadeIn(toolbar, true);
            fadeIn(infoLayout, true);
            upArrow.setAlpha(255);
            downArrow.setAlpha(255);
        }
    }

    /**
     * True when no "list_items" argument was supplied; reloadData then shows only the tab bar
     * entry.
     */
    public boolean isDirectLink() {
        return args.getString("list_items") == null;
    }

    /**
     * The pager reports three copies of the list. Every position is mapped back to an entry by
     * taking it modulo the list size, so positions p, p + n and p + 2n share one entry.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private YLProductDetailFragment owner;
        List<YLProductDetailJSON.Entry> entries = new ArrayList<YLProductDetailJSON.Entry>();

        public MyFragmentPagerAdapter(FragmentManager fm, YLProductDetailFragment owner) {
            super(fm);
            this.owner = owner;
        }

        public final YLProductDetailJSON.Entry getEntry(int position) {
            // The entry list must not be empty, because its size is the divisor.
            return entries.get(position % entries.size());
        }

        @Override
        public int getCount() {
            // 無限スクロールのため、件数の3倍をcountとして返す
            return entries.size() * 3;
        }

        @Override
        public final Fragment getItem(int position) {
            // Each page is a new vertical fragment that reports back to the owning fragment
            // through the delegate. It receives its entry as JSON under "root_entry" and does not
            // share the object in this list.
            YLProductDetailVerticalFragment f = new YLProductDetailVerticalFragment();
            f.setDelegate(owner);
            YLProductDetailJSON.Entry entry = this.getEntry(position);
            Bundle args = new Bundle();
            String entryJSON = YLGsonUtil.gson().toJson(entry);
            args.putString("root_entry", entryJSON);
            f.setArguments(args);
            return f;
        }
    }
}
