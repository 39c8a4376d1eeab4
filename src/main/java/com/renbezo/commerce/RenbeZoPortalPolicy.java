/*
 * Static URL rules for the shop portal and its partner hosts. admitted accepts https URLs on the
 * shop host with one of four exact paths and no fragment, and account narrows that to the account
 * paths. externalUrl rebuilds an admitted URL from the fixed origin and its raw path, carrying
 * over only filtered query parameters, and embeddedUrl adds mobile and embedded flags to
 * non-account results. Parse failures give false or null rather than an exception.
 */
package com.renbezo.commerce;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;

public final class RenbeZoPortalPolicy {
    public static final String ORIGIN = "https://campus-shop.example";

    private RenbeZoPortalPolicy() {
    }

    public static boolean admitted(String url) {
        try {
            URI uri = new URI(url);
            // Raw authority must match exactly, so an explicit port or userinfo fails; the query
            // is left to externalUrl.
            return "https".equals(uri.getScheme())
                    && "campus-shop.example".equals(uri.getRawAuthority())
                    && uri.getRawFragment() == null
                    && ("/campus-core/shop".equals(uri.getRawPath())
                    || "/campus-core/shop/".equals(uri.getRawPath())
                    || "/campaign/account".equals(uri.getRawPath())
                    || "/campaign/account/".equals(uri.getRawPath()));
        } catch (Exception error) {
            return false;
        }
    }

    public static boolean account(String url) {
        // URI.create cannot throw here, since admitted has already parsed the same string.
        return admitted(url) && URI.create(url).getRawPath().startsWith("/campaign/account");
    }

    public static String externalUrl(String url) {
        if (!admitted(url)) return null;
        URI uri = URI.create(url);
        // Input scheme, port and fragment are dropped; only the origin constant and the checked
        // path reach the result.
        StringBuilder result = new StringBuilder(ORIGIN).append(uri.getRawPath());
        HashSet<String> accepted = new HashSet<>();
        String rawQuery = uri.getRawQuery();
        // Only known parameters with whitelisted values are carried over, each at most once.
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            int separator = pair.indexOf('=');
            // Skips pairs without '=' and pairs with an empty name such as "=x".
            if (separator < 1) continue;
            String name = pair.substring(0, separator);
            try {
                // A malformed percent escape throws and the pair is dropped by the catch below.
                String value = URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
                String expression = null;
                if (name.equals("lang")) expression = "th|en|id|cn|kr|jp|vn|vi|ko|zh-CN|zh-TW|zh-cn|zh-tw";
                else if (name.equals("country") || name.equals("payment")) expression = "[A-Z]{2}";
                else if (name.equals("marketSource") || name.equals("paymentSource")) expression = "auto|manual";
                else if (name.equals("section") || name.equals("shopPage")) expression = "cash|promotion|itemcode|pets|pet-skills|vehicles|afk|social|news|history|topup";
                else if (name.equals("mode")) expression = "register|login|recover|verify";
                else if (name.equals("item")) expression = "[0-9]{1,5}-[0-9]{1,5}";
                // matches needs the whole value to fit, so "en-US" fails for lang; a name is
                // recorded only after its value fits, so "?lang=xx&lang=en&lang=th" yields
                // "?lang=en".
                if (expression != null && value.matches(expression) && accepted.add(name)) {
                    // A set size of one means this is the first kept parameter, so it takes '?';
                    // the decoded value is re-encoded.
                    result.append(accepted.size() == 1 ? '?' : '&').append(name)
                            .append('=').append(URLEncoder.encode(value, "UTF-8"));
                }
            } catch (Exception ignored) {
            }
        }
        return result.toString();
    }

    public static String embeddedUrl(String url) {
        String external = externalUrl(url);
        // Account pages come back unchanged; a shop URL ".../campus-core/shop" becomes
        // ".../campus-core/shop?client=mobile&embedded=game", while one that already has a query
        // gets "&" instead.
        return external == null || account(external) ? external
                : external + (external.indexOf('?') < 0 ? "?" : "&")
                + "client=mobile&embedded=game";
    }

    public static boolean google(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme())
                    && "accounts.google.com".equals(uri.getRawAuthority());
        } catch (Exception error) {
            return false;
        }
    }

    public static boolean checkout(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme())
                    && "checkout.pay-gateway.example".equals(uri.getRawAuthority())
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && uri.getRawPath().matches("/c/[A-Za-z0-9_-]{20,128}");
        } catch (Exception error) {
            return false;
        }
    }
}
