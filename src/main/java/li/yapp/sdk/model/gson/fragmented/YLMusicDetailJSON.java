package li.yapp.sdk.model.gson.fragmented;

/** An album's tracks. */
public class YLMusicDetailJSON {
    public YLMusicJSON.Feed feed = new YLMusicJSON.Feed();
}
