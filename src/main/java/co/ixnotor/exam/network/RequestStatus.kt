/*
 * Server reply to a POST; success means the error flag is false.
 */
package co.ixnotor.exam.network

data class RequestStatus(val error: Boolean, val message: String?) {
    val isSuccess: Boolean
        get() = !error
}
