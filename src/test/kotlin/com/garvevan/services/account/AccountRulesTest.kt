/*
 * Unit-tests two pure policies with no UI or server involved. NotificationPresentationPolicy keeps
 * an id watermark and a set of seen keys. Its ingest chooses at most one event to present from
 * each batch, given the time and whether the app is in the foreground. AppUpdatePolicy.decide maps
 * the current and latest version codes, a ready flag and a URL to one of three decisions.
 */
package com.garvevan.services.account

import com.garvevan.services.core.notifications.NotificationPresentationPolicy
import com.garvevan.services.core.notifications.NotificationPresentationPolicy.Event
import com.garvevan.services.feature.appguard.AppUpdateDecision
import com.garvevan.services.feature.appguard.AppUpdatePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class AccountRulesTest {
    /**
     * A fixed clock makes the freshness window exact to the millisecond.
     */
    private val now = 1_700_000_000_000L

    /**
     * Defaults build an unread, eligible event in group "g", created at now, whose key is "key"
     * followed by its id.
     */
    private fun event(id: Long, group: String = "g", createdAt: Long = now, unread: Boolean = true, eligible: Boolean = true) =
        Event(id, "key$id", group, createdAt, unread, eligible)

    @Test
    fun importantNotificationIsPresentedOnceAndOnlyWhenFresh() {
        // A watermark of -1 puts the policy into baseline mode, so the first batch is recorded but
        // not presented.
        val policy = NotificationPresentationPolicy(-1L, emptySet())
        // The first batch only sets the baseline: what was there before is never popped up.
        assertNull(policy.ingest(listOf(event(1), event(2)), now, true))
        // The watermark moves to the highest id in the baseline batch.
        assertEquals(2L, policy.lastSeenId())

        val fresh = event(3)
        // Event 2 is at the watermark and is skipped, while event 3 is above it and is returned.
        assertSame(fresh, policy.ingest(listOf(event(2), fresh), now, true))
        policy.dismiss()
        // Seen keys are never presented again.
        assertNull(policy.ingest(listOf(fresh), now, true))

        // Read, ineligible, older than five minutes or more than a minute ahead: not presented.
        assertNull(policy.ingest(listOf(event(4, unread = false)), now, true))
        assertNull(policy.ingest(listOf(event(5, eligible = false)), now, true))
        // The window reaches back 5 × 60,000 = 300,000 ms, so one millisecond earlier falls
        // outside it.
        assertNull(policy.ingest(listOf(event(6, createdAt = now - 5 * 60_000 - 1)), now, true))
        // The limit is 60,000 ms ahead of now, so 60,001 is just past it.
        assertNull(policy.ingest(listOf(event(7, createdAt = now + 60_001)), now, true))
        // Events that are not presented still advance the watermark.
        assertEquals(7L, policy.lastSeenId())
    }

    @Test
    fun shownPopupIsReplacedOnlyWithinItsGroupAndNotInBackground() {
        // Starting at 0 instead of -1 skips the baseline, so the first batch can be presented.
        val policy = NotificationPresentationPolicy(0L, emptySet())
        val first = event(1, group = "wallet")
        assertSame(first, policy.ingest(listOf(first), now, true))
        // Another group waits: the current popup stays.
        assertSame(first, policy.ingest(listOf(event(2, group = "order")), now, true))
        val newer = event(3, group = "wallet")
        assertSame(newer, policy.ingest(listOf(newer), now, true))
        // Away from the foreground nothing is presented and the current one is dropped.
        assertNull(policy.ingest(listOf(event(4)), now, false))
        // Once the background ingest has dropped the popup, an empty batch has nothing to return.
        assertNull(policy.ingest(emptyList(), now, true))
    }

    @Test
    fun processedStateFromAnotherHolderIsMergedForwardOnly() {
        val policy = NotificationPresentationPolicy(5L, emptySet())
        policy.mergeProcessed(9L, setOf("key10"))
        // A lower watermark from another holder is ignored, so the merged value stays at 9.
        policy.mergeProcessed(3L, emptySet())
        assertEquals(9L, policy.lastSeenId())
        // key10 was already handled elsewhere; id 9 is below the watermark.
        assertNull(policy.ingest(listOf(event(9), event(10)), now, true))
        // Event 9 is not presented, yet its key is still added to the seen set next to the merged
        // key10.
        assertEquals(setOf("key10", "key9"), policy.seenKeys())
    }

    @Test
    fun updateIsOfferedOnlyForReadyHttpsNewerRelease() {
        val url = "https://example.test/app.apk"
        // Arguments are current code, latest code, ready flag and URL. Only a strictly newer
        // latest, with ready set and an https URL, gives AVAILABLE.
        assertEquals(AppUpdateDecision.AVAILABLE, AppUpdatePolicy.decide(206L, 207L, true, url))
        assertEquals(AppUpdateDecision.CURRENT, AppUpdatePolicy.decide(206L, 206L, true, url))
        // A latest code below the current one gives CURRENT, not UNAVAILABLE.
        assertEquals(AppUpdateDecision.CURRENT, AppUpdatePolicy.decide(206L, 100L, true, url))
        assertEquals(AppUpdateDecision.UNAVAILABLE, AppUpdatePolicy.decide(206L, 207L, false, url))
        assertEquals(AppUpdateDecision.UNAVAILABLE, AppUpdatePolicy.decide(206L, 207L, true, "http://example.test/app.apk"))
        assertEquals(AppUpdateDecision.UNAVAILABLE, AppUpdatePolicy.decide(0L, 207L, true, url))
        assertEquals(AppUpdateDecision.UNAVAILABLE, AppUpdatePolicy.decide(206L, 0L, true, url))
    }
}
