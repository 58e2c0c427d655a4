@file:JvmName("APIManagerKt")

package co.zaldaza.android.api

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.util.TimeZone

/**
 * Shared by every callback. Unknown JSON fields are ignored and unknown enum values become null
 * instead of failing the parse.
 */
val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()
    .setTimeZone(TimeZone.getTimeZone("Asia/Seoul"))
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
