/*
 * Enumerates product kinds as constants.
 */
package top.lava.sdk.types

/**
 * Each value string matches its constant's name exactly.
 */
enum class ProductType(val value: String) {
    COURSE("COURSE"),
    DIGITAL_PRODUCT("DIGITAL_PRODUCT"),
    BOOK("BOOK"),
    GUIDE("GUIDE"),
    SUBSCRIPTION("SUBSCRIPTION"),
    AUDIO("AUDIO"),
    MODS("MODS"),
    CONSULTATION("CONSULTATION"),
}
