/*
 * Feeds a RecyclerView with the comments held in a CommentPage, followed by one footer row whose
 * button asks the host for more. Holder draws each comment, and its overflow button opens a popup
 * menu. Menu choices go through confirmation dialogs to APIManager calls (status change, writer
 * report, block, unblock), whose callbacks show toasts, update page, recreate the Activity or call
 * the host's delegates. Reply and edit selection lives in page.mSelectedReply, keyed by adapter
 * position, and shows as a gray background on the next bind. The page calls back into the adapter
 * through notifyItemChangedDelegate, which is wired at construction.
 */
package co.zaldaza.android.view.board.common.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.text.util.Linkify
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.__temp.activities.MessageFormActivity
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.lib.extensions.px
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.lib.extensions.toast
import co.zaldaza.android.lib.extensions.ViewUtils
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.model.CommentPage
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.Comment
import co.zaldaza.android.model.board.CommentBlockStatus
import co.zaldaza.android.model.board.CommentStatus
import co.zaldaza.android.model.user.User
import co.zaldaza.android.view.board.common.ImageZoomActivity

import com.bumptech.glide.Glide
import com.fasterxml.jackson.core.type.TypeReference

import java.io.Serializable

import org.apache.commons.io.FilenameUtils
import org.json.JSONObject

/**
 * changeCommentStatus casts context to Activity to recreate it after a successful call, so the
 * adapter must be built with an Activity context.
 */
