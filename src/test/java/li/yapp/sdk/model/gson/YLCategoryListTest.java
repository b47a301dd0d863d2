/*
 * Shows how YLCategoryList looks up categories by a key taken from the scheme, with value keys and
 * appearance keys kept apart. The list holds a notification value, an appearance and one unrelated
 * category.
 */
package li.yapp.sdk.model.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class YLCategoryListTest {
    private static YLCategory category(String scheme, String term) {
        YLCategory category = new YLCategory();
        category._scheme = scheme;
        category._term = term;
        return category;
    }

    @Test
    public void valuesAndAppearancesAreFoundByTheirKeys() {
        YLCategoryList list = new YLCategoryList();
        list.add(category("https://app.example/ns/notification?type", "push"));
        list.add(category("https://app.example/#!/appearance?background-color", "#ffffff"));
        list.add(category("https://app.example/other", "x"));

        // A value key includes the path segment and the query name; a key with no category gives
        // null.
        assertEquals("push", list.getCategoryValue(null, "notification?type"));
        assertTrue(list.hasCategoryAppearance(null, "background-color"));
        assertEquals("#ffffff", list.getCategoryAppearance(null, "background-color"));
        // The appearance key is not found as a value and the value key is not found as an
        // appearance, so the two lookups do not cross.
        assertFalse(list.hasCategoryValue(null, "background-color"));
        assertFalse(list.hasCategoryAppearance(null, "notification?type"));
        assertNull(list.getCategoryValue(null, "coupon?used"));
    }
}
