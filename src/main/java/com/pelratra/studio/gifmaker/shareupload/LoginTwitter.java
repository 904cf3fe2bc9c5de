/*
 * Signs a user in to Twitter in three steps, the two network steps on their own threads. onCreate
 * fetches a request token in the background, then loads the authorize page on the main thread; the
 * WebViewClient catches the redirect to CALLBACK_URL; onCallback trades the verifier for an access
 * token in the background and stores token and secret in the "twitter_login" preferences.
 * finishLogin hands the result back on the main thread. The static helpers read those stored
 * values, so other code can check the login without starting this activity.
 */
package com.pelratra.studio.gifmaker.shareupload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.util.NetworkUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in (OAuth 1.0a through twitter4j): gets a request token, shows Twitter's authorize
 * page in a WebView, catches the redirect to CALLBACK_URL with its oauth_verifier and trades it for
 * the access token, which is kept for ShareManager. Success ends with result 1111, which
 * ShareManager.handleLoginResult expects; anything else ends cancelled.
 */
public class LoginTwitter extends AppCompatActivity {
    /**
     * Package-private so other classes in this package can compare the activity result against it.
     */
    static final int RESULT_LOGGED_IN = 1111;

    private static final String CALLBACK_URL = "gifmaker-twitter://callback";
    private static final String PREFS_NAME = "twitter_login";

    private Configuration configuration;
    private Twitter twitter;
    private RequestToken requestToken;
    private WebView webView;

    /**
     * Both the token and its secret must be stored; getString returns null for an absent key, so
     * either one missing or empty means not logged in.
     */
    public static boolean isLoggedIn(Context context) {
        return !TextUtils.isEmpty(getAccessToken(context)) && !TextUtils.isEmpty(getTokenSecret(context));
    }

    /**
     * Not named getToken: a static Context.getToken(Context) of the platform would clash.
     */
    public static String getAccessToken(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0).getString("oauth_token", null);
    }

    public static String getTokenSecret(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0).getString("oauth_token_secret", null);
    }

    /**
     * twitter4j settings with the app's consumer key and secret and every Twitter address taken
     * through NetworkUtils.serviceUrl.
     */
    static ConfigurationBuilder createConfigurationBuilder(Context context) {
        // Returns the builder, not a Configuration, so a caller can still add settings before
        // build().
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
        cb.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
        cb.setRestBaseURL(NetworkUtils.serviceUrl("https://api.twitter.com/1.1/"));
        cb.setUploadBaseURL(NetworkUtils.serviceUrl("https://upload.twitter.com/1.1/"));
        cb.setOAuthRequestTokenURL(NetworkUtils.serviceUrl("https://api.twitter.com/oauth/request_token"));
        cb.setOAuthAuthorizationURL(NetworkUtils.serviceUrl("https://api.twitter.com/oauth/authorize"));
        cb.setOAuthAccessTokenURL(NetworkUtils.serviceUrl("https://api.twitter.com/oauth/access_token"));
        cb.setOAuthAuthenticationURL(NetworkUtils.serviceUrl("https://api.twitter.com/oauth/authenticate"));
        return cb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_twitter);
        webView = (WebView) findViewById(R.id.webview_login_twitter);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Catching the redirect here stops the WebView from loading the custom scheme;
                // returning true marks the URL as handled, while any other URL loads normally.
                if (url.startsWith(CALLBACK_URL)) {
                    onCallback(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });

        configuration = createConfigurationBuilder(this).build();
        twitter = new TwitterFactory(configuration).getInstance();
        // getOAuthRequestToken is a network call, which Android does not allow on the main thread,
        // so it runs on a plain thread named "twitter-login".
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Written on this thread and read later by onCallback on the main thread; the
                    // redirect can only come after the authorize page loads, which happens after
                    // this assignment.
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Built here: RequestToken.getAuthorizationURL reads twitter4j's global
                            // configuration, not this one.
                            webView.loadUrl(configuration.getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken());
                        }
                    });
                } catch (TwitterException e) {
                    Logger.logVerboseWithThrowable("Twitter request token failed", e);
                    // Without a request token no page is shown and the activity ends cancelled.
                    finishLogin(false);
                }
            }
        }, "twitter-login").start();
    }

    /**
     * Twitter's redirect after the authorize page: oauth_verifier when the user allowed the app,
     * "denied" when not.
     */
    private void onCallback(Uri uri) {
        final String verifier = uri.getQueryParameter("oauth_verifier");
        // The verifier is absent when the user denied access; that, or a redirect with no request
        // token yet, ends the login as cancelled.
        if (TextUtils.isEmpty(verifier) || requestToken == null) {
            finishLogin(false);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    // Mode 0 is Context.MODE_PRIVATE.
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
                    editor.putString("oauth_token", accessToken.getToken());
                    editor.putString("oauth_token_secret", accessToken.getTokenSecret());
                    // commit writes synchronously, so the token is on disk before finishLogin
                    // reports success and getAccessToken can read it.
                    editor.commit();
                    finishLogin(true);
                } catch (TwitterException e) {
                    Logger.logVerboseWithThrowable("Twitter access token failed", e);
                    finishLogin(false);
                }
            }
        }, "twitter-login").start();
    }

    /**
     * Both background threads end here; runOnUiThread moves setResult and finish onto the main
     * thread.
     */
    private void finishLogin(final boolean loggedIn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // RESULT_CANCELED covers every failure, including a denied authorization.
                setResult(loggedIn ? RESULT_LOGGED_IN : RESULT_CANCELED);
                finish();
            }
        });
    }
}
