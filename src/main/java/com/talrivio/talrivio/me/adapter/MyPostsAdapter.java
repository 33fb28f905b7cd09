/*
 * List adapter over a JSONArray of post objects. Each row shows the group name followed by ":",
 * the title, the full creation time, and the comment and praise counts next to icon glyphs drawn
 * in an asset font. addData appends further pages to the same array and refreshes the list. The
 * array is set only by the two-argument constructor, and getCount and addData need it.
 */
package com.talrivio.talrivio.me.adapter;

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

public class MyPostsAdapter extends BaseAdapter {
    private Context context;
    private JSONArray jsonArray;
    public MyPostsAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }
    /**
     * Leaves jsonArray null, so getCount and addData need it set before they run.
     */
    public MyPostsAdapter(Context context) {
        this.context = context;
    }
    /**
     * Appends each element in order. A non-object element throws, leaving the earlier ones added
     * and the list not refreshed.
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
        // Returns null, after printing the exception, when there is no value at position.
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
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),"iconfont/iconfont.ttf");
        View view = null;
        try {
            JSONObject json = jsonArray.getJSONObject(position);
            // A recycled row is reused; every field below is written on each call, so none keeps
            // text from an earlier element.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_myposts, null);
            }
            TextView circleName = ViewHolder.findViewById(convertView,R.id.circleName);
            TextView title = ViewHolder.findViewById(convertView,R.id.title);
            TextView time = ViewHolder.findViewById(convertView,R.id.posttime);
            TextView icon_comment = ViewHolder.findViewById(convertView,R.id.icon_comment);
            TextView commentnum = ViewHolder.findViewById(convertView,R.id.commentnum);
            TextView icon_like = ViewHolder.findViewById(convertView,R.id.icon_like);
            TextView likenum = ViewHolder.findViewById(convertView,R.id.likenum);
            // Only these two icon views use the asset font; the other texts keep the layout's
            // font.
            icon_like.setTypeface(typeface);
            icon_comment.setTypeface(typeface);
            // The colon is always appended, so a missing groupName shows ":" alone.
            circleName.setText(json.optString("groupName")+":");
            title.setText(json.optString("title"));
            // Unlike the circle adapter, the whole createTime string is shown, including any part
            // after a space.
            time.setText(json.optString("createTime"));
            commentnum.setText(json.optString("commentNum"));
            likenum.setText(json.optString("praiseNum"));
            view=convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null when the element at position is not a JSON object.
        return view;
    }

}
