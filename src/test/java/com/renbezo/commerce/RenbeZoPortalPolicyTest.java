/*
 * Checks in plain JUnit, with no Android runtime, three pieces the shop view rests on: the static
 * URL rules of RenbeZoPortalPolicy, the checkout session kept by RenbeZoCheckoutNavigation, and
 * the language fallback of RenbeZoShopStrings. The URL cases fix exactly which scheme, host, port,
 * user info, fragment and path count as the portal or the payment gateway, and which query
 * parameters survive rewriting. The session tests take one RenbeZoCheckoutNavigation through
 * admit, returnToShop and shouldReconnect in order, since each answer depends on whether a
 * checkout is active at that point.
 */
package com.renbezo.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: the URL rules, and the checkout session and texts that the shop view rests on. */
public class RenbeZoPortalPolicyTest {
    static final String ORIGIN = "https://campus-shop.example";
    /**
     * The last path segment is 22 letters long. Cutting three (to 19) makes checkout refuse it.
     */
    static final String PAY = "https://checkout.pay-gateway.example/c/abcdefghijklmnopqrstuv";

    @Test
    public void job15_admittedAndAccountPages() {
        assertTrue(RenbeZoPortalPolicy.admitted(ORIGIN + "/campus-core/shop/?section=cash"));
        assertTrue(RenbeZoPortalPolicy.admitted(ORIGIN + "/campaign/account"));
        // Writing out the default port, adding user info, using plain http, adding a fragment or
        // going one level deeper (/shop/items) all fail. The rule is stricter than a prefix match
        // on the origin.
        assertFalse(RenbeZoPortalPolicy.admitted(ORIGIN + ":443/campus-core/shop"));
        assertFalse(RenbeZoPortalPolicy.admitted("https://user@campus-shop.example/campus-core/shop"));
        assertFalse(RenbeZoPortalPolicy.admitted("http://campus-shop.example/campus-core/shop"));
        assertFalse(RenbeZoPortalPolicy.admitted(ORIGIN + "/campus-core/shop#top"));
        assertFalse(RenbeZoPortalPolicy.admitted(ORIGIN + "/campus-core/shop/items"));
        assertFalse(RenbeZoPortalPolicy.admitted(null));
        assertTrue(RenbeZoPortalPolicy.account(ORIGIN + "/campaign/account/?mode=login"));
        assertFalse(RenbeZoPortalPolicy.account(ORIGIN + "/campus-core/shop"));
    }

    @Test
    public void job15_externalUrlKeepsFirstValidListedParameters() {
        // Traced: lang=xx is skipped as invalid, so lang=th is the first valid value kept and the
        // later lang=en is dropped. evil=1, country=th, the nameless =x and the bare noequals are
        // dropped. mode and item survive, in the order they appeared.
        assertEquals(ORIGIN + "/campus-core/shop?lang=th&mode=login&item=12-34",
                RenbeZoPortalPolicy.externalUrl(ORIGIN + "/campus-core/shop?lang=xx&lang=th&lang=en"
                        + "&evil=1&mode=login&country=th&=x&noequals&item=12-34"));
        // An allowed URL with no query comes back unchanged.
        assertEquals(ORIGIN + "/campaign/account",
                RenbeZoPortalPolicy.externalUrl("https://campus-shop.example/campaign/account"));
        assertNull(RenbeZoPortalPolicy.externalUrl("https://elsewhere.example/campus-core/shop"));
    }

    @Test
    public void job15_embeddedUrlMarksShopPagesOnly() {
        // An existing client=web is replaced rather than repeated. The two markers are appended
        // after the other parameters. Account pages get no markers, and a non-https URL gives
        // null.
        assertEquals(ORIGIN + "/campus-core/shop?client=mobile&embedded=game",
                RenbeZoPortalPolicy.embeddedUrl(ORIGIN + "/campus-core/shop?client=web"));
        assertEquals(ORIGIN + "/campus-core/shop?section=news&client=mobile&embedded=game",
                RenbeZoPortalPolicy.embeddedUrl(ORIGIN + "/campus-core/shop?section=news"));
        assertEquals(ORIGIN + "/campaign/account?mode=login",
                RenbeZoPortalPolicy.embeddedUrl(ORIGIN + "/campaign/account?mode=login"));
        assertNull(RenbeZoPortalPolicy.embeddedUrl("ftp://campus-shop.example/campus-core/shop"));
    }

