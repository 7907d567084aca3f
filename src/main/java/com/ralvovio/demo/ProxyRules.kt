package com.ralvovio.demo

/** The routing rules the proxy reads: the domains it connects to directly, and the ACL address. */
object ProxyRules {
    @Volatile
    var directDomains: Array<String>? = null
        private set

    @Volatile
    var aclUrl: String? = null
        private set

    fun setDirectDomains(domains: Array<String>?) {
        directDomains = domains
    }

    fun setAclUrl(url: String?) {
        aclUrl = url
    }
}
