/*
 * Groups everything one index response returns: layout entries, banners and popups, the apartment,
 * maintenance fee, boards, votes, broadcasts, markets and menu items. Every field starts as null,
 * except notificationCount at zero. notificationCount, apt, noticeBoard, votes and moveReservation
 * have private setters, so code outside this class can only read them.
 */
package co.zaldaza.android.model

import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.crawling.CoronaSite
import co.zaldaza.android.model.etc.DcLocalGovBoard
import co.zaldaza.android.model.etc.HomeMenu
import co.zaldaza.android.model.etc.MoveReservation
import co.zaldaza.android.model.group.Apt
import co.zaldaza.android.model.group.AptBanner
import co.zaldaza.android.model.inhome.Broadcast
import co.zaldaza.android.model.inhome.Markets
import co.zaldaza.android.model.layout.IndexLayout
import co.zaldaza.android.model.maintenanceFee.MaintenanceFee
import co.zaldaza.android.model.survey.Vote

class IndexResponse {
    var notificationCount: Int = 0
        private set
    var indexLayout: List<IndexLayout>? = null
    var bannerList: List<AptBanner>? = null
    var popupList: List<AptBanner>? = null
    var coronaSite: CoronaSite? = null
    var apt: Apt? = null
        private set
    var maintenanceFee: MaintenanceFee? = null
    var noticeBoard: Board? = null
        private set
    var dutyBoard: Board? = null
    var dcLocalGovBoard: DcLocalGovBoard? = null
    var votes: List<Vote>? = null
        private set
    var moveReservation: MoveReservation? = null
        private set
    var broadcasts: ArrayList<Broadcast>? = null
    var markets: Markets? = null
    var homeMenu: List<HomeMenu>? = null
}
