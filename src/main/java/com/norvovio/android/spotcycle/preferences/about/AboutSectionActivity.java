/*
 * Hosts the about screen: it keeps a plain NewInstanceState, shows an up arrow after the base
 * onCreate, and puts in a new AboutSectionFragment whenever the base class asks for its fragment.
 */
package com.norvovio.android.spotcycle.preferences.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvovio.core.ui.AbstractActivity;
import com.norvovio.core.ui.NewInstanceState;

public class AboutSectionActivity extends AbstractActivity<NewInstanceState> {

    @Override
    protected NewInstanceState onCreateState(){
        return new NewInstanceState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayHomeAsUp(HomeButtonMode.UP);
    }

    /**
     * Starts the screen with an explicit intent that carries no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context,
                AboutSectionActivity.class));
    }

    @Override
    protected void onDisplayFragment() {
        replaceFragment(AboutSectionFragment.newInstance());
    }
}
