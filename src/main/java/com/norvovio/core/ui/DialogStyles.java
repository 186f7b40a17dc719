package com.norvovio.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.widget.EditText;

import com.norvovio.core.R;
import com.norvovio.core.util.CoreUtils;

public class DialogStyles {

    /**
     * Public and mutable; the dialogs here read their theme from whichever style is set when they
     * build.
     */
    public static DialogStyle defaultStyle = new DefaultDialogStyle();

    public interface DialogStyle {

        Context wrapContext(Context original);

        Resources getResources(Context original);

        void onBeforeShow(Activity act);

        int getTheme();

        void onInputFieldReady(EditText inputField);

        void onDismissed();
    }

    public static class DefaultDialogStyle implements DialogStyle {
        @Override
        public Context wrapContext(Context original) {
            // The default style leaves context and views unchanged and only supplies the theme and
            // the core application's resources.
            return original;
        }

        @Override
        public Resources getResources(Context original) {
            return CoreUtils.getCoreApplication(original).getAppResources();
        }

        @Override
        public void onBeforeShow(Activity act) {
        }

        @Override
        public int getTheme() {
            return R.style.DialogTheme;
        }

        @Override
        public void onInputFieldReady(EditText inputField) { }

        @Override
        public void onDismissed() { }
    }
}
