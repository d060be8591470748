/*
 * Shows one legal text, chosen by an integer type, as HTML in a WebView. The type is passed to
 * create, which stores it both in a field and in the arguments bundle. onViewCreated reads it back
 * from the arguments, and updateUI then loads the matching CGULight from DataHandler. updateUI
 * wraps the text in an asset template, loads the page, and sends an analytics page tag for some
 * types.
 */
package fr.zenrevan.chorus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.model.light.CGULight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

/**
 * Displays wanted CGU
 */
public class CGUFragment extends AbstractFragmentWithDefaultTopBarre
{
    /**
     * Stays 0 when no type is given, and 0 matches none of the analytics branches in updateUI.
     */
    private int cguType = 0;

    // views
    private WebView mContent;

    public static CGUFragment create(int type)
    {
        CGUFragment fragment = new CGUFragment();
        // The arguments copy is the one that survives when the system recreates the fragment
        // through the no-argument constructor, because onViewCreated reads it back.
        fragment.cguType = type;
        Bundle args = new Bundle();
        args.putInt("cguType", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_cgu, container, false);

        mContent = (WebView) layout.findViewById(R.id.cgu_container);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
            cguType = args.getInt("cguType", cguType);
        updateUI();
    }

    public void updateUI()
    {
        mContent.getSettings().setDefaultTextEncodingName("utf-8");
        CGULight cgu = DataHandler.getInstance().loadCGUByType(cguType);
        String content = "";
        if (cgu != null && cgu.getHTML() != null)
        {
            content = cgu.getHTML();
            // The raw HTML goes into template_cgu.html with an empty title.
            content = Config.buildTitleContentHTMLString(getContext().getAssets(), "template_cgu.html", "", content);
        }
        else
        {
            // When no text is stored, the same template is filled with "..." so the page still
            // renders.
            content = Config.buildTitleContentHTMLString(getContext().getAssets(), "template_cgu.html", "", "...");
        }
        mContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

        // Only types 1, 2, 7 and 10 are tagged, and 2, 7 and 10 share the same page tag; any other
        // type sends no tag.
        if (cguType == 1)
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Mentions_legales_confidentialite, null);
        else if (cguType == 2)
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Mentions_legales, null);
        else if (cguType == 7)
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Mentions_legales, null);
        else if (cguType == 10)
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Mentions_legales, null);
    }
}
