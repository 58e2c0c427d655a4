/*
 * Serializable holder for a single optional value of type E, null by default.
 */
package co.zaldaza.android.api

import java.io.Serializable

class APIObject<E>(var content : E? = null) : Serializable
