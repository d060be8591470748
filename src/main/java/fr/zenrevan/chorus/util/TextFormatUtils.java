/*
 * String helpers for display and search: they swap or strip a fixed set of HTML tags, remove
 * accents for matching, and trim whitespace from a CharSequence.
 */
package fr.zenrevan.chorus.util;

import java.text.Normalizer;

import org.apache.commons.lang3.StringUtils;

public class TextFormatUtils {

    public static String format(String raw){
        String out = null;
        // Blank input (null, empty or only whitespace) returns null, not the original string.
        if (StringUtils.isNotBlank(raw)) {
            out = StringUtils.replace(raw, "<h2>", "<b>");
            out = StringUtils.replace(out, "</h2>", "</b>");
        }
        return out;
    }

    public static String normalizeForSearch(String str){
        if(str==null){
            return "";
        }
        // NFD splits accented letters into a base letter plus a combining mark, which the regex
        // then drops: "Église" becomes "eglise".
        String nrml = Normalizer.normalize(str.toLowerCase(), Normalizer.Form.NFD);
        return nrml.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    // FIXME : use regex instead with StringUtils.replacePattern ?
    public static String removeTags(String raw){
        String out = null;
        if (StringUtils.isNotBlank(raw)) {
            // Only these exact tag spellings are handled; a <p> with any other attributes, or an
            // <h2> with attributes, is left untouched.
            out = StringUtils.replace(raw, "<br/>", "\n");
            out = StringUtils.replace(out, "<br />", "\n");
            out = StringUtils.replace(out, "<p>", "");
            out = StringUtils.replace(out, "<p class=\" text-JUSTIFY\">", "");
            out = StringUtils.replace(out, "</p>", "");
            out = StringUtils.replace(out, "<h2>", "");
            out = StringUtils.replace(out, "</h2>", "");
            out = StringUtils.replace(out, "<b>", "");
            out = StringUtils.replace(out, "</b>", "");
            out = StringUtils.replace(out, "<i>", "");
            out = StringUtils.replace(out, "</i>", "");
        }
        return out;
    }

    // Trims leading and trailing whitespace, line breaks included
    public static CharSequence trimAdditionalLineBreaks(CharSequence sequence) {
        int start = 0;
        int currentPosition = 0;
        int lastNonWhitespacePos = sequence.length();

        // Advances past leading whitespace; for "\n hi \n" (length 6) it stops at 2, then the next
        // loop moves the end back from 6 to 4, returning "hi".
        while (currentPosition < lastNonWhitespacePos
                && Character.isWhitespace(sequence.charAt(currentPosition))) {
            ++currentPosition;
        }

        // The currentPosition bound stops this loop at once for an all-whitespace input, which
        // yields an empty sequence.
        while (currentPosition < lastNonWhitespacePos
                && Character.isWhitespace(sequence.charAt(lastNonWhitespacePos - 1))) {
            --lastNonWhitespacePos;
        }
        return sequence.subSequence(currentPosition, lastNonWhitespacePos);
    }
}
