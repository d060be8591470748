/*
 * Hosts a three-tab pager with opening hours, access map and car location pages. It also provides
 * a static helper that formats grouped transport labels into a styled TextView. getFragmentsList
 * and getAdapter build the pages and their labels in the same order, so the tab at position i
 * shows the page at position i. initLabels writes one heading per map entry, optionally preceded
 * by a transport icon chosen by drawIcon, followed by that entry's values.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.PagerTabsFragment;
import fr.zenrevan.chorus.adapters.PagerTabsFragmentAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PracticalInformationTabHostFragment extends PagerTabsFragment
{

    /**
     * Keywords that drawIcon looks for in each heading, ignoring case.
     */
    private static final String BUS = "bus";
    private static final String SUBWAY = "metro";
    private static final String CAR = "voiture";
    private static final String AUTOLIB = "autolib";

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // mActivity comes from the parent class and can be null, so the drawer is asked to close
        // only when it is set.
        if(mActivity != null){
            mActivity.shouldCloseDrawer();
        }
    }

    @Override
    protected int getOffsceenPageLimit()
    {
        // With three pages, this keeps every tab's fragment alive while swiping.
        return 3;
    }

    @Override
    protected int getTabTextSize()
    {
        return 10;
    }

    @Override
    public List<Fragment> getFragmentsList()
    {
        List<Fragment> fragmentsList = new ArrayList<>();
        fragmentsList.add(new OpeningHoursFragment());
        fragmentsList.add(new AccessFragment());
        fragmentsList.add(new CarLocationFragment());
        return fragmentsList;
    }

    @Override
    protected PagerTabsFragmentAdapter getAdapter()
    {
        List<String> labelsList = new ArrayList<>();
        labelsList.add(getString(R.string.opening_hours));
        labelsList.add(getString(R.string.access_map));
        labelsList.add(getString(R.string.my_car));

        // getFragmentsList is called again here, so each adapter gets new fragment instances. The
        // labels list must keep the same order and length as that list.
        return new PagerTabsFragmentAdapter<Fragment>(getChildFragmentManager(), getFragmentsList(), labelsList);
    }

    @Override
    public void updateCurrentDealsList()
    {
    }

    @Override
    public void onPageSelected(final int position)
    {
        super.onPageSelected(position);
    }

    /**
     * Builds all the text in one SpannableStringBuilder and sets it only when the map is
     * non-empty, so an empty map leaves the view's text unchanged. Entries appear in the map's
     * iteration order.
     */
    static void initLabels(Context context, TextView textView, Map<String, List<String>> map, boolean displayIcons)
    {
        final int lightGrayColor = context.getResources().getColor(R.color.dark_gray);
        final int largeSize = context.getResources().getDimensionPixelSize(R.dimen.large_text);
        final int mediumSize = context.getResources().getDimensionPixelSize(R.dimen.medium_text);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        if (!map.isEmpty())
        {
            for (Map.Entry<String, List<String>> entry : map.entrySet())
            {
                if (displayIcons)
                {
                    drawIcon(context, stringBuilder, entry.getKey());
                }
                // The heading is lowercased and then given a capital first letter, so "BUS 21"
                // becomes "Bus 21".
                String label = entry.getKey().toLowerCase(Locale.getDefault()) + "\n";
                label = StringUtils.capitalize(label);
                stringBuilder.append(label);
                // The span range covers the heading and its newline, but not the icon spaces added
                // before it.
                int start = stringBuilder.length() - label.length();
                int end = stringBuilder.length();
                stringBuilder.setSpan(new AbsoluteSizeSpan(largeSize), start, end, Spanned.SPAN_INTERMEDIATE);
                stringBuilder.setSpan(new ForegroundColorSpan(lightGrayColor), start, end, Spanned.SPAN_INTERMEDIATE);

                for (String value : entry.getValue())
                {
                    // Values shorter than two characters, including null and empty ones, are
                    // skipped.
                    if (StringUtils.length(value) >= 2)
                    {
                        // chomp drops one trailing line break, so each value ends with exactly one
                        // newline.
                        label = StringUtils.chomp(value) + "\n";
                        stringBuilder.append(label);
                        start = stringBuilder.length() - label.length();
                        end = stringBuilder.length();
                        stringBuilder.setSpan(new AbsoluteSizeSpan(mediumSize), start, end, Spanned.SPAN_INTERMEDIATE);
                        stringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spanned.SPAN_INTERMEDIATE);
                    }
                }
                // A blank line separates one group from the next.
                stringBuilder.append("\n");
            }
            // Removes only the final newline. Example: {"BUS": ["21", "x"]} builds "Bus\n21\n\n",
            // with "x" skipped for being one character, and this step trims it to "Bus\n21\n".
            if (stringBuilder.length() > 1)
            {
                stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
            }
            textView.setText(stringBuilder);
        }
    }

    /**
     * Picks one icon from the first keyword found in the label, checked in the order bus, metro,
     * then car or autolib. A label with none of them gets no icon and nothing is appended.
     * Example: "Bus et metro" gets the bus icon.
     */
    private static void drawIcon(final Context context, final SpannableStringBuilder spannableStringBuilder, final String label)
    {
        int drawableId = 0;
        if (StringUtils.containsIgnoreCase(label, BUS))
        {
            drawableId = R.drawable.ic_bus;
        }
        else if (StringUtils.containsIgnoreCase(label, SUBWAY))
        {
            drawableId = R.drawable.ic_metro;
        }
        else if (StringUtils.containsIgnoreCase(label, CAR) || StringUtils.containsIgnoreCase(label, AUTOLIB))
        {
            drawableId = R.drawable.ic_voiture;
        }
        if (drawableId != 0)
        {
            // Two spaces are appended and the image span covers only the first one, so the second
            // stays as a gap before the heading.
            spannableStringBuilder.append("  ");
            spannableStringBuilder.setSpan(new ImageSpan(context, drawableId), spannableStringBuilder.length() - 2, spannableStringBuilder.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
