/*
 * A screen that shows a guide page fetched from the web API as HTML, over the shared GoPlay
 * background. If GoPlay is not initialized, the activity closes at once with no transition.
 * Otherwise a themed spinner stays up until the WebView reports that the page has finished. Links
 * inside the page never load in the WebView; each one is handed to another installed app.
 */
package se.melterel.goloyalcore.goplay.guide;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.GoPlayBaseActivity;
import se.melterel.goloyalcore.rest.ResponseCallback;

public class GuideActivity extends GoPlayBaseActivity {

    private static final String TAG = GuideActivity.class.getSimpleName();
    private static final String POST_NAME = "info";
    private static final String ENCODING = "UTF-8";
    private static final String MIME_TYPE = "text/html; charset=utf-8";
    private ProgressBar mProgressBar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before calling super.onCreate, ahead of the initialization check, so
        // that views exist by the time the base class and loadBackground run.
        setContentView(R.layout.goplay_activity_guide);
        super.onCreate(savedInstanceState);
        if (!GoPlay.getInstance().isInited()) {
            finish();
            overridePendingTransition(0,0);
            return;
        }
        loadBackground();

        setTitle(getString(R.string.goplay_guide_title));

        mProgressBar = (ProgressBar) findViewById(R.id.goplay_guide_progress_bar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_ATOP);

        mWebView = (WebView) findViewById(R.id.goplay_guide_webview);
        // Color 0 is fully transparent, so the background loaded above shows through the page.
        mWebView.setBackgroundColor(0);
        mWebView.setWebViewClient(new CustomWebViewClient());

        mProgressBar.setVisibility(View.VISIBLE);
        // The spinner is shown before the request, and CustomWebViewClient.onPageFinished hides it
        // once the returned HTML has rendered.
        mGoLoyalCore.getWebApi().getPostByNameAsHtml(POST_NAME, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // A null base URL loads the HTML string directly, with its charset taken from
                // MIME_TYPE and ENCODING.
                mWebView.loadDataWithBaseURL(null, data, MIME_TYPE, ENCODING, null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                mErrorHandler.handle(errorCode, errorMessage);
            }
        });
    }

    /**
     * An inner class, so it can reach mProgressBar of the enclosing activity.
     */
    class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Context context = view.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link, so nothing opens.
            }
            return true;
        }
    }
}
