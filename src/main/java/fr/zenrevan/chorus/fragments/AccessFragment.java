/*
 * Shows a center's access information: an address block, the HTML "find us" text with clickable
 * links, and call and navigate actions. The center is read from SharedPreferencesStorage when the
 * fragment attaches. onViewCreated binds the views, wires one click listener to all four call and
 * navigate controls, then initGui fills the text and picks which controls to show from the fields
 * that are filled in. onClick hands the phone number or coordinates to Actions, which starts the
 * dialer or navigation.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import org.apache.commons.lang3.StringUtils;

public class AccessFragment extends AbstractFragment implements View.OnClickListener {

    private Center mCenter;

    // Data layout

    private TextView mTextViewAccess;
    private TextView mTextViewAddress;
    private View mLayoutAddress;
    private View mLayoutCallAndNavigate;
    private ImageButton mImageButtonCall;
    private ImageButton mImageButtonNavigate;
    private TextView mTextViewCall;
    private TextView mTextViewNavigate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mCenter is read once here and used by initGui and onClick. Later changes to storage are
        // not picked up while the fragment stays attached.
        mCenter = SharedPreferencesStorage.getCenter();
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Horaires_acces_plan_acces, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_access, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextViewAccess = (TextView) findViewById(R.id.text_view_opening_hours);
        mTextViewAddress = (TextView) findViewById(R.id.text_view_address);
        mLayoutAddress = findViewById(R.id.layout_address);
        mLayoutCallAndNavigate = findViewById(R.id.layout_call_and_map);
        mImageButtonCall = (ImageButton) findViewById(R.id.image_button_call);
        mImageButtonNavigate = (ImageButton) findViewById(R.id.image_button_map);
        mTextViewCall = (TextView) findViewById(R.id.text_view_call);
        mTextViewNavigate = (TextView) findViewById(R.id.view_map);
        mImageButtonCall.setOnClickListener(this);
        mTextViewCall.setOnClickListener(this);
        mImageButtonNavigate.setOnClickListener(this);
        mTextViewNavigate.setOnClickListener(this);
        // Bottom bar color
        findViewById(R.id.layout_bottom_bar).setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
        initGui();
    }

    @Override
    public void onClick(View v) {
        // The button and its label share one action, so a tap on either dials, and a tap on either
        // navigation control opens the map.
        if (v == mImageButtonCall || v == mTextViewCall) {
            Actions.getInstance().startDialIntent(getActivity(), mCenter.getPhoneNumber());
        } else {
            if (v == mImageButtonNavigate || v == mTextViewNavigate) {
                Actions.getInstance().startNavigationIntent(getActivity(), mCenter.getLatitude(), mCenter.getLongitude());
            }
        }
    }

    /**
     * Init views and check data available
     */
    private void initGui() {
        // A blank address counts as absent. For example, address "1 rue X", cp "75001" and city
        // "Paris" give "1 rue X\n75001 Paris". With only the city it is "Paris", and with none of
        // the three the whole address layout is hidden.
        String address = StringUtils.isNotBlank(mCenter.getAddress()) ? mCenter.getAddress() : null;
        String cityInfos = null;
        if (StringUtils.isNotBlank(mCenter.getCp()) && StringUtils.isNotBlank(mCenter.getCity())) {
            cityInfos = mCenter.getCp() + " " + mCenter.getCity();
        } else if (StringUtils.isNotBlank(mCenter.getCp())) {
            cityInfos = mCenter.getCp();
        } else if (StringUtils.isNotBlank(mCenter.getCity())) {
            cityInfos = mCenter.getCity();
        }
        if (address != null && cityInfos != null) {
            mTextViewAddress.setText(address + "\n" + cityInfos);
        } else if (address != null) {
            mTextViewAddress.setText(address);
        } else if (cityInfos != null) {
            mTextViewAddress.setText(cityInfos);
        } else {
            // Hide address layout
            mLayoutAddress.setVisibility(View.GONE);
        }

        // Only null is tested here, so an empty "find us" string still sets an empty text.
        // Html.fromHtml turns its links into spans, and LinkMovementMethod makes them tappable.
        if (mCenter.getFindus() != null) {
            mTextViewAccess.setText(Html.fromHtml(mCenter.getFindus()));
            mTextViewAccess.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Latitude, longitude and phone all present show the whole call-and-map layout.
        // Coordinates alone show only the navigate label, and a phone alone only the call label.
        // With neither, no visibility is changed and the layout defaults apply.
        if (StringUtils.isNotBlank(mCenter.getLatitude()) && StringUtils.isNotBlank(mCenter.getLongitude())
                && StringUtils.isNotBlank(mCenter.getPhoneNumber())) {
            mLayoutCallAndNavigate.setVisibility(View.VISIBLE);
        } else if (StringUtils.isNotBlank(mCenter.getLatitude()) && StringUtils.isNotBlank(mCenter.getLongitude())) {
            mTextViewNavigate.setVisibility(View.VISIBLE);
        } else if (StringUtils.isNotBlank(mCenter.getPhoneNumber())) {
            mTextViewCall.setVisibility(View.VISIBLE);
        }
    }
}
