/*
 * Shows HTML content in a WebView, either a bundled asset page named by the launching intent, a
 * restored session, or a URL from a string resource. The nested WebViewClient decides for each
 * link whether the WebView loads it or whether it is handed to another app by scheme. It also
 * shows a retry dialog when the current page fails and drives a progress spinner on the refresh
 * menu item. The nested WebChromeClient answers storage quota requests and runs the
 * location-permission flow, which finishes in onRequestPermissionsResult. The clients share
 * activity state: currentUrl for refresh and retry, isLoading for the spinner, and the pending
 * geolocation callback and origin.
 */
package wsmr.notredame.book;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html140169 extends AndromoActivity {
	/**
	 * Assigned in onCreate from the layout; onKeyDown and onSaveInstanceState use it without a
	 * null check, so they rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why every use of it is guarded.
	 */
	MenuItem refreshMenuItem;
	/**
	 * The last non-blank URL whose load started; both Retry and the refresh action reload it.
	 */
	private String currentUrl;
	/**
	 * Starts as white; onCreate replaces it with the theme's window color only while it still
	 * holds that value.
	 */
	int windowColor = Color.WHITE;
	
	private int savedIndex = -1;
	private boolean externalIntentsEnabled = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created during a load can show the
	 * spinner at once.
	 */
	private boolean isLoading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Both location permissions are requested together under request code 1, the code that
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();
	/**
	 * Holds the WebView's callback and origin while a runtime permission request is outstanding;
	 * they are cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it reflectively. A missing
	 * method or a failed call is swallowed, so lifecycle callers carry on either way; a null
	 * webView makes it a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			} catch (NoSuchMethodException e) {
				// ignore, method not available
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
		}
	}

    /**
     * Swaps the refresh item for a progress layout; onPageFinished undoes this by setting the
     * action view back to null.
     */
    protected final void updateRefreshMenu() {
        if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.progress_action_view);
		}
    }
	
	private final class CustomWebViewClient extends WebViewClient {
		/**
		 * The URL most recently handled or sent out; a request for about:blank replays it.
		 */
		String lastUrl = "";

		private void showConnectionError(final WebView view, String url) {
			// Errors for URLs other than the current page produce no dialog. The page is replaced
			// with about:blank, and since onPageStarted skips that URL, currentUrl still holds the
			// failed address for Retry.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html140169.this);

				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");

				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface d, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				});

				builder.create().show();
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			// Clears the spinner and pushes cookies to storage. When the blank error page
			// finishes, the back/forward history is cleared.
			isLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap icon) {
			// Skipping about:blank keeps currentUrl on the real page, which the retry dialog and
			// refresh reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			isLoading = true;
			updateRefreshMenu();
		}

		@SuppressWarnings("deprecation")
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Older platform overload; both overloads pass the failing URL to showConnectionError.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returns true when this method has dealt with the URL itself (by intent, toast or
		 * replay), so the WebView does not load it, and false to let the WebView load it. Check
		 * order matters: when externalIntentsEnabled is true, sms/smsto links skip their own
		 * branch and fall into the external-browser branch.
		 */
		private boolean handleUrlLoad(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAndromoUri(uri)) {
				// A failed in-app open only produces a toast; the URL is still reported as
				// handled.
				if (!IntentHelper.openAndromoUri(Html140169.this, uri)) {
					Toast
							.makeText(
									getApplicationContext(),
									getString(
											R.string.failed_to_open_url,
											UriUtils.getDisplayString(uri)),
									Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The phone URI is normalised and prepared first, then offered to the dialer with
				// ACTION_DIAL, which does not place the call directly.
				startIntentForUri(Intent.ACTION_DIAL, UriRewriter.prepare(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startSmsIntent(UriRewriter.prepare(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriRewriter.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriRewriter.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriRewriter.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriRewriter.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalIntentsEnabled) {
				Uri externalUri = null;

				try {
					if (UriUtils.isLocalUri(uri)) {
						lastUrl = url;
						return false;
					} else {
						externalUri = UriRewriter.toExternalUri(uri);
					}

					try {
						IntentHelper.openInBrowser(view.getContext(), externalUri.toString());
					} catch (ActivityNotFoundException x) {
						Toast
								.makeText(
										getApplicationContext(),
										R.string.no_app_found_to_open_url,
										Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUri.toString();
					return true;
				} catch (Exception e) {
					// Any failure in the conversion or the open ends in a toast, with the text
					// chosen by what is known: the formatted local URI, the converted URI (also
					// recorded as lastUrl), or the original one. Every path here returns true.
					if (UriUtils.isLocalUri(uri)) {
						Toast
								.makeText(
										getApplicationContext(),
										getString(
												R.string.failed_to_open_url,
												UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))),
										Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast
								.makeText(
										getApplicationContext(),
										getString(
												R.string.failed_to_open_url,
												UriUtils.getDisplayString(externalUri)),
										Toast.LENGTH_SHORT)
								.show();
						lastUrl = externalUri.toString();
						return true;
					} else {
						Toast
								.makeText(
										getApplicationContext(),
										getString(
												R.string.failed_to_open_url,
												UriUtils.getDisplayString(uri)),
										Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				final String replayUrl = lastUrl;
				Uri replayUri = Uri.parse(lastUrl);
				boolean opensInApp = false;
				if (replayUri != null) {
					String replayScheme = replayUri.getScheme();
					opensInApp = "andromo".equals(replayScheme) || "tel".equals(replayScheme)
							|| "mailto".equals(replayScheme) || "geo".equals(replayScheme)
							|| "market".equals(replayScheme) || "vnd.youtube".equals(replayScheme)
							|| "sms".equals(replayScheme) || "smsto".equals(replayScheme);
				}
				if (opensInApp) {
					handleUrlLoad(view, replayUri);
				} else {
					view.loadUrl(replayUrl);
				}
				return true;
			} else {
				// Ordinary URLs are remembered and loaded by the WebView itself.
				lastUrl = url;
				return false;
			}
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return this.handleUrlLoad(view, request.getUrl());
		}

		/**
		 * A null or empty URL is reported as handled, so nothing loads, and lastUrl takes that
		 * value.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url != null) && (!url.equals(""))) {
				return this.handleUrlLoad(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Records lastUrl before trying, so an about:blank replay targets this URI even when no
		 * app could open it. Any launch exception shows the toast when the id is nonzero and
		 * returns false; handleUrlLoad ignores the result.
		 */
		private boolean startIntentForUri(String action, Uri uri, int notFoundToastId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (notFoundToastId != 0) {
					Toast.makeText(getApplicationContext(), notFoundToastId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same pattern as startIntentForUri, except the intent comes from
		 * IntentHelper.createSmsIntent and the failure toast is fixed.
		 */
		private boolean startSmsIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	private final class CustomChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, for example an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Permissions already held are granted at once, without being retained. Otherwise the
            // request is parked and either the system dialog opens directly or, after an earlier
            // refusal, a rationale dialog opens first. Answers come back through
            // onRequestPermissionsResult with code 1, and choosing cancel or dismissing the
            // rationale denies the parked request.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html140169.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html140169.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // we have the permission
                    callback.invoke(origin, true, false);
                } else {
                    // permission not granted yet
                    // we remember this request until onRequestPermissionsResult is called
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html140169.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html140169.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // request the permission
                        ActivityCompat.requestPermissions(Html140169.this, locationPermissions, 1);
                    } else {
                        // user may have denied this permission in the past, ask before requesting it again
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html140169.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // deny the pending request
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // deny the pending request
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html140169.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation disabled, every origin is denied and nothing is parked.
                callback.invoke(origin, false, false);
            }
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html140169_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the checker shared by all instances, passing the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the toolbar is set up, so the window color is resolved from the theme first.
		if (this.windowColor == Color.WHITE) {
			this.windowColor = ThemeUtils.getWindowColor(this);
		}

		setToolbarTitle(R.string.Html140169_activity_title);

		// Must precede the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any load below, so the first page already goes through
		// their handling.
		this.webView.setWebChromeClient(new CustomChromeClient());

		if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

		WebViewClient client = new CustomWebViewClient();
        this.webView.setWebViewClient(client);
        
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        } 
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);	
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        
		// Downloads are offered to an app that can view the MIME type; if none exists, the URL is
		// opened in a browser instead.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openInBrowser(Html140169.this.webView.getContext(),
							url);
				}
			}
		});

		String page = "";

		Intent intent = getIntent();
		if (intent != null) {
			page = intent
					.getStringExtra("wsmr.notredame.book.NAVIGATION_PAGE");
		}

		if ((page != null) && (!page.equals(""))) {
			String path = "file:///android_asset/Html"
					+ "140169"
					+ page;
			this.webView.loadUrl(path);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView
					.loadUrl(getString(R.string.Html140169_webview_content));
		}
		
        // The content ad loads again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSlot.CONTENT);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // If a load began before the menu existed, onPageStarted could not set the spinner, so it
        // is set here.
        if (this.isLoading) {
        	updateRefreshMenu();
        }
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSlot.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first and leaves the activity only when there
		// is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (this.webView != null) {
				// After an error the WebView shows about:blank, so loading currentUrl requests the
				// failed page again; reload() is used only when no page has started.
				if (this.currentUrl != null) {
					this.webView.loadUrl(this.currentUrl);
				} else {
					this.webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Granted only if the result array is non-empty and every entry is granted. For
                // example, [GRANTED, DENIED] gives false, and an empty array gives false. The
                // parked request is then cleared so it is answered once.
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    boolean granted = (grantResults.length > 0);
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This state is what onCreate restores when no navigation page is given.
		this.webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout supplies webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
