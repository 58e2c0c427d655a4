/*
 * Jackson type token capturing APIObject<User> so the generic argument survives type erasure.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.user.User

import com.fasterxml.jackson.core.type.TypeReference

class DeleteAuthResponseType : TypeReference<APIObject<User>>()
