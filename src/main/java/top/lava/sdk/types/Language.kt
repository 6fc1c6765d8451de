/*
 * Lists language codes; each constant's value string equals its own name.
 */
package top.lava.sdk.types

/**
 * Supported languages.
 */
enum class Language(
    val value: String,
) {
    EN("EN"),
    RU("RU"),
    ES("ES"),
}
