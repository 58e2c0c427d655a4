/*
 * Base for sign-up fragments, lazily giving each a loading view and an API manager built from its
 * host activity.
 */
package co.zaldaza.android.view.login

import android.app.Activity

import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.LoadingView

import com.trello.rxlifecycle4.components.support.RxFragment

abstract class SignUpFragment : RxFragment() {

    abstract var title: String

    val loadingView: LoadingView by lazy {
        LoadingView(activity)
    }
    val api: APIManager by lazy {
        APIManager(activity as Activity)
    }
    /**
     * Casts the context on every read, so it throws if the host does not implement
     * SignUpPhaseCallback.
     */
    val signUpPhaseCallback: SignUpPhaseCallback
        get() = context as SignUpPhaseCallback

}
