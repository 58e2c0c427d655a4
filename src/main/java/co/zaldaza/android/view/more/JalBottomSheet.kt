/*
 * Bottom sheet that shows a title and a description and, depending on BottomSheetType, a second
 * button that opens the phone dialer. The first button just dismisses the sheet. The second dials
 * either the apartment office phone from the cached user in preferences or the fixed customer
 * center number. Values live in the fragment arguments and are read back through getters, so the
 * sheet must be built with the three-argument constructor before it is shown. showWithGA logs an
 * analytics event and then shows the sheet.
 */
package co.zaldaza.android.view.more

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager

import co.zaldaza.android.R
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.user.User

import com.fasterxml.jackson.core.type.TypeReference
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

/**
 * The values are kept in the sheet's arguments, so a sheet that the system recreates through the
 * no-argument constructor shows them again.
 */
class JalBottomSheet()  : BottomSheetDialogFragment() {

    /**
     * Stores the values under the keys the getters below read; the type enum goes in as a
     * Serializable.
     */
    constructor(type:BottomSheetType, title:String, des:String) : this() {
        arguments = Bundle().apply {
            putSerializable("type", type)
            putString("title", title)
            putString("des", des)
        }
    }

    /**
     * Each getter reads the arguments afresh, and requireArguments throws when the sheet was
     * created without them.
     */
    val type get() = requireArguments().getSerializable("type") as BottomSheetType
    val title get() = requireArguments().getString("title")
    val des get() = requireArguments().getString("des")

    private val pref: AppPref by lazy {
        AppPref(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_jal_bottom_sheet, container, false)
    }


    /**
     * Dialed when no office phone is known, and always for NotContracted.
     */
    val customerCenterNumber = "1600-0123"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.titleView).text = title
        requireView().findViewById<AppCompatTextView>(R.id.desView).text = des

        // The first button only closes the sheet, whatever the type.
        val btn1 = requireView().findViewById<MaterialButton>(R.id.btn1)
        btn1.setOnThrottleClickListner {
            dismiss()
        }

        //텍스트 세팅

        when(type){
            BottomSheetType.Contract -> {
                val btn2 = requireView().findViewById<MaterialButton>(R.id.btn2)
                btn2.text = "관리사무소 연결"

                btn2.setOnThrottleClickListner {


                    // The cached user is parsed from JSON on every tap; a missing entry or a parse
                    // error yields null, which then sends tel to the fallback.
                    val me = pref.getString(PrefKeys.me, null)?.let {
                        try {
                            mapper.readValue(it, object : TypeReference<User>() {})
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // Fall back to the customer center number when the office phone is missing
                    val tel = if (me?.selectedAuth?.apt?.officePhone.isNullOrEmpty()) customerCenterNumber else me?.selectedAuth?.apt?.officePhone

                    // ACTION_DIAL only prefills the dialer, so no call permission is needed; the
                    // user still places the call.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))
                    startActivity(intent)
                }
            }

            BottomSheetType.NotContracted ->{
                val btn2 = requireView().findViewById<MaterialButton>(R.id.btn2)
                btn2.text = "서비스 도입해주세요! (고객센터 연결)"

                btn2.setOnThrottleClickListner {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${customerCenterNumber}"))
                    startActivity(intent)
                }
            }

            else -> {
                val btn2 = requireView().findViewById<MaterialButton>(R.id.btn2)
                btn2.visibility = View.INVISIBLE
            }
        }

    }

    /**
     * Logs an alert event with where as its content_type and then shows the sheet; ctxt is used
     * only for the analytics call.
     */
    fun showWithGA(fm: FragmentManager, tag: String?, where: String, ctxt: Context) {
        AnalyticsWebInterface(ctxt).logEvent("alert", mapOf("content_type" to where))
        this.show(fm, tag)
    }

    /**
     * Applies the app's bottom sheet dialog style instead of the default.
     */
    override fun getTheme(): Int = R.style.AppBottomSheetDialogTheme
}
