package li.yapp.sdk.event

/**
 * RouterActionに従って画面遷移をしたことを示すクラス
 */
class YLRouterActionUseEvent(
    /**
     * キャンセルされたかどうか
     */
    val isCancelled: Boolean = false
)
