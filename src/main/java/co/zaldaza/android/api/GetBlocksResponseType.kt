/*
 * Jackson type token for APIList<Block>, preserving the generic element type during
 * deserialization.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.group.Block

import com.fasterxml.jackson.core.type.TypeReference

class GetBlocksResponseType : TypeReference<APIList<Block>>()
