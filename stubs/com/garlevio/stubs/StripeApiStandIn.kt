package com.garlevio.stubs

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.security.cert.Certificate
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection

/**
 * Stand-in for Stripe's API server, which cannot be had here: every HTTPS connection in this JVM is
 * answered here, computed from the request, so the SDK needs no change. A customer has no payment
 * sources; a PaymentIntent carries the client secret and payment method of its requests and is
 * unpaid (requires_payment_method, card declined) unless a test calls [setStatus]. Fingerprint and
 * analytics calls get an empty success, any other path a Stripe error with 404.
 */
object StripeApiStandIn {
    /** Every API request seen, as "METHOD path?query body". */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val statuses = ConcurrentHashMap<String, String>()
    private val paymentMethods = ConcurrentHashMap<String, String>()

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) = Connection(url)
            }
        }
    }

    /** Forgets all requests and PaymentIntents. */
    fun reset() {
        requests.clear()
        statuses.clear()
        paymentMethods.clear()
    }

    /** For tests only: the PaymentIntent with this id is now "succeeded" or "canceled". */
    fun setStatus(paymentIntentId: String, status: String) {
        statuses[paymentIntentId] = status
    }

    private fun answer(method: String, url: URL, body: String): Pair<Int, String> {
        // Any other host gets 200 with an empty JSON object, whatever the path or method.
        if (url.host != "api.stripe.com") return 200 to "{}"
        val route = "$method ${url.path}"
        requests += "$route${url.query?.let { "?$it" }.orEmpty()} $body".trim()
        val form = "${url.query.orEmpty()}&$body".split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        Regex("GET /v1/customers/([^/]+)").matchEntire(route)?.let {
            val id = it.groupValues[1]
            val sources = mapOf("object" to "list", "data" to listOf<Any>(), "has_more" to false, "url" to "/v1/customers/$id/sources")
            return 200 to JSONObject(mapOf("id" to id, "object" to "customer", "sources" to sources)).toString()
        }
        Regex("GET /v1/payment_intents/([^/]+)|POST /v1/payment_intents/([^/]+)/confirm").matchEntire(route)?.let {
            val id = it.groupValues[1].ifEmpty { it.groupValues[2] }
            form["payment_method"]?.let { paymentMethod -> paymentMethods[id] = paymentMethod }
            val status = statuses[id] ?: "requires_payment_method"
            val declined = mapOf("type" to "card_error", "code" to "card_declined", "message" to "Your card was declined.")
            return 200 to JSONObject(mapOf(
                "id" to id, "object" to "payment_intent", "client_secret" to form["client_secret"],
                "payment_method" to paymentMethods[id], "payment_method_types" to listOf("card"), "status" to status,
                "livemode" to false, "last_payment_error" to declined.takeIf { status == "requires_payment_method" }
            )).toString()
        }
        val error = mapOf("type" to "invalid_request_error", "message" to "Unrecognized request URL ($route)")
        return 404 to JSONObject(mapOf("error" to error)).toString()
    }

    private class Connection(url: URL) : HttpsURLConnection(url) {
        private val body = ByteArrayOutputStream()
        private val response by lazy { answer(requestMethod, url, body.toString()) }

        override fun getOutputStream() = body
        override fun getResponseCode() = response.first
        override fun getInputStream() = response.second.byteInputStream()
        override fun getErrorStream() = response.second.byteInputStream()
        /**
         * connect and disconnect do nothing here, unlike HttpsURLConnection, which opens and
         * closes a socket; the answer is computed on first read instead.
         */
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getCipherSuite() = ""
        override fun getLocalCertificates() = null
        override fun getServerCertificates() = arrayOf<Certificate>()
    }
}
