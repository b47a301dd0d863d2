/*
 * A concrete feed over YLCommonFeed whose entries are of type T.
 */
package li.yapp.sdk.model.gson;

public class YLFeed<T extends YLCommonEntry> extends YLCommonFeed<T> {
}
