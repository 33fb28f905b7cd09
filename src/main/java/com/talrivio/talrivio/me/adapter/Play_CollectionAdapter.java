/*
 * Binds a JSON array of list items to rows built from dt_item_play_discovery, reading each row's
 * fields from the element's nested "info" object. A row shows a network picture through Volley's
 * ImageLoader with a BitmapCache, plus title, formatted start time, an optional type label, author
 * nick, enrolled count and a circle-cropped Picasso avatar. addData appends a further page to the
 * same array and tells the list to redraw. Only the two-argument constructor sets the array and
 * the image loader, and getCount, addData and getView all read them.
 */
package com.talrivio.talrivio.me.adapter;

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
import com.talrivio.talrivio.common.widget.CircleTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Play_CollectionAdapter extends BaseAdapter {

    private Context context;
    private JSONArray jsonArray;
    /**
     * Shared by every row's NetworkImageView; it is created only by the two-argument constructor.
     */
    ImageLoader mImageLoader;
    public Play_CollectionAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
        RequestQueue mQueue = SingleRequestQueue.getRequestQueue(context);
        // Each adapter instance gets its own new BitmapCache, but the request queue comes from
        // SingleRequestQueue.
        mImageLoader = new ImageLoader(mQueue, new BitmapCache());
    }

    /**
     * Leaves jsonArray and mImageLoader null, so the array must be present before getCount or
     * addData is reached.
     */
    public Play_CollectionAdapter(Context context) {
        this.context = context;
    }


    /**
     * Appends into the array reference the constructor stored, so the caller's array grows too. If
     * an element is not an object, getJSONObject throws after the earlier elements are already
     * appended, and notifyDataSetChanged is not reached.
     */
    public void addData(JSONArray result) throws JSONException {
        for (int i = 0; i < result.length(); i++) {
            jsonArray.put(result.getJSONObject(i));
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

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

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The font is loaded from the asset on every getView call and is only applied to the
        // icon_time glyph.
        Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        try {
            // Rows read their fields from the nested "info" object, not from the element itself;
            // an element without one shows as an empty row.
            JSONObject info = jsonArray.getJSONObject(position).optJSONObject("info");
            if (info == null) {
                info = new JSONObject();
            }
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // A recycled convertView is reused as is; only a first-time row is inflated, with
                // no parent.
                convertView = inflater.inflate(R.layout.dt_item_play_discovery, null);
            }
            NetworkImageView img = (NetworkImageView) ViewHolder.findViewById(convertView, R.id.img);
            TextView title = (TextView) ViewHolder.findViewById(convertView, R.id.title);
            TextView icon_time = (TextView) ViewHolder.findViewById(convertView, R.id.icon_time);
            TextView postTime = (TextView) ViewHolder.findViewById(convertView, R.id.postTime);
            TextView types = (TextView) ViewHolder.findViewById(convertView, R.id.type);
            TextView author = (TextView) ViewHolder.findViewById(convertView, R.id.author);
            TextView signnum = (TextView) ViewHolder.findViewById(convertView, R.id.signnum);
            ImageView avatar = (ImageView) ViewHolder.findViewById(convertView, R.id.avatar);

            // optJSONArray yields null when "picList" is missing; such a row, like one with an
            // empty list, shows the default image instead of a recycled row's picture.
            JSONArray pic = info.optJSONArray("picList");
            // Set before the branch so a recycled row shows the default picture rather than the
            // previous row's one while loading.
            img.setDefaultImageResId(R.drawable.kdefaultimage80);
            if (pic != null && pic.length()>0){
                img.setImageUrl(pic.get(0).toString(), mImageLoader);
                img.setErrorImageResId(R.drawable.kdefaultimage80);
                img.setDefaultImageResId(R.drawable.kdefaultimage80);
            } else {
                img.setImageUrl(null, mImageLoader);
            }

            title.setText(info.optString("title"));

            icon_time.setTypeface(iconfont);

            // optString yields "" when "startTime" is missing, and that empty string is what
            // Utils._disposeTime receives.
            postTime.setText(Utils._disposeTime(info.optString("startTime")));
            // org.json turns a JSON null into the text "null" in optString, and a missing key into
            // "", so both hide the label. For example, "type":null hides it, while "type":"Run"
            // shows "Run".
            if (info.optString("type").equals("null")||info.optString("type").equals("")){
                types.setVisibility(View.GONE);
            }else {
                types.setVisibility(View.VISIBLE);
                types.setText(info.optString("type"));
            }

            author.setText(info.optString("nick"));

            // Only a JSON null becomes "0"; a missing key gives "" and leaves the count blank.
            if(info.optString("hasEnrolledNum").equals("null")){
                signnum.setText("0");
            }else{
                signnum.setText(info.optString("hasEnrolledNum"));
            }

            // The null default keeps a missing avatar from becoming an empty path, which Picasso
            // rejects. A null path instead shows the placeholder.
            Picasso.with(context).load(info.optString("avatar", null))
                    .placeholder(R.drawable.kdefaultimage80)
                    .error(R.drawable.kdefaultimage80)
                    .transform(new CircleTransform())
                    .into(avatar);
            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the element at this position is not a JSON object.
        return null;
    }


}
