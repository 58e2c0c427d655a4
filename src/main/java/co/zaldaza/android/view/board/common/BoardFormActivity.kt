/*
 * Lets a user write a new board post or edit an existing one as an ordered list of parts (text,
 * image and file) shown in a reorderable RecyclerView, and then sends it to the server. onCreate
 * reads the board, the optional post and the cached user, fills the form and wires the buttons.
 * The image and file buttons upload attachments first and then append the returned parts to
 * postPartList, which the adapter shares. The category choice goes out to CategoryActivity and
 * comes back in selectedCategoryId, whose setter updates the label. submit checks the subject and
 * the first part, serializes postPartList to JSON, and calls postPost or editPost depending on
 * whether a post was passed in.
 */
package co.zaldaza.android.view.board.common

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.APIObject
import co.zaldaza.android.api.APIResponse
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.UserAuthCheck
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.isValidLength
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.PostPart
import co.zaldaza.android.model.board.PostPartType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.ImageUtil
import co.zaldaza.android.util.ItemMoveCallback
import co.zaldaza.android.util.Size
import co.zaldaza.android.view.POST_CHANGE
import co.zaldaza.android.view.RESULT_POST_EDIT
import co.zaldaza.android.view.RESULT_POST_WRITE
import co.zaldaza.android.view.board.common.adapter.BoardFormRVAdapter
import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.registerImagePicker
import com.esafirm.imagepicker.model.Image
import com.fasterxml.jackson.core.type.TypeReference
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch
import me.shouheng.compress.Compress
import me.shouheng.compress.listener.CompressListener
import me.shouheng.compress.strategy.Strategies
import mu.KotlinLogging
import org.apache.commons.io.FilenameUtils
import co.zaldaza.android.model.etc.Image as UploadedImage

