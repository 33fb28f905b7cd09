/*
 * Binds a list of JSON objects to rows of the dt_item_play_choice layout for a list widget. The
 * adapter holds one JSONArray, which addData grows in place and getView reads by position. Each
 * row shows a title, a sign-up count, an optional tag, a thumbnail, a month and day split from
 * startTime, an author avatar and nick, a post date from createTime, and two counts. Pictures load
 * through a Volley ImageLoader built on the shared request queue in the constructor. Two labels
 * use an icon font that is loaded from assets on each getView call.
 */
package com.talrivio.talrivio.play.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.ViewHolder;
import com.talrivio.talrivio.common.BitmapCache;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.widget.NetWorkImageCircleView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing rows, kept by reference; addData appends to this same array, so a caller-supplied
     * array is changed as well.
     */
    private JSONArray jsonArray;
    /**
     * Shared by the thumbnail and avatar views; it pairs the app-wide request queue with a
     * BitmapCache created for this adapter.
     */
    ImageLoader mImageLoader;

    /**
     * The context-only constructor starts with an empty array.
     */
    public ChoiceAdapter(Context context,JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
        RequestQueue mQueue = SingleRequestQueue.getRequestQueue(context);
        mImageLoader = new ImageLoader(mQueue, new BitmapCache());
    }
    public ChoiceAdapter(Context context) {
        this(context, new JSONArray());
    }
    /**
     * Appends each object of the given array in order, then refreshes the list once. If an element
     * is not an object, getJSONObject throws: the elements before it stay appended and no refresh
     * is sent.
     */
    public void addData(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject data = jsonArray.getJSONObject(i);
            this.jsonArray.put(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position makes get throw; the exception is logged and null is returned.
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
        // Loaded from assets on every call and applied to the two icon labels below.
        Typeface iconfont = Typeface.createFromAsset(context.getAssets(),"iconfont/iconfont.ttf");
        try {
            JSONObject object = jsonArray.getJSONObject(position);

            // Only a fresh row is inflated; a recycled convertView is rebound view by view, so
            // each view set below has to be set on every pass.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dt_item_play_choice, null);

            }
            NetworkImageView thumbnail = (NetworkImageView) ViewHolder.findViewById(convertView, R.id.img);
            TextView freeTag = (TextView) ViewHolder.findViewById(convertView, R.id.freeTag);
            NetWorkImageCircleView avatar = (NetWorkImageCircleView) ViewHolder.findViewById(convertView, R.id.avatar);
            TextView month = (TextView) ViewHolder.findViewById(convertView, R.id.month);
            TextView day = (TextView) ViewHolder.findViewById(convertView, R.id.day);
            TextView title = (TextView) ViewHolder.findViewById(convertView, R.id.title);
            TextView signnum = (TextView) ViewHolder.findViewById(convertView, R.id.signnum);
            TextView author = (TextView) ViewHolder.findViewById(convertView, R.id.author);
            TextView postTime = (TextView) ViewHolder.findViewById(convertView, R.id.postTime);
            TextView viewnum = (TextView) ViewHolder.findViewById(convertView, R.id.viewnum);
            TextView likenum = (TextView) ViewHolder.findViewById(convertView, R.id.likenum);
            TextView icon_view = (TextView) ViewHolder.findViewById(convertView, R.id.icon_view);
            TextView icon_like = (TextView) ViewHolder.findViewById(convertView, R.id.icon_like);
            RelativeLayout free_icon = (RelativeLayout) ViewHolder.findViewById(convertView, R.id.free_icon);

            icon_like.setTypeface(iconfont);
            icon_view.setTypeface(iconfont);

            title.setText(object.optString("title"));
            // optString yields "" for a missing key and "null" for a JSON null, and both display
            // as 0; for example, a null hasEnrolledNum shows "0", while 12 shows "12".
            if (object.optString("hasEnrolledNum").equals("null")|| object.optString("hasEnrolledNum").equals("")|| object.optString("hasEnrolledNum") == null){
                signnum.setText("0");
            }else {
                signnum.setText(object.optString("hasEnrolledNum"));
            }

            // A missing picList is null here and is taken as an empty one.
            JSONArray pic = object.optJSONArray("picList");
            // The default image is set before any URL, and a URL is requested only for the first
            // picList entry, with App.largeImgStyle appended.
            thumbnail.setDefaultImageResId(R.drawable.kdefaultimage351);
            if(pic != null && pic.length()>0){
                thumbnail.setImageUrl(pic.get(0).toString()+ App.largeImgStyle, mImageLoader);
            }
            // Shown again here, as a recycled row may have hidden it.
            if(object.optString("type") != null && !object.optString("type").equals("") && !object.optString("type").equals("null")) {
                free_icon.setVisibility(View.VISIBLE);
                freeTag.setText(object.optString("type"));
            }else {
                free_icon.setVisibility(View.GONE);
            }
            // startTime is expected as "yyyy-MM-dd ..."; "2016-03-15 10:00" splits into "2016",
            // "03", "15 10:00". With fewer than three parts no month and day are read.
            String[] date = object.optString("startTime").split("\\-");

            // date[1] holds the month, so "03" selects the third label. The empty key used for
            // short dates matches no case, so the default branch sets nothing.
            switch (date.length < 3 ? "" : date[1]) {
                case "01":
                    month.setText("一 月");
                    break;
                case "02":
                    month.setText("二 月");
                    break;
                case "03":
                    month.setText("三 月");
                    break;
                case "04":
                    month.setText("四 月");
                    break;
                case "05":
                    month.setText("五 月");
                    break;
                case "06":
                    month.setText("六 月");
                    break;
                case "07":
                    month.setText("七 月");
                    break;
                case "08":
                    month.setText("八 月");
                    break;
                case "09":
                    month.setText("九 月");
                    break;
                case "10":
                    month.setText("十 月");
                    break;
                case "11":
                    month.setText("十 一");
                    break;
                case "12":
                    month.setText("十 二");
                    break;
                default:
                    break;
            }
            // The day is date[2] up to its first space, so "15 10:00" gives "15".
            day.setText(date.length < 3 ? "" : date[2].split(" ")[0]);
            // The avatar loads through the same ImageLoader, and kdefaultimage25 serves as both
            // its default and its error image.
            avatar.setImageUrl(object.optString("avatar"), mImageLoader);
            avatar.setErrorImageResId(R.drawable.kdefaultimage25);
            avatar.setDefaultImageResId(R.drawable.kdefaultimage25);
            author.setText(object.optString("nick"));
            String[] post_day = object.optString("createTime").split("\\-");
            // createTime is shown as month-day, e.g. "2016-03-15 10:00" gives "03-15"; with fewer
            // than three parts, as for startTime, nothing is shown.
            postTime.setText(post_day.length < 3 ? "" : post_day[1]+"-"+post_day[2].split(" ")[0]);
            // Counts are shown as the raw strings from the object, so a missing key leaves the
            // label empty.
            viewnum.setText(object.optString("visitNum"));
            likenum.setText(object.optString("praiseNum"));
            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the row cannot be read, for example when the element at position is not a
        // JSON object; the list then receives null.
        return null;
    }

}
