/*
 * Shows a preview of one attachment, either an image thumbnail or a file-name row with a type
 * icon. The attachment is either a comment's existing file or a local file picked before upload.
 * changePreviewContainerStatus loads the comment's attachment and clears didRemoveFile.
 * saveFileBeforeAPI and saveImgBeforeAPI show a new file and keep it in newFile. Either remove
 * button asks for confirmation, then sets didRemoveFile and hides the view through reset. Callers
 * can then read didRemoveFile and newFile to decide what changed.
 */
package co.zaldaza.android.view.board.common.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.defaultWithoutCache
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.board.Comment
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.android.synthetic.main.view_filepreviewcontainer.view.*
import org.apache.commons.io.FilenameUtils

class FilePreviewContainer : FrameLayout {
    var comment: Comment? = null
    var didRemoveFile: Boolean = false

    var newFile: File? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        FrameLayout.inflate(context, R.layout.view_filepreviewcontainer, this)

        // Clipping to the outline makes the image follow the view's outline shape. This property
        // exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) imgView.clipToOutline = true

        detachFileBtn.setOnThrottleClickListner {
            detachFileORImgFromComment(false)
        }

        closeImgBtn.setOnThrottleClickListner{
            detachFileORImgFromComment(true)
        }

    }

    fun changePreviewContainerStatus(mComment: Comment) {
        comment = mComment
        didRemoveFile = false

        // A comment without a file URL hides the container and drops any pending newFile.
        if (mComment.fileURL == null) {
            reset()
            return
        }

        visibility = View.VISIBLE

        if (mComment.imageFile) {
            controlInnerPreviewVisibility(true)
            setInnerImgPreviewInfo(mComment.fileURL!!)
        } else {
            controlInnerPreviewVisibility(false)
            // FilenameUtils.getExtension returns the text after the last dot, so report.PDF gives
            // PDF. That value is later lowercased to pick the pdf icon.
            setInnerFilePreviewInfo(mComment.fileName, FilenameUtils.getExtension(mComment.fileName))
        }
    }

    /**
     * Leaves comment and didRemoveFile untouched, so a confirmed removal stays recorded after the
     * view is hidden.
     */
    fun reset() {
        visibility = View.GONE
        newFile = null
    }

    private fun detachFileORImgFromComment(isImg: Boolean) {
        AlertDialog.Builder(context)
                .setMessage("첨부된 ${if(isImg) "사진" else "파일"}을 삭제하시겠습니까?")
                .setPositiveButton("삭제") { dialog, which ->
                    didRemoveFile = true
                    reset()
                }
                .setNegativeButton("아니요") { dialog, which ->

                }
                .show()
    }

    fun saveFileBeforeAPI(file: File) {
        visibility = View.VISIBLE
        newFile = file
        setInnerFilePreviewInfo(file.name, file.extension)
        controlInnerPreviewVisibility(false)
    }

    fun saveImgBeforeAPI(imgFile: File) {
        visibility = View.VISIBLE
        newFile = imgFile
        // The local absolute path is given to Glide as the load source, in the same way as the
        // remote URL used for existing comments.
        setInnerImgPreviewInfo(imgFile.absolutePath)
        controlInnerPreviewVisibility(true)
    }

    private fun setInnerImgPreviewInfo(imgURL: String) {

        // The image is drawn with the defaultWithoutCache options. A half-resolution thumbnail is
        // shown first while the full image loads.
        Glide.with(context)
                .load(imgURL)
                .defaultWithoutCache()
                .thumbnail(0.5f)
                .into(imgView)
    }

    private fun setInnerFilePreviewInfo(name: String?, extension: String) {

        fileNameTV.text =
                if (name == null) "경로나 파일 이름이 올바르지 않습니다."
                else name

        // Matching ignores case. Any extension not listed here, including an empty one, falls back
        // to the generic file icon.
        val img = when (extension.toLowerCase()) {
            "pdf" -> R.drawable.ic_file_pdf
            "xlsx", "xlsm", "xltm", "xls", "xlsb" -> R.drawable.ic_file_excel
            "hwp", "hwt" -> R.drawable.ic_file_hwp
            "docx", "docm", "doc" -> R.drawable.ic_file_word
            else -> R.drawable.ic_file_all
        }

       fileImgV.setImageResource(img)
    }

    /**
     * Keeps exactly one of the image section and the file section visible at a time.
     */
    fun controlInnerPreviewVisibility(isImage: Boolean) {
        if (isImage) {
            fileVisibility(false)
            imgVisibility(true)
        } else {
            imgVisibility(false)
            fileVisibility(true)
        }
    }

    private fun imgVisibility(wilShow: Boolean) {
        if (wilShow) {
            imgView.visibility = View.VISIBLE
            closeImgBtn.visibility = View.VISIBLE
        } else {
            imgView.visibility = View.GONE
            closeImgBtn.visibility = View.GONE
        }
    }

    private fun fileVisibility(wilShow: Boolean) {
        if (wilShow) {
            filePreview.visibility = View.VISIBLE
        } else {
            filePreview.visibility = View.GONE
        }
    }
}
