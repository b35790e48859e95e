package network

import app.radio.util.PlaybackHelper
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Gives a stream request that has no User-Agent a browser-like one (some stream servers refuse
 * unknown clients). The player asks for ICY song titles itself (Icy-MetaData: 1).
 */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("User-Agent") != null) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("User-Agent", PlaybackHelper.buildUserAgent()).build())
    }
}
