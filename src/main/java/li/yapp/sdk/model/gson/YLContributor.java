/*
 * Contributor record whose uri may end in an activation code, checked by hasActivationCode;
 * switching_restriction defaults to no limit.
 */
package li.yapp.sdk.model.gson;

public class YLContributor {
    public static final int SWITCHING_RESTRICTION_NOLIMIT = 0;
    public static final int SWITCHING_RESTRICTION_PURCHASE = 1;

    public String name;
    public String uri;
    public int switching_restriction;

    public YLContributor() {
        switching_restriction = SWITCHING_RESTRICTION_NOLIMIT;
    }

    /**
     * Matches only the end of the uri, so code "abc" matches a uri ending in "key=abc". A null or
     * empty code gives false.
     */
    public boolean hasActivationCode(final String code) {
        if (code == null || code.isEmpty()) {
            return false;
        }
        return uri.endsWith("=" + code);
    }
}
