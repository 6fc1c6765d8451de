package top.lava.sdk.types

/**
 * Feed item type.
 */
enum class FeedItemType(val value: String) {
    /**
     * Each value equals its constant name; renaming a constant leaves value unchanged.
     */
    POST("POST"),
    PRODUCT("PRODUCT"),
}
