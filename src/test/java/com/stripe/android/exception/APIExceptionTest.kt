/*
 * Checks that APIException.create copies the message, request id and status code from an SDK
 * exception but leaves stripeError null, keeping the original exception, with its StripeError, as
 * the cause.
 */
package com.stripe.android.exception

import com.stripe.android.StripeError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.Mockito.mock

class APIExceptionTest {
    @Test
    fun createCopiesAllButTheStripeErrorWhichStaysInTheCause() {
        val error = mock(StripeError::class.java)
        val sdkError = InvalidRequestException("No such customer", null, "req_1", 404, null, null, error, null)

        val copy = APIException.create(sdkError)

        // The class under test must load from the project's build output rather than from a
        // library jar.
        assertTrue(APIException::class.java.protectionDomain.codeSource.location.path.endsWith("/target/classes/"))
        assertEquals("No such customer", copy.message)
        assertEquals("req_1", copy.requestId)
        assertEquals(404, copy.statusCode)
        assertNull(copy.stripeError)
        assertSame(error, (copy.cause as StripeException).stripeError)
    }
}
