/*
 * Home screen tile that shows one shop's photo and opens that shop when the photo or the title box
 * is tapped. Construction inflates the subclass layout into this view, tints the title box with
 * the stored center's main color and caches both child views. A later setData(ShopLight) stores
 * the shop and binds the image and click handlers.
 */
package fr.zenrevan.chorus.fragments.home.b;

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
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.views.RatioLinearLayout;

public abstract class HomeBXXXView extends RatioLinearLayout {
	
	private ImageView b1_thumbnail;
	private LinearLayout b1_box_title;
	
	private ShopLight mShopLight;

	public HomeBXXXView(Context context) {
		super(context);
		
		// Skipped in the layout editor preview, so the child views stay null there and binding
		// does nothing.
		if (!isInEditMode())
			init(context);
    }

    public HomeBXXXView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        if (!isInEditMode())
        	init(context);
    }

    public HomeBXXXView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode())
        	init(context);
    }
    
    protected void init(Context context) {
        // Initialisation du layout par défaut
        LayoutInflater inflater = LayoutInflater.from(context);
        // getLayoutId() runs during the superclass constructor, before subclass fields are set, so
        // implementations must return a constant resource.
        inflater.inflate(getLayoutId(), this);
        
        Center center = SharedPreferencesStorage.getCenter();
        
        setOrientation(HORIZONTAL);

        b1_thumbnail = (ImageView) findViewById(R.id.b1_thumbnail);

        b1_box_title = (LinearLayout) findViewById(R.id.b1_box_title);
        // Not null-checked, so every subclass layout needs b1_box_title and a stored center must
        // exist at construction.
        b1_box_title.setBackgroundColor(center.getMainColor());

        if (mShopLight != null)
			setData();
    }
    
    /**
     * Null only clears the stored shop; the image and handlers already bound stay in place.
     */
    public void setData(ShopLight ShopLight) {
    	this.mShopLight = ShopLight;
    	
    	if (this.mShopLight != null)
			setData();
    }

	protected abstract int getLayoutId();
    
    private void setData() {
		
		// OnClickListener
        OnClickListener shopClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The shop is read at tap time, e.g. id 57 gives a SHOP link with value 57.
				DeepLink deepLink = new DeepLink("SHOP", Integer.toString(mShopLight.getId()));
				deepLink.setFromHome();
				
				// Only a MainActivity context opens the link; with any other context, the tap is
				// ignored.
				if (getContext() != null && getContext() instanceof MainActivity) {
					MainActivity activity = (MainActivity)getContext();
					activity.openDeepLink(deepLink);
				}
			}
		};
		
		if (b1_thumbnail != null) {
			ImageLoader.getInstance().displayImage(mShopLight.getPhotoUrlForHome(), b1_thumbnail);
			b1_thumbnail.setOnClickListener(shopClickListener);
		}
		
		if (b1_box_title != null) {
			b1_box_title.setOnClickListener(shopClickListener);
		}
	}
}
