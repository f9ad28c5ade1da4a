/*
 * Decides whether a completed item may show its link: the label must be 1 to 40 code points and
 * not blank, the type one of four known values, and the URL at most 2048 chars, https, with a host
 * and no user info.
 */
package com.garvevan.services.core.links;

import java.net.URI;
import java.util.Arrays;

public final class CompletionLinkPolicy {
  private CompletionLinkPolicy() {}
  public static boolean allowed(String status, String label, String url, String type) {
    if (!"completed".equals(status) || label == null || label.trim().isEmpty() || label.codePointCount(0, label.length()) > 40 || url == null || url.length() > 2048 || !Arrays.asList("redeem", "video", "guide", "link").contains(type)) return false;
    try {
      URI u = new URI(url);
      // Any URI syntax error falls into the catch and rejects the link.
      return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && !u.getHost().isEmpty() && u.getRawUserInfo() == null;
    } catch (Exception ignored) { return false; }
  }
}
