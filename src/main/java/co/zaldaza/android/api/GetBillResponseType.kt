/*
 * Jackson type token for APIList<Bill>, retaining the list's element type at runtime.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.group.Bill

import com.fasterxml.jackson.core.type.TypeReference

class GetBillResponseType : TypeReference<APIList<Bill>>()
