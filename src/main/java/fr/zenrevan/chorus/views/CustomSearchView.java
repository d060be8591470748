/*
 * A search bar that moves between three states (closed, open and empty, open with text) and shows
 * or hides its field, icon and keyboard to match. Every change goes through setState, which
 * records the old state and calls invalidateCurrentState; that notifies the listener, runs the
 * open, clear or close action, and sets the right-hand button's icon and click handler. A text
 * watcher switches between OPEN and NOT_EMPTY as the field empties or fills, and setQuery also
 * checks through updateState.
 */
package fr.zenrevan.chorus.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import fr.zenrevan.chorus.R;

public class CustomSearchView extends LinearLayout implements View.OnFocusChangeListener {
	private String query;
	private String queryHint;


	private SearchState mState = SearchState.CLOSED;
	private EditText mSearchField;
	private ImageView mOpenButton;
	private ImageView mSearchIcon;

	private OnSearchBarStateChange mListener = null;



	public CustomSearchView(Context context) {
		this(context, null);
	}

	public CustomSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		View v = inflate(context, R.layout.custom_search_view, this);
		mSearchField = (EditText) v.findViewById(R.id.search_edit_text);
		mOpenButton = (ImageView)v.findViewById(R.id.open);
		mSearchIcon = (ImageView)v.findViewById(R.id.search_icon);
		mSearchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only OPEN and NOT_EMPTY switch here. Text changed while CLOSED, such as by
				// closeAction's clear, leaves the state alone.
				if(s.length() == 0) {
					if(mState == SearchState.NOT_EMPTY) {
						setState(SearchState.OPEN);
					}
				}

				else if(mState == SearchState.OPEN) {
					setState(SearchState.NOT_EMPTY);
				}
			}
		});

		// Starting from OPEN makes the switch to CLOSED run closeAction, which hides the field and
		// icon and sets the search button. No listener exists yet, so nobody is told.
		mState = SearchState.OPEN;
		setState(SearchState.CLOSED);

	}

	private void setState(SearchState state) {
		SearchState oldState = mState;
		// mState is assigned before the actions run, so text watchers fired by those actions see
		// the new state.
		mState = state;
		invalidateCurrentState(oldState);

	}

	/**
	 * The first check returns at once; the later checks run in turn and each may move the state
	 * again. Example: setQuery on a closed bar leaves it closed, because the hidden field is GONE
	 * and no check fires.
	 */
	private void updateState() {
		if(mState == SearchState.OPEN && mSearchField.getText().length() > 0) {
			setState(SearchState.NOT_EMPTY);
			return;
		}

		if(mState == SearchState.NOT_EMPTY && mSearchField.getText().length() == 0) {
			setState(SearchState.OPEN);
		}

		if(mState != SearchState.CLOSED && mSearchField.getVisibility() == GONE) {
			setState(SearchState.CLOSED);
		}

		if(mState == SearchState.CLOSED && mSearchField.getVisibility() == VISIBLE) {
			setState(SearchState.OPEN);
		}
	}

	private void invalidateCurrentState(SearchState oldState) {
		// A null old state is treated as unchanged and skips the listener. Otherwise the listener
		// is told even when old and new are equal, such as CLOSED to CLOSED.
		if(oldState == null)
			oldState = mState;
		else if(mListener != null)
			mListener.onChangeState(mState, oldState);

		switch(mState) {
		case OPEN:
			// From CLOSED, this shows the field. From NOT_EMPTY, it empties the field, which is
			// how clearClick clears the text.
			if(oldState == SearchState.CLOSED) {
				openAction();
			}
			else if(oldState == SearchState.NOT_EMPTY) {
				clearAction();
			}
			break;

		case NOT_EMPTY:
			break;

		case CLOSED:
			// Closing twice does nothing the second time.
			if(oldState != SearchState.CLOSED)
				closeAction();
		}

		invalidateClearButton();
	}

	/**
	 * Closed shows the search icon and opens. Open shows the clear icon but closes. Not-empty
	 * shows the clear icon and empties the field.
	 */
	private void invalidateClearButton() {
		if(mState == SearchState.NOT_EMPTY) {
			mOpenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear));
			mOpenButton.setOnClickListener(clearClick);
		}
		else if(mState == SearchState.CLOSED){
			mOpenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_search));
			mOpenButton.setOnClickListener(openClick);
		}
		else {
			mOpenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear));
			mOpenButton.setOnClickListener(closeClick);
		}
	}

	private void openAction() {
		mSearchField.setVisibility(VISIBLE);
		mSearchIcon.setVisibility(VISIBLE);
		mSearchField.requestFocus();
		// Calling onFocusChange directly asks for the soft keyboard for the field.
		onFocusChange(mSearchField, true);
	}

	private void clearAction() {
	    query = "";
        mSearchField.setText(query);
	}

	private void closeAction() {
		// Clears before hiding. The watcher then sees the state already CLOSED and makes no
		// further change.
		clearAction();
		mSearchField.setVisibility(GONE);
		mSearchIcon.setVisibility(GONE);
		mSearchField.clearFocus();
		onFocusChange(mSearchField, false);
	}

	public void setQueryHint(String hint) {
		queryHint = hint;
		mSearchField.setHint(queryHint);
	}

	public void setQuery(String q) {
		query = q;
		// Setting the text fires the watchers first, then updateState compares the state with the
		// field's visibility as well.
		mSearchField.setText(query);
		updateState();
	}

	public void openSearch() {
		setState(SearchState.OPEN);
	}

	public void closeSearch() {
		setState(SearchState.CLOSED);
	}

	public void setOnQueryTextListener(final SearchView.OnQueryTextListener listener) {
		// Each call adds one more watcher, so every listener passed in gets each change. Only
		// onQueryTextChange is called, on every edit, including clears made by the bar itself.
		mSearchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				listener.onQueryTextChange(s.toString());				
			}
		});
	}

	public enum SearchState {
		OPEN,
		NOT_EMPTY,
		CLOSED
	}

	public void setOnStateChangeListener(OnSearchBarStateChange listener) {
		mListener = listener;
	}

	View.OnClickListener openClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setState(SearchState.OPEN);
		}
	};

	View.OnClickListener clearClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setState(SearchState.OPEN);
		}
	};

	View.OnClickListener closeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setState(SearchState.CLOSED);
		}
	};

	public interface OnSearchBarStateChange {
		public void onChangeState(SearchState newState, SearchState oldState);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	// Only the search field is handled. Losing focus hides the keyboard, gaining it asks for the
	// keyboard with SHOW_IMPLICIT, and a missing input service returns quietly.
	if(v.getId() == R.id.search_edit_text) {
	        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	        if(imm == null){
	            return;
	        }
	        	
	        if( ! hasFocus) {
	            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        }else{
	            imm.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
	        }        	
	    }
	}
}
