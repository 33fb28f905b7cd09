/*
 * Backs a list of circles held as a JSONArray. Each row shows a circle's name, description and
 * logo. A tap on the row opens PostListActivity with that circle's gid, name, follow flag, logo
 * and announcement, and a tap on the row's subscribe icon follows the circle on the server. With
 * uid "0" the registered OnSubscribeListener gets notLogin instead; otherwise the follow request
 * goes through the shared Volley queue, and on success the listener receives the row's JSON and
 * the row is dropped from the list. The adapter-wide networking flag is set for the whole round
 * trip, so a tap on any row is ignored until the answer or error arrives.
 */
package com.talrivio.talrivio.circle.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.circle.PostListActivity;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.config.Urls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each entry is read as a JSONObject with gid, groupName, groupDescription, logo, follow and
     * groupAnnounce; getCount calls data.length(), so data must be set before the list first asks
     * for a count.
     */
    private JSONArray data;
    private OnSubscribeListener onSubscribeListener;
    //只有一个数据请求队列，以避免一个卡片点多次，造成错误的数据响应
    private boolean networking=false;
    /**
     * Leaves data null, so resetData must be called before the adapter is attached to a list.
     */
    public SubscribeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Reassigned from SingleRequestQueue on every logged-in subscribe tap and used only to enqueue
     * the follow request.
     */
    private RequestQueue mRequestQueue;
    public SubscribeAdapter(Context context, JSONArray data){
        this.context = context;
        this.data = data;
    }

    /**
     * Replaces the whole backing array by reference and redraws the visible rows.
     */
    public void resetData(JSONArray data){
        this.data = data;
        this.notifyDataSetChanged();
    }


    /**
     * Rebuilds the array without any entry whose gid equals the given one, so duplicates go too:
     * gids [3, 5, 3] minus gid 3 leave [5]. An entry lacking an integer gid makes getInt throw
     * before data is replaced, leaving the list as it was.
     */
    private void updateList(JSONObject jsonObject) throws JSONException {
        JSONArray updateData = new JSONArray();
        for(int i = 0; i < data.length(); i ++){
            if (jsonObject.getInt("gid") != data.getJSONObject(i).getInt("gid")){
                updateData.put(data.getJSONObject(i));
            }
        }
        data = updateData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Object getItem(int position) {
        // JSONArray.get throws for an index outside the array, in which case null is returned.
        Object object = null;
        try {
            object = data.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when updateList removes a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            // A new row is inflated and its views cached in a ViewHolder only when no recycled
            // view is offered; the icon font is loaded from assets for each such new row.
            if(convertView == null){
                holder = new ViewHolder();
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_circle_subscribecircle, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView)convertView.findViewById(R.id.desc);
                holder.img = (ImageView)convertView.findViewById(R.id.img);
                holder.subscribe = (TextView)convertView.findViewById(R.id.subscribe);
                holder.subscribe.setTypeface(typeface);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            final JSONObject itemdata = data.getJSONObject(position);
            if(itemdata != null){
                holder.name.setText(itemdata.optString("groupName"));
                holder.description.setText(itemdata.optString("groupDescription"));
                Picasso.with(context).load(itemdata.optString("logo")).into(holder.img);
                // Both click listeners are set on every bind, so a recycled row acts on the item
                // it currently shows rather than the one it was created for.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(context,PostListActivity.class);
                            intent.putExtra("gid",itemdata.getInt("gid"));
                            intent.putExtra("title",itemdata.optString("groupName"));
                            // follow is read with getInt, so a row without an integer follow value
                            // throws and the activity is not started.
                            intent.putExtra("follow",itemdata.getInt("follow"));
                            intent.putExtra("avatarUrl",itemdata.optString("logo"));
                            intent.putExtra("groupAnnounce",itemdata.optString("groupAnnounce"));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                holder.subscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // onSubscribeListener must be set before this tap, as it is called without
                        // a null check in both the logged-out and success paths.
                        if(App.getUid().equals("0")){
                            onSubscribeListener.notLogin();
                        }else {
                            if (networking){
                                return;
                            }
                            networking = true;
                            mRequestQueue = SingleRequestQueue.getRequestQueue(context);
                            StringRequest followRequest = new StringRequest(Request.Method.POST, Urls.followGroup,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // The busy flag is cleared by any answer or error, so a
                                            // failed follow can be tapped again.
                                            networking = false;
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                Log.e("follow", jsonObject.toString());
                                                // A reply with success false leaves the list as it
                                                // is; a reply that is not JSON or lacks success only
                                                // prints a stack trace.
                                                if (jsonObject.getBoolean("success")) {
                                                    // The listener is told and the row removed only
                                                    // once the server has followed the circle.
                                                    onSubscribeListener.subscribe(itemdata);
                                                    updateList(itemdata);
                                                    Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            networking = false;
                                            Log.e("TAG", error.getMessage(), error);
                                        }
                                    }) {
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    SharedPreferences configuration = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
                                    String uid = configuration.getString("uid", "0");
                                    params.put("uid", uid);
                                    params.put("ifFollow", "1");
                                    try {
                                        // gid goes as a decimal string, e.g. 42 becomes "42"; if
                                        // it cannot be read, the request is sent without gid.
                                        params.put("gid", itemdata.getInt("gid") + "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return params;
                                }
                            };
                            mRequestQueue.add(followRequest);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return convertView;
    }

    public void setOnSubscribeListener(OnSubscribeListener onSubscribeListener){
        this.onSubscribeListener = onSubscribeListener;
    }

    /**
     * Callbacks to the hosting screen: subscribe gets the followed row's JSON after the server
     * reports success, and notLogin fires when the tap comes while uid is "0".
     */
    public interface OnSubscribeListener{
        void subscribe(JSONObject jsonObject);
        void notLogin();
    }

    private static class ViewHolder{
        TextView name;
        TextView description;
        ImageView img;
        TextView subscribe;
    }
}
