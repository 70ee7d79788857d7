/*
 * Groups the VIP conversation add-on's fixed values for other code to read: identifiers and
 * billing lookup keys, price and period, minute allowances, base-plan dependency rules, pair
 * tiers, disclosure strings and on/off switches. Nothing here computes anything or changes state;
 * every member is a constant or a fixed collection.
 */
package com.taldalor.translator.demo

/**
 * Public commercial contract for the VIP Business Conversation add-on:
 * product identity, pricing, base-plan dependency rules, disclosure copy
 * and feature flags.
 */
object VipCommercialContract {
    const val PRODUCT_CODE = "vip_conversation_60"
    const val PRODUCT_TYPE = "addon"
    const val DISPLAY_NAME = "VIP Business Conversation Add-on"
    const val INTERNAL_SKU = "TALDALOR-VIP-CONV-60M-MONTHLY"
    const val STRIPE_PRODUCT_LOOKUP_KEY = "taldalor_vip_conversation_60"
    const val STRIPE_PRICE_LOOKUP_KEY = "taldalor_vip_conversation_60_usd_monthly_v1"
    /**
     * With 60 paid minutes and session options of 3, 5 or 10 minutes, a period covers at most
     * twenty 3-minute, twelve 5-minute or six 10-minute sessions.
     */
    const val PAID_MINUTES_PER_PERIOD = 60
    /** Client-facing timed-session duration options for Business Conversation. */
    val ALLOWED_SESSION_DURATIONS_MINUTES = listOf(3, 5, 10)
    /**
     * 999 cents in usd, billed every 1 month, comes to 9.99 per month.
     */
    const val UNIT_AMOUNT_CENTS = 999
    const val CURRENCY = "usd"
    const val BILLING_INTERVAL = "month"
    const val BILLING_INTERVAL_COUNT = 1
    const val REQUIRES_ACTIVE_BASE_PLAN = true
    const val BASE_PLAN_DEPENDENCY_ENFORCEMENT_ENABLED = true
    const val VIP_ADDON_EXCLUDED_FROM_BASE_PLAN_SELECTION = true
    /**
     * Collections are plain val because const only allows primitives and String; membership checks
     * against these sets are exact and case-sensitive, so "Pro" is not in ELIGIBLE_BASE_PLANS.
     */
    val ELIGIBLE_BASE_PLANS: Set<String> = setOf("traveler", "pro")

    /**
     * Conversation pair classification. Public stable includes only ZH-EN;
     * ZH-JA and ZH-KO are experimental beta pairs.
     */
    val PUBLIC_STABLE_CONVERSATION_PAIRS: Set<String> = setOf("ZH-EN")
    /**
     * The two pair sets do not overlap, so a pair code is either stable, beta or in neither set.
     */
    val EXPERIMENTAL_BETA_CONVERSATION_PAIRS: Set<String> = setOf("ZH-JA", "ZH-KO")
    const val ACCESS_CONTINUES_UNTIL_SCHEDULED_BASE_CANCEL_BECOMES_EFFECTIVE = true
    const val ACCESS_ENDS_WHEN_BASE_PLAN_INACTIVE = true
    const val UNUSED_MINUTES_END_WITH_BASE_PLAN = true
    /**
     * These minute and standalone flags state the same rules as the disclosure strings below, so
     * changing one without the other leaves the copy out of step with the flags.
     */
    const val UNUSED_MINUTES_CARRY_OVER = false
    const val UNUSED_MINUTES_TRANSFERABLE = false
    const val CHANGES_BASE_TRANSLATION_QUOTA = false
    const val AUTO_RESTORE_ADDON_AFTER_BASE_PLAN_RESTORE = false
    const val STANDALONE_PURCHASE_ALLOWED = false
    const val STANDALONE_USE_ALLOWED = false

    /**
     * Disclosure copy for the add-on's base-plan dependency and minute rules.
     */
    const val PRIMARY_DISCLOSURE =
        "Requires an active Traveler or Pro plan. This add-on cannot be purchased or used separately."
    const val UNUSED_MINUTES_DISCLOSURE =
        "Unused minutes are not transferable or carried over."
    const val SCHEDULED_CANCELLATION_DISCLOSURE =
        "If the base plan is scheduled to cancel, the add-on remains available until the base plan becomes inactive."
    const val INACTIVE_BASE_PLAN_DISCLOSURE =
        "If the base plan is paused, canceled, refunded, or expires, access to the add-on and any unused minutes will end."
    const val NO_AUTO_RESTORE_DISCLOSURE =
        "Restoring or repurchasing a base plan does not automatically restore the add-on. A new add-on purchase may be required."
    const val BASE_PLAN_DEPENDENCY_DISCLOSURE =
        "Your Traveler or Pro plan must remain active to use Business Conversation."

    /**
     * A bare host name with no scheme, port or path.
     */
    const val CANONICAL_API_HOST = "api.voice-translate.example"
    const val LEGACY_TRANSLATE_API_COMPATIBILITY_ENABLED = false
    const val PASSWORD_RESET_EMAIL_ENTRY_VISIBLE = true
    const val BUSINESS_CONTROLS_COMPACT_MODE_ENABLED = true

    /**
     * Live commercial enablement flags.
     */
    const val PUBLIC_CHECKOUT_ENABLED = true
    const val PUBLIC_BETA_ENABLED = true
    const val PRIVATE_BETA_ENABLED = true
    /** Minutes granted per period during the private beta (10 hours). */
    const val PRIVATE_BETA_MINUTES_PER_PERIOD = 600
    const val WEBHOOK_ACTIVATION_ENFORCEMENT_ENABLED = true
    const val STRICT_LIVE_BASE_SUBSCRIPTION_SELECTION_ENABLED = true
    const val VIP_BADGE_ANTI_COLLAPSE_ENABLED = true
    const val LIVE_ADDON_CANCELLATION_MUTATION_ENABLED = true
    const val SUBSCRIPTION_LIFECYCLE_DATE_DISPLAY_ENABLED = true
    const val VIP_DIALOG_STRUCTURED_SCROLL_LAYOUT_ENABLED = true

    const val VERSION = "A13-S7-THREE-PAIR-PUBLIC-RC1-908102"
    const val DEVICE_ADAPTIVE_HOME_LAYOUT_ENABLED = true
    const val SPLASH_ARTWORK_ENABLED = true
    /**
     * The 1440 by 420 source has an aspect ratio of about 3.43 to 1.
     */
    const val HERO_BANNER_SOURCE_WIDTH_PX = 1440
    const val HERO_BANNER_SOURCE_HEIGHT_PX = 420
    /**
     * The width threshold is in dp, while the font threshold below is a Float with no unit in its
     * name.
     */
    const val COMPACT_HOME_WIDTH_THRESHOLD_DP = 390
    const val LARGE_FONT_COMPACT_THRESHOLD = 1.08f
    const val HERO_HEIGHT_ORIENTATION_CAPPED = true
}
