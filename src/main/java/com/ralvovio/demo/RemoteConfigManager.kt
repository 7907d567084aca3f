/*
 * Keeps the app's remote settings in one key store and refreshes them from servers. Config and
 * version requests go to every host of a list at once. The first non-empty reply within 15 seconds
 * is parsed, and a config reply is written field by field into the store before it is emitted.
 * Host selection probes each candidate's delay, keeps the first host that answers, stores it under
 * "_h" and posts "host_changed" on RxBus. The getters read the store with fallbacks, so they can
 * be called before any fetch has finished.
 */
package com.ralvovio.demo

import android.text.TextUtils
import com.hwangjr.rxbus.RxBus
import com.ralvovio.common.cache.DiskCache
import com.ralvovio.presentation.bean.Animator
import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.bean.Version
import com.ralvovio.presentation.entity.HostEntity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.schedulers.Schedulers
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * A singleton whose only state is the lazily created store; every getter and setter goes to that
 * store on each call.
 */
object RemoteConfigManager {

    private var configStore: ConfigStore? = null

    /**
     * Each of these is decoded through TextCipher.decode once, when the object is first
     * initialised.
     */
    private val firstSealedText = TextCipher.decode("2E232614477C496B354A32012F40464A2B4E370811074A2C104D1D03067819085A154D204E1629111D2D55455716364E4C5D352321")
    private val secondSealedText = TextCipher.decode("2E232614477C496B354A32082B0C0B46290C683B141F50070B0A1B010D3113001B0145304E092915462546194B1C371557")
    private val thirdSealedText = TextCipher.decode("2E232614477C496B2042314A2D07514D330332170101461C0A511D0017791908595C542B1410274B4628515B465C270E4A542F307D0955351221200C2E0B391A56")
    private val fourthSealedText = TextCipher.decode("2E232614477C496B224F33102543514D230C224A0B00565E074B55060C391D0C5B1D43690008211F472E57450D102B0C0B5A29242617")
    private val fifthSealedText = TextCipher.decode("2E232614477C496B354B361625165C0B250E2A4B0C075103171F574111360D49531A502F14063D15573257594D07210F501C25383F4B442A13303D0E320C2F03400A250E29020D140A1E05560C0B11781208470757")
    private val sixthSealedText = TextCipher.decode("2E232614477C496B354B361625165C0B2804334B0C075103171F574111360D49531A502F14063D15573257594D07210F501C25383F4B442A13303D0E320C2F03400A250E29020D140A1E05560C0B11781208470757")
    private val seventhSealedText = TextCipher.decode("2E232614477C496B2042314A2C0F56512108334A0B01425C14490D1A0C7A0E0F511E4168020B26005B271B5B42003004561D2E38211047")
    private val eighthSealedText = TextCipher.decode("2E232614477C496B224F33102543460B200D3E4A0016535C0C4A0B1A10")

    fun isAvailable(): Boolean = true

    /**
     * True only when the stored "loginless" number is above zero and a link list is also stored;
     * if either is missing the result is false.
     */
    fun isLoginless(): Boolean = (getInt("loginless", 0) ?: 0) > 0 && !getString("loginlessLink", "").isNullOrEmpty()

    fun getTarget(): Int? {
        return getInt("target", 0)
    }

    fun getTg(): String {
        return getString("tg", "") ?: ""
    }

    fun isLineExcludeLoc(): Boolean {
        return getBoolean("line_exclude_loc", true) ?: true
    }

    /**
     * The false default keeps the non-null assertion from failing when the key is absent.
     */
    fun isLogin(): Boolean {
        return getBoolean("_in", false)!!
    }

    fun notice(): Int {
        return getInt("notice", 1) ?: 1
    }

    fun getCaptchaCheckin(): Int {
        return getInt("captcha_c", 1) ?: 1
    }

    fun getCaptchaLogin(): Int {
        return getInt("captcha_l", 0) ?: 1
    }

    fun getCaptchaRegister(): Int {
        return getInt("captcha_r", 1) ?: 1
    }

    fun isCheckin(): Boolean {
        return (getInt("checkin", 1) ?: 1) == 1
    }

