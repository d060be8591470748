/*
 * Renders a horizontal news tile with a count box tinted in the stored center's main colour, plus
 * a title and an image taken from a NewsLight. Taps on the news box or the title open that news
 * item through MainActivity. Construction inflates a layout chosen by the subclass, caches its
 * views and runs setData() once with no news and a count of zero. The public setData stores a
 * NewsLight and a count, then refreshes the views. The listener reads the stored NewsLight at tap
 * time.
 */
package fr.zenrevan.chorus.fragments.home.n;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.views.RatioLinearLayout;

public abstract class HomeNXXXView extends RatioLinearLayout {
	
	/**********************************************************************
	 * 
	 * Variables
	 * 
	 **********************************************************************/
	
	// Views
	private View box_count;
	private View box_news;
	private TextView news_count;
	private TextView news_title;
	private ImageView news_img;

	
	// Datas
	private NewsLight mNewsLight;
	private int mNewsCount;
	
	/**********************************************************************
	 * 
	 * Constructor
	 * 
	 **********************************************************************/

	public HomeNXXXView(Context context) {
		super(context);
		// Skipped in the layout editor, so the preview neither inflates nor reads
		// SharedPreferencesStorage.
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	public HomeNXXXView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	public HomeNXXXView(Context context, AttributeSet attrs, int defStyle) {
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
		
		// getLayoutId() runs here during superclass construction, so implementations must not rely
		// on subclass fields.
		LayoutInflater.from(context).inflate(getLayoutId(), this);
		Center center = SharedPreferencesStorage.getCenter();

		setOrientation(LinearLayout.HORIZONTAL);
		
		box_count = findViewById(R.id.box_count);
		// The layout must contain box_count and a center must be stored, because neither is
		// null-checked.
		box_count.setBackgroundColor(center.getMainColor());
		
		box_news = findViewById(R.id.box_news);
		news_count = (TextView) findViewById(R.id.news_count);
		news_title = (TextView) findViewById(R.id.news_title);
		news_img = (ImageView) findViewById(R.id.news_img);
		
		// Runs with mNewsLight null and mNewsCount 0. The count shows "0", nothing else changes,
		// and no listener is attached yet.
		setData();
	}

	/**********************************************************************
	 * 
	 * Public API
	 * 
	 **********************************************************************/

	public void setData(NewsLight newsLight, int count) {
		// The count is rewritten on every call. A null newsLight keeps the previous title, image
		// and listeners.
		this.mNewsLight = newsLight;
		this.mNewsCount = count;
		setData();
	}
	
	
	/**********************************************************************
	 * 
	 * Private Methods
	 * 
	 **********************************************************************/
	
	protected abstract int getLayoutId();
	
	private void setData() {
		
		// News Count
		if (news_count != null) {
			// Concatenating with an empty string turns the int into decimal text; for example, 12
			// becomes "12".
			news_count.setText(mNewsCount + "");
		}
		
		// News Title
		if (news_title != null  && mNewsLight != null && mNewsLight.getTitle() != null) {
			// A null title leaves the earlier text in place instead of clearing it.
			news_title.setText(mNewsLight.getTitle());
		}
		
		// Image 
		if (news_img != null && mNewsLight != null && mNewsLight.getImageHome() != null && ! mNewsLight.getImageHome().equalsIgnoreCase("")) {
			// Only a non-empty image URL is loaded; otherwise news_img keeps its earlier image.
			ImageLoader.getInstance().displayImage(mNewsLight.getImageHome(), news_img);
		}
		
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Needed because listeners from an earlier call remain attached if a later call
				// sets mNewsLight to null.
				if (mNewsLight == null) {
					return;
				}
				// The type is always "NEWS", and the numeric id becomes decimal text; for example,
				// id 42 gives "42".
				DeepLink deepLink = new DeepLink("NEWS", Integer.toString(mNewsLight.getId()));
				deepLink.setFromHome();
				
				// Taps are ignored unless the hosting context is MainActivity.
				if (getContext() != null  && getContext() instanceof MainActivity) {
					((MainActivity)getContext()).openDeepLink(deepLink);
				}
			}
		};
		
		// News Box onClick
		if (box_news != null  && mNewsLight != null) {
			// Attached only once a NewsLight exists; box_count never receives a listener.
			box_news.setOnClickListener(clickListener);
		}
		
		// News Title onClick
		if (news_title != null  && mNewsLight != null) {
			news_title.setOnClickListener(clickListener);
		}
	}

	
}
