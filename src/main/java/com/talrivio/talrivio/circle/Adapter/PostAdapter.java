/*
 * Binds a JSONArray of circle posts to list rows in two layouts. Posts whose picList has at least
 * one entry use dt_item_circle_img with up to four thumbnails, and all other posts use
 * dt_item_circle_noimg with a text excerpt. getItemViewType picks the layout for each position,
 * and getViewTypeCount tells the list there are two. The list therefore hands back only a recycled
 * view of the same type, and its tag holds the matching holder class. Avatars and pictures load
 * through one ImageLoader built over the shared request queue and a BitmapCache. addData appends
 * posts to the caller's array and triggers a redraw.
 */
package com.talrivio.talrivio.circle.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talrivio.talrivio.ImagePagerActivity;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.BitmapCache;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.widget.NetWorkImageCircleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAdapter extends BaseAdapter {

    /**
     * This is the caller's array object, and addData writes into it directly.
     */
    private JSONArray data;
    private Context context;
    private RequestQueue queue;
    private ImageLoader imageLoader;

    public PostAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.data = jsonArray;
        queue = SingleRequestQueue.getRequestQueue(context);
        imageLoader = new ImageLoader(queue, new BitmapCache());
    }

    /**
     * Objects are appended in order. A non-object element throws partway through, leaving the
     * earlier objects appended and skipping the redraw.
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
        // Returns null, after printing the trace, when the position holds no JSONObject.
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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: picList ["a","b"] gives 0, while an empty picList or no picList key gives 1.
        // Each position must hold a JSONObject, because the result of optJSONObject is used
        // directly.
        if(data!=null) {
            JSONArray picList = data.optJSONObject(position).optJSONArray("picList");
            if(picList!=null && picList.length()>0)
                return 0;
            else
                return 1;
        }else
            return 1;
    }

    /**
     * Child views of the image layout. The class is static, so holders keep no reference to the
     * adapter.
     */
    private static class ViewHolderImg {
        TextView author;
        TextView title;
        TextView posttime;
        TextView likenum;
        TextView commentnum;
        TextView icon_like;
        TextView icon_comment;
        NetWorkImageCircleView avatar;
        NetworkImageView img1;
        NetworkImageView img2;
        NetworkImageView img3;
        NetworkImageView img4;
    }

    /**
     * Child views of the text layout, which has a content excerpt in place of the image slots.
     */
    private static class ViewHolderNoImg {
        TextView author;
        TextView content;
        TextView title;
        TextView posttime;
        TextView likenum;
        TextView commentnum;
        TextView icon_like;
        TextView icon_comment;
        NetWorkImageCircleView avatar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderNoImg holdernoimg;
        ViewHolderImg holderimg;
        // The type is computed first because it decides both which layout gets inflated and which
        // holder class the recycled tag is cast to.
        int type = getItemViewType(position);
        LayoutInflater mInflater = LayoutInflater.from(context);
        holderimg = null;
        holdernoimg = null;
        // Only one of the two holders is filled on each call. The other stays null, and every
        // later step branches on the same type.
        if (convertView == null) {
            if (type == 0) {
                convertView = mInflater.inflate(R.layout.dt_item_circle_img, null);
                    holderimg = new ViewHolderImg();
                    holderimg.author = (TextView) convertView.findViewById(R.id.author);
                    holderimg.title = (TextView) convertView.findViewById(R.id.title);

                    holderimg.posttime = (TextView) convertView.findViewById(R.id.posttime);
                    holderimg.likenum = (TextView) convertView.findViewById(R.id.likenum);
                    holderimg.commentnum = (TextView) convertView.findViewById(R.id.commentnum);
                    holderimg.icon_like = (TextView) convertView.findViewById(R.id.icon_like);
                    holderimg.icon_comment = (TextView) convertView.findViewById(R.id.icon_comment);

                    holderimg.avatar =  (NetWorkImageCircleView) convertView.findViewById(R.id.avatar);
                    holderimg.img1 =  (NetworkImageView) convertView.findViewById(R.id.img1);
                    holderimg.img2 =  (NetworkImageView) convertView.findViewById(R.id.img2);
                    holderimg.img3 =  (NetworkImageView) convertView.findViewById(R.id.img3);
                    holderimg.img4 =  (NetworkImageView) convertView.findViewById(R.id.img4);
                    convertView.setTag(holderimg);
            } else {
                    convertView = mInflater.inflate(R.layout.dt_item_circle_noimg, null);
                    holdernoimg = new ViewHolderNoImg();
                    holdernoimg.author = (TextView) convertView.findViewById(R.id.author);
                    holdernoimg.title = (TextView) convertView.findViewById(R.id.title);

                    holdernoimg.posttime = (TextView) convertView.findViewById(R.id.posttime);
                    holdernoimg.likenum = (TextView) convertView.findViewById(R.id.likenum);
                    holdernoimg.commentnum = (TextView) convertView.findViewById(R.id.commentnum);
                    holdernoimg.icon_like = (TextView) convertView.findViewById(R.id.icon_like);
                    holdernoimg.icon_comment = (TextView) convertView.findViewById(R.id.icon_comment);

                    holdernoimg.content = (TextView) convertView.findViewById(R.id.content);
                    holdernoimg.avatar =  (NetWorkImageCircleView) convertView.findViewById(R.id.avatar);
                    convertView.setTag(holdernoimg);
            }
        } else {
            // This cast relies on the list returning only views of the same type, which the two
            // type methods above arrange.
            if (type == 0) {
                holderimg = (ViewHolderImg) convertView.getTag();
            } else {
                holdernoimg = (ViewHolderNoImg) convertView.getTag();
            }
        }
        final JSONObject itemdata = data.optJSONObject(position);
        // The icon font is loaded from the assets on every bind and applied to the like and
        // comment icons below.
        Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        // Both branches rebind every field, including the placeholders, so nothing from a recycled
        // row's previous post remains.
        if (type == 0) {
            holderimg.author.setText(itemdata.optString("nick"));
            holderimg.title.setText(itemdata.optString("title"));
            holderimg.posttime.setText(itemdata.optString("showTime"));
            holderimg.likenum.setText(itemdata.optString("praiseNum"));
            holderimg.commentnum.setText(itemdata.optString("commentNum"));
            holderimg.icon_like.setTypeface(iconfont);
            holderimg.icon_comment.setTypeface(iconfont);
            holderimg.avatar.setDefaultImageResId(R.drawable.kdefaultimage25);
            holderimg.avatar.setErrorImageResId(R.drawable.kdefaultimage25);
            // App.avatarStyle is appended to the avatar URL, and kdefaultimage25 covers both
            // loading and failure.
            holderimg.avatar.setImageUrl(itemdata.optString("avatar")+App.avatarStyle, imageLoader);
            // Each of the four slots is shown only if its picList entry is longer than 10
            // characters. optString returns an empty string past the end of the array, so a post
            // with two pictures shows img1 and img2 and hides img3 and img4. Hiding the unused
            // slots matters on recycled rows, which would otherwise keep pictures from the
            // previous post.
            if(itemdata.optJSONArray("picList").optString(0).length()>10){
                Log.e("iamgeurl1:", itemdata.optJSONArray("picList").optString(0));
                holderimg.img1.setVisibility(View.VISIBLE);
                holderimg.img1.setDefaultImageResId(R.drawable.kdefaultimage80);
                holderimg.img1.setErrorImageResId(R.drawable.kdefaultimage80);
                holderimg.img1.setImageUrl(itemdata.optJSONArray("picList").optString(0)+App.listImgStyle, imageLoader);
                // Only the first thumbnail is clickable. It opens ImagePagerActivity with every
                // picList entry, without the list style suffix, starting at page 0. The listener
                // is replaced each time this slot is bound, so it always refers to the post the
                // row currently shows.
                holderimg.img1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImagePagerActivity.class);
                        ArrayList<String> arrayUri = new ArrayList<String>();
                        // picList is read again at tap time from the item object captured for this
                        // row.
                        for(int i=0; i<itemdata.optJSONArray("picList").length(); i++) {
                            arrayUri.add(itemdata.optJSONArray("picList").optString(i));
                        }
                        intent.putExtra("mArrayUri", arrayUri);
                        intent.putExtra("mPagerPosition", 0);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context
                        // is not an Activity, for example the application context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            }else{
                holderimg.img1.setVisibility(View.GONE);
            }
            // The second, third and fourth slots follow the same length rule as the first but have
            // no click handler.
            if(itemdata.optJSONArray("picList").optString(1).length()>10){
                Log.e("iamgeurl2:", itemdata.optJSONArray("picList").optString(1));
                holderimg.img2.setVisibility(View.VISIBLE);
                holderimg.img2.setDefaultImageResId(R.drawable.kdefaultimage80);
                holderimg.img2.setErrorImageResId(R.drawable.kdefaultimage80);
                holderimg.img2.setImageUrl(itemdata.optJSONArray("picList").optString(1)+App.listImgStyle, imageLoader);
            }else{
                holderimg.img2.setVisibility(View.GONE);
            }
            if(itemdata.optJSONArray("picList").optString(2).length()>10){
                Log.e("iamgeurl3:", itemdata.optJSONArray("picList").optString(2));
                holderimg.img3.setVisibility(View.VISIBLE);
                holderimg.img3.setDefaultImageResId(R.drawable.kdefaultimage80);
                holderimg.img3.setErrorImageResId(R.drawable.kdefaultimage80);
                holderimg.img3.setImageUrl(itemdata.optJSONArray("picList").optString(2)+App.listImgStyle, imageLoader);
            }else{
                holderimg.img3.setVisibility(View.GONE);
            }
            if(itemdata.optJSONArray("picList").optString(3).length()>10){
                Log.e("iamgeurl4:", itemdata.optJSONArray("picList").optString(3));
                holderimg.img4.setVisibility(View.VISIBLE);
                holderimg.img4.setDefaultImageResId(R.drawable.kdefaultimage80);
                holderimg.img4.setErrorImageResId(R.drawable.kdefaultimage80);
                holderimg.img4.setImageUrl(itemdata.optJSONArray("picList").optString(3)+App.listImgStyle, imageLoader);
            }
            else{
                holderimg.img4.setVisibility(View.GONE);
            }
        } else {
            // The text layout shows absContent as the excerpt and has no image slots to reset.
            holdernoimg.author.setText(itemdata.optString("nick"));
            holdernoimg.title.setText(itemdata.optString("title"));
            holdernoimg.posttime.setText(itemdata.optString("showTime"));
            holdernoimg.likenum.setText(itemdata.optString("praiseNum"));
            holdernoimg.commentnum.setText(itemdata.optString("commentNum"));
            holdernoimg.icon_like.setTypeface(iconfont);
            holdernoimg.icon_comment.setTypeface(iconfont);
            holdernoimg.content.setText(itemdata.optString("absContent"));
            holdernoimg.avatar.setDefaultImageResId(R.drawable.kdefaultimage25);
            holdernoimg.avatar.setErrorImageResId(R.drawable.kdefaultimage25);
            holdernoimg.avatar.setImageUrl(itemdata.optString("avatar")+App.avatarStyle, imageLoader);
        }

        return convertView;
    }

}
