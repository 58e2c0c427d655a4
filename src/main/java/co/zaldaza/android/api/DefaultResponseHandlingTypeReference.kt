/*
 * Jackson type token with an untyped target, so JSON binds to plain maps, lists or scalars.
 */
package co.zaldaza.android.api

import com.fasterxml.jackson.core.type.TypeReference

internal class DefaultResponseHandlingTypeReference : TypeReference<Any>()
