/*
 * Jackson type token that keeps the full generic type APIObject<PatrolServiceAvailable> available
 * at runtime despite erasure.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.patrol.PatrolServiceAvailable

import com.fasterxml.jackson.core.type.TypeReference

class CheckPatrolServiceAvailableResponseType : TypeReference<APIObject<PatrolServiceAvailable>>()
