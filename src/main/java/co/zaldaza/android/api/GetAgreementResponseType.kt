/*
 * Jackson type token for APIList<Agreement>, keeping the element type for deserialization.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.etc.Agreement

import com.fasterxml.jackson.core.type.TypeReference

class GetAgreementResponseType : TypeReference<APIList<Agreement>>()
