/*
 * Shows the result of an earlier action, driven entirely by intent extras: a boolean picks the
 * success or error layout and a message string fills the text. The message may carry its own
 * title, split off at a '^' separator. On success the button is hidden and a tap anywhere on the
 * root layout closes the screen. On failure the error icon shows and only the button closes it.
 */
package se.melterel.goloyalcore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;

/**
 * Page where user receives feedback from actions performed inside the app. Different views depending
 * on success or failure.
 *
 */
public class FeedbackActivity extends BaseActivity {

    /**
     * Keys the caller puts into the starting intent; the success flag and message are read in
     * onCreate.
     */
    public static final String ARG_SUCCESS = "success";
    public static final String ARG_TITLE = "title";
    public static final String ARG_MSG = "msg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        TextView feedbackTitleText = (TextView) findViewById(R.id.feedback_title);
        ImageView imgSuccess = (ImageView) findViewById(R.id.feedback_icon_success);
        ImageView imgError = (ImageView) findViewById(R.id.feedback_icon_error);
        TextView feedbackText = (TextView) findViewById(R.id.feedback_text);
        Button feedbackButton = (Button) findViewById(R.id.feedback_button);

        Intent startIntent = getIntent();
        // A missing success extra defaults to false, so an intent without the flag shows the error
        // layout.
        boolean success = startIntent.getBooleanExtra(ARG_SUCCESS, false);
        String feedbackMsg = startIntent.getStringExtra(ARG_MSG);

        // A message of the form "title^text" is shown with a separate title
        String[] feedbackMsgSplit = feedbackMsg.split("\\^");

        // Only exactly two parts count as title plus text: "Saved^Card updated" gives title
        // "Saved" and text "Card updated". "a^b^c" gives three parts and "a^" gives one (split
        // drops trailing empty strings), so both show the whole raw string, caret included, with
        // the title hidden.
        if(feedbackMsgSplit.length == 2) {
            feedbackTitleText.setVisibility(View.VISIBLE);
            feedbackTitleText.setText(feedbackMsgSplit[0]);
            feedbackText.setText(feedbackMsgSplit[1]);
        } else {
            feedbackText.setText(feedbackMsg);
            feedbackTitleText.setVisibility(View.GONE);
        }

        String feedbackTitle = startIntent.getStringExtra(ARG_TITLE);
        if (success) {
            setTitle(getString(R.string.feedback_title_success));
            imgSuccess.setVisibility(View.VISIBLE);
            imgError.setVisibility(View.GONE);
            feedbackButton.setVisibility(View.GONE);

            // The success layout has no visible button, so the root layout itself acts as the
            // close target.
            RelativeLayout mainView = (RelativeLayout) findViewById(R.id.feedback_main_layout);
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });


        } else {
            setTitle(getString(R.string.feedback_title_error));
            imgSuccess.setVisibility(View.GONE);
            imgError.setVisibility(View.VISIBLE);
            feedbackButton.setVisibility(View.VISIBLE);
            feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }
    }

    /**
     * No work on this screen waits for the session ID, so the base-class hook is left empty.
     */
    @Override
    public void sessionIdLoaded() {
    }

}
