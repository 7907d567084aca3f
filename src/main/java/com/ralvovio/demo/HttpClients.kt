package com.ralvovio.demo

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** One shared client, so that every call reuses its connections and threads. */
object HttpClients {
    private val client = OkHttpClient()

    fun newBuilder(): OkHttpClient.Builder = client.newBuilder()
}

/** The interceptor every config request passes through; it sends the request on as it is. */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())

    companion object {
        private val instance = RequestInterceptor()

        fun getInstance(): RequestInterceptor = instance
    }
}

object HostProbe {
    /**
     * Times one GET of `url`, giving up after `timeoutSeconds`. Emits the milliseconds it took, or
     * an error when the request fails, on the main thread.
     */
    fun measureDelay(url: String, timeoutSeconds: Int): Observable<Long> {
        return Observable.fromCallable {
            val start = System.nanoTime()
            HttpClients.newBuilder()
                .callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .build()
                .newCall(Request.Builder().url(url).get().build())
                .execute()
                .close()
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
