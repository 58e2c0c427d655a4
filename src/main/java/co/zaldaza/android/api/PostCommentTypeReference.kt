/*
 * Keeps the full generic type APIObject of Comment for Jackson deserialization.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.board.Comment

import com.fasterxml.jackson.core.type.TypeReference

internal class PostCommentTypeReference : TypeReference<APIObject<Comment>>()
