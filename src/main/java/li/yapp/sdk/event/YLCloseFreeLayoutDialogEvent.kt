package li.yapp.sdk.event

/**
 * フリーレイアウトのダイアログを閉じるイベント
 */
class YLCloseFreeLayoutDialogEvent(
    /**
     * キャンセルされたかどうか
     */
    val isCancelled: Boolean = false
)
