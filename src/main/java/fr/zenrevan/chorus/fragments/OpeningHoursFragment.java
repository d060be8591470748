/*
 * Shows the opening hours and access text of the center stored in shared preferences. onAttach
 * reads the center and tags the analytics page. onViewCreated then binds the three views and fills
 * them through initGui, which uses the center read in onAttach.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import org.apache.commons.lang3.StringUtils;

public class OpeningHoursFragment extends AbstractFragment
{
    private TextView mTextViewExtraOpeningHours;
    private View mLayoutExtraOpeningHours;
    private TextView mTextViewOpeningHours;

    private Center mCenter;


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Read once per attach. initGui calls methods on this center directly, so a center must be
        // stored before this fragment is shown.
        mCenter = SharedPreferencesStorage.getCenter();

        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Horaires_acces_horaires, null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_opening_hours, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mTextViewOpeningHours = (TextView)findViewById(R.id.text_view_opening_hours);
        mTextViewExtraOpeningHours = (TextView)findViewById(R.id.text_view_extra_opening_hours);
        mLayoutExtraOpeningHours = findViewById(R.id.layout_extra_opening_hours);

        initGui();
    }

    private void initGui()
    {
        // A blank label hides the whole extra-hours layout, not just its text view.
        if (StringUtils.isNotBlank(mCenter.getExtraOpeningHoursLabel()))
        {
            mTextViewExtraOpeningHours.setText(mCenter.getExtraOpeningHoursLabel());
        }
        else
        {
            mLayoutExtraOpeningHours.setVisibility(View.GONE);
        }

        // The access text is parsed as HTML, and LinkMovementMethod makes its links tappable. When
        // the text is null, the view keeps the text from its layout.
        if (mCenter.getAccess() != null)
        {
            mTextViewOpeningHours.setText(Html.fromHtml(mCenter.getAccess()));
            mTextViewOpeningHours.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
