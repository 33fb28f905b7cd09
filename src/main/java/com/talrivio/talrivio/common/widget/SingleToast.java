package com.talrivio.talrivio.common.widget;

import android.view.Gravity;
import android.widget.Toast;

import com.talrivio.talrivio.common.base.App;

/**
 * One toast at the bottom of the screen, its text replaced by each new message.
 */
public class SingleToast {

    private Toast mToast;

    public void showButtomToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(App.getInstance(), msg, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }
}
