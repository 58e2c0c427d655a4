/*
 * Serializable holder pairing an optional list of items with optional RelativePagination data.
 */
package co.zaldaza.android.api

import co.zaldaza.android.model.RelativePagination
import java.io.Serializable

class RelativePage<E>(var content: List<E>? = null, var pagination:RelativePagination? = null) : Serializable
