/*
 * Backs a list of users with a JSONArray of objects. Each row shows the "nick" text and the
 * "avatar" URL with App.avatarStyle appended, loaded by Picasso and cropped round by
 * CircleTransform. addData appends a further page of objects to the same array and refreshes the
 * list. Row views are reused through a holder kept in each view's tag.
 */
package com.talrivio.talrivio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.widget.CircleTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the users who liked something: avatar and nick.
 */
public class LikeListAdapter extends BaseAdapter {

    private Context context;
    private JSONArray data;

    public LikeListAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.data = jsonArray;
    }

    /**
     * Appends in place to the array given to the constructor, so the caller's array grows too. If
     * an element is not an object, getJSONObject throws, the loop stops, and elements already
     * copied stay.
     */
    public void addData(JSONArray newArray) throws JSONException {
        for (int i = 0; i < newArray.length(); i++) {
            this.data.put(newArray.getJSONObject(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Object getItem(int position) {
        return data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_likelist, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nick = (TextView) convertView.findViewById(R.id.author);
            // The holder is stored as the tag, so a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JSONObject item = data.optJSONObject(position);
        holder.nick.setText(item.optString("nick"));
        // The URL is the raw "avatar" string with App.avatarStyle concatenated. The small
        // placeholder shows until the circle-cropped image arrives.
        Picasso.with(context).load(item.optString("avatar") + App.avatarStyle).placeholder(R.drawable.kdefaultimage25)
                .transform(new CircleTransform()).into(holder.avatar);
        return convertView;
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView nick;
    }
}
