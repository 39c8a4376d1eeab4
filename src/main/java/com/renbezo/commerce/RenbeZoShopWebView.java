/*
 * Hosts an in-game web shop inside an overlay on the current Unity activity and reports what
 * happens back to a Unity object as "generation|event" messages. openShop builds the toolbar,
 * notices, progress and error views around one WebView on the UI thread, then loads the page: it
 * posts a UUID-shaped bearer to the game-session endpoint, clears the shop cookie and loads the
 * page, or loads an account page directly. The WebView callbacks sort main-frame navigations by
 * portal policy, so admitted pages load inline, account pages outside account mode fail, and
 * checkout URLs go through the checkout navigation helper. The shared fields generation, closing,
 * navigationTarget and navigationGeneration let late callbacks and timers from replaced or
 * destroyed views be ignored. dismiss tears everything down and is reached from close, the close
 * and bank buttons, errors, and replacement by a new openShop.
 */
package com.renbezo.commerce;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

public final class RenbeZoShopWebView {

	/**
	 * Base for the game-session endpoint, the cookie URL that clearShopCookie expires, and the
	 * login fallback in navigate.
	 */
	private static final String ORIGIN = RenbeZoPortalPolicy.ORIGIN;

	/**
	 * Holds the payment flow state that isActive, currentPage and activeUrl read; dismiss clears
	 * it.
	 */
	private final RenbeZoCheckoutNavigation checkout =
		new RenbeZoCheckoutNavigation();

	/**
	 * Name of the Unity object that receives events; while it is null, emit sends nothing, and
	 * close sets it to null.
	 */
	private String receiver;
	/**
	 * Request id of the open shop; it prefixes each event and is checked by ownedCallback against
	 * the id captured in callbacks.
	 */
	private int generation;
	private WebView web;
	/**
	 * At most one popup WebView from onCreateWindow is held here; a newer popup, its first real
	 * navigation, or disposeWeb destroys it.
	 */
	private WebView pendingPopup;
	private RenbeZoShopOverlay overlay;
	private TextView automation;
	private RenbeZoShopStrings strings;
	/**
	 * Shown through strings.automation; the value 1 turns the label green.
	 */
	private int automationState;
	/**
	 * True from a page start until it finishes or fails; the 20-second timeout only fails a page
	 * while this is set.
	 */
	private boolean pageLoading;
	/**
	 * Sticky until the next openShop: once set, retry emits "reauth", and reload and back do
	 * nothing.
	 */
	private boolean authFailed;
	/**
	 * Set when a shop opens with no bearer outside account mode; navigate then refuses checkout
	 * URLs and the label gets a browse prefix.
	 */
	private boolean browseOnly;
	private boolean clearAuthHistory;
	private boolean clearPaymentHistory;
	/**
	 * Last admitted portal page in embedded form; retry, reload and returning from checkout load
	 * it.
	 */
	private String lastPage;
	/**
	 * Non-null while the game-session POST is in flight; onPageFinished then sends the view on to
	 * this page, and it blocks back, reload and retry.
	 */
	private String authenticatedDestination;
	/**
	 * URL the main frame is expected to load; currentPage matches callbacks against it, and a null
	 * value accepts any URL.
	 */
	private String navigationTarget;
	/**
	 * Bumped on each page start and on dismiss; a pending timeout fails the page only if the value
	 * it captured is still current.
	 */
	private long navigationGeneration;
	/**
	 * Set during teardown or replacement; most callbacks return early while it is set, and dismiss
	 * emits "closed" only if it was clear.
	 */
	private boolean closing;

	/**
	 * Converts dp to pixels and rounds, e.g. 10 dp at density 2.75 gives 27.5 and rounds to 28 px.
	 */
	private static int dp(Activity activity, int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	private static GradientDrawable surface(Activity activity, int color) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		background.setCornerRadius(dp(activity, 10));
		background.setStroke(dp(activity, 1),
			Color.rgb(161, 139, 95));
		return background;
	}

