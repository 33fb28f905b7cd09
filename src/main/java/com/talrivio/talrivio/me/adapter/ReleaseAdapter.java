/*
 * Binds a JSON array of list items to dt_item_myplay rows, reading title, creation time and
 * enrolled count directly from each element. A row also shows the first picList picture via
 * Picasso, with a default drawable shown first. addData appends another page to the stored array
 * and asks the list to redraw. The one-argument constructor leaves the array null, and getCount,
 * addData and getView all depend on it.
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

import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseAdapter extends BaseAdapter {

    private Context context;
    private JSONArray jsonArray;
    public ReleaseAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    /**
     * Leaves jsonArray null; getCount and addData need it set by the other constructor.
     */
    public ReleaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Grows the array passed to the constructor. If an element is not an object, getJSONObject
     * throws midway and no redraw is requested.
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

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        try {
            JSONObject info = jsonArray.getJSONObject(position);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.dt_item_myplay, null);
            }
            ImageView img = (ImageView) ViewHolder.findViewById(convertView, R.id.img);
            TextView title = (TextView) ViewHolder.findViewById(convertView, R.id.title);
            TextView postTime = (TextView) ViewHolder.findViewById(convertView, R.id.postTime);
            TextView signinNum = (TextView) ViewHolder.findViewById(convertView, R.id.signinNum);


            // optJSONArray yields null when "picList" is missing, and that row keeps the default.
            JSONArray pic = info.optJSONArray("picList");
            // The default is shown first so a recycled row loses its old picture; the URL load
            // below then takes over the same view.
            Picasso.with(context).load(R.drawable.kdefaultimage80).into(img);
            if (pic != null && pic.length()>0){
                Picasso.with(context).load(pic.get(0).toString())
                        .placeholder(R.drawable.kdefaultimage60)
                        .error(R.drawable.kdefaultimage80)
                        .into(img);
            }

            title.setText(info.optString("title"));
            postTime.setText(info.optString("createTime"));
            // A missing key gives only the "报名:" prefix; a JSON null gives "报名:null".
            signinNum.setText("报名:"+info.optString("hasEnrolledNum"));
            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the element at this position is not a JSON object.
        return null;
    }


}
