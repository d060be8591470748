/*
 * Loads the opening hours as HTML from the web API and shows it in a WebView. onCreate only builds
 * the view and asks the base class for the session ID; the request is made from sessionIdLoaded,
 * so it runs after that step. On success the shared CSS is wrapped in a style tag and put before
 * the fetched HTML; on failure the code and message are logged and passed to ErrorHandler.
 */
package se.melterel.goloyalcore.activities;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.responses.HoursResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.ErrorHandler;

/**
 * Shows the opening hours in a WebView
 */
public class HoursActivity extends BaseActivity {

    public static final String TAG = "HoursActivity";
	
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hours);
		setTitle(getString(R.string.hours_open_title));
		webView = (WebView) findViewById(R.id.hours_webview);
		super.getSessionId();
	}

	@Override
	public void sessionIdLoaded() {
		getHoursData();
	}

    private void getHoursData() {
        mGoLoyalCore.getWebApi().getHours(new ResponseCallback<HoursResponse>() {
            @Override
            public void onSuccess(HoursResponse response) {
                // The style block goes first so its rules apply to the fetched markup; a null base
                // URL loads the string as-is.
                String html = "<style type=\"text/css\">" + mGoLoyalCore.getCss() + "</style>";
                html += response.getHtml();
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }

            @Override
            public void onError(int errorCode, final String errorMessage) {
                Log.d(TAG, "getHours call failed: " + errorCode + " - " + errorMessage);
                new ErrorHandler(HoursActivity.this).handle(errorCode, errorMessage);
            }
        });
    }		
}
