/*
 * Turns an asynchronous Retrofit call into a suspending call that returns an ApiResult instead of
 * throwing. The call is enqueued, and its callback resumes the suspended coroutine once.
 * Cancelling the coroutine cancels the underlying call through bindCancellation.
 */
package app.net.coroutines

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import kotlin.coroutines.resume

/**
 * Suspend the current coroutine while awaiting this Call completes asynchronously.
 */
suspend fun <T : Any> Call<T>.await(): ApiResult<T> = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>?, response: Response<T>) {
            // A 2xx response with a body gives Success, a 2xx response without a body gives
            // Failure, and any other code gives HttpError. An exception thrown while building
            // these is rethrown at the await site through resumeWith.
            val result: Result<ApiResult<T>> =
                runCatching {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body == null) {
                            ApiResult.Failure(NullPointerException("Response body is null"))
                        } else {
                            ApiResult.Success(body, response.raw())
                        }
                    } else {
                        ApiResult.HttpError(HttpException(response), response.raw())
                    }
                }
            cont.resumeWith(result)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Cancelling the call also ends up in this callback, so a cancelled coroutine is given
            // no result.
            if (cont.isCancelled) return
            cont.resume(ApiResult.Failure(t))
        }
    })

    bindCancellation(cont)
}

/**
 * Cancels this Call when the continuation is cancelled.
 */
private fun Call<*>.bindCancellation(cont: CancellableContinuation<*>) {
    // Any throwable from cancel is swallowed so that it cannot escape the cancellation handler.
    cont.invokeOnCancellation {
        try {
            cancel()
        } catch (t: Throwable) {
            // Ignore throwable from cancel
        }
    }
}
