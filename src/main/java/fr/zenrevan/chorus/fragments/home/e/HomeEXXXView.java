/*
 * Builds a horizontal tile from a layout chosen by the subclass and tints its title box with the
 * stored center's main colour. Taps on the title box or the event box become deep links, which
 * MainActivity opens. Construction inflates the layout, caches the views and runs setData() once
 * with no data. Callers later pass a HighLight, a deep-link type and an id through the public
 * setData, which stores them and refreshes the image and listeners. The listener reads the stored
 * fields when tapped, so it acts on the latest values passed in.
 */
package fr.zenrevan.chorus.fragments.home.e;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.chorus.model.HighLight;
import fr.zenrevan.chorus.views.RatioLinearLayout;

public abstract class HomeEXXXView extends RatioLinearLayout {
	
	/**********************************************************************
	 * 
	 * Variables
	 * 
	 **********************************************************************/
	
	// Views
	private View title_box;
	private View event_box;
	private ImageView event_img;

	
	// Datas
	private HighLight mRef;
	private Center.HomeEventType mDeepLinkType;
	private String mDeepLinkId;
	
	
	/**********************************************************************
	 * 
	 * Constructor
	 * 
	 **********************************************************************/

	public HomeEXXXView(Context context) {
		super(context);
		// Skipped when the layout editor renders the view, so the preview neither inflates the
		// layout nor reads SharedPreferencesStorage.
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	public HomeEXXXView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	public HomeEXXXView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	/**********************************************************************
	 * 
	 * Initialization
	 * 
	 **********************************************************************/

	protected void init(Context context) {
		
		// getLayoutId() runs here, inside the superclass constructor, so implementations must not
		// rely on subclass fields. The inflated views are attached as children of this view.
		LayoutInflater.from(context).inflate(getLayoutId(), this);
		Center center = SharedPreferencesStorage.getCenter();

		setOrientation(LinearLayout.HORIZONTAL);
		
		title_box = findViewById(R.id.title_box);
		// The layout must contain title_box and getCenter() must return a center, because neither
		// is null-checked before use.
		title_box.setBackgroundColor(center.getMainColor());
		
		event_box = findViewById(R.id.event_box);
		event_img = (ImageView) findViewById(R.id.event_img);
		
		// This first call runs with every data field null. No image loads, and taps return early
		// until the public setData supplies an id.
		setData();
	}

	/**********************************************************************
	 * 
	 * Public API
	 * 
	 **********************************************************************/

	public void setData(HighLight ref, Center.HomeEventType deeplinkType, String deeplinkId) {
		// The three values are stored before the refresh so the listener and image loading see
		// them. Any of them may be null; a null id or an unmapped type makes taps do nothing.
		this.mRef = ref;
		this.mDeepLinkType = deeplinkType;
		this.mDeepLinkId = deeplinkId;
		setData();
	}
	
	
	/**********************************************************************
	 * 
	 * Private Methods
	 * 
	 **********************************************************************/
	
	protected abstract int getLayoutId();
	
	private void setData() {
		
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Without an id there is nothing to open, so the tap is ignored.
				if (mDeepLinkId == null) {
					return;
				}
				
				String type = null;
				// Maps the enum to a type string for DeepLink; URI becomes "URL". Any other value,
				// including null, leaves type null, so no link is built.
				if (mDeepLinkType == Center.HomeEventType.DEAL) {
					type = "DEAL";
				
				} else if (mDeepLinkType == Center.HomeEventType.NEWS) {
					type = "NEWS";
					
				} else if (mDeepLinkType == Center.HomeEventType.CATALOG) {
					type = "CATALOG";
					
				} else if (mDeepLinkType == Center.HomeEventType.GAME) {
					type = "GAME";
					
				}  else if (mDeepLinkType == Center.HomeEventType.URI) {
					type = "URL";
				}
				
				if (type != null) {
					
					DeepLink deepLink = new DeepLink(type, mDeepLinkId);
					deepLink.setFromHome();
					
					// Only a MainActivity host can open the link; in any other context the tap has
					// no effect.
					if (getContext() != null  && getContext() instanceof MainActivity) {
						((MainActivity)getContext()).openDeepLink(deepLink);
					}
				}
			}
		};

		// Image 
		if (event_img != null && mRef != null && mRef.getImageHomeUrl() != null && ! mRef.getImageHomeUrl().equalsIgnoreCase("")) {
			// A null or empty URL skips loading, and event_img keeps whatever it showed before
			// because nothing clears it.
			ImageLoader.getInstance().displayImage(mRef.getImageHomeUrl(), event_img);
		}
		
		// Title Box onClick
		if (title_box != null) {
			// Both boxes share one listener, so tapping either opens the same link.
			title_box.setOnClickListener(clickListener);
		}

		// Event Box onClick
		if (event_box != null) {
			event_box.setOnClickListener(clickListener);
		}
	}

	
}
