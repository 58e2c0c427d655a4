/*
 * Shows one board post with its comments and lets the user comment, reply, edit comments, attach
 * files or photos, download attachments and manage the post. onCreate wires the comment adapter's
 * callbacks and the buttons, then loadPost fetches the post; bindPost builds its content views,
 * bindBoard sets up the action bar and loadComment fills the paged comment list. The
 * commentEditStatus property drives the input bar's mode, and postComment uses it to choose
 * between creating and modifying a comment. Fields such as post, board, file and editPost are
 * shared across API callbacks, and backBtnAction hands a changed post back to the caller. PDF
 * attachments are fetched by a nested AsyncTask into the cache dir and previewed in place.
 */
package co.zaldaza.android.view.board.common

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.__temp.activities.MessageFormActivity
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.ProportionalImageView
import co.zaldaza.android.lib.UserAuthCheck
import co.zaldaza.android.lib.extensions.ViewUtils
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.lib.extensions.defaultWithoutCache
import co.zaldaza.android.lib.extensions.px
import co.zaldaza.android.lib.extensions.hideKeyboard
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.lib.extensions.toast
import co.zaldaza.android.model.CommentPage
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.Comment
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.PostBlockStatus
import co.zaldaza.android.model.board.PostPartType
import co.zaldaza.android.model.board.PostStatus
import co.zaldaza.android.model.board.RequestStatus
import co.zaldaza.android.model.user.AuthorityType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.POST_CHANGE
import co.zaldaza.android.view.RESULT_POST_BLOCK_USER
import co.zaldaza.android.view.RESULT_POST_EDIT
import co.zaldaza.android.view.RESULT_POST_UNBLOCK_USER
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.board.common.adapter.CommentAdapter

import com.bumptech.glide.Glide
import com.fasterxml.jackson.core.type.TypeReference
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.button.MaterialButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.vansuita.pickimage.bean.PickResult
import com.vansuita.pickimage.bundle.PickSetup
import com.vansuita.pickimage.dialog.PickImageDialog
import com.vansuita.pickimage.enums.EPickType

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.net.URLConnection

import kotlin.io.use

import kotlinx.android.synthetic.main.activity_board_detail.*

import mu.KotlinLogging

import org.apache.commons.io.FilenameUtils
import org.json.JSONObject

/**
 * Expects an int extra "id" naming the post; 0 is used when it is missing, and every load starts
 * from that id.
 */
class BoardDetailActivity : AppCompatActivity() {


    /**
     * Request code for the document picker; onActivityResult tells its result apart from
     * POST_CHANGE by this value.
     */
    val OPEN_DOCUMENT_REQUEST_CODE = 9283
    private val log = KotlinLogging.logger {}
    private val loadingView by lazy { LoadingView(this) }
    internal val api by lazy { APIManager(this) }
    private val pref by lazy { AppPref(this) }

    /**
     * Pending attachment for a new comment or reply; null means nothing is attached, and while it
     * is set onImageSelectBtnClick offers to clear it instead of picking again.
     */
    private var file: File? = null
    private var post: Post? = null
    private var board: Board? = null
    /**
     * Set after the post is edited or commented on; backBtnAction then returns RESULT_POST_EDIT
     * with the current post so the caller can refresh it.
     */
    private var editPost = false
    private var postId = 0

    /**
     * True when onResume ran before the post was loaded, so bindPost sends the deferred screen
     * view once and clears the flag.
     */
    private var shouldSendScreenViewEvent = false
    private var user: User? = null

    private var currentCommentSortType = CommentSortType.CreatedAtASC

    private lateinit var commentAdapter: CommentAdapter

    /**
     * Set just before a post block report so the changePostStatus callback shows the report toast;
     * that callback resets it at its end.
     */
    var isPostBlock = false
    /**
     * Parent comment id sent with postComment; null posts a top-level comment, and a value posts a
     * reply to that comment.
     */
    private var selectedCommentId: Int? = null
    private var selectedCommentPosition: Int? = null

    /**
     * Each assignment runs its mode's UI changes before the value is stored. The setter touches
     * commentAdapter, so it may only be assigned after onCreate has created the adapter; the
     * initial WriteComment value is stored without running the setter.
     */
    var commentEditStatus: CommentEditStatus = CommentEditStatus.WriteComment
    set(value) {
        when (value) {
            CommentEditStatus.WriteComment -> {
                commentTempContainer.visibility = View.GONE
                edit.hint = "댓글을 입력하세요."
                // Leaving reply or edit mode drops the adapter's selected reply target.
                commentAdapter.page.clearSelectedReply()
                filePreviewContainer.reset()
            }
            CommentEditStatus.WriteRRReply -> {
                commentTempContainer.visibility = View.VISIBLE
                edit.hint = "답글을 입력하세요."
                filePreviewContainer.reset()
            }
            // Entering edit mode resets the preview and the pending file, so the comment's own
            // attachment, shown afterwards by changePreviewContainerStatus, starts from a blank
            // state.
            CommentEditStatus.EditComment -> {
                filePreviewContainer.reset()
                initializeAttachingFileORImg()
                commentTempContainer.visibility = View.VISIBLE
                edit.hint = ""
            }
        }

        field = value

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board_detail)

        // Hidden until bindPost finds a request status on the post.
        minwonStatusContainer.visibility = View.GONE

        postId = intent.getIntExtra("id", 0)
        // The current user is parsed from the JSON saved in prefs; a missing or unparsable entry
        // leaves user null, and changeRequestStatus requires it to be set.
        user = pref.getString(PrefKeys.me, null)?.let {
            try {
                mapper.readValue(
                    it,
                    object : TypeReference<User>() {}
                )
            } catch (e: Exception) {
                null
            }
        }

