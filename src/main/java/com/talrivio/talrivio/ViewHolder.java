package com.talrivio.talrivio;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps a list row's child views in the row's tag, so each is looked up once.
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
