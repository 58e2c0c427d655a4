/*
 * Lets the user pick one post category from a list passed in the intent, then reports the choice
 * as the activity result code and closes. When includeAll is set (it is by default), a null entry
 * is put first to stand for every category. The adapter highlights initialSelectedId, or nothing
 * when that is -1. Tapping a non-divider row returns 0 if the choice is unchanged, -1 for the null
 * row, and otherwise the category id itself.
 */
package co.zaldaza.android.view.board.common

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.model.board.PostCategory
import co.zaldaza.android.view.board.common.adapter.CategoryItemAdapter

class CategoryActivity : AppCompatActivity() {

    companion object {
        const val CategorySelectRequest = 1

        // 선택된 아이템이 변경되지 않은 경우 부여되는 result code
        const val CategorySelectResult_NotChanged = 0
        // '전체' 항목을 선택한 경우 부여되는 result code
        const val CategorySelectResult_All = -1
    }

    /**
     * -1 means nothing was preselected, and it reaches the adapter as null.
     */
    private var initialSelectedId: Int = -1
    private lateinit var itemAdapter: CategoryItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        val title = findViewById<TextView>(R.id.actionBarTitle)
        title.text = "카테고리"
        val closeButton = createActionBarBtn(this, R.mipmap.ic_close_24_px, null, ContextCompat.getColor(this, R.color.opacity87black))
        closeButton?.setOnClickListener {
            finish()
        }
        addButtonToActionBar(closeButton, false)

        // The list is copied into a mutable one so the null row can be inserted without touching
        // the list from the intent.
        val categoryList = (intent.getSerializableExtra("category") as List<PostCategory?>).toMutableList()
        initialSelectedId = intent.getIntExtra("initialSelectedId", -1)
        val includeAll = intent.getBooleanExtra("includeAll", true)
        if (includeAll) categoryList.add(0, null)
        itemAdapter = CategoryItemAdapter(this, categoryList, if (initialSelectedId == -1) null else initialSelectedId)

        itemAdapter.setOnItemClickListener { category, _ ->
            if (category?.divider != true) {
                itemAdapter.setSelectedItemId(category?.id)
                itemAdapter.notifyDataSetChanged()

                // 선택한 카테고리가 처음 선택되어 있던 카테고리와 같으면 변경 없음으로 처리함.
                if (category != null && initialSelectedId == category.id) {
                    setResult(CategorySelectResult_NotChanged)
                } else if (category == null) {
                    setResult(CategorySelectResult_All)
                } else {
                    // Picking id 7, for example, finishes with result code 7, which callers read
                    // as an id unless it equals one of the two constants above.
                    setResult(category.id)
                }

                finish()
            }
        }

        val categoryListView = findViewById<RecyclerView>(R.id.category_list)
        categoryListView.adapter = itemAdapter
        findViewById<RecyclerView>(R.id.category_list).layoutManager = LinearLayoutManager(this)
    }

}
