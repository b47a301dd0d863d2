package li.yapp.sdk.delegate;

/** Told by YLHorizontalScrollView when paging settles on another page. */
public interface YLHorizontalScrollViewDelegate {
    void onHorizontalScrollPageChanged(int page);
}
