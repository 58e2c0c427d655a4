/*
 * Serializable holder pairing an optional list of items with optional Pagination data.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.Pagination
import java.io.Serializable

class APIPage<E>(var content: List<E>? = null, var pagination: Pagination? = null) : Serializable
