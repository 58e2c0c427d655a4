/*
 * HTTP methods a request can use: GET, POST, PUT and DELETE.
 */
package co.zaldaza.android.api

enum class Method {GET, POST, PUT, DELETE}
