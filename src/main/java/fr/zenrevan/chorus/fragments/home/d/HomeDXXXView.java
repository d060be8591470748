/*
 * Home screen tile presenting two good deals and a deal count. The first deal has an image and a
 * title, the second only an image, and tapping any of a deal's boxes opens that deal. Construction
 * inflates the subclass layout, tints the count box with the stored center's main color when that
 * box exists, caches the child views and binds once with empty data. setData(GoodDealLight,
 * GoodDealLight, int) stores new values and rebinds; each bind recreates both listeners and clears
 * the parts whose deal is missing.
 */
package fr.zenrevan.chorus.fragments.home.d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.views.RatioLinearLayout;

public abstract class HomeDXXXView extends RatioLinearLayout {
	
	/**
	 * Written as decimal text into count_deals, and only when the layout has both count_box and
	 * count_deals.
	 */
	private int mDealCount;
	private GoodDealLight mDealLight1, mDealLight2;
	
	private TextView count_deals, deal1_txt;
	private ImageView deal1_img, deal2_img;
	private View count_box, deal1_box, deal1_box_txt, deal2_box;

	public HomeDXXXView(Context context) {
		super(context);
		
		if (!isInEditMode())
			init(context);
    }

    public HomeDXXXView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        if (!isInEditMode())
        	init(context);
    }

    public HomeDXXXView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode())
        	init(context);
    }
    
    protected void init(Context context) {
        // Initialisation du layout par défaut
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayoutId(), this);
        
        Center center = SharedPreferencesStorage.getCenter();
        
        setOrientation(HORIZONTAL);

        count_box = findViewById(R.id.count_box);
        // count_box is optional here, so a subclass layout may omit it without failing at
        // construction.
        if (count_box != null) {
        	count_box.setBackgroundColor(center.getMainColor());
        }

        count_deals = (TextView) findViewById(R.id.count_deals);

        // Deal 1
        deal1_box = findViewById(R.id.deal1_box);
        deal1_img = (ImageView) findViewById(R.id.deal1_img);
        deal1_box_txt = findViewById(R.id.deal1_box_txt);
        deal1_txt = (TextView) findViewById(R.id.deal1_txt);

        // Deal 2
        deal2_box = findViewById(R.id.deal2_box);
        deal2_img = (ImageView) findViewById(R.id.deal2_img);
        
        // Runs with both deals null and the count 0, so a new tile starts with cleared images and
        // title, and shows 0 when the count views exist.
        setData();
    }
    
    /**
     * Null deals are allowed and clear their parts. Example: setData(a, null, 3), with a having an
     * image URL and a title, shows a's image and title, clears the second image and sets the count
     * to 3.
     */
    public void setData(GoodDealLight dealLight1, GoodDealLight dealLight2, int dealCount) {
    	this.mDealLight1 = dealLight1;
    	this.mDealLight2 = dealLight2;
    	this.mDealCount = dealCount;
    	
    	setData();
    }

    protected abstract int getLayoutId();

    private void setData() {
		
		// OnClickListener
        OnClickListener deal1ClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mDealLight1 is read at tap time; the listener is attached only while it is
				// non-null, and every rebind with a null deal removes it.
				DeepLink deepLink = new DeepLink("DEAL", Integer.toString(mDealLight1.getId()));
				deepLink.setFromHome();
				
				// Only a MainActivity context opens the link; with any other context, the tap does
				// nothing.
				if (getContext() != null && getContext() instanceof MainActivity) {
					MainActivity activity = (MainActivity)getContext();
					activity.openDeepLink(deepLink);
				}
			}
		};
		
		OnClickListener deal2ClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeepLink deepLink = new DeepLink("DEAL", Integer.toString(mDealLight2.getId()));
				deepLink.setFromHome();
				
				if (getContext() != null && getContext() instanceof MainActivity) {
					MainActivity activity = (MainActivity)getContext();
					activity.openDeepLink(deepLink);
				}
			}
		};
		
		// Deal 1
		if (deal1_img != null && deal1_box != null && mDealLight1 != null && mDealLight1.getImageUrl() != null && !mDealLight1.getImageUrl().equalsIgnoreCase("")) {
			ImageLoader.getInstance().displayImage(mDealLight1.getImageUrl(), deal1_img);
			deal1_box.setOnClickListener(deal1ClickListener);
		} else if (deal1_img != null && deal1_box != null) {
			// Cancelling first stops a still-running load for an earlier URL from putting its
			// image back after the view is cleared.
			ImageLoader.getInstance().cancelDisplayTask(deal1_img);
			deal1_img.setImageDrawable(null);
			deal1_box.setOnClickListener(null);
		}
		
		// Only the deal itself must be non-null here; a null title is set as is.
		if (deal1_txt != null && deal1_box_txt != null && mDealLight1 != null) {
			deal1_txt.setText(mDealLight1.getTitle());
			deal1_box_txt.setOnClickListener(deal1ClickListener);
		} else if (deal1_txt != null && deal1_box_txt != null) {
			deal1_txt.setText(null);
			deal1_box_txt.setOnClickListener(null);
		}
		
		// Deal 2
		if (deal2_img != null && deal2_box != null && mDealLight2 != null && mDealLight2.getImageUrl() != null && !mDealLight2.getImageUrl().equalsIgnoreCase("")) {
			ImageLoader.getInstance().displayImage(mDealLight2.getImageUrl(), deal2_img);
			deal2_box.setOnClickListener(deal2ClickListener);
		} else if (deal2_img != null && deal2_box != null) {
			ImageLoader.getInstance().cancelDisplayTask(deal2_img);
			deal2_img.setImageDrawable(null);
			deal2_box.setOnClickListener(null);
		}
		
		// Compteur
		if (count_box != null && count_deals != null) {
			// Concatenation turns the int into decimal text, e.g. 12 becomes 12.
			count_deals.setText(""+mDealCount);
		}
	}
}
