/*
 * Tests paging and log batching. Page and CommentPage are filled from API pages that Jackson reads
 * from literal JSON. They are checked for their items, their next page number, their last-page
 * flag and, for comments, the id to continue after. A Room in-memory database checks that the
 * patrol log DAO returns nothing until the twelfth log, then returns the grouped request.
 */
package co.zaldaza.android.model

import androidx.room.Room
import co.zaldaza.android.api.APIPage
import co.zaldaza.android.api.RelativePage
import co.zaldaza.android.api.mapper
import co.zaldaza.android.model.board.Comment
import co.zaldaza.android.util.patrol.log.AppDatabase
import co.zaldaza.android.util.patrol.log.PatrolLog
import com.fasterxml.jackson.module.kotlin.readValue
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PagingTest {

    @Test
    fun pageAsksForTheNextPageUntilTheLast() {
        val page = Page<Int>()
        // A fresh page asks for page 0 and is not yet last.
        assertEquals(0, page.nextPage)
        assertFalse(page.isLast)
        page.addItems(mapper.readValue<APIPage<Int>>("""{"content":[1,2],"pagination":{"currentPage":0,"last":false}}"""))
        page.addItems(mapper.readValue<APIPage<Int>>("""{"content":[3],"pagination":{"currentPage":1,"last":true}}"""))
        // nextPage is the last page's currentPage plus one: 1 + 1 = 2. The count is the two items
        // plus one.
        assertEquals(2, page.nextPage)
        assertTrue(page.isLast)
        assertEquals(3, page.count)
        // The true flag replaces what was held. Only [9] remains, and nextPage follows the new
        // currentPage 0 to give 1.
        page.addItems(mapper.readValue<APIPage<Int>>("""{"content":[9],"pagination":{"currentPage":0,"last":false}}"""), true)
        assertEquals(listOf(9), page.items)
        assertEquals(1, page.nextPage)
    }

    @Test
    fun commentPageContinuesAfterTheLastTopLevelComment() {
        val page = CommentPage()
        page.addItems(mapper.readValue<RelativePage<Comment>>(
            """{"content":[{"id":1,"depth":0},{"id":2,"depth":0,"replies":[{"id":5,"depth":1,"parentId":2}]}],
                "pagination":{"size":2,"last":false}}"""))
        // Replies are placed right after their parent, giving 1, 2, 5.
        assertEquals(listOf(1, 2, 5), page.items.map { it.id })
        // The id to continue after is the last top-level comment, 2, not reply 5.
        assertEquals(2, page.lastCommentId)
    }

    @Test
    fun patrolLogsAreGroupedIntoARequestEveryTwelveLogs() {
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
        val dao = db.dao()
        // The first eleven logs of patrol 3 return null. Their longitudes step from 127.000 to
        // 127.010, so no two rows are equal.
        repeat(11) { assertNull(dao.insertLogAndGetRequests(PatrolLog(null, 3, 37.5, 127.0 + it / 1000.0, Date()), 3)) }
        val requests = dao.insertLogAndGetRequests(PatrolLog(null, 3, 37.5, 127.1, Date()), 3)!!
        assertEquals(1, requests.map { it.request.requestId }.distinct().size)
        assertEquals(3, requests.first().request.patrolId)
        // The twelfth insert returns one request for patrol 3 holding all twelve logs.
        assertEquals(12, requests.first().patrolLogs.size)
        db.close()
    }
}
