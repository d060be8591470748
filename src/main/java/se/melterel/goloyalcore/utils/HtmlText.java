package se.melterel.goloyalcore.utils;

import android.os.Build;
import android.text.Html;

public class HtmlText {
    /**
     * Turns HTML into styled text without the trailing whitespace that paragraph tags leave
     * behind. A null input gives an empty string instead of null.
     */
    public static CharSequence fromHtml(String html){
        if(html == null){
            // return an empty string if the html is null
            return "";
        }
        else{
            // html2spanned
            CharSequence spanned;
            // FROM_HTML_MODE_LEGACY keeps API 24+ output the same as the older single-argument
            // call.
            if (Build.VERSION.SDK_INT >= 24) {
                // for 24 api and more
                spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            }
            else{
                // or for older api
                spanned = Html.fromHtml(html);
            }

            // trim trailing whitespace
            CharSequence trimmed = trimTrailingWhitespace(spanned);

            return trimmed;
        }
    }

    /**
     * Example: "Hi \n\n" (length 5) stops at i = 1 and returns "Hi". All-whitespace or empty input
     * ends with i = -1 and returns an empty sequence.
     */
    private static CharSequence trimTrailingWhitespace(CharSequence source) {

        if(source == null)
            return "";

        int i = source.length();

        // loop back to the last non-whitespace character
        while(--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        // subSequence keeps the spans on Spanned input, so the formatting survives the trim.
        return source.subSequence(0, i+1);
    }
}
