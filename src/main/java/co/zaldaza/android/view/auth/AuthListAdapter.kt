/*
 * Feeds the ListView of the authority list screen with one row per authority the user is not
 * currently using, each showing the user's name and photo, the complex name and a role badge.
 * Tapping a row asks the server to switch to that authority. On success the row logs the change,
 * reinitializes analytics and restarts the app at the splash screen in a fresh task; on failure it
 * shows an error message. The inner Holder reads the adapter's user, activity, loadingView and
 * api, and the loader and API client are created lazily once per adapter and shared by all rows.
 */
package co.zaldaza.android.view.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.user.AuthorityType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.model.user.UserAuthorities
import co.zaldaza.android.view.SplashActivity

import com.bumptech.glide.Glide

import org.json.JSONObject

class AuthListAdapter(val activity: Activity, val list: List<UserAuthorities>, val user: User) :
    BaseAdapter() {
    var viewholder: Holder? = null
    override fun getCount(): Int { return list.size }
    override fun getItem(index: Int): UserAuthorities { return list[index] }
    override fun getItemId(index: Int): Long { return index.toLong() }
    /**
     * A row is inflated and bound on every call; convertView is not read, and viewholder keeps
     * only the most recently bound holder.
     */
    override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_auth_nologin, null)
        val holder = Holder(view)
        holder.bind(list[index], activity)
        viewholder = holder
        return view
    }

    internal val loadingView by lazy { LoadingView(activity) }
    internal val api: APIManager by lazy { APIManager(activity) }


    inner class Holder(itemView: View) {
        val name = itemView.findViewById<TextView>(R.id.noLoginName)
        val auth = itemView.findViewById<TextView>(R.id.noLoginAuth)
        val img = itemView.findViewById<ImageView>(R.id.noLoginImage)
        val isAdmin = itemView.findViewById<TextView>(R.id.noLoginAdmin)
        val layout = itemView.findViewById<LinearLayout>(R.id.noLoginLayout)

        fun bind(item: UserAuthorities, ctx: Context) {
            // Name and image come from the adapter's user, so they are the same in every row; only
            // the home name and the badge vary per item.
            name.text = user.realName
            auth.text = item.homeName()
            Glide.with(activity).load(user.profileImageURL).default().into(img)

            // Resident hides the badge, and each of the five other listed types shows its own
            // desc; any other type leaves the badge as the layout inflates it.
            when (item.type) {
                AuthorityType.Resident -> {
                    isAdmin.visibility = View.GONE
                }
                AuthorityType.Admin -> {
                    isAdmin.visibility = View.VISIBLE
                    isAdmin.text = AuthorityType.Admin.desc
                }
                AuthorityType.Manager -> {
                    isAdmin.visibility = View.VISIBLE
                    isAdmin.text = AuthorityType.Manager.desc
                }
                AuthorityType.BusinessPartner -> {
                    isAdmin.visibility = View.VISIBLE
                    isAdmin.text = AuthorityType.BusinessPartner.desc
                }
                AuthorityType.Director -> {
                    isAdmin.visibility = View.VISIBLE
                    isAdmin.text = AuthorityType.Director.desc
                }
                AuthorityType.ElectionCommittee -> {
                    isAdmin.visibility = View.VISIBLE
                    isAdmin.text = AuthorityType.ElectionCommittee.desc
                }
                else -> {}
            }

            layout.setOnThrottleClickListner {
                // The loader covers the request and is stopped at the start of the callback,
                // before either branch runs.
                loadingView.start()
                api.changeAuth(item.id){
                    loadingView.stop()
                    when{
                        it.isSuccess -> {
                            // The apt value joins id and name with an underscore, so id 12 and
                            // name "Sky" give "12_Sky"; a null apt gives "null_null" because
                            // Kotlin string templates print null as "null".
                            AnalyticsWebInterface(activity).logEvent("account_action", mapOf(
                                "type" to "AuthChange",
                                "apt" to "${item.apt?.id}_${item.apt?.name}"
                            ))
                            AnalyticsManager(activity).initialize()

                            // NEW_TASK together with CLEAR_TASK discards the existing task, so
                            // Back cannot return to screens built under the old authority; the
                            // ignoreAuthList extra is set to true for the splash screen to read.
                            val intent = Intent(activity, SplashActivity::class.java)
                            intent.putExtra("ignoreAuthList", true)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            activity.startActivity(intent)
                            activity.finish()
                        }
                        else -> {
                            // A 400 body is parsed as JSON and its msg field is shown; JSONObject
                            // and getString throw JSONException when the body is not JSON or has
                            // no msg.
                            if(it.statusCode == 400){
                                Toast.makeText(activity,  JSONObject(it.rawString).getString("msg"), Toast.LENGTH_SHORT).show()
                            }
                            else{
                                // basicErrorHandling deals with every other failure, and its
                                // returned value adds a toast only when it equals 409.
                                when (api.basicErrorHandling(activity, it)) {
                                    409 -> Toast.makeText(activity, "해당 계정은 더 이상 다른 기기에서 로그인 할 수 없습니다. 잘살아보세 담당자에게 문의해주세요.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