    /**
     * The pattern's group captures the leading run of characters that are not '#', '|', '+' or
     * whitespace, up to the first such separator; for "JP#2" the group is "JP", and for "HK 01" it
     * is "HK".
     */
    fun getLineLocationRegex(): String {
        return TextPicker.firstNotEmpty(
            getString("line_loc_regex", "") ?: "(^[^#|\\s+]*)[#|\\s+]",
            "(^[^#|\\s+]*)[#|\\s+]"
        )
    }

    /**
     * Parses the JSON text written by setPaymentConfig back into the same type.
     */
    fun getPaymentConfig(): Config.PaymentConfig? {
        return JsonHelper.fromJson(getString("pay_config", ""), Config.PaymentConfig::class.java)
    }

    fun getAnimators(): List<Animator>? {
        return JsonHelper.toList(getAnimatorJson(), Animator::class.java)
    }

    fun getAnimatorJson(): String? {
        return getString("_ani", "")
    }

    fun isCodeRegister(): Boolean {
        return getBoolean("code_r", FeatureDefaults.CODE_REGISTER) ?: FeatureDefaults.CODE_REGISTER
    }

    /**
     * Splits the comma-joined text written by setHostList; "".split(",") gives one empty entry, so
     * an empty store yields a one-item list rather than an empty one.
     */
    fun getHostList(): List<String>? {
        return getString("_hl", "")?.split(",")
    }

    /**
     * Reads the disk-cached "_rch" entry, not the "_h" key that host selection writes; getHost2 is
     * the getter that sees selected hosts.
     */
    fun getHost(): String {
        return getCachedHost()
    }

    /**
     * Returns the host saved by setHost during selection, falling back to the built-in panel URL.
     */
    fun getHost2(): String {
        return TextPicker.firstNotEmpty(
            getString("_h", "https://default-panel.example/"),
            "https://default-panel.example/"
        )
    }

    fun getCrispKey(): String {
        return getString("crispKey", "") ?: ""
    }

    fun hasCrispKey(): Boolean {
        return getCrispKey().length > 0
    }

    /**
     * These page URLs follow whichever host getHost2 currently returns, so they change after each
     * host switch.
     */
    fun getReCaptchaUrl(): String {
        return getHost2() + "/reCAPTCHA.html"
    }

    fun getGeetestUrl(): String {
        return getHost2() + "/geetest/geetest.html"
    }

    fun getEmail(): String {
        return getString("email", "") ?: ""
    }

    fun getHostSource(): String? {
        return getString("host_source", "")
    }

    fun getLoginLessLinks(): List<String>? {
        return getString("loginlessLink", "")?.split(",")
    }

    /**
     * Runs the requests on a new thread and delivers the parsed version on the main thread, after
     * it has been handed to AppVersionCenter.
     */
    fun fetchVersion(): Observable<Version> {
        return fetchVersionFromHosts(fetchHostListObservable())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
    }

