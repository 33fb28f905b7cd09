package com.talrivio.talrivio.circle;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the circle, post and news tests share: pulling a list to refresh, answering dialogs and
 * counting a list's data rows.
 */
public final class Circles {

    private Circles() {
    }

    /** Pulls the layout down as a user would: its refresh listener runs and the spinner shows. */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses OK in the latest dialog (the app's support AlertDialogs). */
    public static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** True when the latest dialog is the sign-in dialog, showing. */
    public static boolean signInAsked() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.AlertDialog && d.isShowing() && d.findViewById(android.R.id.edit) != null;
    }

    /** Signs in through the showing sign-in dialog with an account name of the seed. */
    public static void signInThroughDialog(String account) {
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(account);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The list's data rows: headers and footers left out. */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
