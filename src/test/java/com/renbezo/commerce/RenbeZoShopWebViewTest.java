/*
 * Runs RenbeZoShopWebView inside a Robolectric activity the way the game calls it, then plays the
 * page callbacks by hand through the WebView's WebViewClient and WebChromeClient, since
 * Robolectric's WebView loads nothing. Each test reads results from four places: the shadow's last
 * loaded URL, the RecordingWebView statics for the posted body and history wipes, the visible
 * views found by walking the activity's content tree, and the game events in UnityPlayer.messages
 * with their object and method prefix removed. setUp resets the statics and the message list
 * before every test, because both are static and outlive a test instance.
 */
package com.renbezo.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The shop jobs of shared/JOBS.md, run as the game runs them, with the page callbacks played. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenbeZoShopWebViewTest.RecordingWebView.class)
public class RenbeZoShopWebViewTest {
    static final String ORIGIN = "https://campus-shop.example";
    static final String SHOP = ORIGIN + "/campus-core/shop?section=pets&lang=en";
    /**
     * This is what the shop is expected to load for a shop page: the page with both markers
     * appended.
     */
    static final String EMBEDDED = SHOP + "&client=mobile&embedded=game";
    /**
     * The ticket is posted to this endpoint as a form body.
     */
    static final String SESSION = ORIGIN + "/api/campus-core/commerce/game-session";
    static final String TICKET = "123e4567-e89b-12d3-a456-426614174000";
    static final String PAY = "https://checkout.pay-gateway.example/c/abcdefghijklmnopqrstuv";

