/*
 * Shows a list of circles from a JSON array: each row shows its groupName as text, and Picasso
 * loads its logo URL into the image. addData appends objects to the same array the adapter was
 * built with, then refreshes the list.
 */
package com.talrivio.talrivio.circle.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoseCircleAdapter extends BaseAdapter {
    private Context context;
    private JSONArray data;

    public ChoseCircleAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.data = jsonArray;
    }

    @Override
    public int getCount() {
        return this.data.length();
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        try {
            // JSONArray.get throws for an index outside the array or for a null element, and
            // getItem then returns null after printing the trace.
            o = this.data.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Each element of newArray must be a JSON object. getJSONObject throws on the first one that
     * is not, so the elements before it stay appended and no refresh happens.
     */
    public void addData(JSONArray newArray) throws JSONException {
        for (int i = 0; i < newArray.length(); i++) {
            JSONObject obj = newArray.getJSONObject(i);
            this.data.put(obj);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions. Because addData only appends, rows already shown keep their ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in. The holder is stored as
            // the view's tag so a reused row skips its findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_circlechose, null);
                holder.name = (TextView) convertView.findViewById(R.id.circle_name);
                holder.logo = (ImageView) convertView.findViewById(R.id.circle_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject itemdata = data.getJSONObject(position);
            if (itemdata != null) {
                holder.name.setText(itemdata.optString("groupName"));
                Picasso.with(context).load(itemdata.optString("logo")).into(holder.logo);
            }
            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static class ViewHolder {
        TextView name;
        ImageView logo;
    }

}
