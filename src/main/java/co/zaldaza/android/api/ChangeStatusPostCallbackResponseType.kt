/*
 * Jackson type token for reading a JSON body as APIObject<Post>.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.board.Post

import com.fasterxml.jackson.core.type.TypeReference

class ChangeStatusPostCallbackResponseType: TypeReference<APIObject<Post>>()
