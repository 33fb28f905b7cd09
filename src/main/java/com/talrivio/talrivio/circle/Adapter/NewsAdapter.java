/*
 * Binds a JSONArray of news items to list rows built from the dt_item_headline_news layout, one
 * JSONObject per row. The constructor takes the request queue from SingleRequestQueue and builds
 * one ImageLoader over a BitmapCache, which every row's NetworkImageView uses for its thumbnail.
 * addData appends objects to the array the adapter was built with and then asks the list to
 * redraw. getView reuses row views through a ViewHolder stored in each view's tag.
 */
package com.talrivio.talrivio.circle.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.BitmapCache;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.base.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter {
    /**
     * This is the caller's own array object, so the objects that addData appends also show up in
     * the caller's array.
     */
    private JSONArray data;
    private Context context;
    private RequestQueue queue;
    private ImageLoader imageLoader;
    private LayoutInflater mInflater;

    public NewsAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.data = jsonArray;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        queue = SingleRequestQueue.getRequestQueue(context);
        imageLoader = new ImageLoader(queue, new BitmapCache());
    }

    /**
     * Objects are appended in order. If an element is not a JSONObject, getJSONObject throws, the
     * objects before it stay appended, and no redraw is requested.
     */
    public void addData(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            this.data.put(obj);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.data.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null, after printing the stack trace, when the position holds no JSONObject.
        JSONObject jsonObject = null;
        try {
            jsonObject = data.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        // New items only go on the end, so the ids of earlier rows stay the same after addData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final JSONObject info;
        // The icon font is read from the app assets on every call. It supplies the glyphs for the
        // comment and like icons.
        Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        try {
            info = data.getJSONObject(position);
            // A row is inflated only when the list has no view to recycle. Its holder goes into
            // the tag so that later binds can skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.dt_item_headline_news, null);
                holder.title =  (TextView) convertView.findViewById(R.id.title);
                holder.thumbnail = (NetworkImageView) convertView.findViewById(R.id.img);
                holder.nick = (TextView) convertView.findViewById(R.id.author);
                holder.types = (TextView) convertView.findViewById(R.id.type);
                holder.commentnum = (TextView) convertView.findViewById(R.id.commentnum);
                holder.likenum = (TextView) convertView.findViewById(R.id.likenum);
                holder.icon_comment = (TextView) convertView.findViewById(R.id.icon_comment);
                holder.icon_like = (TextView) convertView.findViewById(R.id.icon_like);

                holder.icon_comment.setTypeface(iconfont);
                holder.icon_like.setTypeface(iconfont);
                holder.types.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // These fields are set on fresh and recycled rows alike, because a recycled row still
            // shows the previous item's text and image.
            holder.title.setText(info.optString("title"));
            holder.thumbnail.setDefaultImageResId(R.drawable.kdefaultimage80);
            holder.thumbnail.setErrorImageResId(R.drawable.kdefaultimage80);
            // App.listImgStyle is appended to the thumbnail URL. The same default drawable shows
            // while the image loads and again if loading fails.
            holder.thumbnail.setImageUrl(info.optString("thumbnail")+ App.listImgStyle, imageLoader);


            // A nick that is empty, or that reads "null" (the text optString gives for a JSON
            // null), takes this branch instead of being shown directly.
            if(  (info.optString("nick").equals("null") )||(info.optString("nick").equals("") ) ){
                holder.nick.setText(info.optString(""));
            }
            else{
                holder.nick.setText(info.optString("nick"));
            }
            // The type label ends up hidden on every row after binding, whatever the inflate step
            // set.
            holder.types.setVisibility(View.GONE);
            holder.commentnum.setText(info.optString("commentNum"));
            holder.likenum.setText(info.optString("praiseNum"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return convertView;
    }

    /**
     * Holds the row's child views, found once when the row is inflated, so each rebind only has to
     * set values.
     */
    class ViewHolder {
        TextView title;
        TextView nick;
        TextView types;
        TextView commentnum;
        TextView likenum;
        TextView icon_comment;
        TextView icon_like;
        NetworkImageView thumbnail;
    }
}
