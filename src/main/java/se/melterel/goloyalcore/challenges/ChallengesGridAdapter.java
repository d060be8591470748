/*
 * Feeds a grid with one cell per challenge, showing its step progress as current/total, a badge
 * with the number of reward groups, a colour card and an image. The list is held by reference and
 * swapped by setData. getView reuses cells handed back by the grid, so the badge and image
 * branches reset what a previous challenge may have left in a cell.
 */
package se.melterel.goloyalcore.challenges;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.utils.CircleTextView;
import se.melterel.goloyalcore.utils.GlideImageLoader;

public class ChallengesGridAdapter extends BaseAdapter {

    private Context mContext;
    private List<Challenge> mChallenges;

    public ChallengesGridAdapter(Context context, List<Challenge> challenges) {
        mContext = context;
        mChallenges = challenges;
    }

    /**
     * Only replaces the reference; the grid is not told to redraw, so the caller has to call
     * notifyDataSetChanged afterwards.
     */
    public void setData(List<Challenge> challenges) {
        mChallenges = challenges;
    }

    @Override
    public int getCount() {
        return mChallenges.size();
    }

    @Override
    public Object getItem(int position) {
        return mChallenges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        int currentStep;
        int stepCount;

        // A null v means the grid has no cell to recycle, so a new one is inflated; otherwise the
        // old cell is refilled below.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.grid_item_challenge, parent, false);
        }

        if (mChallenges != null) {

            currentStep = mChallenges.get(position).getCurrentStep();
            stepCount = mChallenges.get(position).getStepCount();
            List<List<Voucher>> groupedRewards = mChallenges.get(position).getChainRewards();

            // Update the step text to show for example "2/5"
            TextView stepText = (TextView) v.findViewById(R.id.step_text);
            stepText.setText(currentStep + "/" + stepCount);

            // Show the number of reward groups on the badge, or hide it when there are none.
            CircleTextView badge = (CircleTextView) v.findViewById(R.id.button_badge);
            if (groupedRewards != null && groupedRewards.size() > 0) {
                badge.setText(String.valueOf(groupedRewards.size()));
                // Unlike the detail screen, the badge colour here comes from a colour resource.
                badge.setSolidColor(ContextCompat.getColor(mContext, R.color.badge_red));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }

            CardView colorLayout = (CardView) v.findViewById(R.id.image_view_layout);
            // Color.parseColor throws IllegalArgumentException for text it cannot parse.
            if (mChallenges.get(position).getColor() != null) {
                colorLayout.setCardBackgroundColor(Color.parseColor(mChallenges.get(position).getColor()));
            }

            ImageView image = (ImageView) v.findViewById(R.id.image);
            String imageUrl = mChallenges.get(position).getImage();
            if (imageUrl != null) {
                GlideImageLoader.load(mContext, imageUrl, image);
                image.setBackground(null);
            } else {
                // Clearing the drawable keeps a recycled cell from showing the previous
                // challenge's image.
                image.setImageDrawable(null);
            }
        }
        return v;
    }
}
