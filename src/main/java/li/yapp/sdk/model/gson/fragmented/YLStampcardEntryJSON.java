package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLLink;

/**
 * A stamp card in the card list: the link to the card, and whether the card is confirmed (only
 * confirmed cards are shown).
 */
public class YLStampcardEntryJSON extends YLLink {
    public boolean confirmed;

    public boolean isConfirmed() {
        return confirmed;
    }
}
