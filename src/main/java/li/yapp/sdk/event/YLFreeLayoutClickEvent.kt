package li.yapp.sdk.event

/**
 * フリーレイアウトのタップイベント
 */
class YLFreeLayoutClickEvent(
    /**
     * キャンセルされたかどうか
     */
    val isCancelled: Boolean = false
)
