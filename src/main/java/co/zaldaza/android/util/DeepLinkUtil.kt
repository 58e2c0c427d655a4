/*
 * Turns URIs whose path starts with "/app" into an activity intent and starts it. The path segment
 * after "/app/view/" is compared with DeepLinkType constant names to pick a target, and query
 * parameters become extras. Board links that carry a boardId also leave state in this singleton's
 * fields for code that runs after the activity opens. Most tab-switching targets clear the task
 * first.
 */
package co.zaldaza.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri

import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.auth.AuthListActivity
import co.zaldaza.android.view.board.common.BoardDetailActivity
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.android.view.more.MarketingTermsActivity
import co.zaldaza.android.view.notification.NotificationActivity

object DeepLinkUtil {
    /**
     * Set to true only for a Board link that has a boardId; nothing in this object resets it.
     */
    var shouldReplaceBoardPostFragment: Boolean = false
    var boardId: Int? = null
    var boardType: BoardType? = null
        // The stored value is handed out once and then cleared
        get() {
            val current = field
            if (current != null) {
                field = null
            }
            return current
        }

    fun canHandle(uri: Uri?): Boolean {
        // A null uri or null path yields false. For example, "/app/view/Home" passes, while
        // "/view/Home" does not.
        return uri?.path?.startsWith("/app") ?: false
    }

    fun openDeepLink(uri: Uri?, context: Context) {
        if (uri == null) return
        val intent: Intent
        // Uri.path excludes the query, so "/app/view/Post?postId=5" gives "Post". If the path is
        // null, type is null and the else branch runs.
        val type = uri.path?.replace("/app/view/", "")
        // Matching is exact and case-sensitive against enum constant names.
        when (type) {
            DeepLinkType.Home.name -> {
                intent = Intent(context, MainActivity::class.java)
            }
            DeepLinkType.Board.name -> {
                val boardId = uri.getQueryParameter("boardId")
                intent = Intent(context, MainActivity::class.java)
                // Both branches send the same tab extra and flags. Only the else branch records
                // the board for later readers.
                if (boardId == null) {
                    intent.putExtra("moveTab", "1")
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                } else {
                    intent.putExtra("moveTab", "1")
                    shouldReplaceBoardPostFragment = true
                    // A non-numeric boardId makes toInt throw NumberFormatException before any
                    // activity starts.
                    this.boardId = boardId.toInt()
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
            DeepLinkType.Post.name -> {
                intent = Intent(context, BoardDetailActivity::class.java)
                val postId = uri.getQueryParameter("postId")
                // A missing postId stores a null Int extra, and a non-numeric postId throws.
                intent.putExtra("id", postId?.toInt())
            }
            DeepLinkType.Billing.name -> {
                intent = Intent(context, MainActivity::class.java)
                intent.putExtra("moveTab", "2")
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            DeepLinkType.More.name -> {
                intent = Intent(context, MainActivity::class.java)
                intent.putExtra("moveTab", "3")
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            DeepLinkType.Web.name -> {

                // If outsideIntent returns null, an explicit WebViewActivity intent is used
                // instead. Either way, the title and url extras below are added.
                intent = WebViewActivity.outsideIntent(uri.getQueryParameter("url")) ?: Intent(context, WebViewActivity::class.java);

                val title = uri.getQueryParameter("title");
                // A missing title becomes an empty string.
                intent.putExtra("title", title ?: "");
                intent.putExtra("url", uri.getQueryParameter("url"));
            }
            DeepLinkType.AuthList.name -> {
                intent = Intent(context, AuthListActivity::class.java)
            }
            DeepLinkType.Notification.name -> {
                intent = Intent(context, NotificationActivity::class.java)

            }

            DeepLinkType.Login.name -> {
                intent = Intent(context, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            DeepLinkType.MarketingTerms.name -> {
                intent = Intent(context, MarketingTermsActivity::class.java)
            }

            else -> {
                // Unknown or missing types fall back to restarting from the splash screen in a
                // cleared task.
                intent = Intent(context, SplashActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        context.startActivity(intent)
    }


}
