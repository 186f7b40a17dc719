/*
 * Single-choice list dialog whose labels and returned values each come either from an array
 * resource or from a literal list, chosen through the builder. Everything is rebuilt from the
 * arguments in onCreate, so recreation restores the same labels, values and preselection. A tap
 * reports the index, its value and the dialog id to the activity, then closes the dialog.
 */
package com.norvovio.core.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.norvovio.core.util.UiHelper;

import java.util.Arrays;

public class ListDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private int titleId;
    private String[] labels;
    private String[] values;
    private int selectedIndex;
    private int dialogId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        Resources res = getResources();
        titleId = args.getInt("titleId");
        int entryLabelsId = args.getInt("entryLabelsId");
        int[] entryLabels = args.getIntArray("entryLabels");
        // Arguments without a label resource id must carry a list of per-string ids, which build()
        // guarantees; each id is resolved to its text here.
        if (entryLabelsId != 0) {
            labels = res.getStringArray(entryLabelsId);
        } else {
            labels = new String[entryLabels.length];
            for (int i = 0; i < entryLabels.length; i++) {
                labels[i] = res.getString(entryLabels[i]);
            }
        }
        int entryValuesId = args.getInt("entryValuesId");
        String[] entryValues = args.getStringArray("entryValues");
        if (entryValuesId != 0) {
            values = res.getStringArray(entryValuesId);
        } else {
            values = entryValues;
        }
        String selectedValue = args.getString("selectedValue");
        // The preselection is the position of the selected value in values, or -1 when it is null
        // or absent, which leaves no item checked; for example, values {"a","b","c"} with "b"
        // gives 1.
        selectedIndex = Arrays.asList(values).indexOf(selectedValue);
        dialogId = args.getInt("dialogId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId());
        if (titleId != 0) {
            b.setTitle(titleId);
        }
        b.setSingleChoiceItems(labels, selectedIndex, this);
        return b.create();
    }

    public void showFromFragment(Fragment frg) {
        showFromActivity(frg.getActivity());
    }

    public void showFromActivity(FragmentActivity act) {
        // Replaces any list dialog already shown under the same tag.
        UiHelper.dismissFragmentTag(act, "listDialogFrg");
        show(act.getSupportFragmentManager(), "listDialogFrg");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity a = getActivity();
        // which is a label index that also indexes values, so values must be at least as long as
        // labels.
        if (a instanceof ItemSelectedListener) {
            ((ItemSelectedListener) a).onItem(which, values[which], dialogId);
        }
        dialog.dismiss();
    }

    public interface ItemSelectedListener {
        void onItem(int selectedIndex, String selectedValue, int dialogId);
    }

    /**
     * The labels setters exclude each other, and so do the values setters: setting one source
     * clears the other, so build() packs exactly one of each.
     */
    public static class ListDialogBuilder {
        private int title;
        private int labelsResId;
        private int[] labels;
        private int valuesResId;
        private String[] values;
        private String selectedValue;
        private int dialogId;

        public ListDialogBuilder() {
        }

        public void setTitle(int title) {
            this.title = title;
        }

        public void setLabelsResId(int labelsResId) {
            this.labelsResId = labelsResId;
            this.labels = null;
        }

        public void setLabels(int[] labels) {
            this.labelsResId = 0;
            this.labels = labels;
        }

        public void setValuesResId(int valuesResId) {
            this.valuesResId = valuesResId;
            this.values = null;
        }

        public void setValues(String[] values) {
            this.valuesResId = 0;
            this.values = values;
        }

        public void setSelectedValue(String selectedValue) {
            this.selectedValue = selectedValue;
        }

        public void setDialogId(int dialogId) {
            this.dialogId = dialogId;
        }

        public ListDialogFragment build() {
            // Labels and values are required. The title and preselection may stay unset, which
            // gives no title and no checked item.
            if (labelsResId == 0 && labels == null) {
                throw new IllegalStateException("Must specify labels to build");
            }
            if (valuesResId == 0 && values == null) {
                throw new IllegalStateException("Must specify values to build");
            }
            Bundle b = new Bundle();
            b.putInt("titleId", title);
            b.putInt("entryLabelsId", labelsResId);
            // The unused source goes in as 0 or null, and onCreate uses that to pick the other
            // one.
            b.putIntArray("entryLabels", labels);
            b.putInt("entryValuesId", valuesResId);
            b.putStringArray("entryValues", values);
            b.putString("selectedValue", selectedValue);
            b.putInt("dialogId", dialogId);
            ListDialogFragment f = new ListDialogFragment();
            f.setArguments(b);
            return f;
        }
    }
}
