/*
 * Drives the shop overlay and the credential vault once inside a Robolectric activity, with its
 * inputs read from system properties, and prints what the game would be told. It opens the shop,
 * finds the WebView the shop added under the activity's content view, and plays page loads through
 * that view's WebViewClient, because nothing loads on its own. Then it closes the shop. The vault
 * part needs the keystore provider registered before save. It runs save, load, clear and load in
 * that order, so the last print shows what load gives once the entry is gone.
 */
package com.renbezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbezo.commerce.RenbeZoShopWebView;
import com.renbezo.mobile.CampusCredentialVault;
import com.unity3d.player.UnityPlayer;

import java.security.Security;
import java.util.Arrays;

import devicekeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game's part (Unity is a stand-in here) and the browser engine's part
 * (Robolectric's WebView loads nothing), printing what the game receives. It asserts nothing.
 * Run: mvn -B -q test -Dtest=UnityHostExample [-Dshop.url=… -Dshop.lang=… -Dshop.ticket=…
 * -Dshop.auto=… -Dshop.request=…]; an empty ticket opens the shop browse-only.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before openShop. The WebView is later searched for under this same activity's
        // content view.
        UnityPlayer.currentActivity = activity;
        String url = System.getProperty("shop.url",
                "https://campus-shop.example/campus-core/shop?section=cash&lang=en");
        String ticket = System.getProperty("shop.ticket", "123e4567-e89b-12d3-a456-426614174000");
        // Integer.getInteger falls back to 1 both when the property is missing and when it cannot
        // be read as a number.
        int request = Integer.getInteger("shop.request", 1);

        RenbeZoShopWebView shop = new RenbeZoShopWebView();
        shop.openShop(url, "CampusShop", System.getProperty("shop.lang", "en"), ticket,
                Integer.getInteger("shop.auto", 0), request);
        // This is null if no WebView was found, so both blocks below check for it.
        WebView web = find(activity.findViewById(android.R.id.content));
        if (web != null && !ticket.isEmpty()) {
            // The portal answers the posted ticket by landing on its shop page.
            land(web, "https://campus-shop.example/campus-core/shop/");
        }
        // Landing on the page the shop last asked for completes the open. Per the shop tests, the
        // game hears "opened" only at this point, not at the portal landing.
        if (web != null) {
            System.out.println("loads " + shadowOf(web).getLastLoadedUrl());
            land(web, shadowOf(web).getLastLoadedUrl());
        }
        // State 1 is the one the shop tests show as "AUTO · Running".
        shop.setAutomationState(1);
        shop.close();

        // This has to come before any vault call, because the vault needs a KeyStore of type
        // AndroidKeyStore. If a provider with that name is already installed, addProvider returns
        // -1 and adds nothing.
        Security.addProvider(new AndroidKeyStoreProvider());
        CampusCredentialVault.save(activity, "campus", "player-one", "s3cret \"pass\"");
        System.out.println("vault load: "
                + Arrays.toString(CampusCredentialVault.load(activity, "campus")));
        CampusCredentialVault.clear(activity);
        System.out.println("vault after clear: " + CampusCredentialVault.load(activity, "campus"));
    }

    /**
     * Plays a complete page load, start then finish, through the client the shop installed on the
     * view.
     */
    private static void land(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /**
     * Depth-first search in child order. It returns the first WebView met, or null when the tree
     * has none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
