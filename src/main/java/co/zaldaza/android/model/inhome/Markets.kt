/*
 * Holds two optional lists of Market entries, both null until set; Jackson maps them under the
 * capitalized keys "Wal" and "Medium".
 */
package co.zaldaza.android.model.inhome

import co.zaldaza.android.model.crawling.Market
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.ArrayList

class Markets : Serializable {
    /**
     * 월 마켓
     */
    @get:JsonProperty("Wal")
    var wal: ArrayList<Market>? = null
    /**
     * 중간 장
     */
    @get:JsonProperty("Medium")
    var medium: ArrayList<Market>? = null
}