    /**
     * concat subscribes to the second mirror only after the first completes. A successful run
     * therefore emits two lists, and an error from the first mirror ends the stream without trying
     * the second.
     */
    fun fetchProxyList(): Observable<List<String>> {
        return Observable.concat(
            fetchTextList("https://mirror.example/packagelist/proxy.txt"),
            fetchTextList("https://raw-mirror.example/packagelist/proxy.txt")
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }

    /**
     * Subscribers get the Config only after applyRemoteConfig has written it to the store.
     */
    fun fetchConfigFromProxy(): Observable<Config> {
        return fetchConfigFromHosts(fetchHostListObservable())
    }

    /**
     * Unless force is set, the current host from getHost2 is left out, so the probe looks for a
     * different one. The callback runs after selectHost has stored its single pick, which is
     * either a probed host or the default. Errors are only printed.
     */
    fun validateHosts(force: Boolean = false, callback: Action0? = null) {
        Observable.from(getHostList())
            .filter { host: String -> if (force) true else host != getHost2() }
            .toList()
            .flatMap { hostList: List<String> ->
                selectHost(hostList)
            }
            .subscribe({
                callback?.call()
            }, { e: Throwable ->
                e.printStackTrace()
            })
    }

    /**
     * Counts calls in the "_tot" int. With a threshold of 3, the first two calls return false, and
     * the third resets the counter to 0, starts validateHosts and returns true. When
     * HostSwitchPolicy is disabled nothing is counted.
     */
    fun checkUsageLimit(callback: Action0?): Boolean {
        if (HostSwitchPolicy.isEnabled()) {
            val current = getInt("_tot", 0)
            putInt("_tot", (current ?: 0) + 1)
            // Once the counter reaches the threshold it is reset and the hosts are checked again
            if ((getInt("_tot", 0) ?: 0) >= UserConfig.getInstance().hostSwitchThreshold()) {
                putInt("_tot", 0)
                validateHosts(callback = callback)
                return true
            }
        }
        return false
    }

    /**
     * A missing cache entry gives a HostEntity for the built-in app host.
     */
    private fun getCachedHost(): String {
        val rch = DiskCache(AppGlobals.get().context()).get("_rch", HostEntity::class.java)
            ?: HostEntity("https://app-host.example/")
        return rch.host
    }

    /**
     * A lone stored host is taken without probing but goes through the same store-and-broadcast
     * step as a probed one; with more hosts, all of them are probed.
     */
    fun fetchHost(): Observable<String> {
        val onHostSelected: (String) -> Unit = { host ->
            DebugLog.log("rcm h success")
            setHost(host)
            RxBus.get().post("host_changed", host)
        }
        if ((getHostList()?.size ?: 0) == 1) {
            return Observable.just<String>(getHostList()?.get(0)).doOnNext(onHostSelected)
        }
        return selectHost(getHostList())
    }

    private fun fetchConfigFromHosts(observable: Observable<List<HostEntity>>): Observable<Config> {
        return mapHostsWith(observable, { host -> buildConfigUrl(host) }, { requests -> parseConfig(requests) })
    }

    private fun fetchVersionFromHosts(observable: Observable<List<HostEntity>>): Observable<Version> {
        return mapHostsWith(observable, { host -> buildVersionUrl(host) }, { requests -> parseVersion(requests) })
    }

    private fun buildConfigUrl(host: HostEntity): Observable<String> {
        val url = if (host.host.endsWith("/")) "client/api/v1/config" else "/client/api/v1/config"
        return fetchText(host.host + url)
    }

    /**
     * The config is stored before it is emitted, so subscribers already see the new values through
     * the getters.
     */
    private fun parseConfig(observable: Observable<String>): Observable<Config> {
        return observable
            .map { json: String -> JsonHelper.fromJson(json, Config::class.java) }
            .map { config: Config ->
                applyRemoteConfig(config)
                config
            }
    }

    private fun buildVersionUrl(host: HostEntity): Observable<String> {
        val url =
            if (host.host.endsWith("/")) "client/api/v1/version" else "/client/api/v1/version"
        return fetchText(host.host + url)
    }

    private fun parseVersion(observable: Observable<String>): Observable<Version> {
        return observable
            .map { json: String -> JsonHelper.fromJson(json, Version::class.java) }
            .map { version: Version ->
                AppVersionCenter.getInstance().update(version)
                version
            }
    }

    /**
     * Builds one HostEntity per comma-separated entry of the literal.
     */
    private fun fetchHostListObservable(): Observable<List<HostEntity>> {
        return Observable.just("https://host-list.example/".split(",").map { host -> HostEntity(host) })
    }

    /**
     * The call is enqueued on OkHttp's own threads, so subscribing does not block; the result
     * arrives through the callback.
     */
    private fun fetchText(url: String): Observable<String> {
        return Observable.create<String> { emitter ->
            HttpClients.newBuilder()
                .addInterceptor(RequestInterceptor.getInstance())
                .build()
                .newCall(
                    Request.Builder()
                        .url(url)
                        .get()
                        .build()
                )
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        emitter.onError(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // Only a 200 with a non-empty body succeeds; any other status or an
                            // empty body falls through to closing the response and erroring with
                            // NullPointerException.
                            if (response.code() == 200) {
                                val text = response.body().string()
                                if (!text.isNullOrEmpty()) {
                                    emitter.onNext(text)
                                    emitter.onCompleted()
                                    return
                                }
                            }
                        } catch (e: Exception) {
                            // Reading the body can throw; that exception goes downstream instead
                            // of the empty-result error below.
                            e.printStackTrace()
                            emitter.onError(e)
                            return
                        }
                        response.close()
                        emitter.onError(NullPointerException())
                    }
                })
        }
    }

    /**
     * URL.readText blocks the subscribing thread, which is why fetchProxyList subscribes on the io
     * scheduler; the whole response is split into lines.
     */
    private fun fetchTextList(url: String): Observable<List<String>> {
        return Observable.create<List<String>> { emitter ->
            try {
                emitter.onNext(URL(url).readText().lines())
                emitter.onCompleted()
            } catch (exception: Exception) {
                emitter.onError(exception)
            }
        }
    }

    /**
     * flatMap emits hosts in the order their probes finish, so take(1) keeps the first host that
     * answers, not the one with the lowest delay. A failed probe becomes -1 and is filtered out;
     * if no probe succeeds, the built-in panel URL is used.
     */
    private fun selectHost(hostList: List<String>?): Observable<String> {
        val onHostSelected: (String) -> Unit = { host ->
            DebugLog.log("rcm h success")
            setHost(host)
            RxBus.get().post("host_changed", host)
        }
        return Observable.from(hostList)
            .flatMap { url: String ->
                HostProbe.measureDelay(url, 1)
                    .onErrorReturn { -1L }
                    .map { delay: Long ->
                        val host = HostEntity()
                        host.delay = delay
                        host.host = url
                        DebugLog.log("ch $url $delay")
                        host
                    }
            }
            .filter { host: HostEntity ->
                host.delay >= 0L
            }.take(1).map { host: HostEntity ->
                host.host
            }
            .switchIfEmpty(Observable.just("https://default-panel.example/"))
            .doOnNext(onHostSelected)
    }

    /**
     * For each emitted host list, one request is built per host, firstSuccessful races the
     * requests, and only the winning text is parsed.
     */
    private fun <T> mapHostsWith(
        hostsObservable: Observable<List<HostEntity>>,
        buildRequest: (HostEntity) -> Observable<String>,
        parse: (Observable<String>) -> Observable<T>
    ): Observable<T> {
        return hostsObservable.flatMap { hosts: List<HostEntity> -> parse(firstSuccessful(hosts.map(buildRequest))) }
    }

    // Races the requests against a 15 s timer whose marker value ends the stream with an error
    private fun firstSuccessful(requests: List<Observable<String>>): Observable<String> {
        // Compared by reference below, so only the timer's own string counts as a timeout, not a
        // reply that happens to read the same.
        val timeoutMarker = "null"
        // A host's error waits until every other host has ended, so one failed host doesn't end the
        // race; the timer is merged in beside them.
        val timeout = Observable.timer(15000L, TimeUnit.MILLISECONDS).map { _: Long -> timeoutMarker }
        // If every host fails before the timer fires, the held-back errors are released together
        // and end the stream. If nothing arrives within 15 s, the marker wins and the stream
        // errors.
        return Observable.merge(Observable.mergeDelayError(requests), timeout)
            .takeFirst { text: String? -> !TextUtils.isEmpty(text) }
            .flatMap { text: String? ->
                if (text === timeoutMarker) {
                    Observable.error<String>(NullPointerException())
                } else {
                    Observable.just<String>(text)
                }
            }
    }

    /**
     * Keys go through KeyEncoder and string values through TextCipher, so entries must be written
     * with putString to be readable here; a value that comes back null gives the default.
     */
    private fun getString(key: String, defaultValue: String? = ""): String? {
        return TextCipher.decrypt(configStore().getString(KeyEncoder.encode(key), null)) ?: defaultValue
    }

    /**
     * Booleans and ints are stored under encoded keys but without TextCipher.
     */
    private fun getBoolean(key: String, defaultValue: Boolean?): Boolean? {
        return configStore().getBoolean(KeyEncoder.encode(key)) ?: defaultValue
    }

    private fun getInt(key: String, defaultValue: Int? = 0): Int? {
        return configStore().getInt(KeyEncoder.encode(key)) ?: defaultValue
    }

    private fun putString(key: String, value: String?) {
        configStore().putString(KeyEncoder.encode(key), TextCipher.encrypt(value))
    }

    private fun putBoolean(key: String, value: Boolean?) {
        configStore().putBoolean(KeyEncoder.encode(key), value)
    }

    private fun putInt(key: String, value: Int?) {
        configStore().putInt(KeyEncoder.encode(key), value)
    }

    /**
     * Each setter writes the key its matching getter reads, such as "_h" for getHost2 and "_hl"
     * for getHostList; a different key would leave the getter on its default.
     */
    private fun setHost(host: String?) = putString("_h", host)
    private fun setTg(tg: String?) = putString("tg", tg)
    private fun setCrispKey(key: String?) = putString("crispKey", key)
    private fun setEmail(email: String?) = putString("email", email)
    private fun setTarget(target: Int?) = putInt("target", target)
    private fun setCodeLogin(codeLogin: Boolean?) = putBoolean("code_l", codeLogin)
    private fun setCodeRegister(codeRegister: Boolean?) = putBoolean("code_r", codeRegister)
    private fun setAnimator(animator: String?) = putString("_ani", animator)
    private fun setCaptchaRegister(captcha: Int?) = putInt("captcha_r", captcha)
    private fun setCaptchaLogin(captcha: Int?) = putInt("captcha_l", captcha)
    private fun setCaptchaCheckin(captcha: Int?) = putInt("captcha_c", captcha)
    private fun setCheckin(checkin: Int?) = putInt("checkin", checkin)
    private fun setLineLocationRegex(regex: String?) = putString("line_loc_regex", regex)
    /**
     * Stored as JSON text so that getPaymentConfig can parse it back.
     */
    private fun setPaymentConfig(paymentConfig: Config.PaymentConfig?) =
        putString("pay_config", JsonHelper.toJson(paymentConfig))

    private fun setMalioPlans(malioPlans: Int?) = putInt("malio_plans", malioPlans)
    private fun setHostList(hostList: List<String>?) =
        putString("_hl", hostList?.joinToString(","))

    private fun setHostSource(hostSource: String?) = putString("host_source", hostSource)
    private fun setNotice(notice: Int?) = putInt("notice", notice)
    private fun setLoginless(loginless: Int?) = putInt("loginless", loginless)
    private fun setLoginlessLink(loginlessLink: String?) = putString("loginlessLink", loginlessLink)
    private fun setLineExcludeLoc(lineExcludeLoc: Boolean) =
        putBoolean("line_exclude_loc", lineExcludeLoc)

    /**
     * Created on first use with the store name "_remote_config".
     */
    private fun configStore(): ConfigStore {
        if (configStore == null) {
            configStore = ConfigStore("_remote_config")
        }
        return configStore!!
    }

    /**
     * Every field is overwritten, so a field absent from the config replaces the stored value with
     * null, and a null config clears them all. Flags compared with 1 store false for null, 0 or
     * any other number.
     */
    private fun applyRemoteConfig(config: Config?) {
        setHostList(config?.hosts)
        ProxyRules.setDirectDomains(config?.hosts?.let { hosts ->
            hosts.map {
                "domain:${
                    it.replace("https://", "")
                        .replace("http://", "")
                        .let { host ->
                            if (host.endsWith("/")) host.substring(0, host.length - 1) else host
                        }
                }"
            }.toTypedArray()
        })
        ProxyRules.setAclUrl(config?.aclUrl)
        setHostSource(config?.hostSource)
        setTarget(config?.target)
        setEmail(config?.email)
        setTg(config?.tg)
        setCrispKey(config?.crisp)
        setCodeRegister(config?.codeRegister == 1)
        setCodeLogin(config?.codeLogin == 1)
        setCaptchaRegister(config?.captchaRegister)
        setCaptchaLogin(config?.captchaLogin)
        setCaptchaCheckin(config?.captchaCheckin)
        setNotice(config?.notice)
        setCheckin(config?.checkin)
        setLineLocationRegex(config?.lineLocationRegex)
        setLineExcludeLoc(config?.lineExcludeLoc == 1)
        setLoginless(config?.loginless)
        setLoginlessLink(config?.loginlessLink)
        setPaymentConfig(config?.paymentConfig)
        setMalioPlans(config?.malioPlans)
        setAnimator(config?.animator)
    }
}
