@file:JvmName("FormatUtilKt")

package co.zaldaza.android.lib

import java.util.Locale
import org.ocpsoft.prettytime.PrettyTime

/**
 * One shared Korean-locale PrettyTime used by FormatUtil.date for relative phrases.
 */
val prettyTime: PrettyTime = PrettyTime(Locale("ko"))
