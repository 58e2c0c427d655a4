/*
 * Answers permission questions for a user, with each check first narrowing the user's authorities
 * to those tied to the selected apartment; the checks share no state.
 */
package co.zaldaza.android.lib

import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.model.board.PostCategory
import co.zaldaza.android.model.user.AuthorityType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.model.user.UserAuthorities

object UserAuthCheck {
	/*
	**  권한 목록을 selectdAptId 로 걸러냄
	 */
	fun filteredAuthoritiesByAptId(user: User) = user.userAuthorities?.filter { it.apt?.id == user.selectedAptId } ?: emptyList()

	/**
	 * 하나라도 글 작성 가능한 카테고리가 있으면 true
	 */
	fun anyWritableCategory(user: User, board: Board?): Boolean {
		var anyWritable = false

		// A null board or category list gives false; Request boards also need a Resident authority
		// in that apartment, and dividers never count as writable.
		val categories = board?.categories ?: return false
		val authorities = filteredAuthoritiesByAptId(user)

		var categoryAuthCheck = false

		if(board?.type == BoardType.Request.name) {
			authorities.forEach {
				if (it.type == AuthorityType.Resident) {
					categoryAuthCheck = true
				}
			}
		} else {
			categoryAuthCheck = true
		}

		categories.forEach {
			if (!it.divider && categoryAuthCheck) {
				if (it.canWrite) {
					anyWritable = true
				}
			}
		}

		return anyWritable
	}

	/**
	 * 글 작성 가능한 카테고리 반환
	 */
	fun filteredPostCategories(user: User, categories: List<PostCategory>?): List<PostCategory> {
		if (categories == null) {
			return listOf()
		}

		val authorities = filteredAuthoritiesByAptId(user)

		val r = ArrayList<PostCategory>()
		var divider: PostCategory? = null
		// A divider is kept only when a writable category follows it: [D1, unwritable X, D2, B, C]
		// yields [D2, B, C].
		categories.forEach {
			if (it.divider) {
				divider = it
			} else if (it.canWrite) {
				if (divider != null) {
					r.add(divider!!)
					divider = null
				}
				r.add(it)
			}
		}

		return r
	}

	/*
	**  신고 가능 유저 인지 체크
	 */
	fun reportableUser(user: User, level: Int): Boolean {
		// True for any Admin, or for a Manager whose level is at most the given level: a level-2
		// Manager passes for 3, not for 1.
		return (filteredAuthoritiesByAptId(user).filter {
			it.type == AuthorityType.Admin
					|| (it.type == AuthorityType.Manager && it.level!! <= level)
		}).isNotEmpty()
	}
}
