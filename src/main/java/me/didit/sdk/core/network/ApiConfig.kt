package me.didit.sdk.core.network

/**
 * Addresses of the verification API and the verification web pages.
 *
 * They come from [SdkEnvironment.PRODUCTION]; the JVM system properties `didit.sdk.baseUrl` and
 * `didit.sdk.webUrl`, when set, point them elsewhere (such as a server on this machine).
 */
object ApiConfig {

    private val environment = SdkEnvironment.PRODUCTION

    /**
     * The trailing slash is trimmed so "/"-prefixed paths join cleanly. ApiClient adds one back
     * because Retrofit base URLs must end in "/".
     */
    fun getBaseUrl(): String =
        (System.getProperty("didit.sdk.baseUrl") ?: environment.verificationBaseUrl).trimEnd('/')

    /**
     * Read on each access, so a changed system property takes effect on the next call.
     */
    val webUrl: String
        get() = (System.getProperty("didit.sdk.webUrl") ?: environment.webBaseUrl).trimEnd('/')

    @JvmName("webBaseUrl")
    fun getWebUrl(): String = webUrl

    /** The absolute URL of an API path that starts with "/". */
    fun url(path: String): String = getBaseUrl() + path

    object Endpoints {
        fun workflowSession(workflowId: String): String = "/v1/workflows/$workflowId/session/"
    }
}
