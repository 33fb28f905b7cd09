/*
 * Adapts a JSONArray of records to list rows inflated from dt_item_message_zan, each showing an
 * avatar and four text fields. addData appends to the same array that getView reads by position,
 * then asks the list to redraw.
 */
package com.talrivio.talrivio.message.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.ViewHolder;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.widget.CircleTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZanAdapter extends BaseAdapter {

    private Context context;
    /**
     * This is the caller's own array, not a copy, so appended rows also land in the array that was
     * passed in.
     */
    private JSONArray jsonArray;

    public ZanAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public ZanAdapter(Context context) {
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
            // A row is inflated only when no recycled view is offered. Every field is set below,
            // so a reused row shows no stale text.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_message_zan, null);
            }
            ImageView img = ViewHolder.findViewById(convertView, R.id.img);
            TextView nick = ViewHolder.findViewById(convertView, R.id.nick);
            TextView postTime = ViewHolder.findViewById(convertView, R.id.postTime);
            TextView content = ViewHolder.findViewById(convertView, R.id.content);
            TextView infos = ViewHolder.findViewById(convertView, R.id.info);

            // The URL is infoAvatar with App.avatarStyle appended, passed through CircleTransform;
            // kdefaultimage25 covers both loading and failure.
            Picasso.with(context).load(info.optString("infoAvatar") + App.avatarStyle).transform(new CircleTransform()).placeholder(R.drawable.kdefaultimage25).error(R.drawable.kdefaultimage25).into(img);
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