    @Test
    public void job15_googleAndCheckoutLinks() {
        assertTrue(RenbeZoPortalPolicy.google("https://accounts.google.com/o/oauth2/auth"));
        assertFalse(RenbeZoPortalPolicy.google("http://accounts.google.com/"));
        // A host that only starts with the Google host is refused.
        assertFalse(RenbeZoPortalPolicy.google("https://accounts.google.com.evil.example/"));
        assertTrue(RenbeZoPortalPolicy.checkout(PAY));
        assertFalse(RenbeZoPortalPolicy.checkout(PAY.substring(0, PAY.length() - 3)));
        // checkout accepts only the bare session link: no query and no extra path. Subpages such
        // as /usdt pass only through admit once a session has started (see below).
        assertFalse(RenbeZoPortalPolicy.checkout(PAY + "?amount=1"));
        assertFalse(RenbeZoPortalPolicy.checkout(PAY + "/scan"));
        assertFalse(RenbeZoPortalPolicy.checkout("https://checkout.pay-gateway.example:8443/c/abcdefghijklmnopqrstuv"));
    }

    @Test
    public void checkoutSessionAdmitsOnlyItsOwnPages() {
        RenbeZoCheckoutNavigation checkout = new RenbeZoCheckoutNavigation();
        // The second argument is the gesture flag. Traced: the gateway without a gesture is
        // refused, and the shop with a gesture is refused. The gateway with a gesture starts the
        // session, after which the /usdt subpage is admitted without one and becomes currentPage.
        assertFalse(checkout.admit(PAY, false));
        assertFalse(checkout.admit(ORIGIN + "/campus-core/shop", true));
        assertTrue(checkout.admit(PAY, true));
        assertTrue(checkout.admit(PAY + "/usdt", false));
        assertEquals(PAY + "/usdt", checkout.currentPage());
        // Not every path under the session is admitted: /other is refused even with a gesture.
        assertFalse(checkout.admit(PAY + "/other", true));
        // Only a shop page ends the session. The account page and foreign hosts leave it active.
        assertFalse(checkout.returnToShop(ORIGIN + "/campaign/account"));
        assertFalse(checkout.returnToShop("https://elsewhere.example/"));
        assertTrue(checkout.isActive());
        assertTrue(checkout.returnToShop(ORIGIN + "/campus-core/shop"));
        assertFalse(checkout.isActive());
        assertNull(checkout.currentPage());
    }

    @Test
    public void reconnectIsSkippedDuringCheckoutAndForTheGateway() {
        RenbeZoCheckoutNavigation checkout = new RenbeZoCheckoutNavigation();
        // With a false second argument the answer is always false. With true, shop pages and even
        // unparsable text ask for a reconnect, the gateway never does, and after admit has started
        // a checkout nothing does.
        assertFalse(checkout.shouldReconnect(ORIGIN + "/campus-core/shop", false));
        assertTrue(checkout.shouldReconnect(ORIGIN + "/campus-core/shop", true));
        assertTrue(checkout.shouldReconnect("not a url", true));
        assertFalse(checkout.shouldReconnect(PAY, true));
        checkout.admit(PAY, true);
        assertFalse(checkout.shouldReconnect(ORIGIN + "/campus-core/shop", true));
    }

    @Test
    public void callbackIsOwnedBySameLiveRequestOnly() {
        Object view = new Object();
        // Ownership is judged by identity, so two equal but distinct strings fail. The two request
        // ids must match, a true fifth argument refuses, and null views are refused even though
        // they are identical.
        assertTrue(RenbeZoCheckoutNavigation.ownedCallback(view, view, 3, 3, false));
        assertFalse(RenbeZoCheckoutNavigation.ownedCallback(new String("a"), new String("a"), 3, 3, false));
        assertFalse(RenbeZoCheckoutNavigation.ownedCallback(view, view, 2, 3, false));
        assertFalse(RenbeZoCheckoutNavigation.ownedCallback(view, view, 3, 3, true));
        assertFalse(RenbeZoCheckoutNavigation.ownedCallback(null, null, 3, 3, false));
    }

    @Test
    public void languageTagsAndFallbacks() {
        // The codes are read case-insensitively ("CN", "vn", "TH"). A region tag such as th-TH, or
        // null, falls back to the English text, and an unknown automation state (-1) reads as Off.
        assertEquals("商城", new RenbeZoShopStrings("CN").title());
        assertEquals("CỬA HÀNG", new RenbeZoShopStrings("vn").title());
        assertEquals("상점", new RenbeZoShopStrings("kr").title());
        assertEquals("ร้านค้า", new RenbeZoShopStrings("TH").title());
        assertEquals("SHOP", new RenbeZoShopStrings("th-TH").title());
        assertEquals("SHOP", new RenbeZoShopStrings(null).title());
        assertEquals("AUTO · Off", new RenbeZoShopStrings("en").automation(-1));
    }
}
