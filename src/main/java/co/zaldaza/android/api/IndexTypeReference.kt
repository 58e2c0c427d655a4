/*
 * Keeps the full generic type APIObject of IndexResponse for Jackson deserialization.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.IndexResponse

import com.fasterxml.jackson.core.type.TypeReference

internal class IndexTypeReference : TypeReference<APIObject<IndexResponse>>()
