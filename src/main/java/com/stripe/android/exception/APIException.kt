/*
 * Converts any StripeException into an APIException, copying its message, request id and status
 * code and passing the original exception to the superclass.
 */
package com.stripe.android.exception

import com.stripe.android.StripeError

class APIException :
  StripeException {
  internal constructor(
    message: String?,
    requestId: String? = null,
    statusCode: Int,
    stripeError: StripeError? = null,
    e: Throwable? = null
  ) : super(stripeError, message, requestId, statusCode, e)

  companion object {
    // The source's StripeError is not copied, so stripeError stays null.
    internal fun create(e: StripeException): APIException {
      return APIException(
        message = e.message,
        requestId = e.requestId,
        statusCode = e.statusCode,
        e = e
      )
    }
  }
}
