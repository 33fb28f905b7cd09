/*
 * List adapter over a JSONArray whose elements each hold an "info" object. Each row shows that
 * object's title, avatar, author nick, date, comment count and like count. addData appends further
 * pages to the same array and refreshes the list. getCount and addData read the array directly, so
 * only an adapter built with the two-argument constructor can be used as shown.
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

public class Circle_collectionAdapter extends BaseAdapter {
    private Context context;
    private JSONArray jsonArray;
    /**
     * Keeps the caller's array by reference, so addData appends into that same array and the
     * caller sees the added rows.
     */
    public Circle_collectionAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }
    /**
     * Leaves jsonArray null, so getCount and addData need it set before they run.
     */
    public Circle_collectionAdapter(Context context) {
        this.context = context;
    }
    /**
     * Appends each element in order. If an element is not an object, getJSONObject throws, the
     * elements before it stay appended and no refresh happens.
     */
    public void addData(JSONArray newArray) throws JSONException {
       for (int i=0;i<newArray.length();i++){
           jsonArray.put(newArray.getJSONObject(i));

       }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // If there is no value at position, the JSONException is printed and null is returned
        // instead of thrown.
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
        // Every row reports id 0, so callers can't tell rows apart by id.
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),"iconfont/iconfont.ttf");
        View view = null;
        try {
            // Throws when the element isn't a JSON object; the catch below then leaves view null.
            JSONObject json = jsonArray.getJSONObject(position);
            // optJSONObject returns null when "info" is missing; such an element, like missing
            // fields, shows as empty text.
            JSONObject info = json.optJSONObject("info");
            if (info == null) {
                info = new JSONObject();
            }
            // A recycled row is reused as it is; every field below is set on each call, so no
            // value from the row's earlier element stays.
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.dt_item_mycollection_circle,null);
            }
            TextView title = ViewHolder.findViewById(convertView, R.id.cricleTitle);
            ImageView avatar = ViewHolder.findViewById(convertView,R.id.avatar);
            TextView author = ViewHolder.findViewById(convertView,R.id.author);
            TextView circletime = ViewHolder.findViewById(convertView,R.id.circletime);
            TextView icon_comment = ViewHolder.findViewById(convertView,R.id.icon_comment);
            TextView commentnum = ViewHolder.findViewById(convertView,R.id.commentnum);
            TextView icon_like = ViewHolder.findViewById(convertView,R.id.icon_like);
            TextView likenum = ViewHolder.findViewById(convertView,R.id.likenum);
            icon_like.setTypeface(typeface);
            icon_comment.setTypeface(typeface);
            title.setText(info.optString("title"));
            // A missing "avatar" passes null, for which Picasso shows the placeholder. The same
            // image also shows while loading and when a load fails.
            Picasso.with(context).load(info.optString("avatar", null)).placeholder(R.drawable.kdefaultimage80).error(R.drawable.kdefaultimage80).into(avatar);
            author.setText(info.optString("nick"));
            // Keeps only the text before the first space: "x y" shows "x". An empty or missing
            // value shows "" because "".split(" ") returns one empty element.
            circletime.setText(info.optString("createTime").split(" ")[0]);
            // Counts are shown as the raw strings, and a missing field shows as empty text.
            commentnum.setText(info.optString("commentNum"));
            likenum.setText(info.optString("praiseNum"));
            view=convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Null when the element at position is not a JSON object.
        return view;
    }





}