	/**
	 * Keeps each button at least 44 dp wide and exactly 44 dp tall, so even the one-glyph buttons
	 * stay large enough to tap.
	 */
	private static Button button(Activity activity, String text, String description) {
		Button button = new Button(activity);
		button.setText(text);
		button.setContentDescription(description);
		button.setAllCaps(false);
		button.setTextSize(14);
		button.setTextColor(Color.rgb(238, 241, 243));
		button.setMinWidth(dp(activity, 44));
		button.setMinimumWidth(dp(activity, 44));
		button.setMinHeight(dp(activity, 44));
		button.setMinimumHeight(dp(activity, 44));
		button.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
		GradientDrawable background = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] {
				Color.rgb(47, 53, 57),
				Color.rgb(28, 32, 36)
			});
		background.setCornerRadius(dp(activity, 5));
		background.setStroke(dp(activity, 1), Color.rgb(79, 84, 87));
		button.setBackground(background);
		button.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			dp(activity, 44)));
		return button;
	}

	/**
	 * Maps the boolean to "th" or "en" and opens with automation state 0 and request id 0.
	 */
	public void open(String shopUrl, String callbackObject, boolean thai, String bearer) {
		openShop(shopUrl, callbackObject, thai ? "th" : "en", bearer, 0, 0);
	}

	/**
	 * Throws on the calling thread if there is no activity or the URL is not admitted; all view
	 * work then runs later on the UI thread.
	 */
	public void openShop(
		String shopUrl,
		String callbackObject,
		String language,
		String bearer,
		int initialAutomationState,
		int requestId) {
		// Any language starting with "th", such as "th-TH", counts as Thai for the hard-coded
		// notices.
		boolean thai = language != null && language.startsWith("th");
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null || !RenbeZoPortalPolicy.admitted(shopUrl))
			throw new IllegalArgumentException("Portal URL is not admitted");
		// Setting closing before dismiss makes the old dialog close without emitting "closed";
		// receiver changes only afterwards, so the old teardown cannot reach the new receiver.
		activity.runOnUiThread(() -> {
			// Suppress the "closed" event when replacing an existing dialog.
			closing = true;
			dismiss();
			receiver = callbackObject;
			closing = false;
			generation = requestId;
			strings = new RenbeZoShopStrings(language);
			automationState = initialAutomationState;
			pageLoading = true;
			clearAuthHistory = false;
			clearPaymentHistory = false;
			lastPage = RenbeZoPortalPolicy.embeddedUrl(shopUrl);
			authenticatedDestination = null;
			navigationTarget = null;
			authFailed = false;
			try {
				boolean accountMode = RenbeZoPortalPolicy.account(shopUrl);
				// Browse-only means a shop page opened without a bearer; account mode is never
				// browse-only.
				browseOnly = !accountMode && (bearer == null || bearer.isEmpty());
				LinearLayout root = new LinearLayout(activity);
				root.setOrientation(LinearLayout.VERTICAL);
				root.setBackground(surface(activity, Color.rgb(19, 23, 27)));
				int innerInset = dp(activity, 10);
				root.setPadding(
					dp(activity, 3),
					dp(activity, 3),
					dp(activity, 3),
					dp(activity, 3));
				root.setElevation(dp(activity, 8));

				LinearLayout toolbar = new LinearLayout(activity);
				toolbar.setGravity(Gravity.CENTER_VERTICAL);
				toolbar.setPadding(
					dp(activity, 4),
					dp(activity, 3),
					dp(activity, 4),
					dp(activity, 3));

				Button back = button(activity, "←", strings.back());
				Button reload = button(activity, "↻", strings.reload());
				Button close = button(activity, "✕", strings.close());
				Button bankButton = button(activity, strings.bank(), "ItemBank · " + strings.bank());
				LinearLayout titleBlock = new LinearLayout(activity);
				titleBlock.setOrientation(LinearLayout.VERTICAL);
				titleBlock.setGravity(Gravity.CENTER_VERTICAL);
				titleBlock.setPadding(innerInset, 0, innerInset, 0);
				TextView title = new TextView(activity);
				title.setText(accountMode ? "CAMPUS CORE · REGISTER" : strings.title());
				title.setTextColor(Color.rgb(241, 233, 212));
				title.setTextSize(16);
				title.setSingleLine(true);
				title.setEllipsize(TextUtils.TruncateAt.END);
				automation = new TextView(activity);
				automation.setTextSize(11);
				automation.setSingleLine(true);
				automation.setEllipsize(TextUtils.TruncateAt.END);
				automation.setVisibility(accountMode ? View.GONE : View.VISIBLE);
				// Needs both automation and strings set above, or it returns without changing the
				// label.
				updateAutomationLabel();
				titleBlock.addView(title);
				titleBlock.addView(automation);

				toolbar.addView(back);
				// Weight 1 with zero width lets the title block take the space left between the
				// buttons.
				toolbar.addView(
					titleBlock,
					new LinearLayout.LayoutParams(
						0,
						dp(activity, 48),
						1));
				toolbar.addView(reload);
				toolbar.addView(bankButton);
				toolbar.addView(close);
				bankButton.setVisibility(accountMode ? View.GONE : View.VISIBLE);
				root.addView(toolbar);
				Button external = button(
					activity,
					strings.browserFallback(),
					strings.browserFallback());
				// The browser fallback starts visible only in account mode; onPageStarted shows it
				// again for checkout pages.
				external.setVisibility(accountMode ? View.VISIBLE : View.GONE);
				root.addView(external);
				TextView paymentNotice = new TextView(activity);
				paymentNotice.setTextColor(Color.rgb(190, 188, 175));
				paymentNotice.setTextSize(12);
				paymentNotice.setPadding(innerInset, 0, innerInset, dp(activity, 6));
				paymentNotice.setVisibility(View.GONE);
				root.addView(paymentNotice);

				ProgressBar progress = new ProgressBar(
					activity, null, android.R.attr.progressBarStyleHorizontal);
				root.addView(progress, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					dp(activity, 2)));

				TextView loading = new TextView(activity);
				loading.setText(accountMode || browseOnly
					? strings.loading() : strings.connecting());
				loading.setTextColor(Color.rgb(204, 201, 190));
				loading.setTextSize(14);
				loading.setGravity(Gravity.CENTER);
				loading.setPadding(innerInset, innerInset, innerInset, innerInset);
				root.addView(loading);

				LinearLayout errorPanel = new LinearLayout(activity);
				errorPanel.setPadding(innerInset, innerInset, innerInset, innerInset);
				errorPanel.setOrientation(LinearLayout.VERTICAL);
				errorPanel.setVisibility(View.GONE);
				TextView errorText = new TextView(activity);
				errorText.setText(strings.error());
				errorText.setTextColor(Color.WHITE);
				Button retry = button(activity, strings.retry(), strings.retry());
				errorPanel.addView(errorText);
				errorPanel.addView(retry);
				root.addView(errorPanel);
				if (accountMode) {
					TextView accountNotice = new TextView(activity);
					accountNotice.setText(thai
						? "ยืนยัน Google ในเบราว์เซอร์ แล้วกลับมาเข้าเกมด้วย Game ID"
						: "Complete Google verification in your browser, then return with your Game ID.");
					accountNotice.setTextColor(Color.rgb(190, 188, 175));
					accountNotice.setTextSize(12);
					accountNotice.setPadding(innerInset, 0, innerInset, dp(activity, 6));
					root.addView(accountNotice);
				}

				web = new WebView(activity);
				web.setBackgroundColor(Color.rgb(16, 16, 15));
				root.addView(web, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
				WebSettings settings = web.getSettings();
				// Scripts and DOM storage are on, file and content access are off, mixed content
				// is blocked and third-party cookies are refused. Multiple windows are on so that
				// popups reach onCreateWindow, but scripts cannot open windows without it.
				settings.setJavaScriptEnabled(true);
				settings.setDomStorageEnabled(true);
				settings.setAllowFileAccess(false);
				settings.setAllowContentAccess(false);
				settings.setSaveFormData(false);
				settings.setSupportMultipleWindows(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(false);
				settings.setMixedContentMode(
					WebSettings.MIXED_CONTENT_NEVER_ALLOW);
				settings.setSafeBrowsingEnabled(true);
				CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
				web.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// Ignores progress from other views and from a view that is being torn
						// down.
						if (view == web && !closing) {
							progress.setProgress(newProgress);
							progress.setVisibility(newProgress == 100
								? View.GONE : View.VISIBLE);
						}
					}

					@Override
					public boolean onCreateWindow(
						WebView parent,
						boolean isDialog,
						boolean isGesture,
						android.os.Message resultMsg) {
						// Refuses windows from a stale parent or request before any popup is
						// created.
						if (!RenbeZoCheckoutNavigation.ownedCallback(
							parent,
							web,
							requestId,
							generation,
							closing)) {
							return false;
						}
						// Popups without a user gesture are accepted only while checkout is
						// active.
						if (!isGesture && !checkout.isActive()) return false;
						if (pendingPopup != null) pendingPopup.destroy();
						WebView popup = new WebView(activity);
						pendingPopup = popup;
						// The popup is never shown; it only captures the first real URL the new
						// window tries to load and passes it to navigate.
						popup.setWebViewClient(new WebViewClient() {
							private boolean handled;

							@Override
							public boolean onRenderProcessGone(
								WebView renderer, RenderProcessGoneDetail detail) {
								// Only the popup currently held can end the session; a popup that
								// was already replaced is ignored.
								if (pendingPopup == renderer)
									browserUnavailable(parent, requestId);
								return true;
							}

							// For a stale shop or replaced popup, destroys the popup in a later
							// post rather than inside its own callback. "about:blank" may load,
							// and only the first other URL is passed on; later ones are blocked by
							// the handled flag.
							private boolean target(String url) {
								if (!RenbeZoCheckoutNavigation.ownedCallback(
									parent,
									web,
									requestId,
									generation,
									closing)
									|| pendingPopup != popup) {
									if (pendingPopup == popup) {
										pendingPopup = null;
										popup.post(() -> popup.destroy());
									}
									return true;
								}
								if ("about:blank".equals(url)) return false;
								if (handled) return true;
								handled = true;
								navigate(activity, url, isGesture, thai);
								popup.post(() -> {
									if (pendingPopup == popup) {
										pendingPopup = null;
										popup.destroy();
									}
								});
								return true;
							}

							@Override
							public boolean shouldOverrideUrlLoading(
								WebView view, String url) { return target(url); }

							@Override
							public boolean shouldOverrideUrlLoading(
								WebView view, WebResourceRequest request) {
								return target(request.getUrl().toString());
							}

							@Override
							public void onPageStarted(
								WebView view, String url, Bitmap bitmap) {
								// Also routes page starts, so a load that never went through
								// shouldOverrideUrlLoading is still captured.
								target(url);
							}
						});
						((WebView.WebViewTransport) resultMsg.obj)
							.setWebView(popup);
						resultMsg.sendToTarget();
						return true;
					}
				});
				web.setWebViewClient(new WebViewClient() {
					private boolean failed;

					@Override
					public boolean onRenderProcessGone(
						WebView view, RenderProcessGoneDetail detail) {
						// A dead renderer closes the whole shop through browserUnavailable;
						// returning true keeps the app process running.
						browserUnavailable(view, requestId);
						return true;
					}

					@Override
					public void onPageStarted(
						WebView view, String url, Bitmap favicon) {
						if (view != web || closing) return;
						navigationTarget = url;
						failed = false;
						pageLoading = true;
						errorPanel.setVisibility(View.GONE);
						progress.setVisibility(View.VISIBLE);
						loading.setVisibility(View.VISIBLE);
						view.setVisibility(View.INVISIBLE);
						// Example: a start takes generation 5, and if no finish or fail comes
						// within 20 s while it is still 5, the page fails; a later start bumps it
						// to 6, so the old timer does nothing.
						long loadGeneration = ++navigationGeneration;
						view.postDelayed(() -> {
							if (currentPage(view, url) && pageLoading &&
								loadGeneration == navigationGeneration) {
								fail(view, url,
									authenticatedDestination != null);
							}
						}, 20000);
						// The order matters: account pages outside account mode fail first, then
						// the active checkout URL gets the payment layout, then admitted pages
						// restore the shop layout. Other URLs fail only while checkout is active
						// or when policy marks them as checkout.
						if (!accountMode && RenbeZoPortalPolicy.account(url)) {
							view.stopLoading();
							fail(view, url, true);
						} else if (checkout.isActiveUrl(url)) {
							title.setText(strings.paymentTitle());
							back.setText(strings.backToShop());
							back.setContentDescription(strings.backToShop());
							back.setEnabled(true);
							bankButton.setVisibility(View.GONE);
							external.setVisibility(View.VISIBLE);
							external.setContentDescription(strings.browserFallback()
								+ ". " + strings.browserWarning());
							paymentNotice.setText(strings.paymentHint()
								+ "\n" + strings.browserWarning());
							paymentNotice.setVisibility(View.VISIBLE);
							loading.setText(strings.paymentLoading());
						} else if (RenbeZoPortalPolicy.admitted(url)) {
							// Loading a shop page ends any active checkout and asks for history to
							// be cleared at the next finish.
							leaveCheckoutForShop(url);
							lastPage = RenbeZoPortalPolicy.embeddedUrl(url);
							boolean account = RenbeZoPortalPolicy.account(url);
							title.setText(account ? "CAMPUS CORE · REGISTER"
								: strings.title());
							bankButton.setVisibility(
								account ? View.GONE : View.VISIBLE);
							back.setText("←");
							back.setContentDescription(strings.back());
							external.setVisibility(
								account ? View.VISIBLE : View.GONE);
							external.setContentDescription(
								strings.browserFallback());
							paymentNotice.setVisibility(View.GONE);
							loading.setText(strings.loading());
						} else if (checkout.isActive() ||
							RenbeZoPortalPolicy.checkout(url)) {
							view.stopLoading();
							fail(view, url, false);
						}
					}

					// Only the expected page can fail. Auth failure is sticky and clears the shop
					// cookie, and the error text prefers the payment message, then reconnect, then
					// the generic error.
					private void fail(WebView view, String url, boolean auth) {
						if (!currentPage(view, url)) return;
						failed = true;
						pageLoading = false;
						authFailed = authFailed || checkout.shouldReconnect(
							url,
							auth || authenticatedDestination != null);
						if (authFailed) clearShopCookie(null);
						errorText.setText(checkout.isActive()
							? strings.paymentError() : authFailed
							? strings.reconnect() : strings.error());
						retry.setEnabled(true);
						authenticatedDestination = null;
						view.setVisibility(View.INVISIBLE);
						loading.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
						errorPanel.setVisibility(View.VISIBLE);
						emit("error");
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						if (!currentPage(view, url)) return;
						boolean checkoutPage = checkout.isActiveUrl(url);
						// Back stays usable on a checkout page even without history, since it
						// leads back to the shop.
						back.setEnabled(checkoutPage || view.canGoBack());
						if (!failed) {
							// A page that finishes on a URL that is neither checkout nor admitted,
							// or on an account page outside account mode, is treated as an auth
							// failure.
							if (!checkoutPage &&
								(!RenbeZoPortalPolicy.admitted(url) ||
								(!accountMode &&
								RenbeZoPortalPolicy.account(url)))) {
								fail(view, url, true);
								return;
							}
							// After the session POST lands on an admitted non-account page, loads
							// the saved destination unless the view is already there, and marks
							// history to be cleared so back cannot return to the POST result.
							if (authenticatedDestination != null &&
								RenbeZoPortalPolicy.admitted(url) &&
								!RenbeZoPortalPolicy.account(url)) {
								String destination = authenticatedDestination;
								authenticatedDestination = null;
								clearAuthHistory = true;
								if (!destination.equals(url)) {
									loadPage(destination);
									return;
								}
							}
							if (checkoutPage ||
								RenbeZoPortalPolicy.admitted(url)) {
								pageLoading = false;
								loading.setVisibility(View.GONE);
								progress.setVisibility(View.GONE);
								view.setVisibility(View.VISIBLE);
								// Dropping history here stops back from returning into the auth or
								// payment pages; back is disabled to match.
								if (clearAuthHistory || clearPaymentHistory) {
									view.clearHistory();
									back.setEnabled(false);
									clearAuthHistory = false;
									clearPaymentHistory = false;
								}
								emit("opened");
							}
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(
						WebView view, WebResourceRequest request) {
						// Blocks every load from a stale view and lets subframes load without
						// checks.
						if (view != web || closing) return true;
						if (!request.isForMainFrame()) return false;
						String url = request.getUrl().toString();
						if (RenbeZoPortalPolicy.admitted(url)) {
							if (!accountMode && RenbeZoPortalPolicy.account(url)) {
								// Passes navigationTarget rather than the blocked URL so
								// currentPage accepts the failure for the load now expected.
								fail(view, navigationTarget, true);
								return true;
							}
							leaveCheckoutForShop(url);
							navigationTarget = url;
							return false;
						}
						// Non-admitted main-frame URLs go through navigate, which always returns
						// true; any page it allows is loaded through loadPage instead.
						return navigate(
							activity,
							url,
							request.hasGesture(),
							thai);
					}

					@Override
					public boolean shouldOverrideUrlLoading(
						WebView view, String url) {
						if (view != web || closing) return true;
						if (!accountMode && RenbeZoPortalPolicy.account(url)) {
							fail(view, navigationTarget, true);
							return true;
						}
						if (RenbeZoPortalPolicy.admitted(url)) {
							leaveCheckoutForShop(url);
							navigationTarget = url;
							return false;
						}
						// This form lets the WebView load a non-admitted URL only when checkout
						// admits it without a gesture.
						return !checkout.admit(url, false);
					}

					@Override
					public void onReceivedSslError(
						WebView view, SslErrorHandler handler, SslError error) {
						// Certificate errors are always cancelled, never passed, and then shown as
						// a failure.
						handler.cancel();
						fail(view, error.getUrl(),
							authenticatedDestination != null);
					}

					@Override
					public void onReceivedError(
						WebView view, WebResourceRequest request,
						WebResourceError error) {
						if (request.isForMainFrame())
							fail(view, request.getUrl().toString(),
								authenticatedDestination != null);
					}

					@Override
					public void onReceivedHttpError(
						WebView view, WebResourceRequest request,
						WebResourceResponse response) {
						// Only main-frame responses of 400 or above fail the page, and only 401 or
						// 403 count as auth failures.
						if (request.isForMainFrame() &&
							response.getStatusCode() >= 400)
							fail(view, request.getUrl().toString(),
								response.getStatusCode() == 401 ||
								response.getStatusCode() == 403);
					}
				});

				// After an auth failure, retry asks Unity to reauthenticate; while a session POST
				// is pending it does nothing; otherwise it reloads the checkout page or lastPage.
				retry.setOnClickListener(view -> {
					if (authFailed) {
						emit("reauth");
					} else if (authenticatedDestination != null) {
						return;
					} else {
						errorPanel.setVisibility(View.GONE);
						loadPage(checkout.isActive()
							? checkout.currentPage() : lastPage);
					}
				});
				reload.setOnClickListener(view -> {
					if (web == null || authFailed ||
						authenticatedDestination != null) return;
					loadPage(checkout.isActive()
						? checkout.currentPage() : lastPage);
				});
				// Back stays disabled until the first page finishes and sets it.
				back.setEnabled(false);
				back.setOnClickListener(view -> {
					if (checkout.isActive()) {
						returnToShop();
					} else {
						if (web != null && !authFailed &&
							authenticatedDestination == null &&
							web.canGoBack()) web.goBack();
					}
				});
				external.setOnClickListener(view -> {
					if (checkout.isActive()) externalCheckout(activity);
					else if (accountMode) external(activity, lastPage, thai);
				});
				close.setOnClickListener(view -> dismiss());
				bankButton.setOnClickListener(view -> {
					// Setting closing first means dismiss emits only "itembank" and not "closed".
					closing = true;
					emit("itembank");
					dismiss();
				});
				// Hardware back leaves checkout first, then steps back through history when that
				// is allowed, and otherwise closes the shop.
				overlay = new RenbeZoShopOverlay(activity, root, () -> {
					if (checkout.isActive()) returnToShop();
					else if (web != null && !authFailed &&
						authenticatedDestination == null &&
						web.canGoBack()) web.goBack();
					else dismiss();
				});
				overlay.show();
				// The bearer must have the 8-4-4-4-12 hex group layout of a UUID; any other bearer
				// falls through to a plain cookie-cleared load.
				if (!accountMode && bearer != null &&
					bearer.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
					// Post the game ticket to the portal's game-session endpoint,
					// then continue to the shop page once it has loaded.
					String requestedSection = Uri.parse(shopUrl)
						.getQueryParameter("section");
					if (requestedSection == null ||
						!requestedSection.matches(
							"cash|pets|pet-skills|vehicles|afk|social|news|history|topup"))
						requestedSection = "cash";
					String requestedLanguage = Uri.parse(shopUrl)
						.getQueryParameter("lang");
					if (requestedLanguage == null ||
						!requestedLanguage.matches(
							"th|en|id|cn|kr|jp|vn|vi|ko|zh-CN|zh-TW|zh-cn|zh-tw"))
						requestedLanguage = thai ? "th" : "en";
					// Set before the POST so onPageFinished knows to continue to lastPage.
					authenticatedDestination = lastPage;
					String payload = "ticket=" + bearer + "&section=" +
						requestedSection + "&lang=" + requestedLanguage +
						"&client=mobile&embedded=game";
					String requestedCountry = Uri.parse(shopUrl)
						.getQueryParameter("country");
					if (requestedCountry != null &&
						requestedCountry.matches("US|TH|CN|VN|PH|ID|MY|SG|JP|KR|TW"))
						payload += "&country=" + requestedCountry;
					String requestedItem = Uri.parse(shopUrl)
						.getQueryParameter("item");
					// The regex caps each part at five digits, so parseInt cannot overflow;
					// "12-345" is sent, while "70000-1" is dropped because 70000 is not below
					// 65535.
					if (requestedItem != null &&
						requestedItem.matches("[0-9]{1,5}-[0-9]{1,5}")) {
						String[] parts = requestedItem.split("-");
						if (Integer.parseInt(parts[0]) < 65535 &&
							Integer.parseInt(parts[1]) < 65535)
							payload += "&item=" + requestedItem;
					}
					WebView loadedWeb = web;
					// Each part of the payload comes from a fixed string or matched an ASCII-only
					// pattern, so US-ASCII encoding loses nothing.
					byte[] body = payload.getBytes(StandardCharsets.US_ASCII);
					// The POST waits until the old session cookie is gone, then checks that the
					// same view is still open before sending.
					clearShopCookie(() -> {
						if (web != loadedWeb || closing || overlay == null) return;
						navigationTarget = ORIGIN + "/api/campus-core/commerce/game-session";
						loadedWeb.postUrl(navigationTarget, body);
					});
				} else if (!accountMode) {
					// Without a bearer the shop cookie is still cleared before the load, so a
					// session from an earlier open is not reused.
					WebView loadedWeb = web;
					String target = lastPage;
					clearShopCookie(() -> {
						if (web != loadedWeb || closing || overlay == null) return;
						loadPage(target);
					});
				} else {
					loadPage(lastPage);
				}
			} catch (RuntimeException error) {
				closing = true;
				dismiss();
				emit("unavailable");
			}
		});
	}

	/**
	 * Always returns true. Admitted URLs load inline; other URLs load only if checkout admits them
	 * while the shop is signed in and not on an account page. A gesture to a Google URL outside
	 * checkout opens the account or login page in the browser, and anything else is dropped.
	 */
	private boolean navigate(Activity activity, String url,
		boolean gesture, boolean thai) {
		if (web == null || closing) return true;
		if (RenbeZoPortalPolicy.admitted(url)) {
			leaveCheckoutForShop(url);
			loadPage(url);
			return true;
		}
		if (!browseOnly && !RenbeZoPortalPolicy.account(lastPage) &&
			!authFailed && authenticatedDestination == null &&
			checkout.admit(url, gesture))
			loadPage(url);
		else if (!checkout.isActive() && gesture &&
			RenbeZoPortalPolicy.google(url))
			external(activity, RenbeZoPortalPolicy.account(lastPage) ? lastPage
				: ORIGIN + "/campaign/account?mode=login&lang=" + (thai ? "th" : "en"), thai);
		return true;
	}

	/**
	 * Reads isActive before returnToShop can change it, so payment history is cleared only when a
	 * checkout really ended.
	 */
	private boolean leaveCheckoutForShop(String url) {
		boolean clearPaymentState = checkout.isActive();
		if (!checkout.returnToShop(url)) return false;
		if (clearPaymentState) clearPaymentHistory = true;
		return true;
	}

	private void returnToShop() {
		if (web != null && leaveCheckoutForShop(lastPage)) {
			web.stopLoading();
			loadPage(lastPage);
		}
	}

	/**
	 * navigationTarget is set before loadUrl so the callbacks for this load pass currentPage.
	 */
	private void loadPage(String url) {
		if (web != null && !closing) {
			navigationTarget = url;
			web.loadUrl(url);
		}
	}

	private boolean currentPage(WebView view, String url) {
		return view == web && !closing &&
			(navigationTarget == null || navigationTarget.equals(url));
	}

	/**
	 * Removes and destroys the crashed view itself and nulls web first so disposeWeb skips it. The
	 * cookie is expired and the dialog closes, reporting "unavailable" instead of "closed".
	 */
	private void browserUnavailable(WebView renderer, int requestId) {
		if (!RenbeZoCheckoutNavigation.ownedCallback(
			renderer,
			web,
			requestId,
			generation,
			closing)) return;
		web = null;
		ViewGroup parent = (ViewGroup) renderer.getParent();
		if (parent != null) parent.removeView(renderer);
		renderer.destroy();
		clearShopCookie(null);
		authenticatedDestination = null;
		closing = true;
		dismiss();
		emit("unavailable");
	}

	/**
	 * Opens the active checkout URL in an outside app only if policy still counts it as checkout;
	 * a launch failure such as no app to handle it emits "error".
	 */
	private void externalCheckout(Activity activity) {
		String url = checkout.activeUrl();
		if (url == null || !RenbeZoPortalPolicy.checkout(url)) return;
		try {
			activity.startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse(url)));
			emit("external");
			Toast.makeText(
				activity,
				strings.browserWarning(),
				Toast.LENGTH_LONG).show();
		} catch (RuntimeException ignored) {
			emit("error");
		}
	}

	/**
	 * Opens the policy's external form of the URL; a null result opens nothing and emits nothing.
	 */
	private void external(Activity activity, String url, boolean thai) {
		String destination = RenbeZoPortalPolicy.externalUrl(url);
		if (destination == null) return;
		try {
			activity.startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse(destination)));
			emit("external");
			Toast.makeText(activity, thai
				? "ดำเนินการในเบราว์เซอร์ แล้วกลับเข้าเกมได้เลย"
				: "Continue in your browser, then return to the game.", Toast.LENGTH_LONG)
				.show();
		} catch (RuntimeException ignored) {
			emit("error");
		}
	}

	/**
	 * Can be called from any thread; the update runs on the UI thread and is dropped when there is
	 * no activity.
	 */
	public void setAutomationState(int state) {
		Activity activity = UnityPlayer.currentActivity;
		if (activity != null)
			activity.runOnUiThread(() -> {
				automationState = state; updateAutomationLabel(); });
	}

	private void updateAutomationLabel() {
		if (automation == null || strings == null) return;
		automation.setText(browseOnly ? strings.browse() + " · " +
			strings.automation(automationState) : strings.automation(automationState));
		automation.setTextColor(automationState == 1
			? Color.rgb(147, 210, 174) : Color.rgb(177, 185, 188));
	}

	/**
	 * Example: generation 7 with suffix "opened" sends "7|opened" to OnCampusShopEvent.
	 */
	private void emit(String suffix) {
		if (receiver != null)
			UnityPlayer.UnitySendMessage(
				receiver,
				"OnCampusShopEvent",
				generation + "|" + suffix);
	}

	/**
	 * Expires the session cookie with Max-Age=0; the completion, if any, runs from the cookie
	 * manager's callback after the change.
	 */
	private static void clearShopCookie(Runnable completion) {
		CookieManager.getInstance().setCookie(ORIGIN + "/",
			"cc_shop_session=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Strict",
			result -> { if (completion != null) completion.run(); });
	}

	/**
	 * Swaps in empty clients before destroy so late callbacks from the dying view reach no shop
	 * code.
	 */
	private void disposeWeb() {
		if (pendingPopup != null) {
			pendingPopup.destroy();
			pendingPopup = null;
		}
		if (web == null) return;
		clearShopCookie(null);
		authenticatedDestination = null;
		web.stopLoading();
		web.setWebViewClient(new WebViewClient());
		web.setWebChromeClient(null);
		ViewGroup parent = (ViewGroup) web.getParent();
		if (parent != null) parent.removeView(web);
		web.destroy();
		web = null;
	}

	/**
	 * Safe to call more than once: the generation bump voids pending timeouts, and overlay is
	 * nulled before its dismiss runs. "closed" is emitted only when closing was not already set.
	 */
	private void dismiss() {
		boolean alreadyClosing = closing;
		closing = true;
		pageLoading = false;
		navigationGeneration++;
		checkout.clear();
		RenbeZoShopOverlay current = overlay;
		if (current != null) {
			overlay = null;
			current.dismiss();
		}
		disposeWeb();
		automation = null;
		if (!alreadyClosing) emit("closed");
	}

	/**
	 * Dismisses without a "closed" event, then drops the receiver so no later event reaches Unity.
	 */
	public void close() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity != null) activity.runOnUiThread(() -> {
			closing = true;
			dismiss();
			receiver = null; });
	}
}
