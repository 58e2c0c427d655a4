/*
 * Defines a fixed catalog of menu entries, each pairing a type key with an icon resource, display
 * text, a HomeMenuStatus and an optional link built on API_ENDPOINT. Callers get the catalog from
 * menuSet, which returns a lookup map keyed by type.
 */
package co.zaldaza.android.model.etc

import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.R

/**
 * linkURL defaults to null. In the catalog, both Preparing entries and the AptIntroduction entry
 * have no link, and every other Enabled entry has an API_ENDPOINT link ending in fetchCookie=1.
 */
data class PredefinedMenu(val type: String, val imgFileRes: Int, val text: String, val status: HomeMenuStatus,
                          val linkURL: String? = null) {

    companion object {

        /**
         * Builds a new list and map on each call. Keys come from type, and toMap keeps the last
         * entry for a repeated key, so an entry that reuses a type replaces the earlier one.
         * Iteration follows list order.
         */
        fun menuSet(): Map<String, PredefinedMenu> = listOf(
                    PredefinedMenu(type = "AptIntroduction", imgFileRes = R.mipmap.ic_business_24_px, text = "아파트소개", status = HomeMenuStatus.Enabled),
                    PredefinedMenu(type = "Vote", imgFileRes = R.drawable.vote_ic_40_px, text = "투표", status = HomeMenuStatus.Enabled,
                            linkURL = "$API_ENDPOINT/web/votes/app?fetchCookie=1"),
                    PredefinedMenu(type = "Survey", imgFileRes = R.drawable.survey_ic_40_px, text = "설문", status = HomeMenuStatus.Enabled,
                            linkURL = "$API_ENDPOINT/web/surveys?fetchCookie=1"),
                    PredefinedMenu(type = "GuestVehicle", imgFileRes = R.mipmap.ic_directions_car_40_px, text = "방문차량", status = HomeMenuStatus.Preparing),
                    PredefinedMenu(type = "Broadcast", imgFileRes = R.drawable.ic_telecast_40_px, text = "지난방송", status = HomeMenuStatus.Enabled,
                            linkURL = "$API_ENDPOINT/web/broadcasts?fetchCookie=1"),
                    PredefinedMenu(type = "CommunityFacility", imgFileRes = R.mipmap.ic_fitness_center_24_px, text = "커뮤니티 시설", status = HomeMenuStatus.Preparing)
            ).map { it.type to it }.toMap()
    }
}
