/*
 * Jackson type token for reading a JSON body as APIObject<PublicUser>.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.user.PublicUser

import com.fasterxml.jackson.core.type.TypeReference

class BlockAuthCallbackResponseType: TypeReference<APIObject<PublicUser>>()
