/*
 * Backs a list of circles from a JSON array. Each row shows a name, description and logo, and a
 * tap on the row opens PostListActivity. Followed circles show an unread count; other circles show
 * a follow button. A tap on follow posts a follow request through the shared Volley queue and
 * reports back through OnSubscribeListener, which the host must set before any follow tap.
 * resetData swaps in a new array and followNum, addItems appends to the current array, and both
 * refresh the list.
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

public class CircleListAdapter extends BaseAdapter {

    private Context context;

    private JSONArray data;

    private RequestQueue mRequestQueue;

    private OnSubscribeListener onSubscribeListener;

    /**
     * Compared with each followed row's own followNum field to decide which row shows the divider.
     * It is set by the constructor and again by resetData.
     */
    private int followNum;

    private boolean networking = false;

    public CircleListAdapter(Context context, JSONArray jsonArray, int followNum) {
        this.context = context;
        this.data = jsonArray;
        this.followNum = followNum;
    }

    /**
     * The array is replaced, not copied into, so later addItems calls append to this new array.
     */
    public void resetData(JSONArray jsonArray, int followNum) {
        this.data = jsonArray;
        this.followNum = followNum;
        notifyDataSetChanged();
    }

    public void addItems(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            data.put(arr.optJSONObject(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.data.length();
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        try {
            o = this.data.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final CircleListAdapter.ViewHolder holder;
            if (convertView == null) {
                holder = new CircleListAdapter.ViewHolder();
                // The icon font is loaded from assets only when a new row is inflated. It is
                // applied to the follow button so that the button's text is drawn in that font.
                Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_circlelist, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.desc);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.subscribe = (TextView) convertView.findViewById(R.id.subscribe);
                holder.unreadnum = (TextView) convertView.findViewById(R.id.unreadnum);
                holder.dividerView = convertView.findViewById(R.id.dividerView);
                holder.subscribe.setTypeface(iconfont);
                convertView.setTag(holder);
            } else {
                holder = (CircleListAdapter.ViewHolder) convertView.getTag();
            }

            final JSONObject itemdata = data.getJSONObject(position);
            if (itemdata != null) {
                holder.name.setText(itemdata.optString("groupName"));
                holder.description.setText(itemdata.optString("groupDescription"));
                Picasso.with(context).load(itemdata.optString("logo")).into(holder.img);
                // The row click listener is replaced on every bind, so a recycled row always opens
                // the circle now at this position. The extras pass gid, title, follow flag, logo
                // URL and announcement to PostListActivity.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PostListActivity.class);
                        intent.putExtra("gid", itemdata.optInt("gid"));
                        intent.putExtra("title", itemdata.optString("groupName"));
                        intent.putExtra("follow", itemdata.optInt("follow"));
                        intent.putExtra("avatarUrl", itemdata.optString("logo"));
                        intent.putExtra("groupAnnounce", itemdata.optString("groupAnnounce"));
                        context.startActivity(intent);
                    }
                });


                // A follow value of 1 marks a followed circle. Any other value shows the follow
                // button, including a missing field, for which optInt gives 0.
                if (itemdata.optInt("follow") == 1) {
                    holder.subscribe.setVisibility(View.GONE);
                    holder.unreadnum.setVisibility(View.VISIBLE);
                    // unReadNum is compared as a string. "0" hides the badge, and any other value,
                    // e.g. "3", shows "+3". A missing field gives "" from optString, which is not
                    // "0", so the badge shows "+" alone.
                    if (!itemdata.optString("unReadNum").equals("0")) {
                        holder.unreadnum.setText("+" + itemdata.optString("unReadNum"));
                    } else {
                        holder.unreadnum.setVisibility(View.GONE);
                    }

                    // Example: with followNum 4, only a followed row whose own followNum is 4
                    // shows the divider. The else branch hides the divider again on recycled rows.
                    if (itemdata.optInt("followNum") == followNum) {
                        holder.dividerView.setVisibility(View.VISIBLE);
                    } else {
                        holder.dividerView.setVisibility(View.GONE);
                    }

                } else {
                    holder.unreadnum.setVisibility(View.GONE);
                    holder.dividerView.setVisibility(View.GONE);
                    holder.subscribe.setVisibility(View.VISIBLE);
                    // The follow listener is attached only on unfollowed rows. On followed rows
                    // the button is hidden, so a listener left from an earlier bind cannot be
                    // tapped.
                    holder.subscribe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A uid of "0" means no user is logged in; the host decides what
                            // notLogin does.
                            if (App.getUid().equals("0")) {
                                onSubscribeListener.notLogin();
                            } else {
                                // networking is shared by the whole adapter, so only one follow
                                // request runs at a time across all rows. It is reset when the
                                // answer or the error arrives.
                                if (!networking) {
                                    networking = true;
                                    mRequestQueue = SingleRequestQueue.getRequestQueue(context);
                                    // Each accepted tap posts uid, ifFollow=1 and the row's gid to
                                    // Urls.followGroup, using the queue obtained from
                                    // SingleRequestQueue.
                                    StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.followGroup,
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    // The flag is cleared before parsing, so a reply
                                                    // that fails to parse still allows the next tap.
                                                    networking = false;
                                                    try {
                                                        JSONObject jsonResponse = new JSONObject(response);
                                                        Log.e("follow：", jsonResponse.toString());
                                                        // subscribe() runs for any reply that parses as
                                                        // JSON, whether success is true or false. The toast
                                                        // shows only when success is true. If success is
                                                        // missing, getBoolean throws after subscribe has
                                                        // already run.
                                                        onSubscribeListener.subscribe();
                                                        if (jsonResponse.getBoolean("success")) {
                                                            Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            networking = false;
                                            Log.e("TAG", error.getMessage(), error);
                                        }
                                    }) {
                                        @Override
                                        protected Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<String, String>();
                                            // The uid sent here is read from the "configuration"
                                            // preferences, defaulting to "0". It does not come
                                            // from App.getUid(), which the login check above uses.
                                            SharedPreferences settings = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
                                            String uid = settings.getString("uid", "0");
                                            params.put("uid", uid);
                                            params.put("ifFollow", "1");
                                            try {
                                                // If the row has no integer gid, the exception is
                                                // printed and the request is sent without a gid
                                                // parameter.
                                                params.put("gid", itemdata.getInt("gid") + "");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            return params;
                                        }
                                    };
                                    mRequestQueue.add(stringRequest);
                                }
                            }
                        }
                    });
                }

            }
            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the row at this position cannot be read as a JSON object.
        return null;
    }


    private static class ViewHolder {
        ImageView img;
        TextView name;
        TextView description;
        TextView subscribe;
        TextView unreadnum;
        View dividerView;
    }

    /**
     * Callbacks to the host. notLogin fires on a follow tap with no logged-in user. subscribe
     * fires once a follow reply has been parsed.
     */
    public interface OnSubscribeListener {
        void notLogin();

        void subscribe();
    }

    public void setOnSubscribeListener(OnSubscribeListener onSubscribeListener) {
        this.onSubscribeListener = onSubscribeListener;
    }
}
