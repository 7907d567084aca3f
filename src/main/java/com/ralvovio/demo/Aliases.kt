package com.ralvovio.demo

import rx.functions.Func1

/** The library types that RemoteConfigManager names by its own words. */
typealias EventStream<T> = rx.Observable<T>
typealias UiSchedulers = rx.android.schedulers.AndroidSchedulers
typealias WorkSchedulers = rx.schedulers.Schedulers
typealias SimpleAction = rx.functions.Action0
typealias HttpCallback = okhttp3.Callback
typealias HttpCall = okhttp3.Call
typealias HttpResponse = okhttp3.Response

object HttpRequest {
    typealias Builder = okhttp3.Request.Builder
}

/** Emits only the first item that matches, then completes. */
fun <T> EventStream<T>.firstMatching(predicate: Func1<in T, Boolean>): EventStream<T> = takeFirst(predicate)
