/*
 * Error handed to a completion when JavaScript settles a request with an error string.
 */
package com.garlevio.callback

class CallbackError(override val message: String) : Throwable(message)
