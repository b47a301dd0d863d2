package li.yapp.sdk.event

/**
 * フラグメントリロードイベント
 */
class YLReloadFragmentEvent(
    /**
     * 更新メッセージを表示するかどうか
     */
    val showUpdateMessage: Boolean = false
)
