/*
 * Screens the raw string for length and for spaces or control characters, then parses it as a URI
 * and checks scheme, host, user info and port.
 */
package com.garvevan.services.feature.wallet;

import java.net.URI;
import java.util.Locale;

/**
 * Client-side receipt URL policy: malformed, insecure, userinfo-bearing,
 * non-default-port, or non-OxaPay URLs are rejected.
 */
public final class OxaPayLinkPolicy {
    private OxaPayLinkPolicy() {}

    public static boolean isAllowed(String url) {
        if (url == null || url.length() > 2000) return false;
        for (int i = 0; i < url.length(); i++) {
            char character = url.charAt(i);
            if (character <= 0x20 || character == 0x7F) return false;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (!"https".equals(uri.getScheme()) ||
                    !(host.equals("oxapay.com") || host.equals("pay.oxapay.com") || host.equals("app.oxapay.com"))
                    || uri.getUserInfo() != null) return false;
            int port = uri.getPort();
            // -1 means no explicit port; an explicit 443 is also accepted.
            return port == -1 || port == 443;
        } catch (Exception ignored) {
            return false;
        }
    }
}
