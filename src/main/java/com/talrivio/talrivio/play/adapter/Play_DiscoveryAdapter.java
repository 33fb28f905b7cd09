/*
 * Binds a JSONArray of event objects to rows of the dt_item_play_discovery layout. addData appends
 * to the held array and refreshes the list. getView reads the object at a position and fills in an
 * image, a title, a formatted start time, an optional type tag, an author, a sign-up count and a
 * round avatar. The main image loads through a Volley ImageLoader built in the constructor, while
 * the avatar is loaded with Picasso and cut to a circle by CircleTransform.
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
import com.android.volley.toolbox.NetworkImageView;
import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.ViewHolder;
import com.talrivio.talrivio.common.BitmapCache;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.widget.CircleTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Play_DiscoveryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing rows, held by reference and grown in place by addData.
     */
    private JSONArray jsonArray;
    ImageLoader mImageLoader;

    public Play_DiscoveryAdapter(Context context,JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
        RequestQueue mQueue = SingleRequestQueue.getRequestQueue(context);
        mImageLoader = new ImageLoader(mQueue, new BitmapCache());
    }
    /**
     * Starts with an empty array.
     */
    public Play_DiscoveryAdapter(Context context) {
        this(context, new JSONArray());
    }
    /**
     * Appends the elements one by one and notifies once; a non-object element throws after the
     * earlier ones were added, and no refresh is sent.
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
        Object item = null;
        try {
            // An out-of-range position makes get throw; the exception is logged and null is
            // returned.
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
        // Loaded on each call; only the time icon label uses it.
        Typeface iconfont = Typeface.createFromAsset(context.getAssets(),"iconfont/iconfont.ttf");
        try {
            JSONObject object = jsonArray.getJSONObject(position);
            // Recycled rows are rebound rather than inflated, so every view below is set on each
            // call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_play_discovery, null);
            }
            NetworkImageView img = (NetworkImageView) ViewHolder.findViewById(convertView, R.id.img);
            TextView title = (TextView) ViewHolder.findViewById(convertView, R.id.title);
            TextView icon_time = (TextView) ViewHolder.findViewById(convertView, R.id.icon_time);
            TextView postTime = (TextView) ViewHolder.findViewById(convertView, R.id.postTime);
            TextView types = (TextView) ViewHolder.findViewById(convertView, R.id.type);
            TextView author = (TextView) ViewHolder.findViewById(convertView, R.id.author);
            TextView signnum = (TextView) ViewHolder.findViewById(convertView, R.id.signnum);
            ImageView avatar = (ImageView) ViewHolder.findViewById(convertView, R.id.avatar);

            img.setDefaultImageResId(R.drawable.kdefaultimage80);
            // A missing picList requests no picture. An empty array gives "" from optString(0),
            // which is not "null", so a URL consisting of only the style suffix is requested.
            JSONArray picList = object.optJSONArray("picList");
            if (picList != null && !picList.optString(0).equals("null")) {
                img.setImageUrl(picList.optString(0) + App.listImgStyle, mImageLoader);
                // The error image is set only when a URL is actually requested.
                img.setErrorImageResId(R.drawable.kdefaultimage80);
            }
            title.setText(object.optString("title"));

            icon_time.setTypeface(iconfont);
            // startTime is passed through Utils._disposeTime, and its result is shown unchanged.
            postTime.setText(Utils._disposeTime(object.optString("startTime")));
            // optString gives "" for a missing type and "null" for a JSON null; both hide the tag,
            // and any other value shows it as text.
            if(object.optString("type") != null && !object.optString("type").equals("") && !object.optString("type").equals("null")) {
                types.setVisibility(View.VISIBLE);
                types.setText(object.optString("type"));
            }else {
                types.setVisibility(View.GONE);
            }
            author.setText(object.optString("nick"));
            // A missing or null count displays as 0; any other value is shown as sent.
            if (object.optString("hasEnrolledNum").equals("null")|| object.optString("hasEnrolledNum").equals("")|| object.optString("hasEnrolledNum") == null){
                signnum.setText("0");
            }else {
                signnum.setText(object.optString("hasEnrolledNum"));
            }
            // Picasso shows kdefaultimage25 while the avatar loads and when loading fails, then
            // draws the result through CircleTransform.
            Picasso.with(context).load(object.optString("avatar")).placeholder(R.drawable.kdefaultimage25).error(R.drawable.kdefaultimage25).
                    transform(new CircleTransform()).into(avatar);
            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned when the element at position cannot be read as a JSONObject.
        return null;
    }
}
