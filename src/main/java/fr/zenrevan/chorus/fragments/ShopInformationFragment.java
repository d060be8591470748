/*
 * Shows fixed information about one shop in three optional sections: access, opening hours and
 * brand text. newInstance stores the shop in the arguments under "shop_detailed_key", onAttach
 * reads it back into mShopDetailed, onCreateView binds the text views, and onViewCreated fills
 * them and marks the view initialized, which onDestroyView clears again. Each section's details
 * are rendered from HTML with clickable links, and the title and details of a section are shown or
 * hidden together.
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
import fr.zenrevan.chorus.model.detailed.ShopDetailed;

import org.apache.commons.lang3.StringUtils;

public class ShopInformationFragment extends ObservableFragment {

    private TextView mTextViewAccessTitle;
    private TextView mTextViewAccessDetails;
    private TextView mTextViewOpeningHoursTitle;
    private TextView mTextViewOpeningHoursDetails;
    private TextView mTextViewBrandTitle;
    private TextView mTextViewBrandDetails;
    /**
     * Set in onAttach from the arguments; onViewCreated relies on it being non-null.
     */
    protected ShopDetailed mShopDetailed;

    public static ShopInformationFragment newInstance(ShopDetailed shop) {
        if (shop == null) {
            throw new NullPointerException();
        }
        ShopInformationFragment result = new ShopInformationFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("shop_detailed_key", shop);
        result.setArguments(arguments);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A missing bundle or shop fails fast, and the message names the host context's class.
        if (getArguments() == null || getArguments().getParcelable("shop_detailed_key") == null) {
            throw new IllegalArgumentException(context.getClass().getSimpleName() + " must pass a Shop in argument of ShopInformationFragment");
        }
        // onAttach runs before onCreateView, so the shop is available when the views are filled.
        mShopDetailed = getArguments().getParcelable("shop_detailed_key");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_shop_information, container, false);
        mTextViewAccessTitle = (TextView) result.findViewById(R.id.text_view_access_title);
        mTextViewAccessDetails = (TextView) result.findViewById(R.id.text_view_access_details);
        // LinkMovementMethod makes links in the HTML details tappable; the other two detail views
        // get the same treatment.
        mTextViewAccessDetails.setMovementMethod(LinkMovementMethod.getInstance());

        mTextViewOpeningHoursTitle = (TextView) result.findViewById(R.id.text_view_opening_hours_title);
        mTextViewOpeningHoursDetails = (TextView) result.findViewById(R.id.text_view_opening_hours_details);
        mTextViewOpeningHoursDetails.setMovementMethod(LinkMovementMethod.getInstance());

        mTextViewBrandTitle = (TextView) result.findViewById(R.id.text_view_brand_title);
        mTextViewBrandDetails = (TextView) result.findViewById(R.id.text_view_brand_details);
        mTextViewBrandDetails.setMovementMethod(LinkMovementMethod.getInstance());

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs both the shop from onAttach and the view fields bound in onCreateView.
        initGui(mShopDetailed);
        setFragmentViewInitialized(true);
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before the views are torn down, so it never claims views that no
        // longer exist.
        setFragmentViewInitialized(false);
        super.onDestroyView();
    }

    private void initGui(ShopDetailed currentShop) {
        // A section appears only when its HTML text is not blank, and its title is hidden along
        // with it.
        if (StringUtils.isNotBlank(currentShop.getAccessLabel())) {
            mTextViewAccessDetails.setText(Html.fromHtml(currentShop.getAccessLabel()));
            mTextViewAccessTitle.setVisibility(View.VISIBLE);
            mTextViewAccessDetails.setVisibility(View.VISIBLE);
        } else {
            mTextViewAccessTitle.setVisibility(View.GONE);
            mTextViewAccessDetails.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(currentShop.getOpeningHoursLabel())) {
            mTextViewOpeningHoursDetails.setText(Html.fromHtml(currentShop.getOpeningHoursLabel()));
            mTextViewOpeningHoursTitle.setVisibility(View.VISIBLE);
            mTextViewOpeningHoursDetails.setVisibility(View.VISIBLE);
        } else {
            mTextViewOpeningHoursTitle.setVisibility(View.GONE);
            mTextViewOpeningHoursDetails.setVisibility(View.GONE);
        }
        // The brand section depends only on the shop text; the shop title is optional.
        if (StringUtils.isNotBlank(currentShop.getText())) {
            mTextViewBrandDetails.setText(Html.fromHtml(currentShop.getText()));
            // With a blank shop title, the title view is still made visible and keeps the text it
            // already had from the layout.
            if (StringUtils.isNotBlank(currentShop.getTitle())) {
                mTextViewBrandTitle.setText(currentShop.getTitle());
            }
            mTextViewBrandDetails.setVisibility(View.VISIBLE);
            mTextViewBrandTitle.setVisibility(View.VISIBLE);
        } else {
            mTextViewBrandDetails.setVisibility(View.GONE);
            mTextViewBrandTitle.setVisibility(View.GONE);
        }
    }
}
