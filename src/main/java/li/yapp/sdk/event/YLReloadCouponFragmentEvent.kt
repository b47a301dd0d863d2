package li.yapp.sdk.event

/**
 * Reload event for the screens that show coupons
 */
class YLReloadCouponFragmentEvent
