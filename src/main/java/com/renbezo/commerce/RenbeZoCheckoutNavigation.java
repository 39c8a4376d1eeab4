/*
 * Tracks one checkout session and the page currently shown inside it. The first admitted URL must
 * be flagged trusted and pass the portal's checkout check; it becomes the anchor, and later pages
 * pass only if they match it or its "/scan" or "/usdt" variant. Returning to a non-account shop
 * page clears the session. Reconnect decisions hinge on there being no active session.
 */
package com.renbezo.commerce;

import java.net.URI;

public final class RenbeZoCheckoutNavigation {

    private String activeUrl;
    private String currentPage;

    public boolean admit(String url, boolean trustedCheckout) {
        // Once anchored, the trust flag is ignored and only exact string matches against the
        // anchor count.
        if (activeUrl != null) {
            if (!isActiveUrl(url)) return false;
        } else {
            // A rejected start leaves both fields unchanged.
            if (!trustedCheckout || !RenbeZoPortalPolicy.checkout(url)) return false;
            activeUrl = url;
        }
        currentPage = url;
        return true;
    }

    public boolean returnToShop(String url) {
        // An account page or any non-admitted URL returns false and keeps the session alive.
        if (!RenbeZoPortalPolicy.admitted(url)) return false;
        if (RenbeZoPortalPolicy.account(url)) return false;
        clear();
        return true;
    }

    public boolean isActive() {
        return activeUrl != null;
    }

    public boolean isActiveUrl(String url) {
        // Exact comparison, so an anchor ".../c/abc" admits ".../c/abc/scan" but not
        // ".../c/abc/scan/" or a variant with a query.
        return activeUrl != null && (
                activeUrl.equals(url)
                        || (activeUrl + "/scan").equals(url)
                        || (activeUrl + "/usdt").equals(url)
        );
    }

    public String activeUrl() {
        return activeUrl;
    }

    public String currentPage() {
        return currentPage;
    }

    public boolean shouldReconnect(boolean reconnectRequested) {
        return !isActive() && reconnectRequested;
    }

    public boolean shouldReconnect(String originalUrl, boolean reconnectRequested) {
        if (!shouldReconnect(reconnectRequested)) return false;
        try {
            URI original = new URI(originalUrl);
            // An https original on the checkout host suppresses reconnect; an unparseable original
            // falls through and still reconnects.
            if ("https".equals(original.getScheme())
                    && "checkout.pay-gateway.example".equals(original.getRawAuthority())) return false;
        } catch (Exception ignored) {
        }
        return true;
    }

    public void clear() {
        activeUrl = null;
        currentPage = null;
    }

    public static boolean ownedCallback(Object owner, Object source, int requestCode,
                                        int expectedRequestCode, boolean finishing) {
        // Reference identity, not equals; a null owner never matches.
        return owner != null && owner == source && requestCode == expectedRequestCode && !finishing;
    }
}
