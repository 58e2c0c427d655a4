/*
 * Jackson type token for APIList<HouseDetail>, preserving both generic levels for deserialization.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.group.HouseDetail

import com.fasterxml.jackson.core.type.TypeReference

class ConfirmAuthCodeForSignUpResponseType : TypeReference<APIList<HouseDetail>>()
