/*
 * Base for home-screen tiles that show one shop, with its photo and title, next to a total shop
 * count. The constructors inflate the subclass's layout into this horizontal layout, except in the
 * layout editor. They then tint the count box with the stored center's main color, look up the
 * child views and bind an empty state. Callers then pass a shop and a total through the public
 * setData, which stores them and binds the views again. Tapping the shop box opens a SHOP deep
 * link through MainActivity.
 */
package fr.zenrevan.chorus.fragments.home.s;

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
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.views.RatioLinearLayout;

abstract public class HomeSXXXView extends RatioLinearLayout {


    private View shop1_box;
    private ImageView shop1_img;
    private TextView shop1_txt;

    private View count_box;
    private TextView count_shops;

    private ShopLight mShopLight1;
    private int mShopCount;

    public HomeSXXXView(Context context) {
        super(context);

        if (!isInEditMode()){
            init(context);
        }
    }

    public HomeSXXXView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public HomeSXXXView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * Called during construction, so a subclass cannot rely on its own fields here.
     */
    abstract protected int getLayoutId();

    protected void init(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayoutId(),this);
        // A stored center is required here, because its main color is read two lines below.
        final Center center = SharedPreferencesStorage.getCenter();

        setOrientation(HORIZONTAL);

        count_box = findViewById(R.id.count_box);
        count_box.setBackgroundColor(center.getMainColor());

        count_shops = findViewById(R.id.count_shops);

        shop1_box = findViewById(R.id.shop1_box);
        shop1_img = findViewById(R.id.shop1_img);
        shop1_txt = findViewById(R.id.shop1_txt);

        // This first bind has no shop and a count of 0, so only the count text, "0", gets set.
        setData();
    }

    public void setData(ShopLight shop, int total) {
        this.mShopLight1 = shop;
        this.mShopCount = total;
        setData();
    }

    private void setData() {

        // The listener reads mShopLight1 at tap time, not when it is created, so it uses whichever
        // shop was bound last.
        OnClickListener shopClick = new OnClickListener() {
            @Override public void onClick(View v) {

                if (mShopLight1 == null) {
                    return;
                }
                DeepLink link = new DeepLink("SHOP", Integer.toString(mShopLight1.getId()));
                link.setFromHome();
                // The link opens only when the view's context is MainActivity itself, so taps in
                // any other context do nothing.
                if (getContext() != null && getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openDeepLink(link);
                }
            }
        };

        // A null or blank URL skips the load, so any image already in the view stays.
        if (shop1_img != null && mShopLight1 != null && mShopLight1.getPhotoUrlForHome() != null && !mShopLight1.getPhotoUrlForHome().equalsIgnoreCase("")) {
            ImageLoader.getInstance().displayImage(mShopLight1.getPhotoUrlForHome(), shop1_img);
        }
        if (shop1_txt != null && mShopLight1 != null) {
            shop1_txt.setText(mShopLight1.getTitle());
        }
        if (shop1_box != null && mShopLight1 != null) {
            shop1_box.setOnClickListener(shopClick);
        }
        if (count_box != null && count_shops != null) {
            // Concatenating with "" turns the int into text, so 12 becomes "12"; passing the bare
            // int to setText would make it a resource id lookup.
            count_shops.setText("" + mShopCount);
        }
    }


}
