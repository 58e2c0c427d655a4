package co.zaldaza.android.api

import java.io.Serializable

/**
 * Wrapper for a response whose list payload sits under "content", without pagination.
 */
class APIList<E>(var content: List<E> = emptyList()) : Serializable
