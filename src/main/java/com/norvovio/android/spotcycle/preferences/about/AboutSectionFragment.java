/*
 * Shows the app version on the about screen and opens terms or attributions dialogs from it. The
 * view fields and click wiring are filled in by the AboutSectionFragment_ subclass, which
 * newInstance returns. The fields therefore stay null until that subclass binds its view, and only
 * then does refresh write the version text.
 */
package com.norvovio.android.spotcycle.preferences.about;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.norvovio.core.ui.NewInstanceState;
import com.norvovio.core.ui.StateFragment;
import com.norvovio.core.ui.TermsDialogFragment;
import com.norvovio.core.util.SupportMailer;

public class AboutSectionFragment extends StateFragment<AboutSectionActivity, NewInstanceState> {

    TextView versionText;
    TextView termsText;
    TextView attributionsText;


    public AboutSectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Routes a tap by comparing the tapped view by identity against the bound views, and ignores
     * any other view.
     */
    void handleClick(View view) {
        if (view == termsText) {
            showTerms();
        } else if (view == attributionsText) {
            showAttributions();
        }
    }

    void onVersionClicked(){
        // tapping the version row does nothing
    }

    private void showAttributions() {
        // One dialog class shows both texts, and only the second argument differs between them: 1
        // here and 0 for terms.
        DialogFragment dlg = TermsDialogFragment.newInstance(true, 1);
        showDialog(dlg, "attributionsDialogFrg");
    }

    private void showTerms() {
        DialogFragment dlg = TermsDialogFragment.newInstance(true, 0);
        showDialog(dlg, "termsDialogFrg");
    }

    /**
     * Uses the hosting activity's fragment manager, and the tag lets that manager find the shown
     * dialog again by name.
     */
    private void showDialog(DialogFragment dlg, String tag) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        dlg.show(transaction, tag);
    }

    public void refresh() {
        // get version
        showVersion();
    }

    private void showVersion() {
        final String versionInfo = SupportMailer.getAppVersionInfo(getContext());
        versionText.setText(versionInfo);
    }

    /**
     * Returns the view-binding subclass, because a plain AboutSectionFragment would never have its
     * view fields assigned.
     */
    public static Fragment newInstance() {
        return new AboutSectionFragment_();
    }

}
