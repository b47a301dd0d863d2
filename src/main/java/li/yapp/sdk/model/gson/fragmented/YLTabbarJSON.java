/*
 * Tab-bar feed model that finds the first entry marked as the right navigation-bar button and
 * filters contributors by name; unlike the scroll-menu model it has no base class and no
 * signature.
 */
package li.yapp.sdk.model.gson.fragmented;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLContributor;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLTabbarJSON {

  public Feed feed = new Feed();

  public Entry getFirstRightButtonEntry() {
    for (Entry tabbarEntryJSON : feed.entry) {
      for (YLCategory category : tabbarEntryJSON.category) {
        // Scheme suffix plus term "1" marks the right button; the first matching entry in feed
        // order is returned, otherwise null.
        if (category._scheme.endsWith("navigationbar?right") && category._term.equals("1"))
          return tabbarEntryJSON;
      }
    }
    return null;
  }

  public static class Feed extends YLFeed<Entry> {
    public List<YLContributor> contributorByName(final String name) {
      // Exact name match, copied into an immutable list that is empty when nothing matches.
      return ImmutableList.copyOf(Iterables.filter(contributor, new Predicate<YLContributor>(){
        @Override
        public boolean apply(YLContributor contributor) {
          return contributor.name.equals(name);
        }
      }));
    }
  }

  public static class Entry extends YLEntry {}
}
