/*
 * Binds a JSON array of headline entries to a list, giving each row one of three layouts chosen by
 * the entry's "type" field. getItemViewType maps that field to a view type, and getView uses it
 * twice: once to inflate and cache child views in a holder stored on the row's tag, and once to
 * fill those views from the entry's "info" object. All pictures load through one Volley
 * ImageLoader built on the shared request queue and a BitmapCache. addData appends later pages to
 * the same array and refreshes the list. Tapping a post's first picture opens ImagePagerActivity
 * with all of that post's pictures.
 */
package com.talrivio.talrivio.headline.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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

public class HeadlineAdapter extends BaseAdapter {

    /**
     * View type values returned by getItemViewType, which computes them as the entry's "type"
     * field minus one, so type 1 is news, 2 is a post and 3 is a play entry.
     */
    public static final int VALUE_NEWS = 0;
    public static final int VALUE_POST = 1;
    public static final int VALUE_PLAY = 2;


    private Context context;
    private ImageLoader imageLoader;
    private LayoutInflater mInflater;
    /**
     * Backing data read by getCount, getItem and getView and grown by addData; each element is an
     * object whose "info" object holds the fields that getView binds.
     */
    private JSONArray jsonArray;
    private RequestQueue queue;


    /**
     * Keeps the passed array by reference, so entries appended later by addData land in the
     * caller's array too.
     */
    public HeadlineAdapter(Context context,JSONArray array){

        this.context = context;
        this.jsonArray = array;
        mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        queue = SingleRequestQueue.getRequestQueue(this.context);
        // One loader per adapter, so every row's NetworkImageView requests share the same queue
        // and bitmap cache.
        imageLoader = new ImageLoader(queue, new BitmapCache());
    }

    /**
     * Appends the items to the existing array in order and then refreshes the list. This requires
     * the array constructor; with the context-only constructor jsonArray is null.
     */
    public void addData(JSONArray array) throws JSONException {

        // Copies by index to keep page order; if an element is not an object, getJSONObject
        // throws, the entries already copied stay, and notifyDataSetChanged is skipped.
        for(int i  = 0 ;i < array.length() ;i ++){

            jsonArray.put(array.getJSONObject(i));
        }

        // Without this call the list would keep its old count and never show the appended rows.
        notifyDataSetChanged();
    }


    /**
     * mInflater, imageLoader and queue also stay unset here, so getView can only work after the
     * array constructor.
     */
    public HeadlineAdapter(Context context){

        this.context = context;
    }


    @Override
    public int getCount() {

        // Counts every entry, including those appended by addData.
        return jsonArray.length();
    }


