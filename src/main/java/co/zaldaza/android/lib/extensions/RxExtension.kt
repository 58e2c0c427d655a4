/*
 * Adds side-effect hooks to each RxJava stream type that log its lifecycle events through Timber
 * under a shared default tag. The emitted items and errors are left unchanged.
 */
package co.zaldaza.android.lib.extensions

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import timber.log.Timber

/**
 * Extension functions for RxJava
 */

private const val TAG = "rxDebug"

/**
 * Timber.tag applies only to the next log call, so the tag is set again before every message.
 */
private fun log(tag: String) = Timber.tag(tag)

fun <T> Observable<T>.debug(tag: String = TAG): Observable<T> {
    // javaClass resolves to the receiver stream, so the log names the concrete operator class
    // being subscribed to.
    return doOnSubscribe { log(tag).i("Subscribed to ${javaClass.simpleName}") }
            .doOnNext { log(tag).i("On Next: $it") }
            .doOnError { log(tag).e(it, "Error! ${it.message}") }
            .doOnComplete { log(tag).i("Completed.") }
            .doOnDispose { log(tag).i("Disposed.") }
}

fun <T> Single<T>.debug(tag: String = TAG): Single<T> {
    return doOnSubscribe { log(tag).i("Subscribed to ${javaClass.simpleName}") }
            .doOnSuccess { log(tag).i("Success: $it") }
            .doOnError { log(tag).e(it, "Error! ${it.message}") }
            .doOnDispose { log(tag).i("Disposed.") }
}

/**
 * A Maybe can end with a value or complete empty, so both outcomes are logged.
 */
fun <T> Maybe<T>.debug(tag: String = TAG): Maybe<T> {
    return doOnSubscribe { log(tag).i("Subscribed to ${javaClass.simpleName}") }
            .doOnSuccess { log(tag).i("Success: $it") }
            .doOnComplete { log(tag).i("Completed.") }
            .doOnError { log(tag).e(it, "Error! ${it.message}") }
            .doOnDispose { log(tag).i("Disposed.") }
}

/**
 * Flowable uses subscriptions, so cancellation and backpressure request counts are logged instead
 * of disposal.
 */
fun <T> Flowable<T>.debug(tag: String = TAG): Flowable<T> {
    return doOnSubscribe { log(tag).i("Subscribed to ${javaClass.simpleName}") }
            .doOnNext { log(tag).i("On Next: $it") }
            .doOnError { log(tag).e(it, "Error! ${it.message}") }
            .doOnComplete { log(tag).i("Completed.") }
            .doOnCancel { log(tag).i("Canceled") }
            .doOnRequest { log(tag).i("Request $it") }
}

/**
 * Completable emits no items, so only the terminal and lifecycle events are logged.
 */
fun Completable.debug(tag: String = TAG): Completable {
    return doOnSubscribe { log(tag).i("Subscribed to ${javaClass.simpleName}") }
            .doOnComplete { log(tag).i("Completed.") }
            .doOnError { log(tag).e(it, "Error! ${it.message}") }
            .doOnDispose { log(tag).i("Disposed.") }
}
