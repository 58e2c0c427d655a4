/*
 * Jackson type token capturing APIObject<Board> so its generic argument is kept for
 * deserialization.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.board.Board

import com.fasterxml.jackson.core.type.TypeReference

class GetBoardResponseType : TypeReference<APIObject<Board>>()
