/*
 * Base for the library's fragments: each subclass supplies its FragmentProperties, and the shared
 * helpers pass progress dialogs, fragment replacement, back-button visibility and titles on to the
 * activity that hosts the fragment. Each helper checks the host's type or presence first, so a
 * call on a host of another type, or on a detached fragment, does nothing instead of failing. The
 * core instance is taken when the fragment is constructed, while the error handler is created in
 * onAttach.
 */
package se.melterel.goloyalcore;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import se.melterel.goloyalcore.activities.FeedbackActivity;
import se.melterel.goloyalcore.goplay.GoPlayActivity;
import se.melterel.goloyalcore.goplay.GoPlayBaseActivity;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.FragmentProperties;

/**
 * Base of the library's fragments. Hands progress, navigation and title calls to the hosting
 * BaseActivity (GoPlayActivity or a BaseMainActivity).
 */
public abstract class BaseFragment extends Fragment {

    protected GoLoyalCore mGoLoyalCore = GoLoyalCore.getInstance();
    protected ErrorHandler mErrorHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built from the host activity at attach time, so code that runs before the first attach
        // sees null here.
        mErrorHandler = new ErrorHandler(getActivity());
    }

    /**
     * Subclasses return the flags that decide which parts of the host screen are shown while this
     * fragment is on display.
     */
    public abstract FragmentProperties getFragmentProperties();

    public void displayProgressDialog(boolean display) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).displayProgressDialog(display);
        }
    }

    public void displayProgressDialog(boolean display, String title, String msg) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).displayProgressDialog(display, title, msg);
        }
    }

    /**
     * Shows the fragment in place of this one, with back returning here.
     */
    public void replaceFragment(Fragment fragment) {
        // The back-stack flag differs by host: false for GoPlayActivity and true for
        // BaseMainActivity; any other host ignores the call.
        if (getActivity() instanceof GoPlayActivity) {
            ((GoPlayActivity) getActivity()).setFragment(fragment, false);
        } else if (getActivity() instanceof BaseMainActivity) {
            ((BaseMainActivity) getActivity()).setFragment(fragment, true);
        }
    }

    public void showBackButton(boolean show) {
        if (getActivity() instanceof GoPlayBaseActivity) {
            ((GoPlayBaseActivity) getActivity()).showBackButton(show);
        }
    }

    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Opens the feedback screen; a null msg shows the default error text.
     */
    public void launchFeedbackActivity(boolean success, String msg) {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra(FeedbackActivity.ARG_SUCCESS, success);
        // A null msg is swapped for the default error string, so the extra is always present when
        // FeedbackActivity starts.
        intent.putExtra(FeedbackActivity.ARG_MSG, msg != null ? msg : getString(R.string.error_default));
        startActivity(intent);
    }
}