        // When this activity is the task root, the back button starts SplashActivity; otherwise it
        // hands back the edit result. It finishes in both cases.
        addBackButton {
            if (isTaskRoot) {
                startActivity(Intent(this, SplashActivity::class.java))
            } else {
                backBtnAction()
            }
            finish()
        }
        // Shows the action bar divider only once the content has scrolled: alpha is 0 at scrollY 0
        // and 1 at any other offset.
        nestedscrollview.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            actionBarDivider.alpha =
                (if (scrollY == 0) {
                    0
                } else {
                    1
                }).toFloat()
        }
        commentAdapter = CommentAdapter(this)
        // Comment attachment downloads ask for WRITE_EXTERNAL_STORAGE through Dexter and, when
        // granted, call download with no PDF container, so they always take the DownloadManager
        // path. A denial does nothing.
        commentAdapter.filedownloadDelegate = { fileUrl: String, fileName: String ->
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        download(fileUrl, fileName, null)
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {}

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest?,
                        token: PermissionToken?
                    ) {
                        // Continuing the request lets the system permission dialog appear instead
                        // of waiting on a rationale screen.
                        token?.continuePermissionRequest()
                    }
                }).check();
        }
        // Reply mode: the header names the comment's writer, the status becomes WriteRRReply, and
        // the comment id becomes the reply target for postComment. The scroll to that comment runs
        // 500 ms later.
        commentAdapter.writeReplyDelegate = { comment: Comment, position: Int ->
            firstTextView.text = comment.writer?.nickName
            secondTextView.text = "님에게 답글을 남겨주세요."
            setSelectedCommentIdWithPosition(
                comment.id,
                position,
                CommentEditStatus.WriteRRReply
            )
            edit.post {
                // Posting to the view's queue runs the focus and keyboard request after the
                // current UI pass, once the input bar is shown.
                edit.setFocusableInTouchMode(true)
                edit.requestFocus()
                val imm =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(edit, 0)
            }
            val handler = Handler()
            handler.postDelayed({ moveScroll(position) }, 500)
        }
        // Unblocking a writer reloads the comment list through the overridden recreate.
        commentAdapter.didUnBlockWriter = {
            recreate()
        }
        // Edit mode loads the comment text into the input. The status is set before
        // changePreviewContainerStatus, because the EditComment setter resets the preview
        // container and would otherwise wipe the attachment just shown.
        commentAdapter.didClickCommentORReplyEditBtn = { comment: Comment, position: Int ->
            firstTextView.text = comment.commentORReplyDescription()
            secondTextView.text = "을 수정 중입니다."
            edit.setText(comment.text)
            setSelectedCommentIdWithPosition(
                comment.id,
                position,
                CommentEditStatus.EditComment
            )
            fun task(){
                // Runs 100 ms later through the Handler, so focus and the keyboard come after the
                // preview container has changed.
                edit.post {
                    edit.setFocusableInTouchMode(true)
                    edit.requestFocus()
                    val imm =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(edit, 0)
                }
            }
            filePreviewContainer.changePreviewContainerStatus(comment)
            val handler = Handler()
            handler.postDelayed({task()}, 100)
        }
        // The list footer fetches the next page (init false) in the sort order currently chosen.
        commentAdapter.footerBtnDelegate = {
            loadComment(postId, false, currentCommentSortType)
        }
        // Closing the reply or edit banner drops focus, hides the keyboard and returns to plain
        // comment mode.
        commentClosedBtn.setOnThrottleClickListner {
            resetEditText()
        }
        // Switching the sort order also leaves any reply or edit mode, recolors both buttons and
        // reloads from the first page with no cursor.
        ascBtn.setOnThrottleClickListner {
            resetEditText()
            ascBtn.setTextColor(ContextCompat.getColor(this, R.color.color_fc6f3c))
            descBtn.setTextColor(ContextCompat.getColor(this, R.color.color_aaaaaa))
            currentCommentSortType = CommentSortType.CreatedAtASC
            loadComment(postId, true, currentCommentSortType)
        }
        descBtn.setOnThrottleClickListner {
            resetEditText()
            ascBtn.setTextColor(ContextCompat.getColor(this, R.color.color_aaaaaa))
            descBtn.setTextColor(ContextCompat.getColor(this, R.color.color_fc6f3c))
            currentCommentSortType = CommentSortType.CreatedAtDESC
            loadComment(postId, true, currentCommentSortType)
        }
        commentListView.adapter = commentAdapter
        commentListView.layoutManager = LinearLayoutManager(this)
        commentListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {})
        // The attach button either opens the picker or offers to cancel the pending attachment;
        // send creates or modifies a comment depending on the mode.
        imageUploadBtn.setOnClickListener { onImageSelectBtnClick() }
        postBtn.setOnClickListener { postComment() }

        // Each status button asks changeRequestStatus for its own status; users without a Manager
        // authority get no response.
        requested.setOnClickListener { changeRequestStatus(RequestStatus.Requested) }
        processing.setOnClickListener { changeRequestStatus(RequestStatus.Processing) }
        resolved.setOnClickListener { changeRequestStatus(RequestStatus.Resolved) }

        // The send button's drawable shows whether the input is empty; the text is read again from
        // the field rather than from the callback argument.
        edit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val charSequence = edit.text
                if (charSequence.isEmpty()) {
                    postBtn.setBackgroundResource(R.drawable.send_btn_2)
                } else {
                    postBtn.setBackgroundResource(R.drawable.send_btn)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }
        })
        // The first load uses init true, so bindBoard adds the more button and logs view_item, and
        // the first comment page is loaded.
        loadPost(postId, true)
    }

    /**
     * Sends a screen view named after the board type followed by "Post". If the post is not loaded
     * yet, the event waits for bindPost; each resume with a loaded post sends it again.
     */
    override fun onResume() {
        super.onResume()
        if (this.post?.board?.type == null) shouldSendScreenViewEvent = true
        else {
            AnalyticsManager(this.applicationContext).screenView("${this.post?.board?.type}Post", "BoardDetailActivity")
        }

    }
    /**
     * Moves focus to a dummy view so the input loses it, then restores WriteComment mode and
     * clears the reply target.
     */
    private fun resetEditText() {
        dummyRelativeLayoutForEdit.requestFocus()
        hideKeyboard()
        setSelectedCommentIdWithPosition(null, null, CommentEditStatus.WriteComment)
    }

    /**
     * Sets a result only when editPost is true; otherwise the caller gets the default result.
     */
    private fun backBtnAction() {
        if (editPost) setResult(
            RESULT_POST_EDIT,
            Intent().putExtra("post", post)
        )
    }

    /**
     * When opened as the task root, back launches MainActivity; the action bar back button
     * launches SplashActivity instead.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            startActivity(
                Intent(
                    this,
                    MainActivity::class.java
                )
            )
            finish()
        } else {
            backBtnAction()
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from the post form marks the post as changed. Only RESULT_POST_EDIT reloads
        // it, without comments and with init false, so the more button is not added twice.
        if (requestCode == POST_CHANGE) {
            editPost = true
            if (resultCode == RESULT_POST_EDIT) {
                loadPost(postId, false, false)
            }
        } else if (requestCode == OPEN_DOCUMENT_REQUEST_CODE) {

            // A cancelled picker returns no data and is ignored.
            val uri = data?.data ?: return
            val documentFile: DocumentFile? =
                DocumentFile.fromSingleUri(this, uri)

            if (documentFile == null)
                return

            // The size is counted in whole mebibytes after integer division: 11,534,336 bytes (11
            // MiB) is rejected, while 11,000,000 bytes gives 10 and passes.
            if (documentFile.length() / 1024 / 1024 > 10) {
                Toast.makeText(this, "10MB 이하의 파일만 선택해주세요.", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            val stream = contentResolver.openInputStream(uri) ?: return

            // Copies the picked document into the temp dir under its own base name and extension,
            // replacing an earlier copy with the same name; deleteOnExit marks it for removal when
            // the VM exits.
            val file =
                File(
                    System.getProperty("java.io.tmpdir"),
                    "${FilenameUtils.getBaseName(documentFile.name)}.${FilenameUtils.getExtension(
                        documentFile.name
                    )}"
                )
            if (file.exists()) file.delete()

            try {
                file.createNewFile()
                file.deleteOnExit()

                FileOutputStream(file).use { fileOutputStream ->

                    var read: Int
                    val bytes = ByteArray(1024)
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while (stream.read(bytes).also { read = it } != -1) {
                        fileOutputStream.write(bytes, 0, read)
                    }
                    fileOutputStream.flush()
                    fileOutputStream.close()
                    stream.close()

                    //코멘트 수정
                    if(commentEditStatus == CommentEditStatus.EditComment) {
                        filePreviewContainer.saveFileBeforeAPI(file)
                        return
                    }

                    // Otherwise the copy becomes the attachment for the next postComment, and the
                    // button shows an attached-file icon.
                    this.file = file

                    imageUploadBtn.setImageResource(R.drawable.ic_attach_file_24_px)
                    imageUploadBtn.setBackgroundResource(R.drawable.transparency_radius)
                    Toast.makeText(this, "댓글/답글에 파일을 첨부했어요.", Toast.LENGTH_SHORT).show()
                    return
                }
            } catch (e: Exception) {
            }

            // Reached only when an exception escaped the copy, because every successful path
            // returns from inside the use block.
            Toast.makeText(
                this,
                "파일을 첨부하지 못했습니다. 다시 시도해주세요",
                Toast.LENGTH_SHORT
            ).show()

        }
    }

    /**
     * Overrides the platform recreate, so the activity is not rebuilt. Only the comment list is
     * reset and its first page reloaded, in the sort order chosen, which "more" pages on with.
     */
    public override fun recreate() {
        commentAdapter.page = CommentPage()
        commentAdapter.notifyDataSetChanged()
        loadComment(postId, true, currentCommentSortType)
    }

    /**
     * Drops the pending attachment and restores the add icon; the 8 dp padding undoes the zero
     * padding set while a thumbnail was shown.
     */
    private fun initializeAttachingFileORImg() {
        file = null
        imageUploadBtn.setImageResource(R.drawable.ic_add_circle_outline_24_px)
        imageUploadBtn.setPadding(
            8.px,
            8.px,
            8.px,
            8.px
        )
        imageUploadBtn.setBackgroundResource(0)
    }

    /**
     * When an attachment is already pending, a tap asks whether to cancel it instead of picking
     * another; "yes" clears it.
     */
    private fun onImageSelectBtnClick() {
        if(file != null) {
            AlertDialog.Builder(this)
                .setMessage("사진/파일 첨부를 취소하시겠습니까?")
                .setPositiveButton("네") { dialogInterface: DialogInterface?, i: Int ->
                    initializeAttachingFileORImg()
                }
                .setNegativeButton("아니요") { dialogInterface: DialogInterface?, i: Int -> }
                .show()

            return
        }


        val builder = AlertDialog.Builder(this)
        builder.setTitle("파일 혹은 사진을 선택해주세요")

        val arrays =
            arrayOf<CharSequence>("파일", "사진")
        // Item 0 opens the system document picker for any MIME type, and onActivityResult handles
        // its result; item 1 opens the image picker.
        builder.setItems(arrays) { dialogInterface: DialogInterface?, i: Int ->
            if (i == 0) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
                    .setType("*/*")
                startActivityForResult(
                    intent,
                    OPEN_DOCUMENT_REQUEST_CODE
                )
            } else if (i == 1) {
                PickImageDialog.build(PickSetup().default())
                        .setOnPickResult { r: PickResult ->
                            if (r.error == null) {
                                // Orientation is read from the picked image before it is
                                // re-encoded, because a bitmap written with compress carries no
                                // EXIF data.
                                val stream: InputStream =
                                    builder.context.contentResolver.openInputStream(r.uri)
                                        ?: return@setOnPickResult
                                val orientation =
                                    ExifInterface(stream)
                                            .getAttribute(ExifInterface.TAG_ORIENTATION)

                                // Every pick reuses the same hidden file in filesDir and replaces
                                // the previous pick; the bitmap is written as JPEG at quality 90.
                                val file =
                                    File(filesDir, ".tempImg.jpg")
                                if (file.exists()) {
                                    file.delete()
                                }
                                file.createNewFile()
                                FileOutputStream(file).use { fileOutputStream ->
                                    r.bitmap.compress(
                                        Bitmap.CompressFormat.JPEG,
                                        90,
                                        fileOutputStream
                                    )
                                }
                                // Only gallery picks get the original orientation tag copied onto
                                // the new JPEG; other pick types are written without it.
                                if (r.pickType == EPickType.GALLERY) {
                                    val ei = ExifInterface(file.path)
                                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, orientation)
                                    ei.saveAttributes()
                                }

                                //코멘트 수정
                                if(commentEditStatus == CommentEditStatus.EditComment) {
                                    filePreviewContainer.saveImgBeforeAPI(file)
                                    return@setOnPickResult
                                }
                                this.file = file

                                // A half-size thumbnail of the saved file is loaded into the
                                // attach button, and the padding is set to zero so the image fills
                                // it.
                                val thumbnailRequest =
                                    Glide.with(builder.context)
                                        .load(file.absolutePath)
                                        .defaultWithoutCache()
                                        .thumbnail(0.5f)

                                thumbnailRequest.into(imageUploadBtn)
                                imageUploadBtn.setPadding(0, 0, 0, 0)
                            } else {
                                Toast.makeText(this, r.error.message, Toast.LENGTH_LONG).show()
                            }
                        }
                        .show(this)
            }

        }
        builder.show()
    }

    /**
     * Empty text is refused before any request. In EditComment mode the comment id, the new file
     * and the removal flag come from filePreviewContainer; otherwise the post gets a new comment,
     * or a reply when selectedCommentId is set, with the pending file.
     */
    private fun postComment() {
        val text = edit.text.toString()
        if (text.isEmpty()) {
            Toast.makeText(
                this,
                "내용을 입력해주세요",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        hideKeyboard()
        // Focus moves to a dummy view, and any focus still left on the input is cleared.
        dummy.requestFocus()
        if(edit.hasFocus()) {
            edit.clearFocus()
        }
        loadingView.start()
        if (commentEditStatus == CommentEditStatus.EditComment) {
            api.modifyComment(
                postId,
                filePreviewContainer.comment?.id,
                text,
                filePreviewContainer.newFile,
                filePreviewContainer.didRemoveFile) {
                    loadingView.stop()
                    if (it.isSuccess) {
                        // A success without content shows a server error toast and leaves edit
                        // mode as it is.
                        val editedComment = it.result?.content ?: return@modifyComment Toast.makeText(
                            this,
                            "서버에 문제가 발생했어요",
                            Toast.LENGTH_SHORT)
                            .show()
                        // editItem returns the adapter position of the replaced comment, so only
                        // that row is redrawn.
                        val position = commentAdapter.page.editItem(editedComment)
                        commentAdapter.notifyItemChanged(position)
                        edit.setText("")
                        setSelectedCommentIdWithPosition(null, null, CommentEditStatus.WriteComment)
                        Toast.makeText(this, "${editedComment.commentORReplyDescription()} 수정이 완료되었습니다.", Toast.LENGTH_LONG).show()
                    } else {
                        api.basicErrorHandling(this, it)
                    }
            }
            return
        }
        api.postComment(postId, selectedCommentId, file, text) {
            loadingView.stop()
            if (it.isSuccess) {
                findViewById<ImageView>(R.id.divider).visibility = View.VISIBLE

                // The shadowing copy lets the nullable field be smart-cast. The count increment
                // and editPost make backBtnAction return the post with the new count.
                @Suppress("NAME_SHADOWING") val post = post
                if (post != null) {
                    post.commentCount++
                }
                editPost = true
                edit.setText("")
                initializeAttachingFileORImg()

                // Non-null content is asserted here; a success response without content throws.
                commentAdapter.page.insertItem(it.result?.content!!)
                commentAdapter.notifyDataSetChanged()
                // The count is taken from the visible title by stripping non-digits: "댓글 5개" gives
                // "5", so the title becomes 6; a title with no digits gives 1.
                val commentStr =
                    findViewById<TextView>(R.id.commentTitle).text.toString()
                val comments = commentStr.replace("[^\\d]".toRegex(), "")
                setCommentTitleTextView(
                    if (comments == "") {
                        1
                    } else {
                        comments.toInt() + 1
                    }
                )
                // Depth 0 marks a top-level comment, which scrolls to the first row; a reply
                // scrolls to the row that the page reports for its id.
                val isComment = (it.result.content?.depth == 0)

                if (isComment) {
                    moveScroll(0)
                } else{
                    it.result.content?.let { content -> moveScroll(commentAdapter.page.getPositionWithId(content.id))}
                }
                setSelectedCommentIdWithPosition(null, null, CommentEditStatus.WriteComment)
                // Logs the comment event with content_type Comment or Reply and the post subject
                // cut to 50 characters.
                AnalyticsWebInterface(this).logEvent(
                        "comment",
                        mapOf(
                                "content_type" to if (it.result.content?.depth == 0) "Comment" else "Reply",
                                "post_id" to post?.id,
                                "post_name" to post?.subject?.take(50)
                        )
                )
            } else {
                api.basicErrorHandling(this, it)
            }
        }
    }
    /**
     * null scrolls the outer view to the bottom. Other positions are looked up with getChildAt,
     * which indexes the attached child views, and the row's y plus the container's y gives the
     * scroll target. Posting to the list waits for its layout, and a missing child means no
     * scroll.
     */
    private fun moveScroll(position: Int?) {
        if (position == null) {
            nestedscrollview.fullScroll(ScrollView.FOCUS_DOWN)
        } else if(position == 0) {
            commentListView.post {
                val commentCell = commentListView.getChildAt(position)
                if(commentCell == null) {
                    return@post
                }
                val commentCell_y = commentCell.y + commentContainer.y
                nestedscrollview.smoothScrollTo(0, commentCell_y.toInt())
            }
        } else {
            commentListView.post {
                val commentCell = commentListView.getChildAt(position)
                if(commentCell == null) {
                    return@post
                }
                val commentCell_y = commentCell.y + commentContainer.y
                nestedscrollview.smoothScrollTo(0, commentCell_y.toInt())
            }
        }
    }
    /**
     * The status buttons use one color for both text and stroke.
     */
    private fun setMinwonColor(v:MaterialButton, colorResId:Int) {
        v.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, colorResId)))
        v.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, colorResId)))
    }
    /**
     * Only the button matching requestStatus gets colorPrimary; the other two turn gray.
     */
    internal fun refreshRequestStatus(requestStatus: RequestStatus) {
        setMinwonColor(requested, if (requestStatus == RequestStatus.Requested) {
            R.color.colorPrimary
        } else {
            R.color.textGray
        })

        setMinwonColor(processing, if (requestStatus == RequestStatus.Processing) {
            R.color.colorPrimary
        } else {
            R.color.textGray
        })

        setMinwonColor(resolved, if (requestStatus == RequestStatus.Resolved) {
            R.color.colorPrimary
        } else {
            R.color.textGray
        })
    }

    /**
     * Stores the post and gives the comment page the writer's auth id, then rebuilds contentLayout
     * from scratch with one view per content part, so a bind after a reload does not stack views.
     */
    private fun bindPost(post: Post) {
        this.post = post
        commentAdapter.page.postWriterAuthId = post.userAuthId

        if (this.shouldSendScreenViewEvent) {
            this.shouldSendScreenViewEvent = false
            AnalyticsManager(this.applicationContext).screenView("${post.board?.type}Post", "BoardDetailActivity")
        }

        // The status bar shows only for posts that carry a request status.
        if (post.requestStatus != null) {
            minwonStatusContainer.visibility = View.VISIBLE
            post.requestStatus?.let { refreshRequestStatus(it) }
        }
        else minwonStatusContainer.visibility = View.GONE

        findViewById<TextView>(R.id.subject).text = post.subject
        findViewById<TextView>(R.id.writer).text = post.writer?.nickName
        findViewById<TextView>(R.id.date).text =
            FormatUtil.date(post.createdDate)
        findViewById<TextView>(R.id.categoryTextView).text =
            post.category.name


        contentLayout.removeAllViews()
        // Text parts become linkified TextViews, images become ProportionalImageViews that open a
        // zoom screen, and files become a PDF preview or a download label; any other part type
        // adds an empty View.
        post.content?.map { postPart ->
            when {
                postPart.type === PostPartType.Text -> {
                    val textView = TextView(this)
                    textView.text = postPart.data
                    Linkify.addLinks(textView, Linkify.ALL)
                    return@map textView
                }
                postPart.type === PostPartType.Img -> {
                    val imageView = ProportionalImageView(this)
                    val request =
                        Glide.with(applicationContext).load(postPart.fileUrl)

                    request
                        .default()
                        .into(imageView)

                    imageView.setOnClickListener {
                        val i = Intent(this, ImageZoomActivity::class.java)
                        i.putExtra("url", postPart.fileUrl)
                        startActivity(i)
                    }

                    return@map imageView
                }
                postPart.type === PostPartType.File -> {
                    // Only names ending in .pdf, in any letter case, get an inline preview.
                    return@map if (postPart.fileName?.endsWith(".pdf", ignoreCase = true) == true) {
                        val inflater =
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val pdfContainer = inflater.inflate(R.layout.item_scroll_pdfviewer, null, false)

                        // The viewer height is the content width divided by 0.7, so 700 px wide
                        // gives 1000 px tall, until loadPDF resizes it to the preview pages.
                        val parms =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (contentLayout.width / 0.7).toInt()
                            )
                        pdfContainer.findViewById<PDFView>(R.id.pdfView).layoutParams = parms
                        pdfContainer.findViewById<PDFView>(R.id.pdfView).fitToWidth()
                        pdfContainer.findViewById<TextView>(R.id.downLoadTextView).text =
                            "[[" + postPart.fileName + "]]" + "\n\n"
                        pdfContainer.findViewById<TextView>(R.id.downLoadTextView).setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.colorPrimaryVariant
                            )
                        )
                        // Tapping the file name downloads the PDF into public Downloads after the
                        // permission check; this is separate from the cached copy used for the
                        // preview.
                        pdfContainer.findViewById<TextView>(R.id.downLoadTextView)
                            .setOnClickListener {
                                Dexter.withActivity(this)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(object : PermissionListener {
                                        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                                            download(postPart.fileUrl, postPart.fileName, null)
                                        }

                                        override fun onPermissionDenied(response: PermissionDeniedResponse?) {}

                                        override fun onPermissionRationaleShouldBeShown(
                                            permission: PermissionRequest?,
                                            token: PermissionToken?
                                        ) {
                                            token?.continuePermissionRequest()
                                        }
                                    }).check()
                            }
                        // The preview download starts at once, without a permission check, into
                        // the app's external cache dir.
                        download(postPart.fileUrl, postPart.fileName, pdfContainer as ViewGroup)
                        pdfContainer
                    } else {
                        val downloadView = TextView(this)
                        downloadView.gravity = Gravity.CENTER_HORIZONTAL
                        downloadView.text = "파일 다운로드\n[" + postPart.fileName + "]"
                        downloadView.setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.colorPrimaryVariant
                            )
                        )
                        downloadView.setOnClickListener {
                            Dexter.withActivity(this)
                                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(object : PermissionListener {
                                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                                        download(postPart.fileUrl, postPart.fileName, null)
                                    }

                                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {}

                                    override fun onPermissionRationaleShouldBeShown(
                                        permission: PermissionRequest?,
                                        token: PermissionToken?
                                    ) {
                                        token?.continuePermissionRequest()
                                    }
                                }).check()
                        }
                        downloadView
                    }
                }
            }
            // Fallback for part types that none of the branches match.
            return@map View(this)
        }?.forEach {
            contentLayout.addView(it)
        }

    }

    /**
     * init is passed on to bindBoard. withLoadComment false skips the comment reload; reloads
     * after an edit or a block use it to keep the list already loaded.
     */
    private fun loadPost(id: Int, init: Boolean, withLoadComment: Boolean = true) {
        loadingView.start()
        api.getPostDetail(id, true) {
            loadingView.stop()

            if (it.isSuccess) {
                it.result?.content?.let { post ->
                    if (post.status == PostStatus.Deleted) {
                        Toast.makeText(
                            this,
                            "삭제된 글입니다.",
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }
                    bindPost(post)

                    // Uses the board embedded in the post when present; otherwise it fetches the
                    // board, and that fetch binds with init true.
                    if (post.board != null) {
                        bindBoard(post.board!!, init)
                    } else {
                        loadBoard(post.boardId)
                    }

                    if(withLoadComment) loadComment(post.id, true)

                }
            } else {
                // A 403 closes the screen with a no-permission toast after the shared error
                // handling.
                val errorCode: Int? = api.basicErrorHandling(this, it)

                if(errorCode == 403) {
                    Toast.makeText(this@BoardDetailActivity, "권한이 없습니다", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun loadBoard(post_board_id: Int) {
        api.getBoard(post_board_id) {
            if (it.isSuccess) {
                it.result?.content?.let { board ->
                    bindBoard(board, true)
                }
            } else {
                api.basicErrorHandling(
                    this, it, true
                )
            }
        }
    }

    /**
     * Saves the board to prefs as selectedBoard, hides the comment area when the post forbids
     * comments, and sets the title.
     */
    private fun bindBoard(board: Board, init: Boolean) {
        this.board = board
        this.pref.putObj(PrefKeys.selectedBoard, board)

        if (post?.canComment == false) {
            commentContainer.visibility = View.GONE
            commentWriteContainer.visibility = View.GONE
        }
        actionBarTitle.text = board.name
        // The more button is added only on init, and only if at least one of edit, delete or block
        // is allowed, so reloads never add a second one.
        if (init && (post?.canEdit == true || post?.canDelete == true || post?.canBlock == true)) {
            val moreButton = createActionBarBtn(
                this,
                R.mipmap.ic_more_horiz_24_px,
                null,
                ContextCompat.getColor(
                    this,
                    R.color.colorBlack
                )
            )?.apply {
                setOnClickListener {
                    showPopup(this)
                }
            }
            addButtonToActionBar(moreButton)
        }
        if (init) {
            AnalyticsWebInterface(this).logEvent(
                    "view_item",
                    mapOf(
                            "content_type" to "${board.type}Post",
                            "item_id" to post?.id,
                            "item_name" to post?.subject?.take(50),
                            "item_category" to post?.category?.name
                    )
            )
        }
    }

    /**
     * init true requests the first page with no cursor; otherwise the page's lastCommentId is the
     * cursor. The title count comes from the post's commentCount, not from the page.
     */
    private fun loadComment(postID: Int, init: Boolean, sortType: CommentSortType = CommentSortType.CreatedAtASC) {
        loadingView.start()
        api.getComment(board?.id, postID, sortType, if(init) null else commentAdapter.page.lastCommentId) {
            loadingView.stop()

            if (it.isSuccess) {
                commentAdapter.page.addItems(it.result, init)
                commentAdapter.notifyDataSetChanged()
                setCommentTitleTextView(post?.commentCount)
            } else {
                api.basicErrorHandling(this, it)
            }
        }
    }
    /**
     * The PDF download currently running; onPause cancels it, and each new PDF download replaces
     * the reference.
     */
    private var task: DownloadPdfTask? = null

    /**
     * PDFs with a container are cached and previewed through DownloadPdfTask; everything else is
     * queued on DownloadManager into public Downloads, with a notification when it completes.
     */
    internal fun download(
        url: String?,
        fileName: String?,
        pdfContainer: ViewGroup?
    ) {
        if (fileName?.endsWith(".pdf", ignoreCase = true) == true && pdfContainer != null) {
            progressBar.visibility = View.VISIBLE
            task = DownloadPdfTask(this, url, fileName, pdfContainer)
            task!!.startTask()
        } else {
            // A name whose canonical path leaves the Downloads dir, such as ../a.txt, makes
            // resolveInside return null, and nothing is queued.
            if (fileName != null && resolveInside(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    fileName
                ) == null
            ) return
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle(fileName)
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(
                applicationContext,
                "파일을 다운로드 중",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Builds the post menu and removes the edit, delete, block and report items the post does not
     * allow. authBlockStatus renames the writer-block item to block or unblock, or removes it when
     * Disabled.
     */
    private fun showPopup(v: View) {
        val menu = PopupMenu(this, v)
        menu.menuInflater.inflate(R.menu.post_edit_delete_block, menu.menu)
        if (post?.canEdit == false) menu.menu.removeItem(R.id.menu_edit)
        if (post?.canDelete == false) menu.menu.removeItem(R.id.menu_delete)
        if (post?.canBlock == false)
            menu.menu.removeItem(R.id.menu_block)
        if (post?.canUserReport == false)
            menu.menu.removeItem(R.id.menu_user_report)
        when (post?.authBlockStatus) {
            PostBlockStatus.Reportable ->
                menu.menu
                    .findItem(R.id.menu_user_all_block)
                    .setTitle("작성자 차단하기")

            PostBlockStatus.Releasable ->
                menu.menu
                    .findItem(R.id.menu_user_all_block)
                    .setTitle("작성자 차단해제")

            PostBlockStatus.Disabled ->
                menu.menu
                    .removeItem(R.id.menu_user_all_block)
            else -> {}
        }
        menu.setOnMenuItemClickListener { item ->
            when (item?.itemId) {
                // Edit opens BoardFormActivity with POST_CHANGE, and onActivityResult handles its
                // result.
                R.id.menu_edit -> {
                    val i = Intent(this, BoardFormActivity::class.java)
                    i.putExtra("board", board)
                    i.putExtra("post", post)
                    startActivityForResult(i, POST_CHANGE)
                }
                R.id.menu_delete -> {
                    AlertDialog.Builder(this)
                        .setTitle("삭제")
                        .setMessage("정말 삭제하시겠습니까?")
                        .setPositiveButton("삭제") { _: DialogInterface?, _: Int ->
                            changePostStatus(
                                PostStatus.Deleted
                            )
                        }
                        .setNegativeButton("취소") { _: DialogInterface?, _: Int -> }
                        .show()
                }
                R.id.menu_msg -> {
                    val i = Intent(this, MessageFormActivity::class.java)
                    i.putExtra("user", post?.writer)
                    startActivity(i)
                }
                // isPostBlock is set before the request so that changePostStatus shows the report
                // toast.
                R.id.menu_block -> {
                    showAlertDialog(R.id.menu_block) { reason ->
                        isPostBlock = true
                        changePostStatus(PostStatus.Blocked, reason)
                    }
                }
                R.id.menu_user_report -> {
                    showAlertDialog(R.id.menu_user_report, ::reportWriter)
                }
                // Blocking asks for confirmation through showAlertDialog with no reason;
                // unblocking uses its own confirmation dialog.
                R.id.menu_user_all_block -> {
                    when (post?.authBlockStatus) {
                        PostBlockStatus.Reportable ->
                            showAlertDialog(R.id.menu_user_all_block) { blockWriter(post) }
                        PostBlockStatus.Releasable ->
                            AlertDialog.Builder(this)
                                .setTitle("작성자 차단 해제")
                                .setMessage("해당 유저를 차단 해제 하시겠습니까?")
                                .setPositiveButton("해제") { _: DialogInterface?, _: Int ->
                                    unBlockWriter(post)
                                }
                                .setNegativeButton("취소") { _: DialogInterface?, _: Int -> }
                                .show()
                        else -> { }
                    }
                }
            }
            true
        }
        menu.show()
    }

    /**
     * Only the three menu ids have settings, and any other id shows nothing. Reports need a reason
     * typed into an EditText; blocking has no input and passes null.
     */
    private fun showAlertDialog(itemId: Int?, positiveAction: (String?) -> Unit) {
        val isReasonRequired: Boolean
        val message: String
        val buttonTitle: String
        when(itemId) {
            R.id.menu_block -> {
                buttonTitle = "신고"
                message = "정말 게시글을 신고하시겠습니까?"
                isReasonRequired = true
            }
            R.id.menu_user_report -> {
                buttonTitle = "신고"
                message = "정말 작성자를 신고하시겠습니까?"
                isReasonRequired = true
            }
            R.id.menu_user_all_block -> {
                buttonTitle = "차단"
                message = "정말 작성자를 차단하시겠습니까?"
                isReasonRequired = false
            }
            else -> return
        }

        var editText: EditText? = null
        if(isReasonRequired) {
            editText = EditText(this)
            editText.hint = "${buttonTitle} 사유를 적어주세요"
            editText.inputType = InputType.TYPE_CLASS_TEXT
        }
        AlertDialog.Builder(this)
            .setTitle(buttonTitle)
            .setMessage(message)
            .setPositiveButton(buttonTitle) { _: DialogInterface?, _: Int ->
                val reason = if(isReasonRequired) editText!!.text.toString() else null
                // Above 100 characters the action is skipped with a toast; the dialog has already
                // closed, since AlertDialog buttons dismiss it.
                if(isReasonRequired && reason!!.length > 100) {
                    Toast.makeText(this, "100자 이하로 작성해주세요.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                positiveAction(reason)
           }
            .setNegativeButton("취소") { _: DialogInterface?, _: Int -> }
            .apply {
                if (editText != null) {
                    setView(ViewUtils.wrapWithLinearLayout(editText))
                }
            }
            .show()
    }

    /**
     * On a 409 the "msg" field of the raw response body is shown; a body that fails to parse is
     * only logged.
     */
    fun reportWriter(reason: String? = null) {
        api.reportWriter(post?.userAuthId, reason) {
            if (it.isSuccess) {
                toast("작성자를 신고했어요.")
            } else {
                val errCode = api.basicErrorHandling(
                    this, it
                )

                if(errCode == 409) {
                    try {
                        val message = JSONObject(it.rawString).getString("msg")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }


    /**
     * Needs both a post and its writer's auth id. On success the blocked auth id goes back to the
     * caller as RESULT_POST_BLOCK_USER, and the post reloads without comments and without adding
     * menu buttons again.
     */
    internal fun blockWriter(post: Post?) {
        if (post == null) return
        val authId = post.userAuthId ?: return

        loadingView.start()
        api.blockAuth(authId) {
            loadingView.stop()
            if (it.isSuccess) {
                val blockAuthId = it
                    .result
                    ?.content
                    ?.authId ?: return@blockAuth
                toast("해당 유저를 차단 했어요")
                this.setResult(
                    RESULT_POST_BLOCK_USER,
                    Intent().putExtra(
                        "blockAuthId",
                        blockAuthId
                    )
                )
                loadPost(postId, false, false)
            } else {
                val errCode = api.basicErrorHandling(
                    this, it
                )

                if(errCode == 409) {
                    try {
                        val message = JSONObject(it.rawString).getString("msg")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Mirrors blockWriter: on success it sets RESULT_POST_UNBLOCK_USER and reloads the post
     * without comments.
     */
    private fun unBlockWriter(post: Post?) {
        if (post == null) return
        val authId = post.userAuthId ?: return

        loadingView.start()
        api.unBlockAuth(authId) {
            loadingView.stop()
            if (it.isSuccess) {
                toast("차단 해제에 성공했어요")
                this.setResult(RESULT_POST_UNBLOCK_USER)
                loadPost(postId, false, false)
            } else {
                val errCode = api.basicErrorHandling(
                    this, it
                )

                if(errCode == 409) {
                    try {
                        val message = JSONObject(it.rawString).getString("msg")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Requires post to be loaded. On success it shows a report toast when this was a block report
     * or the returned post is blocked, logs post_delete with delete_type delete or report, returns
     * the post as RESULT_POST_EDIT and closes. A 409 shows the server message and also closes.
     */
    fun changePostStatus(status: PostStatus, reason: String? = null){
        api.changeStatusPost(
                post!!.id,
                reason,
                status) {
            if (it.isSuccess) {
                it.result?.content?.let { post ->

                    if ((isPostBlock || post.status == PostStatus.TempBlocked || post.status == PostStatus.Blocked)) {
                        toast("게시글을 신고했어요")
                    }
                    val deleteBlockType = if (status == PostStatus.Deleted) "delete" else "report"
                    AnalyticsWebInterface(this).logEvent(
                            "post_delete",
                            mapOf(
                                    "content_type" to board?.type.toString(),
                                    "item_id" to this.post?.id,
                                    "item_name" to this.post?.subject?.take(50),
                                    "item_category" to this.post?.category?.name,
                                    "delete_type" to deleteBlockType
                            )
                    )

                    setResult(
                            RESULT_POST_EDIT,
                            Intent().putExtra("post", post)
                    )
                    finish()
                } ?: return@changeStatusPost

            } else {
                val errCode = api.basicErrorHandling(
                    this, it
                )

                if(errCode == 409) {
                    try {
                        val message = JSONObject(it.rawString).getString("msg")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Cleared after each response that reaches this line, so the flag applies only to the
            // request it was set for.
            this.isPostBlock = false
        }
    }

    /**
     * Requires user to be set. Only users with a Manager authority in
     * UserAuthCheck.filteredAuthoritiesByAptId get the dialog; others are ignored with no message.
     * After confirmation and a successful call, the buttons recolor to the new status.
     */
    fun changeRequestStatus(status: RequestStatus) {
        if(!UserAuthCheck.filteredAuthoritiesByAptId(user!!).any {
            auth -> auth.type == AuthorityType.Manager
        }) {
            return
        }
        AlertDialog.Builder(this)
                .setTitle("문의상태변경")
                .setMessage("정말 '${status.description}'으로 바꾸시겠습니까?")
                .setPositiveButton("변경") { _: DialogInterface?, _: Int ->
                    api.changeRequestStatus(
                            post!!.id,
                            status
                    ) {
                        if (it.isSuccess) {
                            refreshRequestStatus(status)
                        } else {
                            api.basicErrorHandling(this, it)
                        }
                    }
                }
                .setNegativeButton("취소") { _: DialogInterface?, _: Int -> }
                .show()
    }


    /**
     * Called from the task's onPostExecute; it hides the progress bar and loads the cached file
     * only if it exists inside the cache dir.
     */
    fun onFileDownloaded(
        fileName: String,
        pdfContainer: ViewGroup,
        url: String?
    ) {
        progressBar.progress = 100
        progressBar.visibility = View.GONE
        val file = resolveInside(externalCacheDir, fileName) ?: return
        if (file.exists()) {
            loadPDF(file, pdfContainer, true, url, fileName)
        }
    }

    /**
     * With preload true, onLoad sizes the view to at most five pages and then loads the file again
     * with preload false. Passing pdfView as the container works because findViewById matches the
     * view itself. A tap opens PDFViewActivity at the tapped page.
     */
    fun loadPDF(
        file: File,
        pdfContainer: ViewGroup,
        preload: Boolean,
        url: String?,
        fileName: String
    ) {
        val pdfView = pdfContainer.findViewById<PDFView>(R.id.pdfView)
        val miniCount =
            pdfContainer.findViewById<TextView>(R.id.pdfText)
        pdfView.fromFile(file).enableSwipe(true).enableDoubletap(true).defaultPage(0)
            .enableAnnotationRendering(true).password(null).scrollHandle(null)
            .onLoad { // called when document is loaded
                if (preload) {

                    // called when document is first loaded
                    if (pdfView.getPageCount() > 5) {
                        miniCount.setText("PDF가 총 " + pdfView.getPageCount() + "장 입니다. 나머지는 위 이미지를 클릭하여 확인하세요.")
                    }
                    // For example, 8 pages at an optimal height of 400 px: the note reports 8
                    // pages and the view becomes 2000 px tall.
                    var previewCount: Int = Math.min(pdfView.getPageCount(), 5)
                    val previewHeight = previewCount * pdfView.getOptimalPageHeight()
                    val prevLayoutParams = pdfView.getLayoutParams()
                    prevLayoutParams.height = previewHeight.toInt()
                    pdfView.setLayoutParams(prevLayoutParams)
                    pdfView.loadPages()
                    pdfView.jumpTo(0)
                    loadPDF(
                        file,
                        pdfView,
                        false,
                        url,
                        fileName
                    ) // called only for the preview
                }
            }.onTap { e: MotionEvent ->
                val pageNum: Int = Math.floor(
                    if (pdfView.getOptimalPageHeight() == 0f) 0.0
                    else e.y.toDouble() / pdfView.getOptimalPageHeight().toDouble()
                ).toInt()
                // The page index is the tap's y divided by the optimal page height and floored, so
                // y 900 over 400 gives page 2; a height of zero gives page 0.
                val pdfIntent = Intent(this, PDFViewActivity::class.java)
                pdfIntent.putExtra("url", url)
                pdfIntent.putExtra("fileName", fileName)
                pdfIntent.putExtra("tabPageNum", pageNum)
                startActivityForResult(pdfIntent, 200)
                true
            }.load()
    }

    /**
     * AsyncTask does not call onPostExecute for a task cancelled before it finishes, so the
     * preview is not loaded after such a cancel.
     */
    override fun onPause() {
        super.onPause()
        if (task != null) {
            task!!.stopTask()
        }
    }

    /**
     * Returns the file only when its canonical path lies under baseDir. The separator added to the
     * prefix keeps /cache2/x from matching /cache, and a null baseDir is checked against the
     * working dir.
     */
    private fun resolveInside(baseDir: File?, fileName: String): File? {
        val file = File(baseDir, fileName)
        val basePath = (baseDir ?: File("")).canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return if (file.canonicalPath.startsWith(prefix)) file else null
    }

    /**
     * 0-> "댓글이 없습니다"
     * 그외 -> "댓글 5개"
     */
    private fun setCommentTitleTextView(commentNum: Int?) {
        // null counts as 0, and so does any negative value.
        val num = commentNum ?: 0
        if(num > 0) {
            hasCommentGroup.visibility = View.VISIBLE
            noCommentTitle.visibility = View.INVISIBLE
            commentTitle.text = this.getString(
                R.string.comment_number,
                num
            )
        } else {
            hasCommentGroup.visibility = View.INVISIBLE
            noCommentTitle.visibility = View.VISIBLE
            noCommentTitle.text = "댓글이 없습니다."
        }
    }

    /**
     * Wraps one AsyncTask download of a PDF into the activity's external cache dir and reports
     * back through onFileDownloaded.
     */
    class DownloadPdfTask(
        private val context: BoardDetailActivity,
        private val url: String?,
        private val fileName: String,
        private val pdfContainer: ViewGroup
    ) {
        companion object {
            val TAG: String = "DownloadFileTask"
        }
        private var contentTask: GetTask? = null
        fun startTask() {
            doRequest()
        }

        fun stopTask() {
            // cancel(false) does not interrupt a transfer in progress; it only marks the task as
            // cancelled.
            contentTask?.cancel(false)
        }

        private fun doRequest(){
            contentTask = GetTask()
            contentTask!!.execute()
        }

        private inner class GetTask : AsyncTask<String, Unit, Unit>() {
            override fun doInBackground(vararg p0: String?) {

                try {
                    // The url on the right is the outer String property, because the local val is
                    // not yet in scope there.
                    val url = URL(url)
                    val conection: URLConnection = url.openConnection()
                    conection.connect()
                    // contentLength is -1 when the server sends no length.
                    val fileLength = conection.contentLength.toLong()

                    val file = context.resolveInside(context.externalCacheDir, fileName) ?: return
                    // A cached file whose length equals the server's content length is reused
                    // without downloading; a mismatch deletes it and fetches it again. With no
                    // length (-1), a cached file never matches.
                    if (file.length() == fileLength && file.exists()) return

                    if (file.exists() && file.length() != fileLength)
                        file.delete()

                    // The body is read through a second connection opened by openStream; the first
                    // connection only supplied the length.
                    val input = BufferedInputStream(url.openStream(), 8192)

                    val output = FileOutputStream(file)

                    // data variable to store the downloadable data
                    val data = ByteArray(1024)

                    var count: Int
                    while (input.read(data).also { count = it } != -1) {
                        output.write(data, 0, count)
                    }

                    //flush the data
                    output.flush()

                    //close all resources
                    output.close()
                    input.close()
                } catch (e: Exception) {
                    // Errors are only logged; onPostExecute still runs, and onFileDownloaded loads
                    // whatever file exists.
                    e.message?.let { Log.e("Error!@: ", it) }
                }
            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)

                context.onFileDownloaded(fileName, pdfContainer, url)
            }
        }

    }

    /**
     * The status is assigned first, so its setter runs the mode's UI reset before the reply target
     * and position change.
     */
    private fun setSelectedCommentIdWithPosition(selectedCommentId: Int?, position: Int?, status: CommentEditStatus) {
        this.commentEditStatus = status
        this.selectedCommentId = selectedCommentId
        this.selectedCommentPosition = position
    }

}
