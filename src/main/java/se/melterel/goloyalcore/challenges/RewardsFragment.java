/*
 * Lists every reward of one challenge, with the vouchers of each step kept together. onCreateView
 * flattens the challenge's groups into one list of vouchers, headers and dividers, which
 * RewardsAdapter renders by object kind, and tapping a voucher row opens its VoucherDetailFragment
 * in place of this one. Like the detail screen, it must be built through newInstance so onCreate
 * can read the challenge from the arguments.
 */
package se.melterel.goloyalcore.challenges;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.pointsshop.VoucherDetailFragment;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class RewardsFragment extends BaseFragment {

    private static final String TAG = RewardsFragment.class.getSimpleName();
    private static final String ARG_CHALLENGE = "ARG_CHALLENGE";
    private Challenge mChallenge;

    /**
     * Static and shared by all instances; setFragmentProperties swaps it for every one of them.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);
    /**
     * Kept as a field so the click listener can look up the tapped row; the adapter holds this
     * same list, so positions match one to one.
     */
    private List<Object> mRewards = new ArrayList<>();


    public static RewardsFragment newInstance(Challenge challenge) {
        RewardsFragment fragment = new RewardsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHALLENGE, challenge);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mChallenge = (Challenge) getArguments().getSerializable(ARG_CHALLENGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rewards, container, false);
        // Requires a challenge with non-null chain rewards; both are used without checks.
        List<List<Voucher>> groupedRewards = mChallenge.getChainRewards();

        ListView rewardsList = (ListView) view.findViewById(R.id.rewards_list_view);

        // Group the rewards so that when several rewards are awarded with one step,
        // they are shown in a group.
        mRewards.clear();
        // The list was cleared first because onCreateView can run again for the same fragment and
        // the field would otherwise keep the earlier rows. For groups [A] and [B, C] the loop
        // yields A, Divider, Header, B, C: only a group with more than one voucher gets a header.
        for (int i = 0; i < groupedRewards.size(); i++) {
            if (groupedRewards.get(i).size() > 1) {
                mRewards.add(new Header(getString(R.string.challenges_reward_group_header)));
            }
            for (Voucher voucher : groupedRewards.get(i)) {
                mRewards.add(voucher);
            }
            // Skip adding a divider to the last item.
            if (i < groupedRewards.size() - 1) {
                // An empty group adds no header or vouchers but still gets a divider when it is
                // not last, so two dividers can end up next to each other.
                mRewards.add(new Divider());
            }
        }

        RewardsAdapter rewardsAdapter = new RewardsAdapter(getContext());
        rewardsAdapter.addItem(mRewards);
        rewardsList.setAdapter(rewardsAdapter);

        // Add click listener to each item that is not a header, but that contains
        // a voucher.
        rewardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Mirrors the adapter's isEnabled rule, so headers and dividers do nothing when
                // tapped.
                if (mRewards.get(position) instanceof Voucher) {
                    Voucher voucher = (Voucher) mRewards.get(position);
                    replaceFragment(VoucherDetailFragment.newInstance(voucher, true));
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the title is restored whenever this screen is shown again.
        getActivity().setTitle(getString(R.string.title_activity_challenge));
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    public static void setFragmentProperties(FragmentProperties mFragProps) {
        RewardsFragment.mFragProps = mFragProps;
    }
}
