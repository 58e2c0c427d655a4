/*
 * A list adapter shows one row for each authority the user holds. Each row repeats the user's name
 * and profile image beside that authority's home name, and its delete button asks for a password
 * before removing the authority. getView builds the row and Holder.bind wires the button. On
 * confirm, the password length is checked and deleteAuth runs under a loading view. On success the
 * returned user is stored in preferences, then the app either restarts at SplashActivity or goes
 * back.
 */
package co.zaldaza.android.view.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.lib.extensions.isValidLength
import co.zaldaza.android.lib.extensions.ViewUtils.wrapWithLinearLayout
import co.zaldaza.android.model.user.AuthorityType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.model.user.UserAuthorities
import co.zaldaza.android.view.SplashActivity

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

class AuthTableAdapter (
    val activity: Activity,
    var list:List<UserAuthorities>,
    val user: User
) : BaseAdapter() {

    /**
     * Holds only the Holder of the row built last, because every getView call overwrites it.
     */
    var viewholder: Holder? = null

    /**
     * These helpers are lazy, so they are created on the first delete, not when the adapter is
     * built.
     */
    private val pref by lazy { AppPref(activity) }
    private val loadingView by lazy { LoadingView(activity) }
    private val api by lazy { APIManager(activity) }

    /**
     * It is an inner class so bind can reach the adapter's user, activity and lazy helpers.
     */
    inner class Holder(itemView: View) {
        val name = itemView.findViewById<TextView>(R.id.noLoginName)
        val auth = itemView.findViewById<TextView>(R.id.noLoginAuth)
        val img = itemView.findViewById<ImageView>(R.id.noLoginImage)
        val isAdmin = itemView.findViewById<TextView>(R.id.noLoginAdmin)
        val deleteBtn = itemView.findViewById<MaterialButton>(R.id.deleteBtn)

        fun bind(item: UserAuthorities, ctx: Context) {
            name.text = user.realName
            auth.text = item.homeName()
            Glide.with(activity).load(user.profileImageURL).default().into(img)

            // Only Resident hides the admin label. Every row is freshly inflated, so other types
            // keep the layout's default visibility with no reset.
            if (item.type == AuthorityType.Resident) {
                isAdmin.visibility = View.GONE
            }
            deleteBtn.setOnClickListener {
                val text = EditText(activity)
                // The password variation combined with the text class masks what is typed.
                text.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                AlertDialog.Builder(activity)
                    .setTitle("${item.apt?.name}을/ 삭제하시겠습니까?")
                    .setMessage("단지를 삭제하더라도 '다른 단지 추가' 선택시 다시 추가할 수 있습니다.\n비밀번호를 입력해주세요.")
                    .setView(wrapWithLinearLayout(text))
                    .setPositiveButton("삭제") { dialogInterface, i ->
                        val pass = text.text.toString()
                        // A password failing isValidLength(6,20) shows a toast and leaves the
                        // click handler before any request, so nothing is deleted.
                        if (!pass.isValidLength(6,20)) {
                            Toast.makeText(activity, "암호는 6자 이상 20자 이하여야합니다", Toast.LENGTH_SHORT).show()
                            return@setPositiveButton

                        }
                        // The loading view starts before the request, and stop is the callback's
                        // first step, so it clears on every outcome.
                        loadingView.start()

                        api.deleteAuth(item.id, pass) {
                            loadingView.stop()
                            if (it.isSuccess) {
                                val apiUser = it?.result?.content
                                // The !! throws if a successful response carries no content.
                                pref.putObj(PrefKeys.me, apiUser!!)

                                Toast.makeText(activity, "단지가 삭제되었습니다.", Toast.LENGTH_SHORT).show()

                                AnalyticsWebInterface(activity).logEvent("account_action", mapOf("type" to "AuthDelete", "apt" to "${item.apt?.id}_${item.apt?.name}"))

                                // 만일 지금 타고있던 권한이 삭제댔으면 스플래쉬로 이동
                                if (item.id == user.selectedAuthId) {
                                    // CLEAR_TASK with NEW_TASK empties the task, so the splash
                                    // screen starts alone. This runs when the deleted authority is
                                    // the one the user has selected.
                                    val intent = Intent(activity, SplashActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    activity.startActivity(intent)
                                    activity.finish()
                                    // Returning here skips onBackPressed, since this activity is
                                    // already finishing.
                                    return@deleteAuth
                                }

                                // Otherwise a different authority was deleted, so the app returns
                                // to the previous screen.
                                activity.onBackPressed()
                            } else if (it.statusCode == 403) {
                                // Status 403 is treated as a wrong password; every other failure
                                // goes to basicErrorHandling.
                                Toast.makeText(activity, "비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show()
                            } else {
                                api.basicErrorHandling(activity, it)
                            }
                        }
                    }
                    .setNegativeButton("취소") { dialogInterface, i ->

                    }
                    .show()
            }
        }
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): UserAuthorities {
        return list.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is ignored and the row is inflated with no parent, so each call builds a new
        // row.
        val view = LayoutInflater.from(activity).inflate(R.layout.item_auth_table, null)
        viewholder = Holder(view)
        viewholder!!.bind(list.get(position), activity)
        return view
    }
}
