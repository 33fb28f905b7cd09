/*
 * Binds a JSONArray of replies to rows of dt_item_post_reply. Each row shows the author, floor,
 * time, an optional reply target, the content and a round avatar that Picasso loads and crops with
 * CircleTransform. Tapping a row's reply icon passes that reply's uid, nick and rid to the
 * OnCommentClickLisnter set through setOnCommentClickLisnter, which must be set before any tap.
 * addData appends replies to the caller's array and redraws.
 */
package com.talrivio.talrivio.circle.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.widget.CircleTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyAdapter extends BaseAdapter {


    /**
     * This is the caller's array object, and addData appends into it.
     */
    private JSONArray data;
    private Context context;
    /**
     * Stays null until setOnCommentClickLisnter is called, and the click handler calls it without
     * a check.
     */
    private OnCommentClickLisnter onCommentClickLisnter;

    @Override
    public int getCount() {
        return this.data.length();
    }

    @Override
    public Object getItem(int position) {
        Object result = null;
        try {
            // Returns the raw element, which need not be a JSONObject. Returns null, after
            // printing the trace, when the position is out of range.
            result = data.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ReplyAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.data = jsonArray;
    }

    /**
     * 追加列表项
     *
     * @param data
     * @throws JSONException
     */
    public void addData(JSONArray data) throws JSONException {
        // Appends objects in order. A non-object element throws midway, keeping the earlier ones
        // appended and skipping notifyDataSetChanged.
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            this.data.put(obj);
        }
        this.notifyDataSetChanged();
    }

    /**
     * 静态类防止内存泄露
     */
    private static class ViewHolder {
        TextView author;
        TextView replyTarget;
        TextView content;
        ImageView avatar;
        TextView icon_reply;
        TextView floor;
        TextView postTime;
        RelativeLayout replytosomeone;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        try {

            // The holder is kept in the view's tag, so a recycled row skips the findViewById
            // lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_post_reply, null);
                holder.author = (TextView) convertView.findViewById(R.id.author);
                holder.floor = (TextView) convertView.findViewById(R.id.floor);
                holder.postTime = (TextView) convertView.findViewById(R.id.postTime);
                holder.replyTarget = (TextView) convertView.findViewById(R.id.replyTarget);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.icon_reply = (TextView) convertView.findViewById(R.id.icon_reply);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.replytosomeone = (RelativeLayout) convertView.findViewById(R.id.replytosomeone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // If the position holds no JSONObject, nothing is bound and a recycled row keeps its
            // previous contents.
            JSONObject itemdata = data.optJSONObject(position);
            if (itemdata != null) {
                // The icon font is reloaded from the assets on each bind and gives the reply icon
                // its glyph.
                Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
                holder.icon_reply.setTypeface(iconfont);
                holder.author.setText(itemdata.optString("nick"));
                // Unlike the optString fields, floor is required: a missing or non-numeric value
                // throws, and the rest of the row is left as it was.
                String floor = "第" + itemdata.getInt("floor") + "层";
                holder.floor.setText(floor);
                holder.postTime.setText(itemdata.optString("showTime"));
                // A JSON null comes back from optString as the text "null" and hides the reply-to
                // block. A missing key gives an empty string, which leaves the block visible with
                // empty text.
                if (!itemdata.optString("replyName").equals("null")) {
                    holder.replyTarget.setText(itemdata.optString("replyName"));
                    holder.replytosomeone.setVisibility(View.VISIBLE);
                } else
                    holder.replytosomeone.setVisibility(View.GONE);
                holder.content.setText(itemdata.optString("content"));
                // Picasso shows the placeholder until the avatar, with App.avatarStyle appended to
                // its URL, has been cropped to a circle and loaded into the view.
                Picasso.with(context).load(itemdata.optString("avatar") + App.avatarStyle).placeholder(R.drawable.kdefaultimage25).transform(new CircleTransform()).into(holder.avatar);
                //回复某评论
                final JSONObject finalItemdata = itemdata;
                // The listener captures this row's object and is replaced on every bind, so a
                // recycled row reports the reply it currently shows.
                holder.icon_reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // uid is read with getInt, so a missing or non-numeric uid prints a
                            // trace and makes no callback.
                            onCommentClickLisnter.onCommentClick(finalItemdata.getInt("uid"), finalItemdata.optString("nick"), finalItemdata.optString("rid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The row is still returned, since a null view would make the ListView throw.
            return convertView;
        }
        return convertView;
    }

    /**
     * 点击评论
     */
    public interface OnCommentClickLisnter {
        /**
         * Receives the tapped reply's uid, nick and rid, with rid passed as text.
         */
        void onCommentClick(int parentUid, String parentNick, String parentRid);
    }

    /**
     * Replaces any earlier listener, because the adapter holds only one.
     */
    public void setOnCommentClickLisnter(OnCommentClickLisnter onCommentClickLisnter) {
        this.onCommentClickLisnter = onCommentClickLisnter;
    }
}
