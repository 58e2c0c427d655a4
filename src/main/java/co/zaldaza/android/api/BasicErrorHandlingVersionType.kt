/*
 * Jackson type token for reading a JSON body as AppVersion.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.etc.AppVersion

import com.fasterxml.jackson.core.type.TypeReference

class BasicErrorHandlingVersionType: TypeReference<AppVersion>()
