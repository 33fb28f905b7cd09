package com.talrivio.talrivio.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.talrivio.talrivio.R;

/**
 * Dialog styling shared by the screens.
 */
public class CustomDialog {

    /**
     * Colours the dialog's title divider orange where the dialog has one.
     */
    public static void dialogTitleLineColor(Context context, Dialog dialog) {
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(context.getResources().getColor(R.color.orange));
        }
    }
}
