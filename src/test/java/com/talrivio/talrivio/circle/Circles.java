package com.talrivio.talrivio.circle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the circle, post and news tests share: opening a post, pulling a list to refresh, answering
 * dialogs and counting a list's data rows.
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

    /** Opens a post screen (PostDetailWebActivity or PostDetailActivity) for the post, as the app does. */
    public static <T extends Activity> T startPost(Class<T> type, String pid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("pid", pid);
        return Robolectric.buildActivity(type, intent).setup().get();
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


    /** The list's data rows: headers and footers left out. */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
