/*
 * Hosts the registration flow in register_frag_container, with its base context wrapped by
 * Calligraphy. Once the session id is loaded it shows a TermsFragment. It keeps one instance, so
 * repeated sessionIdLoaded calls show the same fragment again.
 */
package se.melterel.goloyalcore.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegisterActivity extends BaseActivity {

    private TermsFragment mTermsFragment;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        super.getSessionId();
    }

    @Override
    public void sessionIdLoaded() {
        if (mTermsFragment == null) {
            mTermsFragment = TermsFragment.newInstance();
        }
        setFragment(mTermsFragment);
    }

    /**
     * Replaces the container's fragment without adding this transaction to the back stack, and
     * asks the manager to pop its top entry before committing.
     */
    protected void setFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.register_frag_container, fragment);
        // Pop the top back stack entry
        fm.popBackStack();
        ft.commit();
    }
}
