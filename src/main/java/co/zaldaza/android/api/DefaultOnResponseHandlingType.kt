/*
 * Jackson type token for Any, reading a response body without a fixed model class.
 */
package co.zaldaza.android.api

import com.fasterxml.jackson.core.type.TypeReference

class DefaultOnResponseHandlingType : TypeReference<Any>()
