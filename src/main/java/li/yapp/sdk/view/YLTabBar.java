/*
 * Builds a bottom tab bar from a tab bar feed and swaps the content fragment when a tab is tapped.
 * draw turns feed entries into route items, appends a "more" tab when any entry is flagged for it,
 * inflates one indicator per item into the tabbar layout, and then selects the first tab.
 * selectTab recolors every indicator and replaces the fragment in the content container with the
 * one built from the chosen item. The two methods share tabItems, selectedIndex and hasMoreTab,
 * and draw must run before any click so that tabContainer is set.
 */
package li.yapp.sdk.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.YLFragment;
import li.yapp.sdk.fragment.YLMoreFragment;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;

public class YLTabBar {
	/**
	 * The activity supplies the layout, the application config and the support fragment manager.
	 */
	private FragmentActivity activity;
	private LinearLayout tabContainer;

	public ArrayList<YLRouteitem> tabItems;
    private boolean hasMoreTab = false;

	public YLTabBar( FragmentActivity activity ) {
		this.activity = activity;
	}

	/**
	 * Starts at -1 so that no real index matches before the first selection.
	 */
	int selectedIndex = -1;
	
	public void draw(YLTabbarJSON json) {

		YLApplication application = (YLApplication) activity.getApplication();
		tabContainer = (LinearLayout) activity.findViewById( R.id.tabbar );

		tabItems = new ArrayList<>();

        for (YLTabbarJSON.Entry entry : json.feed.entry) {
            Boolean showTab = true;
            for (YLCategory category : entry.category) {
                // An entry flagged for the "more" menu is left off the bar, but one such entry is
                // enough to add the "more" tab at the end.
                if (category._scheme.endsWith("tabbar?more") && category._term.equals("1")) {
                    showTab = false;
                    hasMoreTab = true;
                }
                // Entries flagged for the right side of the navigation bar are not shown as tabs.
                if (category._scheme.endsWith("navigationbar?right") && category._term.equals("1")) {
                    showTab = false;
                }
            }

            if (showTab) {
                String icon;
                icon = YLApplication.getIconPath(entry.content._src);

                YLRouteitem tab = new YLRouteitem();
                tab.title = entry.title;
                tab.icon_url = icon;
                tab.icon = 0;
                tab.clss = YLRootFragment.class;
                tab.entry = entry;
                tabItems.add(tab);
            }
        }

        // The "more" tab always goes last, which is why the click handler treats the last index as
        // the "more" tab.
        if (hasMoreTab) {
            YLRouteitem tab = new YLRouteitem();
            tab.title = json.feed.subtitle;
            tab.icon_url = YLApplication.getIconPath("00-more.png");
            tab.icon = 0;
            tab.clss = YLMoreFragment.class;
            tab.entry = new YLEntry();
            tabItems.add(tab);
        }

		// The dark default is used unless the config gives a non-empty color. Color.parseColor
		// throws IllegalArgumentException on a malformed string.
		int backgroundColor = Color.parseColor("#111111");
		{
			String color = application.getConfig( "tabbar-tint-color" );
			if( color != null && color.equals( "" ) == false ) {
				backgroundColor = Color.parseColor( color );
			}
		}
		// Every tab gets the same weight, so the tabs share the bar width equally; with 4 tabs
		// each weight is 0.04, and only the equal ratio matters.
		float tab_weight = (float)tabItems.size() / 100;
		for( int i = 0; i < tabItems.size(); i++ ) {
			YLRouteitem tab = tabItems.get( i );
			View indicator = LayoutInflater.from( activity ).inflate( R.layout.tab_indicator, null );
			indicator.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, tab_weight ) );
			tabContainer.addView( indicator );

            ImageButton button = (ImageButton) indicator.findViewById(R.id.tab_button);
            button.setBackgroundColor(backgroundColor);
            // The index is stored as a string tag and parsed back on click, which lets one
            // listener shape serve every button.
            button.setTag(String.format( "%d", i ));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = Integer.parseInt(((ImageButton) v).getTag().toString());

                    // The "more" tab is always forced to reload, even when it is already selected,
                    // while other tabs reload only when the index changes.
                    boolean isMoreTabSelected = (hasMoreTab && (tabItems.size() - 1 == index));
                    selectTab(index, isMoreTabSelected);
                }
            });

			TextView tv = (TextView)indicator.findViewById( R.id.tab_title );
			tv.setText( tab.title );
			String textColor = application.getConfig( "tabbar-title-color" );
			if( textColor != null && textColor.equals( "" ) == false ) {
				tv.setTextColor( Color.parseColor( textColor ) );
			}
			ImageView img = (ImageView)indicator.findViewById( R.id.tab_icon );

			YLCustomView.customTabIconColor( activity, img, tab );
		}

		// A single tab is hidden, because there would be nothing to switch to, though its content
		// is still selected below.
		if( tabItems.size() == 1 ) {
			tabContainer.setVisibility( View.GONE );
		}

        if( tabItems.isEmpty() == false ) {
            // Forced so that the first content is loaded even if index 0 were already recorded as
            // selected.
            selectTab(0, true);
        }
	}

	private void selectTab( int index, boolean forceReset ) {
        // A repeated tap on the current tab does nothing unless it is forced.
        if ( (forceReset == true) || (index != selectedIndex) ) {
            selectedIndex = index;

            YLApplication application = (YLApplication) activity.getApplication();

            for ( int i=0; i<tabContainer.getChildCount(); i++ ) {
                final View        indicator = tabContainer.getChildAt( i );
                final ImageView img = (ImageView) indicator.findViewById( R.id.tab_icon );
                // Every indicator is updated, so exactly one shows as selected and all the others
                // go back to the unselected color.
                img.setSelected( i == index );
                final TextView tv = (TextView) indicator.findViewById( R.id.tab_title );
                if ( i == index ) {
                    String color = application.getConfig( "tabbar-selected-image-title-color" );
                    if ( color == null || color.equals( "" ) ) {
                        // Selected titles fall back to blue and unselected ones to light gray when
                        // the config has no value.
                        color = "#007aff";
                    }
                    tv.setTextColor( Color.parseColor( color ) );
                } else {
                    String color = application.getConfig( "tabbar-title-color" );
                    if ( color == null || color.equals( "" ) ) {
                        color = "#c0c0c0";
                    }
                    tv.setTextColor( Color.parseColor( color ) );
                }
            }

            YLRouteitem tab = tabItems.get( index );
            Bundle args = new Bundle();
            // If the item builds no fragment, the tab still looks selected but the content stays
            // as it was.
            YLFragment newFragment = (YLFragment) tab.getFragment( args );

            if ( newFragment != null ) {
                newFragment.setNavigationTitle( tab.title );

                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                {
                    Fragment        oldFragment = fragmentManager.findFragmentById( R.id.content_fragment );
                    if ( oldFragment != null ) {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.remove( oldFragment );
                        transaction.setTransition( 0 );
                        transaction.commit();
                    }
                    // Running the removal now ensures the old fragment is gone before the replace
                    // below is committed.
                    fragmentManager.executePendingTransactions();
                }


                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                // A transition of 0 means the swap happens with no animation.
                transaction.replace( R.id.content, newFragment );
                transaction.setTransition( 0 );
                transaction.commit();
            }
        }
	}
}