class CommentAdapter(
    val context: Context,
    var page: CommentPage = CommentPage()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Created on first use. Every network action in the popup menu goes through this one instance.
     */
    internal val api by lazy { APIManager(context) }
    /**
     * Read for two JSON values: the signed-in user in onCreateViewHolder and the selected board in
     * Holder.bind.
     */
    private val pref by lazy { AppPref(context) }

    /**
     * Called only by the footer button. The adapter does no paging of its own.
     */
    var footerBtnDelegate: (() -> Unit)? = null
    /**
     * Receives (fileURL, fileName), only for non-image attachments whose fileName is not null.
     */
    var filedownloadDelegate: ((String, String) -> Unit)? = null
    /**
     * Invoked from the Edit menu item after the row has been marked as selected.
     */
    var didClickCommentORReplyEditBtn: ((Comment, position: Int) -> Unit)? = null
    /**
     * Invoked only from the reply button, which exists on top-level (depth 0) comments.
     */
    var writeReplyDelegate: ((Comment, position: Int) -> Unit)? = null
    /**
     * Called after a successful unblock. The adapter does not change page or refresh rows itself,
     * so any reload is up to the host.
     */
    var didUnBlockWriter: (() -> Unit)? = null

    /**
     * View type for comment rows. The footer type below is used only for the last position.
     */
    private var TYPE_ITEM = 0
    private val TYPE_FOOTER = 1

    /**
     * Refreshed from preferences each time a view holder is created. It stays null when nothing is
     * stored or the JSON fails to parse.
     */
    private var user: User? = null

    init {
        // Lets the page ask for a single row redraw. Only the page passed to the constructor is
        // wired here; a page assigned later to the var does not get this delegate from this block.
        page.notifyItemChangedDelegate = { position: Int ->
            notifyItemChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any exception from Jackson is swallowed and yields null rather than failing view
        // creation.
        user =
            pref.getString(PrefKeys.me, null)?.let { me ->
                try {
                    mapper.readValue(me, object : TypeReference<User>() {})
                } catch (e: Exception) {
                    null
                }
            }

        // The view type comes from getItemViewType, so the footer layout is inflated only for the
        // last position.
        return if (viewType == TYPE_FOOTER) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.view_footer_comment, parent, false)
            FooterHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false)
            Holder(view)
        }
    }

    /**
     * One extra row for the footer. For example, 3 comments give 4 rows: positions 0 to 2 are
     * comments and 3 is the footer. An empty page gives 1 row, the footer alone.
     */
    override fun getItemCount(): Int {
        return page.items.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Holder) {
            // The position indexes page.items directly. This holds because the only non-item row
            // is the footer at the end.
            holder.bind(page.items[position], context, position)
        } else if (holder is FooterHolder) {
            holder.bind()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 comments itemCount is 4, so position 3 is the footer and positions 0 to 2 are
        // items.
        return if (position == itemCount - 1) {
            TYPE_FOOTER
        } else {
            TYPE_ITEM
        }
    }

    /**
     * Marks the position in page.mSelectedReply and redraws it so bind paints it gray. Callers
     * clear earlier selections first, so only one row stays highlighted.
     */
    protected fun didSelectReply(position: Int) {
        page.mSelectedReply.put(position, true)
        notifyItemChanged(position)
    }

    private fun showPopup(v: View, comment: Comment, board: Board?, position: Int) {
        val menu = PopupMenu(context, v)
        // The menu starts with every action from the XML. Items are then removed according to the
        // comment's permission flags.
        menu.menuInflater.inflate(R.menu.post_edit_delete_block, menu.menu)

        // The shared block item is retitled for reporting a comment.
        menu.menu.findItem(R.id.menu_block).setTitle("댓글 신고하기")

        if (!comment.canEdit) {
            menu.menu.removeItem(R.id.menu_edit)
        }
        if (!comment.canDelete) {
            menu.menu.removeItem(R.id.menu_delete)
        }
        if (!comment.canBlock) {
            menu.menu.removeItem(R.id.menu_block)
        }
        if (!comment.canUserReport ){
            menu.menu.removeItem(R.id.menu_user_report)
        }



        // authBlockStatus decides whether the writer-block item reads as block or unblock, or is
        // removed. Any other status keeps the XML title.
        when (comment.authBlockStatus) {
            CommentBlockStatus.Reportable -> {
                menu.menu.findItem(R.id.menu_user_all_block).setTitle("작성자 차단하기")
            }
            CommentBlockStatus.Releasable -> {
                menu.menu.findItem(R.id.menu_user_all_block).setTitle("작성자 차단해제")
            }
            CommentBlockStatus.Disabled -> {
                menu.menu.removeItem(R.id.menu_user_all_block)
            }
            else -> {

            }
        }

        // Every branch ends by returning true, so each click counts as handled.
        menu.setOnMenuItemClickListener { item: MenuItem? ->
            when (item!!.itemId) {
                R.id.menu_block -> {
                    // Reporting a comment sets its status to Blocked and sends the reason typed in
                    // the dialog.
                    showAlertDialog(comment, R.id.menu_block, action = { reason, c ->
                        changeCommentStatus(comment, CommentStatus.Blocked, reason)
                    })

                }
                R.id.menu_delete -> {
                    // Delete asks for confirmation and then sends status Deleted with no reason.
                    AlertDialog.Builder(context)
                        .setTitle("삭제")
                        .setMessage("정말 삭제하시겠습니까?")
                        .setPositiveButton("삭제") { _, _ ->
                            changeCommentStatus(comment, CommentStatus.Deleted)
                        }
                        .setNegativeButton("취소") { _, _ -> }
                        .show()
                }
                R.id.menu_edit -> {
                    // Clearing first makes sure that only this row is gray when the host starts
                    // editing.
                    page.clearSelectedReply()
                    didSelectReply(position)
                    didClickCommentORReplyEditBtn?.invoke(comment, position)
                }
                R.id.menu_msg -> {
                    // Opens the message form with the comment's writer as the "user" extra.
                    val intent = Intent(context, MessageFormActivity::class.java)
                    intent.putExtra("user", comment.writer as Serializable)
                    context.startActivity(intent)
                }
                R.id.menu_user_all_block -> {
                    // The same item either blocks or unblocks, depending on authBlockStatus.
                    // Reportable goes through the reason-less dialog to blockWriter, Releasable
                    // through a confirmation to unBlockWriter, and any other status does nothing.
                    when (comment.authBlockStatus) {
                        CommentBlockStatus.Reportable -> {
                            showAlertDialog(comment, R.id.menu_user_all_block, action = { reason, c ->
                                blockWriter(c)
                            })
                        }
                        CommentBlockStatus.Releasable -> {
                            AlertDialog.Builder(context)
                                .setTitle("작성자 차단 해제")
                                .setMessage("해당 유저를 차단 해제 하시겠습니까?")
                                .setPositiveButton("해제") { _, _ ->
                                    unBlockWriter(comment)
                                }
                                .setNegativeButton("취소") { _, _ -> }
                                .show()
                        }
                        else -> {
                            true
                        }
                    }
                }
                R.id.menu_user_report -> {
                    // Reporting the writer sends only the reason. The comment itself is not
                    // changed.
                    showAlertDialog(comment, R.id.menu_user_report, action = { reason, c ->
                        reportWriter(c, reason)
                    })
                }
            }
            true
        }
        menu.show()
    }

    /**
     * needsReason is true only for the two report actions. Only those show a reason field and pass its text
     * on. Blocking the writer passes a null reason. Any other itemId returns without showing a
     * dialog.
     */
    private fun showAlertDialog(comment: Comment, itemId: Int?, action: ((String?, Comment) -> Unit)) {
        // The three cases differ in both text and fields. menu_block asks for a reason and keeps
        // the comment title. menu_user_report asks for a reason and uses the writer title.
        // menu_user_all_block switches reportText, which changes the title, the button and the
        // hint, and shows no field.
        var needsReason = false

        var reportText = "신고"
        var title = "정말 댓글을 ${reportText}하시겠습니까?"

        if(itemId == R.id.menu_block){
            needsReason = true
        }else if( itemId == R.id.menu_user_report){
            needsReason = true
            title = "정말 작성자를 ${reportText}하시겠습니까?"
        }else if(itemId == R.id.menu_user_all_block){
            reportText = "차단"
            title = "정말 작성자를 ${reportText}하시겠습니까?"

        }else{
            return
        }

        val editText = EditText(context).apply {
            hint = "${reportText} 사유를 적어주세요"
            inputType = InputType.TYPE_CLASS_TEXT
        }

        AlertDialog.Builder(context)
            .setTitle(reportText)
            .setMessage(title)
            .setPositiveButton(reportText) { _, _ ->
                val reason = if (needsReason) {
                    // The length check runs when the button is pressed. 100 characters pass, while
                    // 101 show a toast and return without calling action. The dialog still closes,
                    // so the text is lost. Empty input passes through as "".
                    editText.text.toString().let {
                        if (it.length > 100) {
                            Toast.makeText(context, "100자 이하로 작성해주세요.", Toast.LENGTH_SHORT)
                                .show()
                            return@setPositiveButton
                        }
                        return@let it
                    }
                } else {
                    null
                }
                action(reason, comment)
            }
            .setNegativeButton("취소") { _, _ -> }
            .also {
                if (needsReason) {
                    // The text field is attached only when a reason is read. Otherwise the
                    // EditText is built but never shown.
                    it.setView(ViewUtils.wrapWithLinearLayout(editText))
                }
            }
            .show()
    }

    fun changeCommentStatus(comment: Comment, status: CommentStatus, reason: String? = null) {
        // On success, both deletion and reporting log the same "comment_delete" event, told apart
        // by delete_type. For example, Blocked logs "report". The Activity is then recreated to
        // reload everything, instead of updating the row in place.
        api.changeStatusComment(comment.id, status, reason) {
            if (it.isSuccess) {
                val type = if (status == CommentStatus.Deleted) "delete" else "report"
                AnalyticsWebInterface(context).logEvent(
                    "comment_delete",
                    mapOf(
                        "content_type" to "Comment",
                        "post_id" to comment.postId,
                        "delete_type" to type
                    )
                )
                if (status == CommentStatus.Blocked) {
                    context.toast("댓글을 신고했어요.")
                }
                (context as Activity).recreate()
            } else {
                // basicErrorHandling returns the status code. Only 409 gets an extra toast, with
                // the "msg" field of the raw body. A body that is not JSON or has no "msg" is only
                // printed.
                val code = api.basicErrorHandling(context, it)
                if (code == 409) {
                    try {
                        val decodedErrorMsg = JSONObject(it.rawString)
                        Toast.makeText(context, decodedErrorMsg.getString("msg"), Toast.LENGTH_SHORT)
                            .show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Success just shows a toast. No row or page state changes.
     */
    internal fun reportWriter(c:Comment,reason:String? = null){
        api.reportWriter(c.authId, reason){
            if(it.isSuccess){
                context.toast("작성자를 신고했어요.")
            }else{
                val code = api.basicErrorHandling(context,it)
                if(code==409){
                    try{
                        val decodedErrorMsg = JSONObject(it.rawString)
                        Toast.makeText(context, decodedErrorMsg.getString("msg"), Toast.LENGTH_SHORT).show()
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    internal fun blockWriter(c:Comment){
        // Blocking needs the writer's authId. Without it the user gets a toast and no request is
        // sent.
        if(c.authId== null){
            context.toast("에러, 유저를 특정할 수 없어요.")
            return
        }

        api.blockAuth(c.authId!!){
            if(it.isSuccess){
                // The blocked id is taken from the response, not from the comment. If the response
                // has no authId, nothing happens, with no toast and no refresh.
                val id = it.result?.content?.authId ?: return@blockAuth
                context.toast("해당 유저를 차단 했어요")

                // Blocking can affect every comment by that writer, so the whole list is redrawn
                // instead of a single row.
                this.page.didBlockWriter(id)
                notifyDataSetChanged()
            }else{
                val code = api.basicErrorHandling(context,it)
                if(code==409){
                    try{
                        val decodedErrorMsg = JSONObject(it.rawString)
                        Toast.makeText(context, decodedErrorMsg.getString("msg"), Toast.LENGTH_SHORT).show()
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun unBlockWriter(c:Comment){
        // Like blockWriter, a missing authId stops the call before any request.
        if(c.authId==null){
            context.toast("에러, 유저를 특정할 수 없어요")
            return
        }

        api.unBlockAuth(c.authId!!){
            if(it.isSuccess){
                context.toast("차단 해제에 성공했어요")
                didUnBlockWriter?.invoke()

            }else{
                val code = api.basicErrorHandling(context,it)
                if(code==409){
                    try{
                        val decodedErrorMsg = JSONObject(it.rawString)
                        Toast.makeText(context, decodedErrorMsg.getString("msg"), Toast.LENGTH_SHORT).show()
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }

            }

        }
    }



    /**
     * Rows are recycled, so bind must set or reset every view it touches. Anything left unset
     * would show the previous comment's state.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.writer)
        val date: TextView = itemView.findViewById(R.id.date)
        val text: TextView = itemView.findViewById(R.id.text)
        val image: ImageView = itemView.findViewById(R.id.image)
        val btn: ImageButton = itemView.findViewById(R.id.commentMoreBtn)
        val writerImage: ImageView = itemView.findViewById(R.id.writerImage)
        val fileTextView: TextView = itemView.findViewById(R.id.file)
        val commentContainer: LinearLayout = itemView.findViewById(R.id.commentItem)
        val writeReplyBtn: Button = itemView.findViewById(R.id.writeReplyBtn)
        val postWriterTxtView: TextView = itemView.findViewById(R.id.postWriterTextView)
        val attachedFileContainer: ConstraintLayout =
            itemView.findViewById(R.id.attachedFileContainer)
        val attachedFileImg: ImageView = itemView.findViewById(R.id.attachedFileImg)
        val attachedFileDownloadBtn: ImageButton = itemView.findViewById(R.id.downloadFileBtn)

        fun bind(item: Comment, context: Context, position: Int) {
            // writer is dereferenced with !!, so every comment passed in must carry a writer.
            name.text = item.writer!!.nickName
            text.text = item.text

            // The badge is INVISIBLE rather than GONE, so it keeps its space and the layout does
            // not shift between rows.
            if (item.authId == page.postWriterAuthId) {
                postWriterTxtView.visibility = View.VISIBLE
            } else {
                postWriterTxtView.visibility = View.INVISIBLE
            }

            // Attachments are hidden first. The file branch below shows them again only for a
            // comment that has one.
            image.visibility = View.GONE
            attachedFileContainer.visibility = View.GONE

            //첫번째 댓글 배경색 변경
            if (position == 0 && page.changeFirstCommentBackgroundColor) {
                //작성자 색
                this.commentContainer.setBackgroundColor(Color.parseColor("#fff6f2"))
                //방금 쓴 댓글 명시
                var dateText = FormatUtil.dateToStringDetail(item.createdDate)
                // A row on which changeFirstCommentBackgroundColor applies gets both a tinted
                // background and a suffix after the date.
                date.text = "${dateText} 내가 방금 쓴 댓글"

            } else {
                this.commentContainer.setBackgroundColor(Color.parseColor("#ffffff"))
                date.text = FormatUtil.dateToStringDetail(item.createdDate)
            }

            //댓글/대댓글 여백
            if (item.depth == 0) {
                // Top-level comments are indented 24dp and replies 48dp. The writer image padding
                // is in raw pixels.
                writerImage.setPadding(0, 0, 0, 0)
                commentContainer.setPadding(
                    24.px,
                    commentContainer.paddingTop,
                    commentContainer.paddingRight,
                    commentContainer.paddingBottom
                )
                writeReplyBtn.visibility = View.VISIBLE

                // adapterPosition is read at click time, not the bound position, so the right row
                // is marked even if rows have moved since binding.
                writeReplyBtn.setOnThrottleClickListner {
                    page.clearSelectedReply()
                    this@CommentAdapter.didSelectReply(this@Holder.adapterPosition)
                    this@CommentAdapter.writeReplyDelegate?.invoke(item, this@Holder.adapterPosition)
                }

                // Background precedence for a top-level row: selection gray wins, then the
                // first-comment tint set above, then white. For example, position 0 with the tint
                // flag and no selection keeps the tint, and once selected it turns gray.
                if (page.mSelectedReply.get(position, false)) {
                    this.commentContainer.setBackgroundColor(Color.parseColor("#F8F8F8"))
                } else if (position == 0 && page.changeFirstCommentBackgroundColor) {

                } else {
                    this.commentContainer.setBackgroundColor(Color.parseColor("#ffffff"))
                }

            } else {
                // An unselected reply keeps the background already set above, either the first-row
                // tint or white.
                if (page.mSelectedReply.get(position, false)) {
                    this.commentContainer.setBackgroundColor(Color.parseColor("#F8F8F8"))
                }

                writerImage.setPadding(4, 4, 4, 4)
                commentContainer.setPadding(
                    48.px,
                    commentContainer.paddingTop,
                    commentContainer.paddingRight,
                    commentContainer.paddingBottom
                )
                writeReplyBtn.visibility = View.GONE
            }

            // A file is either an image shown inline or a generic attachment with an icon and a
            // download button, never both.
            if (item.fileURL != null) {
                if (item.imageFile) {
                    image.visibility = View.VISIBLE
                    Glide
                        .with(context)
                        .load(item.fileURL)
                        .default()
                        .thumbnail(0.5f)
                        .into(image)
                    // The height is fixed at 150dp no matter the image size, and tapping opens the
                    // zoom screen with the URL.
                    image.layoutParams.height = 150.px
                    image.setOnClickListener {
                        val intent = Intent(context, ImageZoomActivity::class.java)

                        intent.putExtra("url", item.fileURL)

                        context.startActivity(intent)
                    }
                } else {
                    attachedFileContainer.visibility = View.VISIBLE
                    // The icon is picked from the lower-cased extension, so "PDF" and "pdf" match.
                    // A name with no extension, or no name, falls through to the generic icon.
                    when (FilenameUtils.getExtension(item.fileName)?.lowercase()) {
                        "pdf" -> {
                            attachedFileImg.setImageResource(R.drawable.ic_file_pdf)
                        }
                        "doc", "docx", "docm" -> {
                            attachedFileImg.setImageResource(R.drawable.ic_file_word)
                        }
                        "xls", "xlsm", "xlsx", "xlsb", "xltm" -> {
                            attachedFileImg.setImageResource(R.drawable.ic_file_excel)
                        }
                        "hwp", "hwt" -> {
                            attachedFileImg.setImageResource(R.drawable.ic_file_hwp)
                        }
                        else -> {
                            attachedFileImg.setImageResource(R.drawable.ic_file_all)
                        }
                    }
                    // The file name is shown centered under the icon.
                    fileTextView.apply {
                        text = item.fileName
                        gravity = Gravity.CENTER_HORIZONTAL
                    }

                    attachedFileDownloadBtn.setOnThrottleClickListner {
                        // A download is requested only when the attachment has a name.
                        item.fileName?.let {
                            this@CommentAdapter.filedownloadDelegate?.invoke(
                                item.fileURL!!,
                                it
                            )
                        }
                    }
                }
            }


            // The profile image is loaded only when a URL exists. Otherwise the row is cleared of
            // the image it had before.
            item.writer!!.profileImageURL?.let {
                Glide
                    .with(context)
                    .load(it)
                    .thumbnail(0.5f)
                    .default()
                    .into(writerImage)
            } ?: Glide.with(context).clear(writerImage)

            // This runs after the attachment setup, so it overrides it. Comments that are blocked,
            // deleted or temporarily blocked lose their menu and attachments, and their text is
            // dimmed and replaced with a status notice.
            if(item.status == CommentStatus.Blocked || item.status == CommentStatus.Deleted || item.status == CommentStatus.TempBlocked){
                btn.visibility = View.INVISIBLE
                text.setTextColor(ContextCompat.getColor(context, R.color.opacity50black))
                image.visibility = View.GONE
                attachedFileContainer.visibility = View.GONE
                // The !! holds because status matched one of the three values checked above.
                text.text = when(item.status!!){
                    CommentStatus.Blocked -> {
                        "신고된 댓글입니다."
                    }
                    CommentStatus.Deleted -> {
                        "삭제된 댓글입니다."
                    }
                    CommentStatus.TempBlocked -> {
                        "임시차단된 댓글입니다."
                    }
                    else -> {
                        "개발자에게 알려주세요. 문제가 터졌다고."
                    }
                }
            }else{
                // The normal color is restored because a recycled row may have been dimmed for a
                // hidden comment.
                text.setTextColor(ContextCompat.getColor(context, R.color.color_414141))

                //text linkify
                Linkify.addLinks(text, Linkify.ALL)

                // The board is parsed from preferences on every bind and passed into showPopup. A
                // missing or unparsable value gives null.
                val board =
                    pref.getString(PrefKeys.selectedBoard, null)?.let { me ->
                        try {
                            mapper.readValue(me, object : TypeReference<Board>() {})
                        } catch (e: Exception) {
                            null
                        }
                    }

                // The button appears only when delete or block is allowed. For example, a comment
                // that can only be edited or reported gets no button, so those menu items can't be
                // reached from it.
                if (!item.canDelete && !item.canBlock) {
                    btn.visibility = View.INVISIBLE
                } else {
                    btn.visibility = View.VISIBLE
                    btn.setOnClickListener {
                        // adapterPosition is used at click time, so edit selection marks the row's
                        // current position.
                        this@CommentAdapter.showPopup(btn, item, board, adapterPosition)
                    }
                }
            }
        }
    }

    inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Shown only while there are comments and more pages may exist. A tap hands off to
         * footerBtnDelegate.
         */
        val footerBtn: Button = itemView.findViewById(R.id.tv_item_footer_title)

        fun bind() {
            // itemCount 1 means the page has no comments. A null pagination with comments present
            // still shows the button.
            if (itemCount == 1 || page.pagination?.last == true) {
                footerBtn.visibility = View.GONE
            } else {
                footerBtn.apply {
                    visibility = View.VISIBLE
                    setOnThrottleClickListner {
                        this@CommentAdapter.footerBtnDelegate?.invoke()
                    }
                }
            }

        }
    }
}
