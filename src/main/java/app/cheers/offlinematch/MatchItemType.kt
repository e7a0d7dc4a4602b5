/*
 * Names four offline-match item types as enum constants.
 */
package app.cheers.offlinematch

enum class MatchItemType {
    TYPE_MAIN,
    TYPE_ITEM,
    TYPE_NOT_MATCH,
    TYPE_BEFORE_START
}
