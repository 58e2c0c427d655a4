/*
 * Jackson type token describing APIPage<Apt> so paged results deserialize with their element type.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.group.Apt

import com.fasterxml.jackson.core.type.TypeReference

class GetAptResponseType : TypeReference<APIPage<Apt>>()
