package co.zaldaza.android.view.bill

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.R

/**
 * The bill screen on its own, as a "Bill" push opens it: BillingNewFragment with its close button
 * shown.
 */
class BillActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill)

        // A fragment restored after recreation is reused; it needs the flag again, as it is no
        // argument.
        val fragment = supportFragmentManager.findFragmentById(R.id.rootView) as? BillingNewFragment
            ?: BillingNewFragment().also { supportFragmentManager.beginTransaction().add(R.id.rootView, it).commit() }
        // For a new fragment the commit runs later, so this flag is in place before the fragment
        // is attached.
        fragment.hideCloseBtn = false
    }
}
