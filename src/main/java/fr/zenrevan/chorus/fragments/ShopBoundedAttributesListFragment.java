/*
 * Abstract base for fragments that list attributes of one ShopDetailed. newInstance builds a
 * subclass by reflection and stores the shop in its arguments. onAttach reads the shop back and
 * rejects a fragment that has none. onCreateView inflates a linear layout plus an empty-text view,
 * and onViewCreated then calls the subclass's initDataAsync to fill it.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.model.detailed.ShopDetailed;

import org.apache.commons.lang3.StringUtils;

/**
 * @see R.layout#fragment_shop_bounded_attributes_list
 */
public abstract class ShopBoundedAttributesListFragment extends ObservableFragment {

    /**
     * Left for subclasses to fill with rows; mEmptyTextView holds the text from getEmptyText.
     */
    protected LinearLayout mLinearLayout;
    protected TextView mEmptyTextView;
    protected ShopDetailed mShopDetailled;

    /**
     * The subclass needs an accessible no-argument constructor. If reflection fails, the exception
     * is printed and null is returned, so callers must handle a null fragment.
     */
    protected static <T extends ShopBoundedAttributesListFragment> T newInstance(final Class<T> fragmentClass, final ShopDetailed shopDetailed) {
        T fragment = null;
        try {
            fragment = fragmentClass.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (fragment != null) {
            Bundle args = new Bundle();
            args.putParcelable("shop_detailed_key", shopDetailed);
            fragment.setArguments(args);
        }
        return fragment;
    }


    public ShopBoundedAttributesListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A missing or null shop throws, and the message names the host context's class and this
        // fragment's class.
        if (getArguments() != null && getArguments().getParcelable("shop_detailed_key") != null) {
            mShopDetailled = getArguments().getParcelable("shop_detailed_key");
        } else {
            throw new IllegalArgumentException(context.getClass().getSimpleName() + " must pass a Shop in argument of " + getClass().getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_bounded_attributes_list, container, false);

        mLinearLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout);
        mEmptyTextView = (TextView) rootView.findViewById(android.R.id.empty);
        // The subclass text is used only when non-blank; otherwise the layout's default text
        // stays.
        if(StringUtils.isNotBlank(getEmptyText())) {
            mEmptyTextView.setText(getEmptyText());
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Called once the views exist, so subclasses can populate mLinearLayout.
        initDataAsync();
    }

    public abstract void initDataAsync();

    public abstract String getEmptyText();

    @Override
    public void onDestroyView() {
        // Calls setFragmentViewInitialized(false) before the view is torn down.
        setFragmentViewInitialized(false);
        super.onDestroyView();
    }
}
