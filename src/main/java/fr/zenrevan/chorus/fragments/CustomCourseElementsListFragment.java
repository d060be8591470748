/*
 * Base class for the custom course list fragments: it loads their elements away from the UI thread
 * and handles deletion by multiple selection. Subclasses supply the list view, progress bar,
 * adapter, backing list and element type through the abstract hooks. Once the view exists,
 * initData runs on a new thread and initGui is then posted to the UI thread, so the adapter only
 * exists after that point. Stopping selection removes the checked rows from the backing list and
 * drops their ids from the stored custom course. If storage changed, the preferences are committed
 * to the server, and each outcome is reported with a toast.
 */
package fr.zenrevan.chorus.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.BaseFragmentActivity;
import fr.zenrevan.chorus.data.ExtendedRequestListener;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.interfaces.IMultipleChoicesListView;
import fr.zenrevan.chorus.interfaces.Identifiable;
import fr.zenrevan.chorus.model.CustomCourseElement;
import fr.zenrevan.chorus.util.Actions;

import java.util.ArrayList;
import java.util.List;

abstract class CustomCourseElementsListFragment<T extends Identifiable> extends Fragment implements IMultipleChoicesListView
{
    /**
     * True between selection start and stop. Subclasses read it to suppress item navigation and to
     * show row checkboxes.
     */
    protected boolean mMultipleItemSelectionStart;


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The stored course is read on a separate thread so the UI thread does not wait on it.
        Thread runInitData = new Thread()
        {
            @Override
            public void run()
            {
                final boolean obsoleteElements = initData();

                // If the fragment was detached while loading, the UI work is skipped entirely.
                if (isAdded())
                {
                    // Posting to the list view moves initGui, the progress bar update and the
                    // toast back onto the UI thread.
                    getListView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CustomCourseElementsListFragment.this.initGui();

                            getProgressBar().setVisibility(View.GONE);

                            if (obsoleteElements)
                            {
                                Toast.makeText(App.getAppContext(), R.string.obsolete_custom_course_element, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        };
        runInitData.start();
    }


    protected abstract AbsListView getListView();


    protected abstract ProgressBar getProgressBar();


    protected abstract BaseAdapter getBaseAdapter();


    protected abstract List<T> getElementList();


    protected abstract CustomCourseElement.ElementType getElementType();


    /**
     * Runs on the worker thread. It must fill getElementList and return true when obsolete
     * elements were found, which triggers the toast.
     */
    protected abstract boolean initData();


    /**
     * Runs on the UI thread after initData, and must create the adapter that getBaseAdapter
     * returns.
     */
    protected abstract void initGui();


    @Override
    public void onMultipleItemSelectionStart()
    {
        mMultipleItemSelectionStart = true;

        // Multiple choice mode makes each tap toggle a checked position, which
        // onMultipleItemSelectionStop reads later.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        getBaseAdapter().notifyDataSetChanged();
    }


    @Override
    public void onMultipleItemSelectionStop()
    {
        mMultipleItemSelectionStart = false;

        // The checked positions are read and deleted before clearChoices, which would discard
        // them.
        deleteCheckedXXXList(getListView().getCheckedItemPositions());

        getListView().clearChoices();
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // Redraws the rows after both the removals and the leave of selection mode.
        getBaseAdapter().notifyDataSetChanged();
    }


    private void deleteCheckedXXXList(final SparseBooleanArray checkedItemPositions)
    {
        // A null or empty array means nothing was checked, so no storage or server work is done.
        if (checkedItemPositions != null && checkedItemPositions.size() > 0)
        {
            final ArrayList<Integer> oldIdList = new ArrayList<Integer>();
            int nbItems = 0;

            // Walk backwards so that removing an element does not shift the positions still to remove
            for (int i = checkedItemPositions.size() - 1; i >= 0; i--)
            {
                // The array can hold false entries for rows that were checked and then unchecked
                // again, and these are skipped.
                if (checkedItemPositions.valueAt(i))
                {
                    int position = checkedItemPositions.keyAt(i);
                    // The keys are ascending, so with rows 1 and 3 checked, row 3 is removed and
                    // then row 1. Going forward instead, removing 1 would shift the old row 3 to
                    // position 2.
                    int oldId = getElementList().remove(position).getId();
                    oldIdList.add(oldId);
                    nbItems++;
                }
            }

            if (nbItems > 0)
            {
                // For example, one deleted row gives the singular message, and two or more give
                // the plural one.
                final int successMessageId = (nbItems == 1) ? R.string.custom_course_single_elements_deleted : R.string.custom_course_multiple_elements_deleted;
                boolean isCustomCourseUpdated = false;

                // The element type picks which stored list to edit. Any other type leaves
                // isCustomCourseUpdated false, so only the local success toast is shown.
                if (getElementType() == CustomCourseElement.ElementType.CATALOG)
                {
                    isCustomCourseUpdated = SharedPreferencesStorage.removeCatalogsFromCustomCourse(oldIdList);
                }
                else if (getElementType() == CustomCourseElement.ElementType.GOOD_DEAL)
                {
                    isCustomCourseUpdated = SharedPreferencesStorage.removeGoodDealsFromCustomCourse(oldIdList);
                }
                else if (getElementType() == CustomCourseElement.ElementType.SHOP)
                {
                    isCustomCourseUpdated = SharedPreferencesStorage.removeShopsFromCustomCourse(oldIdList);
                }

                if (isCustomCourseUpdated)
                {
                    // The host activity must be a BaseFragmentActivity, or this cast throws. The
                    // server is contacted only when storage reports a change.
                    Actions.getInstance().commitPreferencesToServer((BaseFragmentActivity) getActivity(), new ExtendedRequestListener()
                    {
                        @Override
                        public void onRequestNonetwork()
                        {
                            Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                        }


                        @Override
                        public void onRequestFailure(SpiceException exception)
                        {
                            Toast.makeText(getActivity(), R.string.insertion_failed, Toast.LENGTH_SHORT).show();
                        }


                        @Override
                        public void onRequestSuccess(Boolean result)
                        {
                            Toast.makeText(getActivity(), successMessageId, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else
                {
                    // Storage reported no change, so success is shown without a server call.
                    Toast.makeText(getActivity(), successMessageId, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
