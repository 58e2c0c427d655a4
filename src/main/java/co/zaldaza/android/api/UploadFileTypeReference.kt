/*
 * Jackson type token that keeps the APIObject of Image generic argument at runtime.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.etc.Image

import com.fasterxml.jackson.core.type.TypeReference

internal class UploadFileTypeReference : TypeReference<APIObject<Image>>()
