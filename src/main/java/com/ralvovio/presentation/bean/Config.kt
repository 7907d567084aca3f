/*
 * Every field is nullable and starts null, so a value the server leaves out stays null.
 */
package com.ralvovio.presentation.bean

/** The app's remote config, as the config server sends it. */
class Config {
    var hosts: List<String>? = null
    var aclUrl: String? = null
    var hostSource: String? = null
    var target: Int? = null
    var email: String? = null
    var tg: String? = null
    var crisp: String? = null
    /**
     * The tests send these switches as 0 or 1: codeRegister 1 reads as isCodeRegister true.
     */
    var codeRegister: Int? = null
    var codeLogin: Int? = null
    var captchaRegister: Int? = null
    var captchaLogin: Int? = null
    var captchaCheckin: Int? = null
    var notice: Int? = null
    var checkin: Int? = null
    var lineLocationRegex: String? = null
    var lineExcludeLoc: Int? = null
    var loginless: Int? = null
    /**
     * Holds several links in one comma-separated string, which getLoginLessLinks splits into a
     * list.
     */
    var loginlessLink: String? = null
    var paymentConfig: PaymentConfig? = null
    var malioPlans: Int? = null

    /** The animator list as JSON text. */
    var animator: String? = null

    class PaymentConfig
}
