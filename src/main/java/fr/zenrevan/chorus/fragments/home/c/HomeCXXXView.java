/*
 * Home screen tile showing two catalog images beside a count box, where tapping a catalog's box
 * opens that catalog. Construction inflates the subclass layout, colours the count box with the
 * stored center's main color, caches the child views and binds once with no catalogs and a count
 * of 0. setData(CatalogLight, CatalogLight, int) then stores new values and rebinds. Each bind
 * rebuilds both click listeners and resets any tile whose catalog is missing, so the view can be
 * rebound with different data.
 */
package fr.zenrevan.chorus.fragments.home.c;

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
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.views.RatioLinearLayout;

public abstract class HomeCXXXView extends RatioLinearLayout {
	
	/**
	 * Shown as decimal text; it is independent of how many of the two catalogs are non-null.
	 */
	private int mCatalogCount;
	private CatalogLight mCatalogLight1, mCatalogLight2;
	
	private View count_box, catalog1_box, catalog2_box;
	private TextView count_catalog;
	private ImageView catalog1_img, catalog2_img;

	public HomeCXXXView(Context context) {
		super(context);
		
		if (!isInEditMode())
			init(context);
    }

    public HomeCXXXView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        if (!isInEditMode())
        	init(context);
    }

    public HomeCXXXView(Context context, AttributeSet attrs, int defStyle) {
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
        // Not null-checked, so every subclass layout needs a count_box view and a stored center
        // must exist when the view is built.
        count_box.setBackgroundColor(center.getMainColor());

        count_catalog = (TextView) findViewById(R.id.count_catalog);

        // Catalogue 1
        catalog1_box = findViewById(R.id.catalog1_box);
        catalog1_img = (ImageView) findViewById(R.id.catalog1_img);

        // Catalogue 2
        catalog2_box = findViewById(R.id.catalog2_box);
        catalog2_img = (ImageView) findViewById(R.id.catalog2_img);
        
        // Fields are still null and 0 here, so a new view starts with cleared tiles and shows 0
        // until setData is called.
        setData();
    }
    
    /**
     * Any argument may be null; a null catalog clears its tile. Example: setData(a, null, 5), with
     * a having a home image URL, shows a's image, clears tile 2 and sets the count to 5.
     */
    public void setData(CatalogLight catalogLight1, CatalogLight catalogLight2, int catalogCount) {
    	this.mCatalogLight1 = catalogLight1;
    	this.mCatalogLight2 = catalogLight2;
    	this.mCatalogCount = catalogCount;
    	
    	setData();
    }

    protected abstract int getLayoutId();

    /**
     * A tile gets its image and click handler only for a catalogue whose home image URL is neither
     * null nor empty. Otherwise its image and click handler are cleared.
     */
    private void setData() {
		
		// OnClickListener
        OnClickListener catalog1ClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mCatalogLight1 is read at tap time; it is non-null here because every bind with
				// a null catalog removes this listener.
				DeepLink deepLink = new DeepLink("CATALOG", Integer.toString(mCatalogLight1.getId()));
				deepLink.setFromHome();
				
				// Taps are ignored unless the view's context is the MainActivity itself.
				if (getContext() != null && getContext() instanceof MainActivity) {
					MainActivity activity = (MainActivity)getContext();
					activity.openDeepLink(deepLink);
				}
			}
		};
		
		OnClickListener catalog2ClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeepLink deepLink = new DeepLink("CATALOG", Integer.toString(mCatalogLight2.getId()));
				deepLink.setFromHome();
				
				if (getContext() != null && getContext() instanceof MainActivity) {
					MainActivity activity = (MainActivity)getContext();
					activity.openDeepLink(deepLink);
				}
			}
		};
		
		// Catalogue 1
		if (catalog1_img != null && catalog1_box != null && mCatalogLight1 != null && mCatalogLight1.getImageHome() != null && !mCatalogLight1.getImageHome().equalsIgnoreCase("")) {
			// The listener goes on the whole box, not just the image, so a tap anywhere in the
			// tile opens catalog 1.
			ImageLoader.getInstance().displayImage(mCatalogLight1.getImageHome(), catalog1_img);
			catalog1_box.setOnClickListener(catalog1ClickListener);
		} else {
			// Each view is reset on its own, so a layout lacking one of the pair still has the
			// other cleared.
			if (catalog1_img != null)
				ImageLoader.getInstance().displayImage(null, catalog1_img);
			if (catalog1_box != null)
				catalog1_box.setOnClickListener(null);
		}
		
		// Catalogue 2
		if (catalog2_img != null && catalog2_box != null && mCatalogLight2 != null && mCatalogLight2.getImageHome() != null && !mCatalogLight2.getImageHome().equalsIgnoreCase("")) {
			ImageLoader.getInstance().displayImage(mCatalogLight2.getImageHome(), catalog2_img);
			catalog2_box.setOnClickListener(catalog2ClickListener);
		} else {
			if (catalog2_img != null)
				ImageLoader.getInstance().displayImage(null, catalog2_img);
			if (catalog2_box != null)
				catalog2_box.setOnClickListener(null);
		}
		
		// Compteur
		if (count_box != null && count_catalog != null) {
			// Concatenation with an empty string turns the int into decimal text, e.g. 12 becomes
			// 12.
			count_catalog.setText(""+mCatalogCount);
		}
	}
}
