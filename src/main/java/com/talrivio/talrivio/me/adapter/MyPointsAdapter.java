/*
 * List adapter over a JSONArray of points records. Each row shows the account name, plus a ":" and
 * the detail text when "accountinfo" is present, along with the creation time and the signed
 * change from "addAccount". addData appends further records to the same array and refreshes the
 * list. The array is set only by the two-argument constructor, and getCount and addData need it.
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

public class MyPointsAdapter extends BaseAdapter {
    private Context context;
    private JSONArray jsonArray;
    public MyPointsAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }
    /**
     * Leaves jsonArray null, so getCount and addData need it set before they run.
     */
    public MyPointsAdapter(Context context) {
        this.context = context;
    }
    /**
     * Appends in order. A non-object element throws, after the earlier ones have already been
     * added, and no refresh happens.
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
        View view = null;
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),"iconfont/iconfont.ttf");
        try {
            JSONObject json = jsonArray.getJSONObject(position);
            // A recycled row is reused; every field below is written on each call, so none keeps
            // text from an earlier element.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_historypoints,null);
            }

            TextView type = ViewHolder.findViewById(convertView,R.id.type);
            TextView title = ViewHolder.findViewById(convertView,R.id.title);
            TextView posttime = ViewHolder.findViewById(convertView,R.id.posttime);
            TextView points = ViewHolder.findViewById(convertView,R.id.ponints);
            // Detail counts as present unless it is empty or the literal "null". For example,
            // {"accountName":"A","accountinfo":"B"} shows "A:" and "B", while an accountinfo of
            // "null" shows "A" with an empty title.
            if (!json.optString("accountinfo").equals("null")&&json.optString("accountinfo")!=null&&!json.optString("accountinfo").equals("")) {
               type.setText(json.optString("accountName") + ":");
               title.setText(json.optString("accountinfo"));
           } else {
               type.setText(json.optString("accountName"));
               title.setText("");
           }
            posttime.setText(json.optString("createTime"));
            // optInt gives 0 when the field is missing or not numeric, and 0 shows as "+0". For
            // example, -5 shows "-5" because the minus sign comes from the number itself, and 5
            // shows "+5".
            int account = json.optInt("addAccount");
            if (account<0){
                points.setText(""+account);
            }else {
                points.setText("+"+account);
            }
            view=convertView;


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null when the element at position is not a JSON object.
        return view;
    }
}
