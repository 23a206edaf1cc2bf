/*
 * Shows the game forum inside a WebView and keeps the forum's own pages in the app. onCreate reads
 * the forum URL from metadata, restores the last page from saved state and builds a bearer-token
 * header map once; onResume then configures the WebView and loads currentUrl. loadPage attaches
 * that header only when a URL's host matches the forum URL's host. ForumWebViewClient takes over
 * every navigation: forum links reload through loadPage, profile links become a
 * DisplayProfileEvent on the bus, and other links open in an external activity. Page starts update
 * currentUrl, so a later onResume reopens the last page, and the back button walks WebView history
 * before leaving.
 */
package ata.stingray.core.forum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ata.apekit.auth.AccountsGeneral;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.util.Metadata;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BottomBarFragment;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.UpdateBottomBarEvent;

import butterknife.InjectView;
import butterknife.Views;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class ForumFragment extends BaseFragment {
	public static final String TAG = ForumFragment.class.getCanonicalName();
    private static final String AUTHORIZATION_HEADER = "Squid_Authorization";
    private static final String CURRENT_URL = "current_url";
	
	@InjectView(R.id.forum_webview) WebView webView;
	@Inject AccountsGeneral accountsGeneral;
    @Inject Metadata metadata;

    private String forumURL;
    private String baseForumURL;
    private Map<String, String> headers;
    private String currentUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the base forum URL. Used later to differentiate between
        // links we load ourselves vs links we launch a URL with
        forumURL = metadata.getString("ata.apekit.ForumUrl");
        Pattern pattern = Pattern.compile("^http://(.+)/$");
        Matcher matcher = pattern.matcher(forumURL);
        if (matcher.matches()) {
            baseForumURL = matcher.group(1);
        } else {
            baseForumURL = "";
        }

        // Set the current url for the webview
        currentUrl = forumURL;
        // A saved URL replaces the metadata URL; onSaveInstanceState may store null from
        // webView.getUrl(), and this check then keeps forumURL.
        if (savedInstanceState != null && savedInstanceState.getString(CURRENT_URL) != null) {
            currentUrl = savedInstanceState.getString(CURRENT_URL);
        }

        // Cache the auth header
        String accessToken = accountsGeneral.getmAuthorizationHeader().getAccessToken();
        // The token is read once here, so every later page load in this fragment sends this same
        // value until the fragment is created again.
        headers = new HashMap<String, String>();
        headers.put(AUTHORIZATION_HEADER, String.format("Bearer id=%s", accessToken));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum, container, false);
        Views.inject(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the RestoreStatusBarStateEvent posted in onPause, so the status bar changes
        // only while the forum is in front.
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 2));
        bus.post(new UpdateBottomBarEvent(BottomBarFragment.Location.FORUM));

        // Runs on every resume, so the client, settings and JavaScript bridge are applied again
        // before currentUrl, the last page started, is reloaded.
        setupWebView();
        loadPage(currentUrl);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new RestoreStatusBarStateEvent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores whatever the WebView currently shows, which onCreate reads back under the same
        // key.
        outState.putString(CURRENT_URL, webView.getUrl());
    }

    @Override
    public boolean onInterceptBackButtonPressed() {
        // Back presses are consumed while the WebView has history; only when it has none does the
        // loading event go out and the base class decide.
        boolean found = false;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            found = true;
        } else {
            bus.post(new DisplayLoadingEvent(0));
            found = super.onInterceptBackButtonPressed();
        }
        return found;
    }

    private void setupWebView() {
        webView.setWebViewClient(new ForumWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // Replaces the WebView's default user-agent string with a fixed mobile browser string for
        // every request.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; U; " +
                "CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 " +
                "(KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16");
        // Lets page scripts call JSInterface.loadUrl, which goes through loadPage and so gets the
        // auth header on forum URLs.
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");
    }

    private void loadPage(String url) {
        // Keeping the header to the forum host means the bearer token is sent only there and not
        // to outside pages.
        if (isForumHost(url)) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    private boolean isForumHost(String url) {
        if (url == null) {
            return false;
        }
        // Only hosts are compared, so scheme, port and path do not matter; a null URL or a forum
        // URL without a host gives false.
        String forumHost = Uri.parse(forumURL).getHost();
        return forumHost != null && forumHost.equals(Uri.parse(url).getHost());
    }

    private class ForumWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every branch ends in true, so the WebView never follows a link itself; forum pages
            // are reloaded through loadPage to carry the header.
            Uri uri = Uri.parse(url);

            if (isForumHost(url)) {
                // If it's the base forum, load it ourselves
                String mode = uri.getQueryParameter("mode");

                // For a link with mode=viewprofile and u=42, this posts DisplayProfileEvent(42)
                // and the current page stays; a missing u makes parseInt throw, so userId stays 0
                // and the toast is shown, as for any value of zero or below.
                if (mode != null && mode.equals("viewprofile")) {
                    String u = uri.getQueryParameter("u");
                    int userId;
                    try {
                        userId = Integer.parseInt(u);
                    } catch (NumberFormatException e) {
                        userId = 0;
                    }
                    if (userId > 0) {
                        bus.post(new DisplayProfileEvent(Integer.parseInt(u)));
                    } else {
                        bus.post(new ToastEvent("Invalid user"));
                    }
                } else {
                    loadPage(url);
                }
            } else if (!uri.getScheme().equals("iphone")) {
                // This is a link outside of the forum, launch it externally
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Tracking each started page here is what lets onResume and the next save return to
            // it.
            currentUrl = url;
            bus.post(new DisplayLoadingEvent(0));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            bus.post(new DisplayLoadingEvent(1));
        }
    }

    private class JSInterface {
        @JavascriptInterface
        public void loadUrl(final String url) {
            // Post to a handler so the call returns before the page is loaded
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Methods called from JavaScript do not run on the main thread, so the load is
                    // handed to the main looper, where WebView calls must run.
                    loadPage(url);
                }
            });
        }
    }
}