    @Override
    public Object getItem(int position) {

        // An out-of-range position makes jsonArray.get throw JSONException, which is caught and
        // logged, so null is returned instead.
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The typeface is read from assets on every getView call and applied to the icon text
        // views of the new or recycled row.
        Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");

        try {

            JSONObject jsonObject = jsonArray.getJSONObject(position);
            // The type is found before the recycled view is examined; because getViewTypeCount
            // reports three types, the list only passes back a convertView inflated for the same
            // type, so the tag casts below match.
            final int type = getItemViewType(position);

            NewsHolder newsHolder = null;
            PostHolder postHolder = null;
            PlayHolder playHolder = null;

            // A missing "info" object throws JSONException here, which skips both inflation and
            // binding for this row.
            final JSONObject info = jsonObject.getJSONObject("info");
            // A post or play without pictures gets an empty picList, so it binds with none.
            if (info.optJSONArray("picList") == null) {
                // The put changes the entry stored in jsonArray, so later binds of the same
                // position already find picList.
                info.put("picList", new JSONArray());
            }


            // A new row is inflated for its type, its children are looked up once, and the holder
            // is stored on the tag so later binds skip findViewById.
            if(convertView == null){

                switch (type){

                    case VALUE_NEWS:

                        newsHolder = new NewsHolder();
                        convertView = mInflater.inflate(R.layout.dt_item_headline_news, null);

                        newsHolder.title = (TextView)convertView.findViewById(R.id.title);
                        newsHolder.thumbnail = (NetworkImageView)convertView.findViewById(R.id.img);
                        newsHolder.nick = (TextView)convertView.findViewById(R.id.author);
                        newsHolder.types = (TextView)convertView.findViewById(R.id.type);
                        newsHolder.commentnum = (TextView)convertView.findViewById(R.id.commentnum);
                        newsHolder.likenum = (TextView)convertView.findViewById(R.id.likenum);
                        newsHolder.icon_comment = (TextView)convertView.findViewById(R.id.icon_comment);
                        newsHolder.icon_like = (TextView)convertView.findViewById(R.id.icon_like);
                        newsHolder.icon_comment.setTypeface(iconfont);
                        newsHolder.icon_like.setTypeface(iconfont);
                        // Visibility set while inflating is only a starting state; the binding
                        // switch below sets each row's visibility again for its own item.
                        newsHolder.types.setVisibility(View.VISIBLE);

                        convertView.setTag(newsHolder);

                        break;

                    case VALUE_POST:

                        postHolder = new PostHolder();
                        convertView = mInflater.inflate(R.layout.dt_item_headline_topic, null);

                        postHolder.title = (TextView)convertView.findViewById(R.id.title);
                        postHolder.author = (TextView)convertView.findViewById(R.id.author);
                        postHolder.fromCircle = (TextView)convertView.findViewById(R.id.fromCircle);
                        postHolder.img1 = (NetworkImageView)convertView.findViewById(R.id.img1);
                        postHolder.img2 = (NetworkImageView)convertView.findViewById(R.id.img2);
                        postHolder.img3 = (NetworkImageView)convertView.findViewById(R.id.img3);
                        postHolder.img4 = (NetworkImageView)convertView.findViewById(R.id.img4);
                        postHolder.avatar = (NetWorkImageCircleView)convertView.findViewById(R.id.avatar);

                        postHolder.icon_comment = (TextView)convertView.findViewById(R.id.icon_comment);
                        postHolder.icon_like = (TextView)convertView.findViewById(R.id.icon_like);
                        postHolder.commentnum = (TextView)convertView.findViewById(R.id.commentnum);
                        postHolder.likenum = (TextView)convertView.findViewById(R.id.likenum);
                        postHolder.icon_comment.setTypeface(iconfont);
                        postHolder.icon_like.setTypeface(iconfont);

                        postHolder.img1.setVisibility(View.VISIBLE);
                        postHolder.img2.setVisibility(View.VISIBLE);
                        postHolder.img3.setVisibility(View.VISIBLE);
                        postHolder.img4.setVisibility(View.VISIBLE);
                        postHolder.fromCircle.setVisibility(View.VISIBLE);

                        convertView.setTag(postHolder);

                        break;


                    case VALUE_PLAY:
                        playHolder = new PlayHolder();
                        convertView = mInflater.inflate(R.layout.dt_item_headline_activity,null);

                        playHolder.title = (TextView)convertView.findViewById(R.id.title);
                        playHolder.bg = (NetworkImageView)convertView.findViewById(R.id.item_headline_activity_bg);
                        playHolder.icon = (TextView)convertView.findViewById(R.id.icon_like);
                        playHolder.praisenum = (TextView)convertView.findViewById(R.id.praisenum);

                        playHolder.month = (TextView)convertView.findViewById(R.id.month);
                        playHolder.day = (TextView)convertView.findViewById(R.id.day);

                        playHolder.author = (TextView)convertView.findViewById(R.id.author);
                        playHolder.avatar = (NetWorkImageCircleView)convertView.findViewById(R.id.avatar);
                        playHolder.commentnum = (TextView)convertView.findViewById(R.id.commentnum);
                        playHolder.icon_comment = (TextView)convertView.findViewById(R.id.icon_comment);

                        playHolder.icon_comment.setTypeface(iconfont);

                        convertView.setTag(playHolder);

                        break;
                }

            }else{
                // A recycled row reuses the holder saved on its tag; only the holder for the
                // current type is set, the other two stay null.
                switch (type) {

                    case VALUE_NEWS:
                        newsHolder = (NewsHolder) convertView.getTag();
                        break;

                    case VALUE_POST:
                        postHolder = (PostHolder) convertView.getTag();
                        break;

                    case VALUE_PLAY:
                        playHolder = (PlayHolder) convertView.getTag();
                        break;
                }
            }

            // Binding runs for both new and recycled rows and sets every view, so nothing from the
            // row's previous item remains where a value is set.
            switch (type){

                case VALUE_NEWS:
                    newsHolder.title.setText(info.optString("title"));
                    newsHolder.thumbnail.setDefaultImageResId(R.drawable.kdefaultimage80);
                    newsHolder.thumbnail.setErrorImageResId(R.drawable.kdefaultimage80);
                    // The request URL is the raw thumbnail plus the App.listImgStyle suffix; the
                    // default image shows while loading and the error image if the request fails.
                    newsHolder.thumbnail.setImageUrl(info.optString("thumbnail") + App.listImgStyle, imageLoader);
                    // Android's optString returns the text "null" for a JSON null and "" for a
                    // missing key, so both cases take the first branch, which sets the author view
                    // from the empty key instead of from nick.
                    if(info.optString("nick").equals("null") || info.optString("nick").equals("")){
                        newsHolder.nick.setText(info.optString(""));
                    }else {
                        newsHolder.nick.setText(info.optString("nick"));
                    }
                    // News rows always show this fixed category label.
                    newsHolder.types.setText("资讯快递");
                    newsHolder.commentnum.setText(info.optString("commentNum"));
                    newsHolder.likenum.setText(info.optString("praiseNum"));

                    break;

                case VALUE_POST:
                    // All four slots are hidden first so that a row recycled from an item with
                    // more pictures does not keep showing its old images.
                    postHolder.img1.setVisibility(View.GONE);
                    postHolder.img2.setVisibility(View.GONE);
                    postHolder.img3.setVisibility(View.GONE);
                    postHolder.img4.setVisibility(View.GONE);

                    // Each image slot is shown only when its picList entry is longer than 10
                    // characters; optString returns "" for a missing index, so short or absent
                    // entries leave that slot hidden.
                    if (info.optJSONArray("picList").optString(0).length() > 10) {

                        postHolder.img1.setVisibility(View.VISIBLE);
                        postHolder.img1.setDefaultImageResId(R.drawable.kdefaultimage80);
                        postHolder.img1.setErrorImageResId(R.drawable.kdefaultimage80);
                        postHolder.img1.setImageUrl(info.optJSONArray("picList").optString(0) + App.listImgStyle,imageLoader);

                        // Only the first picture gets a click handler; it captures this item's
                        // info, so it is set again each time that slot is bound.
                        postHolder.img1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context,ImagePagerActivity.class);

                                ArrayList<String> arrayUri = new ArrayList<String>();
                                // The pager receives the raw picList entries without the list
                                // style suffix and always opens at the first picture.
                                for(int i = 0 ; i < info.optJSONArray("picList").length();i++){
                                    arrayUri.add(info.optJSONArray("picList").optString(i));
                                }
                                intent.putExtra("mArrayUri",arrayUri);
                                intent.putExtra("mPagerPosition",0);
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context
                                // that is not an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        });
                    }

                    // The second to fourth slots use the same length test as the first but get no
                    // click handler.
                    if (info.optJSONArray("picList").optString(1).length() > 10) {

                        postHolder.img2.setVisibility(View.VISIBLE);
                        postHolder.img2.setDefaultImageResId(R.drawable.kdefaultimage80);
                        postHolder.img2.setErrorImageResId(R.drawable.kdefaultimage80);
                        postHolder.img2.setImageUrl(info.optJSONArray("picList").optString(1) + App.listImgStyle,imageLoader);
                    }

                    if (info.optJSONArray("picList").optString(2).length() > 10) {

                        postHolder.img3.setVisibility(View.VISIBLE);
                        postHolder.img3.setDefaultImageResId(R.drawable.kdefaultimage80);
                        postHolder.img3.setErrorImageResId(R.drawable.kdefaultimage80);
                        postHolder.img3.setImageUrl(info.optJSONArray("picList").optString(2) + App.listImgStyle,imageLoader);
                    }

                    if (info.optJSONArray("picList").optString(3).length() > 10) {

                        postHolder.img4.setVisibility(View.VISIBLE);
                        postHolder.img4.setDefaultImageResId(R.drawable.kdefaultimage80);
                        postHolder.img4.setErrorImageResId(R.drawable.kdefaultimage80);
                        postHolder.img4.setImageUrl(info.optJSONArray("picList").optString(3) + App.listImgStyle,imageLoader);
                    }

                    postHolder.title.setText(info.optString("title"));

                    if(info.optString("nick").equals("null") || info.optString("nick").equals("")){
                        postHolder.author.setText(info.optString(""));
                    }else {
                        postHolder.author.setText(info.optString("nick"));
                    }
                    // The circle label is hidden when groupName is missing, empty or a JSON null;
                    // otherwise it is shown with that name.
                    if(info.optString("groupName") == null || info.optString("groupName").equals("") || info.optString("groupName").equals("null")){

                        postHolder.fromCircle.setVisibility(View.GONE);

                    }else{

                        postHolder.fromCircle.setVisibility(View.VISIBLE);
                        postHolder.fromCircle.setText(info.optString("groupName"));
                    }
                    postHolder.avatar.setDefaultImageResId(R.drawable.kdefaultimage25);
                    postHolder.avatar.setErrorImageResId(R.drawable.kdefaultimage25);
                    // Avatars use App.avatarStyle instead of the list style and a smaller default
                    // image.
                    postHolder.avatar.setImageUrl(info.optString("avatar") + App.avatarStyle,imageLoader);
                    postHolder.commentnum.setText(info.optString("commentNum"));
                    postHolder.likenum.setText(info.optString("praiseNum"));

                    break;

                case VALUE_PLAY:

                    // Play rows reuse the commentnum view for the enrolled count and the praisenum
                    // view for likes.
                    playHolder.title.setText(info.optString("title"));
                    playHolder.avatar.setDefaultImageResId(R.drawable.kdefaultimage25);
                    playHolder.avatar.setErrorImageResId(R.drawable.kdefaultimage25);
                    playHolder.avatar.setImageUrl(info.optString("avatar") + App.avatarStyle, imageLoader);

                    if(info.optString("nick").equals("null") || info.optString("nick").equals("")){

                        playHolder.author.setText(info.optString(""));
                    }else{

                        playHolder.author.setText(info.optString("nick"));
                    }

                    // A JSON null enrolled count is shown as "0"; a missing key reads as "" and
                    // leaves the view empty.
                    if(info.optString("hasEnrolledNum").equals("null")){

                        playHolder.commentnum.setText("0");

                    }else{

                        playHolder.commentnum.setText(info.optString("hasEnrolledNum"));
                    }

                    playHolder.bg.setDefaultImageResId(R.drawable.kdefaultimage351);
                    playHolder.bg.setErrorImageResId(R.drawable.kdefaultimage351);

                    // Unlike post slots there is no length test here: the background request is
                    // skipped only when the first entry reads as the text "null".
                    if (!info.optJSONArray("picList").optString(0).equals("null")) {
                        playHolder.bg.setImageUrl(info.optJSONArray("picList").optString(0) + App.largeImgStyle, imageLoader);
                    }
                    playHolder.icon.setTypeface(iconfont);
                    playHolder.praisenum.setText(info.optString("praiseNum"));

                    String date = info.optString("startTime");

                    // For a startTime shaped as year-month-day, then a space and a time,
                    // dateParts[1] is the two-digit month and dateParts[2] is the day followed by
                    // the time. Fewer than three parts throws ArrayIndexOutOfBoundsException,
                    // which the JSONException handler does not catch.
                    String dateParts[] = date.split("\\-");

                    // Only the exact texts "01" to "12" match a case and set a fixed month label;
                    // any other text sets nothing.
                    switch (dateParts[1]){

                        case "01":playHolder.month.setText("一 月");break;
                        case "02":playHolder.month.setText("二 月");break;
                        case "03":playHolder.month.setText("三 月");break;
                        case "04":playHolder.month.setText("四 月");break;
                        case "05":playHolder.month.setText("五 月");break;
                        case "06":playHolder.month.setText("六 月");break;
                        case "07":playHolder.month.setText("七 月");break;
                        case "08":playHolder.month.setText("八 月");break;
                        case "09":playHolder.month.setText("九 月");break;
                        case "10":playHolder.month.setText("十 月");break;
                        case "11":playHolder.month.setText("十 一");break;
                        case "12":playHolder.month.setText("十 二");break;

                    }

                    // Splitting on the space drops the time, so a third part of "05 10:30" leaves
                    // "05" as the day text.
                    String dayParts[] = dateParts[2].split(" ");
                    playHolder.day.setText(dayParts[0]);

                    break;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Types 1 to 3 map to 0 to 2, which the adapter contract requires to stay below
        // getViewTypeCount; a missing type reads as 0 and gives -1, which no case in getView
        // handles.
        JSONObject jsonObject = jsonArray.optJSONObject(position);

        int type = jsonObject.optInt("type");
        return type - 1;
    }

    @Override
    public int getViewTypeCount() {
        // This count must match the three VALUE_ constants, or the list could recycle a row whose
        // holder class differs from the one getView casts to.
        return 3;
    }

    /**
     * Caches the child views of the news layout on the row's tag.
     */
    class NewsHolder{

        TextView title;
        NetworkImageView thumbnail;
        TextView types;
        TextView nick;
        TextView commentnum;
        TextView likenum;
        TextView icon_comment;
        TextView icon_like;
    }

    /**
     * Caches the post layout's title, author, circle label, avatar, counters and its four fixed
     * picture slots.
     */
    class PostHolder{

        TextView title;
        NetworkImageView img1;
        NetworkImageView img2;
        NetworkImageView img3;
        NetworkImageView img4;
        TextView author;
        TextView fromCircle;
        NetWorkImageCircleView avatar;
        TextView commentnum;
        TextView likenum;
        TextView icon_comment;
        TextView icon_like;

    }

    /**
     * Caches the play layout's views; icon is the like icon, which gets the icon font at bind
     * time, and month and day are filled from startTime.
     */
    class PlayHolder{

        TextView title;
        NetworkImageView bg;
        TextView icon;
        TextView praisenum;

        TextView month;
        TextView day;

        TextView author;
        NetWorkImageCircleView avatar;
        TextView commentnum;
        TextView icon_comment;
    }
}
