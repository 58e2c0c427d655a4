/*
 * Jackson type token that keeps the APIObject of PublicUser generic argument at runtime.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.user.PublicUser

import com.fasterxml.jackson.core.type.TypeReference

internal class UnBlockAuthTypeReference : TypeReference<APIObject<PublicUser>>()
