package com.garvevan.services.feature.wallet;

/** Decides whether a pending wallet funding status blocks a new funding request. */
public final class PendingFundingPolicy {
  private PendingFundingPolicy() {}
  public static boolean blocksNewRequest(String status) {
    // Only these three exact statuses block; anything else, including null, allows a new request.
    return "checking".equals(status) || "review".equals(status) || "awaiting_confirmation".equals(status);
  }
  public static boolean isPendingError(String code) { return "wallet_review_pending".equals(code); }
}
