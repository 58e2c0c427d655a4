/*
 * Jackson type token for reading a JSON body as APIObject<User>.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.user.User

import com.fasterxml.jackson.core.type.TypeReference

class ChangeNickNameCallbackResponseType: TypeReference<APIObject<User>>()
