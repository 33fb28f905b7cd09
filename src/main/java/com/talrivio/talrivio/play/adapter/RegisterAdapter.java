/*
 * Binds a JSONArray of user entries to rows of the dt_item_likelist layout, each showing a round
 * avatar, a nick and a showTime string. The array is held by reference, grown by addData and read
 * by position in getView. The constructor also builds a Volley ImageLoader on the shared queue,
 * while the avatars themselves are loaded with Picasso.
 */
package com.talrivio.talrivio.play.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.ViewHolder;
import com.talrivio.talrivio.common.BitmapCache;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.widget.CircleTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAdapter extends BaseAdapter {

    private Context context;
    private JSONArray jsonArray;

    ImageLoader mImageLoader;

    /**
     * The context-only constructor starts with an empty array.
     */
    public RegisterAdapter(Context context,JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
        RequestQueue mQueue = SingleRequestQueue.getRequestQueue(context);
        mImageLoader = new ImageLoader(mQueue, new BitmapCache());
    }
    public RegisterAdapter(Context context) {
        this(context, new JSONArray());
    }
    /**
     * Appends each element and notifies once; a non-object element throws after the earlier ones
     * were appended, and no refresh follows.
     */
    public void addData(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject data = jsonArray.getJSONObject(i);
            this.jsonArray.put(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position is logged and yields null.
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
            // Only new rows are inflated; recycled rows get all three views set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_likelist, null);
            }
            ImageView avatar = (ImageView) ViewHolder.findViewById(convertView, R.id.avatar);
            TextView author = (TextView) ViewHolder.findViewById(convertView, R.id.author);
            TextView postTime = (TextView) ViewHolder.findViewById(convertView, R.id.postTime);

            // Picasso loads the avatar URL and rounds it with CircleTransform; no placeholder or
            // error image is set.
            Picasso.with(context).load(object.optString("avatar")).transform(new CircleTransform()).into(avatar);
            author.setText(object.optString("nick"));
            // showTime is shown exactly as sent, with no date parsing.
            postTime.setText(object.optString("showTime"));

            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned when the element at position is not a JSONObject.
        return null;
    }

}
