/*
 * Builds and shows a terms screen: buildWithParams packs a type, a false "cgu_crt" flag and a
 * title into an Intent. createCustomActionBar reads the title back for the action bar during the
 * base onCreate, and onCreate then checks the extras and adds a CGUFragment for the type.
 */
package fr.zenrevan.chorus.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.fragments.CGUFragment;

/**
 *  Cette activité se charge d'afficher un fragment CGUFragment instancié avec le type passé en paramètre.
 */
public class CGUActivity extends BaseFragmentActivity implements CustomActionBar {
    public static Intent buildWithParams(Context context, int type, String parentName) {
        Intent intent = new Intent(context, CGUActivity.class);

        // A null parent name falls back to the localized terms string, so the title extra is
        // normally set.
        if (parentName == null) {
            parentName = context.getString(R.string.cgu);
        }

        intent.putExtra("cgu_type", type);
        // Its value is never read; its presence is what onCreate checks to accept the Intent.
        intent.putExtra("cgu_crt", false);
        intent.putExtra("cgu_title", parentName);
        return intent;
    }

    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        // Runs inside the base onCreate, before this class's checks, so a missing title becomes an
        // empty string rather than failing.
        String parentName = getIntent().getStringExtra("cgu_title");
        if (parentName == null) {
            parentName = "";
        }

        return new AbstractCustomActionBar(false, true, null, parentName) {
            @Override
            public void goBack() {
                CGUActivity.this.onBackPressed();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getIntent().getExtras();
        if (params == null) {
            throw new IllegalArgumentException("A CguActivity has to be builded with buildWithParams");
        }

        // Only presence is tested, so an Intent not built by buildWithParams is rejected even when
        // it has other extras.
        Object isCrtObject = params.get("cgu_crt");
        if (isCrtObject == null) {
            throw new IllegalArgumentException("A CguActivity has to be builded with buildWithParams");
        }

        // Type 2 is used when the extra is absent.
        int type = getIntent().getIntExtra("cgu_type", 2);

        setContentView(R.layout.activity_cgu);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, CGUFragment.create(type)).commit();
        }
    }
}
