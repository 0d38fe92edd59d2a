/*
 * Callers branch with an exhaustive when over the three cases. HttpError and Failure extend
 * ApiResult<Nothing>, so, with out T, they fit any ApiResult<T>.
 */
package app.net.coroutines

import retrofit2.HttpException

/**
 * The outcome of one awaited Retrofit call: a body, an HTTP error status, or a failure to get
 * either.
 */
sealed class ApiResult<out T : Any> {
    class Success<out T : Any>(val data: T, val response: okhttp3.Response) : ApiResult<T>()

    class HttpError(val exception: HttpException, val response: okhttp3.Response) : ApiResult<Nothing>()

    class Failure(val throwable: Throwable) : ApiResult<Nothing>()
}
