/*
 * Enum with one constant, json, naming a media type.
 */
package co.zaldaza.android.api

enum class JalMediaType {json}
