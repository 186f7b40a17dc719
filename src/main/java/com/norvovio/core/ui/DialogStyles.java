package com.norvovio.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.widget.EditText;

import com.norvovio.core.CoreApplication;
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

        int getThemeResId();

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
            // The application itself is passed while it attaches, before getApplicationContext
            // is set.
            CoreApplication app = original instanceof CoreApplication
                    ? (CoreApplication) original : CoreUtils.getCoreApplication(original);
            return app.getSuperResources();
        }

        @Override
        public void onBeforeShow(Activity act) {
        }

        @Override
        public int getThemeResId() {
            return R.style.DialogTheme;
        }

        @Override
        public void onInputFieldReady(EditText inputField) { }

        @Override
        public void onDismissed() { }
    }

    /**
     * Applies the current style to the application, the activities and their input fields. The
     * resources are taken from the style once and kept until invalidate(), which the application
     * calls on a configuration change.
     */
    public static class EditTextStyler {

        private static volatile Resources themedResources;

        public static Context wrapContext(Context context) {
            return defaultStyle.wrapContext(context);
        }

        /**
         * Backs CoreApplication.getResources() and AbstractActivity.getResources(), so it must
         * come from the style (the application's super resources), never from getResources().
         */
        public static Resources getThemedResources(Context context) {
            Resources resources = themedResources;
            if (resources == null) {
                resources = defaultStyle.getResources(context);
                themedResources = resources;
            }
            return resources;
        }

        public static void invalidate() {
            themedResources = null;
        }

        public static void apply(Activity activity) {
            defaultStyle.onBeforeShow(activity);
        }

        public static void apply(EditText inputField) {
            defaultStyle.onInputFieldReady(inputField);
        }
    }
}
