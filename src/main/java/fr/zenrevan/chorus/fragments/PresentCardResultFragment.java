/*
 * Shows the outcome of a gift card check. newInstance stores the balance and validity date in the
 * arguments bundle, onAttach reads them back, and onViewCreated fills a localized template and
 * renders it as HTML.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;

import org.apache.commons.lang3.StringUtils;

public class PresentCardResultFragment extends Fragment {

    private static final String CREDIT_KEY = "credit_key";
    private static final String VALIDITY_DATE_KEY = "validity_date_key";

    private String mCredit;
    private String mValidityDate;

    private TextView mTextViewDescription;


    /**
     * Both values must be non-null. Keeping them in the arguments bundle lets the fragment get
     * them back when the system recreates it.
     */
    public static PresentCardResultFragment newInstance(String credit, String validityDate) {
        if(credit == null || validityDate == null){
            throw new NullPointerException();
        }
        PresentCardResultFragment fragment = new PresentCardResultFragment();
        Bundle args = new Bundle();
        args.putString(CREDIT_KEY, credit);
        args.putString(VALIDITY_DATE_KEY, validityDate);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Rejects creation through the plain constructor or with incomplete arguments, so later
        // steps can rely on both fields being set.
        if(getArguments() == null || getArguments().getString(CREDIT_KEY) == null  || getArguments().getString(VALIDITY_DATE_KEY) == null){
            throw new IllegalArgumentException("PresentCardResultFragment must be instantiated with static newInstance method.");
        }

        mCredit = getArguments().getString(CREDIT_KEY);
        mValidityDate = getArguments().getString(VALIDITY_DATE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_present_card_response, container, false);

        mTextViewDescription = (TextView) rootView.findViewById(R.id.text_view_description);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dots in the date become slashes, for example "a.b.c" becomes "a/b/c".
        String validityDate = StringUtils.replace(mValidityDate, ".", "/");
        // Wraps the balance and the configured currency in a font tag so the amount renders in
        // that color.
        String credit = "<font color=\"#c2007b\">" + mCredit + " " + Config.PARAM_Currency + "</font>";

        String description = getString(R.string.present_card_description);
        // Replaces only the first "X" with the credit markup, then only the first "Y" with the
        // date.
        description = StringUtils.replaceOnce(description, "X", credit);
        description = StringUtils.replaceOnce(description, "Y", validityDate);

        // Html.fromHtml turns the font tag into colored text.
        mTextViewDescription.setText(Html.fromHtml(description));
    }
}
