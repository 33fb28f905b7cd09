/*
 * Shows a JSONArray of objects as dt_item_moreplay rows, each with a title and a sign-up count.
 * Unlike the other adapters, this one has updateDatas, which replaces the whole array rather than
 * appending to it.
 */
package com.talrivio.talrivio.play.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleActionAdapter extends BaseAdapter {
    private Context context;
    private JSONArray jsonArray;

    public SimpleActionAdapter(Context context,JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    /**
     * With this constructor jsonArray stays null, so updateDatas has to run before the list calls
     * getCount.
     */
    public SimpleActionAdapter(Context context) {
        this.context = context;
    }
    /**
     * Swaps in the new array by reference and refreshes the list; the old rows are dropped.
     */
    public void updateDatas(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    /**
     * An out-of-range position is logged and yields null.
     */
    @Override
    public Object getItem(int position) {
        Object item = null;
        try {
            item = jsonArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Typeface.createFromAsset(context.getAssets(),"iconfont/iconfont.ttf");
        try {
            JSONObject object = jsonArray.getJSONObject(position);
            // Only new rows are inflated; a recycled row has both of its labels set again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_moreplay, null);
            }
            TextView title = (TextView) ViewHolder.findViewById(convertView, R.id.title);
            TextView signnum = (TextView) ViewHolder.findViewById(convertView, R.id.signnum);
            title.setText(object.optString("title"));
            // The raw hasEnrolledNum string gets a fixed suffix; a missing key gives just the
            // suffix, and a JSON null puts "null" before it.
            signnum.setText(object.optString("hasEnrolledNum")+"报名");

            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned when the element at position cannot be read as a JSONObject.
        return null;
    }
}