    /** Records what Robolectric's WebView drops: the posted session and each history wipe. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * These are static so tests can read them without reaching the shadow instance. setUp
         * zeroes them.
         */
        static String postedUrl;
        static String postedBody;
        static int historyClears;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            postedUrl = url;
            // Decoded as US-ASCII, so any non-ASCII byte in the body would not compare equal to
            // the expected text.
            postedBody = new String(body, StandardCharsets.US_ASCII);
        }

        @Override
        @Implementation
        protected void clearHistory() {
            historyClears++;
            // Calling the parent keeps ShadowWebView's own history bookkeeping working after the
            // count is taken.
            super.clearHistory();
        }
    }

    private Activity activity;
    private final RenbeZoShopWebView shop = new RenbeZoShopWebView();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test opens the shop into this fresh activity, and views() walks its content view.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        RecordingWebView.postedUrl = null;
        RecordingWebView.postedBody = null;
        RecordingWebView.historyClears = 0;
    }

    @Test
    public void job1_ticketOpenPostsSessionThenLoadsRequestedPage() {
        // An old session cookie is planted so the test can check, after the open, that the ticket
        // open removed it.
        CookieManager.getInstance().setCookie(ORIGIN + "/", "cc_shop_session=old");
        shop.openShop(SHOP + "&country=TH&item=12-34", "Shop", "en", TICKET, 0, 7);
        assertTrue(shows("SHOP"));
        assertTrue(shows("Connecting your game account…"));
        assertFalse(CookieManager.getInstance().getCookie(ORIGIN + "/").contains("cc_shop_session=old"));
        assertEquals(SESSION, RecordingWebView.postedUrl);
        // Traced: the ticket comes first, then section and lang from the URL, then the two
        // markers, then country and item. The loaded URL below puts the markers after country and
        // item instead.
        assertEquals("ticket=" + TICKET + "&section=pets&lang=en&client=mobile&embedded=game"
                + "&country=TH&item=12-34", RecordingWebView.postedBody);
        // The portal's answer to the post is a landing on its shop page. Only that landing makes
        // the shop load the requested page, and no event is sent yet.
        land(ORIGIN + "/campus-core/shop/");
        String requested = SHOP + "&country=TH&item=12-34&client=mobile&embedded=game";
        assertEquals(requested, loaded());
        assertTrue(events().isEmpty());
        land(requested);
        assertEquals(List.of("7|opened"), events());
        // Exactly one history wipe has happened by the time the requested page lands.
        assertEquals(1, RecordingWebView.historyClears);
    }

    @Test
    public void sessionPayloadKeepsOnlyListedValues() {
        // Traced: section=promotion becomes cash, lang=xx gives way to the th passed in, and
        // country=FR and item=12-99999 are dropped.
        shop.openShop(ORIGIN + "/campus-core/shop?section=promotion&lang=xx&country=FR&item=12-99999",
                "Shop", "th", TICKET, 0, 1);
        assertEquals("ticket=" + TICKET + "&section=cash&lang=th&client=mobile&embedded=game",
                RecordingWebView.postedBody);
        RecordingWebView.postedUrl = null;
        // A ticket that is not a UUID posts nothing and falls back to loading the browse page
        // directly.
        shop.openShop(SHOP, "Shop", "en", "not-a-uuid", 0, 2);
        assertNull(RecordingWebView.postedUrl);
        assertEquals(EMBEDDED, loaded());
    }

    @Test
    public void job2_browseOnlyLoadsEmbeddedShopAndOpensNoCheckout() {
        shop.openShop(SHOP, "Shop", "en", "", 0, 3);
        assertTrue(shows("LOCAL · Browse only · AUTO · Off"));
        assertNull(RecordingWebView.postedUrl);
        assertEquals(EMBEDDED, loaded());
        land(EMBEDDED);
        assertEquals(List.of("3|opened"), events());
        // The checkout tap is consumed (true) but nothing new is loaded, so browse-only opens no
        // payment.
        assertTrue(client().shouldOverrideUrlLoading(web(), tap(PAY, true)));
        assertEquals(EMBEDDED, loaded());
    }

    @Test
    public void job3_accountPageOpensInBrowser() {
        // On an account page the ticket is not posted and no Items button appears. The browser URL
        // later loses next=evil.
        String account = ORIGIN + "/campaign/account?mode=register&lang=en&next=evil";
        shop.openShop(account, "Shop", "en", TICKET, 0, 4);
        assertNull(RecordingWebView.postedUrl);
        assertTrue(shows("CAMPUS CORE · REGISTER"));
        assertNull(button("Items"));
        land(loaded());
        button("Open in browser").performClick();
        assertBrowser(ORIGIN + "/campaign/account?mode=register&lang=en");
        assertEquals("Continue in your browser, then return to the game.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("4|opened", "4|external"), events());
    }

    @Test
    public void job4_olderEntryPointUsesRequestZeroAndThai() {
        // This older entry point yields request id 0 and the Thai texts.
        shop.open(SHOP, "Shop", true, null);
        assertTrue(shows("ร้านค้า"));
        assertTrue(shows("LOCAL · ดูสินค้า · AUTO · ปิดอยู่"));
        land(loaded());
        assertEquals(List.of("0|opened"), events());
    }

    @Test
    public void job5_checkoutOpensInOverlayAndReturnsToShop() {
        signedIn(8);
        String shopPage = loaded();
        // A tapped gateway link is handled by the shop itself, which loads it in the same view. A
        // gateway subpage without a gesture is then followed as well.
        assertTrue(client().shouldOverrideUrlLoading(web(), tap(PAY, true)));
        assertEquals(PAY, loaded());
        land(PAY);
        assertTrue(shows("PAYMENT"));
        client().shouldOverrideUrlLoading(web(), tap(PAY + "/scan", false));
        assertEquals(PAY + "/scan", loaded());
        land(PAY + "/scan");
        // Back to shop reloads the page shown before checkout. This adds the second history wipe,
        // after the one made when signing in.
        button("Back to shop").performClick();
        assertEquals(shopPage, loaded());
        land(shopPage);
        assertTrue(shows("SHOP"));
        assertEquals(2, RecordingWebView.historyClears);

        client().shouldOverrideUrlLoading(web(), tap(PAY, true));
        land(PAY);
        // Opening a browser from checkout shows a different toast than opening one from the
        // account page.
        button("Open in browser").performClick();
        assertBrowser(PAY);
        assertEquals("Opening a browser may pause AUTO while the game is in the background.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("8|external", events().get(events().size() - 1));
    }

    @Test
    public void job6_googleLinkOpensAccountLoginInBrowser() {
        shop.openShop(SHOP, "Shop", "en", TICKET, 0, 6);
        land(ORIGIN + "/campus-core/shop");
        land(loaded());
        // A Google sign-in link is not followed. The browser gets the portal's login page with the
        // shop language instead.
        assertTrue(client().shouldOverrideUrlLoading(web(),
                tap("https://accounts.google.com/o/oauth2/auth?client_id=x", true)));
        assertBrowser(ORIGIN + "/campaign/account?mode=login&lang=en");
        assertEquals(List.of("6|opened", "6|external"), events());
    }

    @Test
    public void job7_loadFailuresShowErrorAndRetryReloads() {
        shop.openShop(SHOP, "Shop", "en", null, 0, 2);
        land(EMBEDDED);
        String error = "The shop could not load. Retry, or return to the game.";

        // Each failure below (load error, HTTP 500, TLS error, timeout) adds one error event,
        // which is four in all after opened.
        client().onReceivedError(web(), tap(EMBEDDED, false), null);
        assertTrue(shows(error));
        button("Try again").performClick();
        assertFalse(shows(error));
        // Try again hides the error and reloads the same embedded URL.
        assertEquals(EMBEDDED, loaded());

        client().onPageStarted(web(), EMBEDDED, null);
        client().onReceivedHttpError(web(), tap(EMBEDDED, false),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", Map.of(), null));
        assertTrue(shows(error));

        client().onPageStarted(web(), EMBEDDED, null);
        // SslErrorHandler has no public constructor, so Robolectric builds one. The shop must
        // cancel it and never proceed.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("shop", "ca", new Date(), new Date()), EMBEDDED));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());

        client().onPageStarted(web(), EMBEDDED, null);
        // With nothing heard after onPageStarted, the error appears after more than 19 seconds and
        // by 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(shows(error));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(error));
        assertEquals(List.of("2|opened", "2|error", "2|error", "2|error", "2|error"), events());
    }

    @Test
    public void job7_authAndSessionFailuresAskForReauth() {
        String reconnect = "Reconnect your current game account to continue shopping.";
        signedIn(4);
        // An HTTP 401 shows the reconnect text instead of the load error. Its Try again sends
        // reauth rather than reloading.
        client().onReceivedHttpError(web(), tap(loaded(), false),
                new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", Map.of(), null));
        assertTrue(shows(reconnect));
        button("Try again").performClick();
        assertEquals(List.of("4|opened", "4|error", "4|reauth"), events());

        UnityPlayer.messages.clear();
        shop.openShop(SHOP, "Shop", "en", TICKET, 0, 5);
        // Landing on the session endpoint itself, instead of the shop page, counts as a failed
        // sign-in, with no opened event first.
        land(SESSION);
        assertTrue(shows(reconnect));
        button("Try again").performClick();
        assertEquals(List.of("5|error", "5|reauth"), events());

        UnityPlayer.messages.clear();
        shop.openShop(SHOP, "Shop", "en", null, 0, 6);
        // Even without a ticket, being sent to the account login page counts as lost auth. No
        // reauth follows until the button is pressed.
        client().onPageStarted(web(), ORIGIN + "/campaign/account?mode=login", null);
        assertTrue(shows(reconnect));
        assertEquals(List.of("6|error"), events());
    }

    @Test
    public void job8_toolbarButtons() {
        shop.openShop(SHOP, "Shop", "en", null, 0, 1);
        // This is set before land so that the page finish already sees history to go back to.
        shadowOf(web()).setCanGoBack(true);
        land(EMBEDDED);
        Button back = button("Previous page");
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());

        String history = ORIGIN + "/campus-core/shop?section=history";
        // A tapped shop link is not overridden (false), which leaves the load to the WebView.
        // Reload then loads that page with the markers appended.
        assertFalse(client().shouldOverrideUrlLoading(web(), tap(history, true)));
        land(history);
        button("Reload").performClick();
        assertEquals(history + "&client=mobile&embedded=game", loaded());

        // Items removes the overlay and sends itembank. Return to game, on a second open, removes
        // it and sends closed.
        button("Items").performClick();
        assertNull(overlay());
        shop.openShop(SHOP, "Shop", "en", null, 0, 2);
        button("Return to game").performClick();
        assertNull(overlay());
        // opened appears twice because both the first page and the history page landed.
        assertEquals(List.of("1|opened", "1|opened", "1|itembank", "2|closed"), events());
    }

    @Test
    public void job9_systemBackLeavesCheckoutThenHistoryThenCloses() {
        signedIn(5);
        String shopPage = loaded();
        client().shouldOverrideUrlLoading(web(), tap(PAY, true));
        land(PAY);
        // A key down alone changes nothing. Back acts on the key up.
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PAY, loaded());
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(shopPage, loaded());
        land(shopPage);
        shadowOf(web()).setCanGoBack(true);
        // Escape works as Back. With history it goes back one page, and without history (below) it
        // closes the shop.
        press(KeyEvent.KEYCODE_ESCAPE);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        press(KeyEvent.KEYCODE_BACK);
        assertNull(overlay());
        assertEquals("5|closed", events().get(events().size() - 1));
    }

    @Test
    public void job10_popupRoutesIntoMainViewAndLostRendererCloses() {
        signedIn(3);
        // The transport carries the popup view back to the caller through the message. A window
        // request without a user gesture is refused, and one with a gesture gets a popup whose
        // client sends the link into the main view.
        WebView.WebViewTransport transport = web().new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertFalse(shadowOf(web()).getWebChromeClient().onCreateWindow(web(), false, false, message));
        assertTrue(shadowOf(web()).getWebChromeClient().onCreateWindow(web(), false, true, message));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, tap(PAY, true));
        assertEquals(PAY, loaded());

        // A lost renderer closes the overlay and sends unavailable.
        client().onRenderProcessGone(web(), null);
        assertNull(overlay());
        assertEquals(List.of("3|opened", "3|unavailable"), events());
    }

    @Test
    public void job11_automationLabel() {
        // The fifth openShop argument is the initial automation state, and setAutomationState
        // changes both the text and its color.
        shop.openShop(SHOP, "Shop", "en", TICKET, 2, 1);
        assertTrue(shows("AUTO · Waiting for server"));
        shop.setAutomationState(1);
        assertEquals(Color.rgb(147, 210, 174), label("AUTO · Running").getCurrentTextColor());
        shop.setAutomationState(3);
        assertEquals(Color.rgb(177, 185, 188), label("AUTO · Paused").getCurrentTextColor());
    }

    @Test
    public void job12_closeByGameSendsNothing() {
        signedIn(2);
        // A close requested by the game sends no event, unlike Return to game.
        shop.close();
        assertNull(overlay());
        assertEquals(List.of("2|opened"), events());
    }

    @Test
    public void job13_textsInEachLanguage() {
        Map<String, String> items = Map.of("en", "Items", "th", "รับของ", "zh-CN", "领物品",
                "zh-TW", "領物品", "id", "Barang", "vi", "Nhận đồ", "ko", "아이템");
        // Map.of gives no fixed iteration order, so each language must open correctly no matter
        // which one ran before it.
        items.forEach((language, label) -> {
            shop.openShop(SHOP, "Shop", language, TICKET, 0, 1);
            assertNotNull(language, button(label));
        });
    }

    /**
     * Opens with a ticket, lands the portal page, then lands the requested page. This leaves one
     * opened event and one history wipe.
     */
    private void signedIn(int requestId) {
        shop.openShop(SHOP, "Shop", "en", TICKET, 0, requestId);
        land(ORIGIN + "/campus-core/shop/");
        land(loaded());
    }

    private void land(String url) {
        client().onPageStarted(web(), url, null);
        client().onPageFinished(web(), url);
    }

    private void press(int keyCode) {
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void assertBrowser(String url) {
        // getNextStartedActivity takes the next started intent off the queue. If none was started,
        // it is null and getAction throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * A main-frame, non-redirect GET whose only variable is the gesture flag, which decides
     * whether the shop treats the link as a tap.
     */
    private static WebResourceRequest tap(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (String message : UnityPlayer.messages)
            events.add(message.replace("Shop.OnCampusShopEvent: ", ""));
        return events;
    }

    private String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    private WebView web() {
        // Returns the first WebView in the tree. It throws IndexOutOfBoundsException once the shop
        // has removed its views.
        return views(WebView.class).get(0);
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    /**
     * This is null once the shop has taken its overlay down.
     */
    private RenbeZoShopOverlay overlay() {
        List<RenbeZoShopOverlay> overlays = views(RenbeZoShopOverlay.class);
        return overlays.isEmpty() ? null : overlays.get(0);
    }

    /**
     * Hidden views are skipped. Icon buttons match by content description, and a missing
     * description reads as "null", so it never matches a real label.
     */
    private Button button(String label) {
        for (Button button : views(Button.class))
            if (button.isShown() && (label.equals(button.getText().toString())
                    || label.equals(String.valueOf(button.getContentDescription()))))
                return button;
        return null;
    }

    private TextView label(String text) {
        for (TextView view : views(TextView.class))
            if (view.isShown() && text.equals(view.getText().toString())) return view;
        return null;
    }

    private boolean shows(String text) {
        return label(text) != null;
    }

    /**
     * Depth-first from the content view, including that view itself. The list is in tree order.
     */
    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
