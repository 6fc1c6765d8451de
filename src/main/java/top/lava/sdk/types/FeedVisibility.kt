package top.lava.sdk.types

/**
 * Visibility filter for feed.
 */
enum class FeedVisibility(val value: String) {
    /**
     * Value strings copy the constant names; renaming a constant keeps its value.
     */
    ALL("ALL"),
    ONLY_VISIBLE("ONLY_VISIBLE"),
    ONLY_HIDDEN("ONLY_HIDDEN"),
}
