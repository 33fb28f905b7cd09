/*
 * Adapts a JSONArray of message records to list rows inflated from dt_item_message_system, each
 * showing an avatar and four text fields from the record. addData grows the same array that
 * getView reads by position, then asks the list to redraw.
 */
package com.talrivio.talrivio.message.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemAdapter extends BaseAdapter {

    private Context context;
    /**
     * This is the caller's own array, not a copy, so appended rows also land in the array that was
     * passed in.
     */
    private JSONArray jsonArray;

    public SystemAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public SystemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends the elements in order. A non-object element makes getJSONObject throw, which leaves
     * the earlier elements appended and the list not redrawn.
     */
    public void addData(JSONArray newArray) throws JSONException {
        for (int i = 0; i < newArray.length(); i++) {
            JSONObject obj = newArray.getJSONObject(i);
            jsonArray.put(obj);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when position holds no value, because JSONArray.get throws for an
        // out-of-range index or a null element.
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
        // Each row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        try {
            JSONObject info = jsonArray.getJSONObject(position);
            Log.e("zan", "" + info);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_message_system, null);
            }
            ImageView img = ViewHolder.findViewById(convertView, R.id.img);
            TextView nick = ViewHolder.findViewById(convertView, R.id.nick);
            TextView postTime = ViewHolder.findViewById(convertView, R.id.postTime);
            TextView content = ViewHolder.findViewById(convertView, R.id.content);
            TextView infos = ViewHolder.findViewById(convertView, R.id.info);

            // The avatar loads from infoAvatar unchanged, with no App.avatarStyle suffix and no
            // transform; kdefaultimage25 covers both loading and failure.
            Picasso.with(context).load(info.optString("infoAvatar")).placeholder(R.drawable.kdefaultimage25).error(R.drawable.kdefaultimage25).into(img);
            // optString yields an empty string for a missing key, so absent fields show as blank
            // text.
            nick.setText(info.optString("infoNick"));
            postTime.setText(info.optString("createTime"));
            content.setText(info.optString("messageInfo"));
            infos.setText(info.optString("basicMsg"));
            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when position holds no JSONObject, after the exception has been printed.
        return null;
    }
}
