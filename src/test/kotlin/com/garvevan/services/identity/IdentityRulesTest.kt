/*
 * Checks two helpers of the identity feature. identityRecordingInstruction picks the gesture to
 * show from the seconds elapsed in a recording. readBytesLimited reads a stream but refuses one
 * longer than its limit.
 */
package com.garvevan.services.identity

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.feature.identity.readBytesLimited
import com.garvevan.services.feature.identity.simple.identityRecordingInstruction
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class IdentityRulesTest {

    @Test
    fun recordingShowsTheGestureStepForTheElapsedTime() {
        val ticket = JSONObject()
            .put("steps", JSONArray(listOf("ابتسم", "ارفع يدك اليمنى", "أدر رأسك يمينًا", "المس أنفك")))
            .put("step_seconds", 5).put("gesture", "ابتسم")
        // Nothing is shown before the recording starts.
        assertEquals("", identityRecordingInstruction(ticket, 0, false))
        // With step_seconds 5 the step index is seconds / 5. So 4 gives index 0, 5 gives index 1,
        // and 19 gives index 3, the last of the four steps.
        assertEquals("ابتسم", identityRecordingInstruction(ticket, 4, true))
        assertEquals("ارفع يدك اليمنى", identityRecordingInstruction(ticket, 5, true))
        assertEquals("المس أنفك", identityRecordingInstruction(ticket, 19, true))
        // Past the last step the last gesture holds.
        assertEquals("المس أنفك", identityRecordingInstruction(ticket, 25, true))
        // Without steps the challenge's gesture is shown.
        assertEquals("لوّح", identityRecordingInstruction(JSONObject().put("gesture", "لوّح"), 3, true))
    }

    @Test
    fun guideImageReadStopsPastItsLimit() {
        // A body exactly at its limit, 10 bytes against 10, is read whole.
        assertEquals(10, readBytesLimited(ByteArray(10).inputStream(), 10).size)
        try {
            readBytesLimited(ByteArray(20_000).inputStream(), 16_384)
            // fail throws an AssertionError, which the IllegalArgumentException catch below does
            // not swallow. So the test fails if the 20,000-byte read against 16,384 is not
            // refused.
            fail("a body over the limit must be refused")
        } catch (_: IllegalArgumentException) {
        }
    }
}
