package co.zaldaza.android.model.group

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A banner or popup of the home screen: its id (remembered when ignored) and the page it opens.
 */
@Parcelize
class AptBanner(var id: Int? = null, var link: String? = null) : Parcelable
