/*
 * Picks one fresh notification to show, tracking handled ones by the highest id seen and an
 * insertion-ordered key set capped at 512, oldest dropped first. Callers build it from persisted
 * state, pass each fetched batch to ingest, fold in outside work with mergeProcessed, and read
 * lastSeenId and seenKeys back to persist. The shown event stays across calls until dismissed or
 * the app is not in the foreground.
 */
package com.garvevan.services.core.notifications;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Picks at most one newly arrived notification to present. */
public final class NotificationPresentationPolicy {
  public static final class Event {
    public final long id; public final String key, group; public final long createdAt;
    public final boolean unread, eligible;
    public Event(long id, String key, String group, long createdAt, boolean unread, boolean eligible) {
      this.id = id; this.key = key; this.group = group; this.createdAt = createdAt; this.unread = unread; this.eligible = eligible;
    }
  }
  private long lastSeenId; private final LinkedHashSet<String> seen; private Event current;
  public NotificationPresentationPolicy(long baseline, Collection<String> persisted) {
    lastSeenId = baseline; seen = new LinkedHashSet<>(persisted);
  }
  public Event ingest(List<Event> events, long now, boolean foreground) {
    Event best = null; long initialBaseline = lastSeenId;
    for (Event event : events) {
      lastSeenId = Math.max(lastSeenId, event.id);
      // Freshness uses the baseline from the start of the call, and creation must fall between
      // five minutes before now and one minute after; a negative baseline makes nothing fresh.
      boolean fresh = initialBaseline >= 0 && event.id > initialBaseline
          && !seen.contains(event.key) && event.unread && event.eligible
          && event.createdAt > 0
          && event.createdAt >= now - 5 * 60_000
          && event.createdAt <= now + 60_000;
      if (fresh && (best == null || event.id > best.id)) best = event;
    }
    // Lifting a negative baseline to 0 lets the next batch present events.
    if (lastSeenId < 0) lastSeenId = 0;
    for (Event event : events) seen.add(event.key);
    while (seen.size() > 512) seen.remove(seen.iterator().next());
    if (!foreground) { current = null; return null; }
    // A fresh event replaces the shown one only when their groups match.
    if (best != null && (current == null || current.group.equals(best.group))) current = best;
    return current;
  }
  public void mergeProcessed(long processedWatermark, Collection<String> processedFresh) {
    lastSeenId = Math.max(lastSeenId, processedWatermark);
    seen.addAll(processedFresh);
    while (seen.size() > 512) seen.remove(seen.iterator().next());
  }
  public void dismiss() { current = null; }
  public long lastSeenId() { return lastSeenId; }
  public Set<String> seenKeys() { return new LinkedHashSet<>(seen); }
}
