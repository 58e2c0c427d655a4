/*
 * Keeps the full generic type APIObject of User for Jackson deserialization.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.user.User

import com.fasterxml.jackson.core.type.TypeReference

internal class SignUpTypeReference : TypeReference<APIObject<User>>()
