package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.PreHomeActivity;
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.model.DeepLink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home screen of the started app: its blocks from the centre's data, and their deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class HomeTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void homeBlocksShowTheCentreDataAndTheShopBlockOpensItsShop() throws Exception {
        MainActivity main = HostApp.startAtHome().get();
        // the centre has a pre-home teaser: it opens once, after the login, and closes on its button
        Intent prehome = shadowOf(main).getNextStartedActivity();
        assertEquals(PreHomeActivity.class.getName(), prehome.getComponent().getClassName());
        PreHomeActivity teaser = Robolectric.buildActivity(PreHomeActivity.class, prehome).setup().get();
        teaser.findViewById(R.id.button_close).performClick();
        assertTrue(teaser.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(teaser).getResultCode());

        assertTrue(HostApp.idleUntil(() -> main.findViewById(R.id.news_title) != null));
        // block N: the first home news; block C: the home catalog; block D: the home deal
        assertEquals("Concert sur la terrasse", ((TextView) main.findViewById(R.id.news_title)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.count_catalog)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.count_deals)).getText().toString());

        // block B: the centre's home shop (shop_node_id 101); its tap opens the shop
        main.findViewById(R.id.b1_thumbnail).performClick();
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(101, shop.getIntExtra("shop_light_id_key", 0));
    }

    @Test
    public void aPreHomeUrlLinkKeepsTheCaseOfItsAddress() {
        DeepLink link = DeepLink.fromUrlPrehome("url:https://www.example.com/Offres?Code=AB12");
        assertEquals(DeepLink.TYPE_URL, link.getType());
        assertEquals("https://www.example.com/Offres?Code=AB12", link.getId());
    }
}
