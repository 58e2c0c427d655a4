/*
 * Keeps the full generic type APIObject of PatrolLogResponse for Jackson deserialization.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.patrol.PatrolLogResponse

import com.fasterxml.jackson.core.type.TypeReference

internal class PostLogsTypeReference : TypeReference<APIObject<PatrolLogResponse>>()