class BoardFormActivity: AppCompatActivity() {
    private val log by lazy { KotlinLogging.logger {  } }
    /**
     * Shared by reference with BoardFormRVAdapter, so adding to it and then notifying the adapter
     * is how new parts reach the screen. Its order, including drag reordering, is the order that
     * submit serializes.
     */
    lateinit var postPartList: MutableList<PostPart>
    lateinit var board: Board
    /**
     * Null means a new post is being written. Non-null changes the title, removes the push
     * checkbox and makes submit call editPost.
     */
    private var post: Post? = null
    private lateinit var user: User
    /**
     * An empty selection does nothing; otherwise every picked image goes to willSendImagesToServer
     * as one batch.
     */
    internal val imagePickerLauncher = registerImagePicker { images ->
        if (images.isEmpty()) return@registerImagePicker
        willSendImagesToServer(images.toTypedArray())
    }
    /**
     * Matched in onActivityResult to tell the document picker's result apart from the category
     * picker's.
     */
    val OPEN_DOCUMENT_REQUEST_CODE = 1991
    /**
     * Holds the image-upload subscription so onDestroy can dispose of it.
     */
    protected val mDisposables by lazy { CompositeDisposable() }
    /**
     * Counts the successful image uploads in the current batch for the final toast; onComplete
     * resets it to 0.
     */
    private var numOfSuccessfullyUploadedImages = 0
    /**
     * A non-null id looks up the matching entry in board.categories and shows its name, or an
     * empty label if no entry has that id. Null is stored but leaves the label as it is. The
     * setter reads board, so it must only be assigned after onCreate has set board.
     */
    private var selectedCategoryId: Int? = null
        set(value) {
            field = value
            value ?: return
            val category = board.categories?.find { it.id == value }
            findViewById<AppCompatTextView>(R.id.category).text = category?.name ?: ""
        }
    private var adapter: BoardFormRVAdapter? = null
    internal val api by lazy { APIManager(this) }
    private val pref by lazy { AppPref(this) }
    private val loadingView by lazy { LoadingView(this) }
    /**
     * The settle date and time picked for Request boards. Both postPost and editPost receive it,
     * and it stays null if nothing is picked.
     */
    var selectedDateTime: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board_form)
        // The board extra is required; the cast throws if it is missing.
        board = intent.getSerializableExtra("board") as Board
        if (intent.hasExtra("post")) {
            post = intent.getSerializableExtra("post") as Post
        }
        // Parses the cached user JSON. A missing or unparseable value becomes null, and the !!
        // then throws, so this screen needs a stored profile.
        user = pref.getString(PrefKeys.me, null)?.let {
            try {
                mapper.readValue(it, object: TypeReference<User>() {})
            } catch (e: Exception) {
                null
            }
        }!!

        addBackButton {
            finish()
        }
        val completeBtn = createActionBarBtn(this, null, "등록", ContextCompat.getColor(this, R.color.colorPrimary), null, null, null, null, null)
        completeBtn?.setOnClickListener {
            submit()
        }
        addButtonToActionBar(completeBtn)
        // Shows the divider under the action bar only when the content is scrolled away from the
        // top (scrollY != 0).
        findViewById<NestedScrollView>(R.id.nestedscrollview).setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            findViewById<TextView>(R.id.actionBarDivider).alpha = if(scrollY ==0) 0f else 1f
        }

        if (post != null) {
            findViewById<TextView>(R.id.actionBarTitle).text = "게시물 수정"
        } else {
            findViewById<TextView>(R.id.actionBarTitle).text = "글쓰기"
        }
        findViewById<TextInputEditText>(R.id.subject).setText(post?.subject ?: "")
        // A null canTop counts as false here, but the checkbox is removed below only when canTop
        // is exactly false. With null it stays visible and unchecked.
        if (board.canTop == true) {
            findViewById<AppCompatCheckBox>(R.id.postImportantCheckBox).isChecked = post?.top ?: false
        }
        findViewById<AppCompatCheckBox>(R.id.postSecretCheckBox).isChecked = post?.secret ?: false
        // Request boards hide the secret checkbox and show the date/time field, prefilled from
        // hopeSettleDate when editing.
        if (board.type == BoardType.Request.name) {
            findViewById<AppCompatCheckBox>(R.id.postSecretCheckBox).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.datetimeContainer).visibility = View.VISIBLE
            post?.hopeSettleDate?.let { datetime ->
                selectedDateTime = datetime
                findViewById<TextInputEditText>(R.id.datetimeEditText).setText(SimpleDateFormat("yyyy-MM-dd HH:mm").format(datetime))
            }
        }

        // A new post takes the category given by the caller, and a missing or non-Int extra
        // becomes null. An edit keeps the post's own category.
        if (post == null) {
            selectedCategoryId = intent.getSerializableExtra("selectedCategoryId") as? Int
        } else {
            selectedCategoryId = post?.category?.id
        }

        // Falls back to the first category with canWrite == true. If there is none, finish() is
        // called, but the rest of onCreate still runs.
        if (selectedCategoryId == null) {
            val category = board.categories?.find { it.canWrite == true }
            if (category == null) {
                Toast.makeText(this, "작성할 수 있는 게시판이 없습니다", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                selectedCategoryId = category.id
            }
        }

        // Once the checkbox is removed, findViewById returns null for it, so submit's safe call
        // reads top as false.
        if (board.canTop == false) {
            findViewById<LinearLayout>(R.id.checkboxLayout).removeView(findViewById(R.id.postImportantCheckBox))
        }
        // Push is offered only when creating a post on a board whose canPush is true. In every
        // other case submit reads push as false.
        if (board.canPush !=true || post != null) {
            findViewById<LinearLayout>(R.id.checkboxLayout).removeView(findViewById(R.id.postPushCheckBox))
        }

        // Editing copies the post's parts into a mutable list. Absent or empty content gets one
        // blank Text part, so the editor always has an input.
        postPartList = post?.content?.toMutableList() ?: mutableListOf()
        if (postPartList.isEmpty()) {
            postPartList.add(PostPart(PostPartType.Text, "", null, null))
        }
        // A null keyListener blocks typing, so the field acts only as a button that opens the
        // pickers.
        findViewById<TextInputEditText>(R.id.datetimeEditText).keyListener = null
        findViewById<TextInputEditText>(R.id.datetimeEditText).setOnClickListener{
            // Hides the soft keyboard so it does not cover the dialogs.
            val view = this.currentFocus;
            if (view != null) {
                (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken,0)
            }
            val calendar = Calendar.getInstance()

            // The date picker chains into a time picker, and both write into one Calendar.
            // calendar.set leaves seconds and milliseconds at their current values. Dates run from
            // now to 90 days ahead: 90*24*60*60*1000 = 7,776,000,000 ms, which is computed as a
            // Long because it is larger than Int can hold.
            DatePickerDialog(
                this,
                { view, year, month, day ->
                    val pickerTime = TimePickerDialog(
                        this,
                        { view, hour, min ->
                            calendar.set(year, month, day, hour, min)
                            selectedDateTime = calendar.time
                            findViewById<TextInputEditText>(R.id.datetimeEditText).setText(SimpleDateFormat("yyyy-MM-dd HH:mm").format(selectedDateTime))
                        },
                        calendar[Calendar.HOUR_OF_DAY],
                        calendar[Calendar.MINUTE],
                        false
                    )
                    pickerTime.show()
                },
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH])
                .also{ it.datePicker.minDate = Date().time }
                .also{ it.datePicker.maxDate = Date().time + (90L*24*60*60*1000) }
                .show()
        }

        // The adapter gets both add buttons so it can switch their visibility itself through
        // refreshAddTextBtnVisibility.
        val textAddBtn = findViewById<ImageButton>(R.id.textAddBtn)
        val imgAddBtn = findViewById<ImageButton>(R.id.imgAddBtn)
        adapter = BoardFormRVAdapter(this, postPartList, textAddBtn, imgAddBtn)
        // ItemTouchHelper with ItemMoveCallback lets the user drag parts to reorder them in
        // postPartList.
        val callback = ItemMoveCallback(adapter as BoardFormRVAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(findViewById(R.id.boardFormRV))
        findViewById<RecyclerView>(R.id.boardFormRV).adapter = adapter

        // Appends a blank Text part at the end, then refreshes the list and the add-button
        // visibility.
        findViewById<ImageButton>(R.id.textAddBtn).setOnClickListener {
            postPartList.add(PostPart(PostPartType.Text, "", null, null))
            adapter?.notifyDataSetChanged()
            adapter?.refreshAddTextBtnVisibility()
        }
        findViewById<ImageButton>(R.id.imgAddBtn).setOnThrottleClickListner {
            // The picker opens only if all three permissions are granted; if any is denied,
            // nothing happens. When a rationale is due, a toast is shown and the request goes on.
            Dexter.withActivity(this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .withListener(object: MultiplePermissionsListener {
                    override fun onPermissionsChecked(multiplePermissionsReport: MultiplePermissionsReport?) {
                        if (multiplePermissionsReport?.areAllPermissionsGranted() == true) {
                            val config = ImagePickerConfig {
                                setDoneButtonText("첨부")
                                setFolderMode(true)
                                // Allows at most 5 images per pick.
                                setLimit(5)
                            }
                            imagePickerLauncher.launch(config)
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissionList: MutableList<PermissionRequest>?, permissionToken: PermissionToken?) {
                        Toast.makeText(this@BoardFormActivity, "사진 첨부를 위해 권한을 허용해주세요.", Toast.LENGTH_SHORT).show()
                        permissionToken?.continuePermissionRequest()
                    }
                })
                .withErrorListener {
                    Toast.makeText(this@BoardFormActivity, "권한 관련 오류입니다 앱을 다시 실행해주세요.", Toast.LENGTH_SHORT).show()
                }
                .check()
        }

        // Opens the system document picker for any MIME type; the result arrives under
        // OPEN_DOCUMENT_REQUEST_CODE.
        findViewById<ImageButton>(R.id.fileAddBtn).setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
                .setType("*/*")
            this.startActivityForResult(intent, OPEN_DOCUMENT_REQUEST_CODE)
        }
        // The category icon and the category label both open the category picker.
        findViewById<AppCompatImageView>(R.id.categoryBtn).setOnClickListener {
            onCategoryBtnClick()
        }
        findViewById<AppCompatTextView>(R.id.category).setOnClickListener {
            onCategoryBtnClick()
        }
    }

    override fun onResume() {
        super.onResume()
        // The screen name joins the board type with the mode; for example, a new post on a Request
        // board logs RequestPostWrite.
        AnalyticsManager(this).screenView("${board.type}${if (this.post == null) "PostWrite" else "PostEdit"}", "BoardFormActivity")
    }

    override fun onDestroy() {
        // Disposes of any image-upload stream that is still running, so its observer stops getting
        // results.
        mDisposables.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CategoryActivity.CategorySelectRequest -> {
                // The category screen returns the picked category id as its result code
                if (resultCode == Activity.RESULT_CANCELED) { return }
                selectedCategoryId = resultCode
            }
            OPEN_DOCUMENT_REQUEST_CODE -> {
                // Without a URI or a DocumentFile, the method returns with no message.
                val documentUri: Uri = data?.data ?: return
                val documentFile = DocumentFile.fromSingleUri(this, documentUri) ?: return
                // Integer division rounds down to whole megabytes. A 10.9 MB file (11,429,478
                // bytes) gives 10 and passes, while an 11 MB file gives 11 and is rejected.
                val fileSizeMB = documentFile.length()/1024/1024
                if (fileSizeMB > 10) {
                    Toast.makeText(this, "10MB 이하의 파일만 선택해주세요.", Toast.LENGTH_SHORT).show()
                    return
                }
                val inputStream: InputStream = contentResolver.openInputStream(documentUri) ?: return
                val tempDirectory = System.getProperty("java.io.tmpdir")
                // The copy goes into the JVM temp directory under the document's own base name and
                // extension, and replaces any earlier file with that name.
                val newFile = File(tempDirectory, FilenameUtils.getBaseName(documentFile.name)+"."+FilenameUtils.getExtension(documentFile.name))
                if (newFile.exists()) {
                    newFile.delete()
                }

                try {
                    newFile.createNewFile()
                    newFile.deleteOnExit()
                    // Copies the content in 1 KB chunks until read returns -1, then closes both
                    // streams before uploading.
                    FileOutputStream(newFile).use { outputStream ->
                        var read: Int = 0
                        val bytes = ByteArray(1024)
                        while (inputStream.read(bytes).also { read = it } != -1) {
                            outputStream.write(bytes, 0, read)
                        }
                        outputStream.flush()
                        outputStream.close()
                        inputStream.close()

                        loadingView.start()
                        // On success, the returned path, file name and full path become a File
                        // part at the end of the list.
                        api.uploadFile(board.id, newFile) { response ->
                            loadingView.stop()
                            if(response.isSuccess()){
                                Toast.makeText(this, "게시글에 파일을 첨부했어요.", Toast.LENGTH_SHORT).show()
                                val uploaded = response.result?.content
                                val newPostPart = PostPart(PostPartType.File, uploaded?.path, uploaded?.fileName, uploaded?.fullPath)
                                postPartList.add(newPostPart)
                                adapter?.notifyDataSetChanged()
                                adapter?.refreshAddTextBtnVisibility()
                            }else{
                                Toast.makeText(this, "파일을 첨부하지 못했습니다. 다시 시도해주세요", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "파일을 첨부하지 못했습니다. 다시 시도해주세요", Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }
    }

    private fun onCategoryBtnClick() {
        // Only the categories that UserAuthCheck lets this user post in are offered. The cast
        // requires that call to return an ArrayList.
        val categories = UserAuthCheck.filteredPostCategories(user, board.categories)
        val intent = Intent(this, CategoryActivity::class.java)
        intent.putExtra("category", categories as ArrayList<*>)
        intent.putExtra("initialSelectedId", selectedCategoryId)
        intent.putExtra("includeAll", false)
        this.startActivityForResult(intent, CategoryActivity.CategorySelectRequest)
    }

    private fun submit() {
        // A checkbox removed in onCreate is not found, so its flag reads as false.
        val push = findViewById<AppCompatCheckBox>(R.id.postPushCheckBox)?.isChecked ?: false
        val secret = findViewById<AppCompatCheckBox>(R.id.postSecretCheckBox).isChecked
        val top = findViewById<AppCompatCheckBox>(R.id.postImportantCheckBox)?.isChecked ?: false
        val subject = findViewById<TextInputEditText>(R.id.subject).text.toString()
        // The subject must pass isValidLength(3, 100), or submit stops with a toast.
        if (!subject.isValidLength(3, 100)) {
            Toast.makeText(this, "제목은 3~100자이내여야 합니다", Toast.LENGTH_SHORT).show()
            return
        }

        if(postPartList.size == 0){
            Toast.makeText(this, "내용을 입력해주세요.", Toast.LENGTH_SHORT).show()
            return
        }

        // Only the first part is checked, and only when it is Text. [Text "", Img] is rejected,
        // while [Img, Text ""] passes.
        if(postPartList[0].type == PostPartType.Text){
            if(postPartList[0].data!!.isEmpty()){
                Toast.makeText(this, "내용을 입력해주세요.", Toast.LENGTH_SHORT).show()
                return
            }
        }
        // The whole list, in its current order, is sent as one JSON string.
        val content = mapper.writeValueAsString(postPartList)

        loadingView.start()
        // New posts go through postPost, which takes the push flag. Edits go through editPost,
        // which takes the post id and no push flag.
        if(post == null){
            api.postPost(board.id, selectedCategoryId, content, push, secret, top, subject, selectedDateTime){ response ->
                loadingView.stop()
                if(response.isSuccess()){
                    setResult(POST_CHANGE)

                    // Logs the first 50 characters of the subject and the category label as it is
                    // shown on screen.
                    AnalyticsWebInterface(this@BoardFormActivity).logEvent(
                        "post",
                        mapOf(
                            "content_type" to "${board.type}Post",
                            "item_name" to subject.take(50),
                            "item_category" to findViewById<AppCompatTextView>(R.id.category).text.toString())
                    )

                    // This is set last before finish(), so the caller receives RESULT_POST_WRITE.
                    setResult(RESULT_POST_WRITE)
                    finish()
                }else{
                    // basicErrorHandling returns a code, and only 403 gets an extra toast here.
                    // The form stays open so the user can try again.
                    val result = api.basicErrorHandling(this, response)
                    when(result){
                        403 -> { Toast.makeText(this, "권한이 없습니다 다른 카테고리를 선택해주세요.", Toast.LENGTH_SHORT).show()}
                    }

                }
            }
        }else{
            api.editPost(post!!.id, selectedCategoryId, content, secret, top, subject, selectedDateTime){ response ->
                loadingView.stop()
                if(response.isSuccess()){

                    AnalyticsWebInterface(this@BoardFormActivity).logEvent(
                        "post_edit",
                        mapOf(
                            "content_type" to "${board.type}Post",
                            "item_id" to post?.id,
                            "item_name" to subject.take(50),
                            "item_category" to findViewById<AppCompatTextView>(R.id.category).text.toString())
                    )

                    // The caller receives RESULT_POST_EDIT after a successful edit.
                    setResult(RESULT_POST_EDIT)
                    finish()
                }else{
                    val result = api.basicErrorHandling(this, response)
                    when(result){
                        403 -> { Toast.makeText(this, "권한이 없습니다", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Asks for confirmation; only the positive button closes the form.
        AlertDialog.Builder(this)
            .setMessage("작성을 취소하시겠습니까?")
            .setPositiveButton("예", { dialogInterface: DialogInterface, i: Int -> finish() })
            .setNegativeButton("아니요", { dialogInterface, i -> })
            .show()
    }

    /**
     * Each image becomes an Observable that, once subscribed, reads the EXIF orientation, decodes
     * the bitmap, compresses it into cacheDir/compressor/, restores the orientation, uploads it
     * and emits one response. merge runs the uploads together and passes results on as they
     * finish, so image parts are appended in completion order, not in the order they were picked.
     */
    private fun willSendImagesToServer(images: Array<Image>) {
        val compressedImageDir = cacheDir.path + File.separator + "compressor" + File.separator
        val dir = File(compressedImageDir)
        if(!dir.exists()){
            dir.mkdirs()
        }
        val requests: MutableList<Observable<APIResponse<APIObject<UploadedImage>>>> = mutableListOf()
        images.forEach { image ->
            val source = Observable.create<APIResponse<APIObject<UploadedImage>>> { emitter ->
                lifecycleScope.launch{
                    val previousStream = contentResolver.openInputStream(image.uri) ?: return@launch
                    // Orientation is read from its own stream before decoding, so it can be
                    // written back onto the compressed file.
                    val exif = ExifInterface(previousStream)
                    val orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION)

                    val fileOrigin = try {
                        // If decoding throws, the stream gets the error, and the fallback below
                        // turns it into a failed response.
                        getBitmapFromUri(image.uri)
                    } catch (e: Exception) {
                        emitter.onError(e)
                        return@launch
                    }

                    val originalSize = Size(fileOrigin.width, fileOrigin.height)
                    val calculatedSize = ImageUtil.calculateResizedSize(originalSize, 4000, 500)
                    // Compresses at quality 90, and setIgnoreIfSmaller(true) is passed. The bounds
                    // come from calculateResizedSize plus 1.
                    Compress.with(this@BoardFormActivity, fileOrigin)
                        .setQuality(90)
                        .setTargetDir(compressedImageDir)
                        .setCompressListener(object: CompressListener {
                            override fun onStart() {}

                            override fun onSuccess(file: File) {
                                // The compressed copy loses the original EXIF orientation, so it is written back
                                val resizedExif = ExifInterface(file.path)
                                resizedExif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation)
                                resizedExif.saveAttributes()

                                // Each image emits exactly one upload response and then completes.
                                api.uploadFile(board.id, file) { response ->
                                    emitter.onNext(response)
                                    emitter.onComplete()
                                }
                            }

                            override fun onError(throwable: Throwable) {
                                emitter.onError(throwable)
                            }
                        })
                        .strategy(Strategies.compressor())
                        .setMaxHeight(calculatedSize.height.toFloat()+1f)
                        .setMaxWidth(calculatedSize.width.toFloat()+1f)
                        .setIgnoreIfSmaller(true)
                        .setScaleMode(1)
                        .launch()
                }
            }
            // An error becomes an APIResponse with code -1, so one failed image does not end the
            // merged stream for the others.
            requests.add(source.onErrorReturnItem(APIResponse(-1,null, null, null, null)))
        }

        loadingView.start()
        // The loading view stays up until the observer's onComplete.
        Observable.merge(requests).subscribe(getObserver())
    }

    /**
     * Throws when the descriptor cannot be opened, and the caller turns that into a stream error.
     * The image is decoded at full size, before compression.
     */
    internal fun getBitmapFromUri(uri: Uri): Bitmap {
        val parcelFileDescriptor = this.contentResolver.openFileDescriptor(uri, "r") ?: throw Exception()
        val fileDescriptor = parcelFileDescriptor.fileDescriptor
        val image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor.close()
        return image
    }

    private fun getObserver() = object : Observer<APIResponse<APIObject<UploadedImage>>> {
        override fun onSubscribe(d: Disposable) {
            // Registered so that onDestroy can dispose of it.
            mDisposables.add(d)
        }

        // Successful uploads add an Img part and are counted, while failures, including the -1
        // fallback, are skipped. For example, 5 picked images with 2 failures give a count of 3.
        override fun onNext(t: APIResponse<APIObject<UploadedImage>>) {
            if (t.isSuccess()) {
                val newPostPart = t.result?.content?.let {
                    PostPart(PostPartType.Img, it.path, it.fileName, it.fullPath)
                }
                postPartList.add(newPostPart!!)
                adapter?.refreshAddTextBtnVisibility()
                numOfSuccessfullyUploadedImages += 1
            }
        }

        override fun onError(e: Throwable) {
        }

        // Runs once, after every image's stream has completed. The list is redrawn here in one
        // pass, and then the counter is reset for the next batch.
        override fun onComplete() {
            adapter?.notifyDataSetChanged()
            loadingView.stop()
            Toast.makeText(this@BoardFormActivity, "${numOfSuccessfullyUploadedImages}개의 이미지를 첨부했어요", Toast.LENGTH_SHORT).show()
            numOfSuccessfullyUploadedImages = 0
        }

    }
}
