/*
 * Loads the circle list from Urls.circleList for the current uid and shows it in a ListView
 * through CircleListAdapter, passing the count of entries whose "follow" is 1. Those followed
 * entries are also collected into a separate array that feeds a GridView. Outside code shows and
 * hides the grid through showGrid and hideGrid, and picking a cell hides it and opens
 * NewCircleActivity with that circle's "gid". The list adapter is created on the first successful
 * load and reset on later ones; its subscribe callback reloads everything, and its not-logged-in
 * callback starts sign-in. A fixed row opens NewsListActivity, and page start and end go to the
 * analytics agent.
 */
package com.talrivio.talrivio.circle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.circle.Adapter.ChoseCircleAdapter;
import com.talrivio.talrivio.circle.Adapter.CircleListAdapter;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.config.Urls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The circles page of the main screen: the circles list (followed ones first), a row opening the
 * news channel, and a grid of the followed circles that opens the composer for the picked one.
 */
public class CircleFragment extends Fragment {

    private static final String TAG = CircleFragment.class.getName();
    private RequestQueue mRequestQueue;
    private ListView circleList;
    private GridView circleGrid;
    /**
     * Created on the first successful response and reused afterwards, so the list keeps one
     * adapter and one listener across reloads.
     */
    private CircleListAdapter circleListAdapter;
    /**
     * The followed circles, shown by the grid.
     */
    private JSONArray followed = new JSONArray();
    /**
     * True while the grid of followed circles is shown; MainActivity's new-post icon toggles it.
     */
    public boolean isGridShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dt_fragment_circle, container, false);
        // One process-wide queue, fetched with the application context.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());
        circleList = (ListView) view.findViewById(R.id.circleList);
        circleGrid = (GridView) view.findViewById(R.id.circleGrid);
        view.findViewById(R.id.newsRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NewsListActivity.class));
            }
        });
        circleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid's adapter is a ChoseCircleAdapter over the followed array, so each item
                // is a circle object. A missing "gid" sends 0.
                JSONObject circle = (JSONObject) parent.getAdapter().getItem(position);
                // The grid is hidden before the composer starts, so it is already closed when the
                // user returns.
                hideGrid();
                Intent intent = new Intent(getActivity(), NewCircleActivity.class);
                intent.putExtra("gid", circle.optInt("gid"));
                startActivity(intent);
            }
        });
        // The first load starts as soon as the view is built; the response fills the list later,
        // on the main thread.
        getCircleInfo();
        return view;
    }

    public void showGrid() {
        // A new adapter is made on every call, so the grid reflects the followed array as it is
        // now, which a reload may have replaced.
        circleGrid.setAdapter(new ChoseCircleAdapter(getActivity(), followed));
        circleGrid.setVisibility(View.VISIBLE);
        isGridShow = true;
    }

    public void hideGrid() {
        circleGrid.setVisibility(View.GONE);
        isGridShow = false;
    }

    /**
     * Loads the circles for the current user and shows them; the followed ones also fill the grid.
     */
    public void getCircleInfo() {
        // Returns early when the fragment is not attached, since the callbacks need the activity.
        if (getActivity() == null) {
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, Urls.circleList, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The fragment may have been detached while the request was in flight; toasts and
                // adapters need the activity.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.optBoolean("success")) {
                        Toast.makeText(getActivity(), json.optString("message"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONArray value = json.getJSONArray("value");
                    // The array is rebuilt from scratch on each response rather than appended to,
                    // so circles no longer followed drop out. For example, follow flags 1,0,1 give
                    // two followed circles, and 2 is passed to the adapter.
                    followed = new JSONArray();
                    for (int i = 0; i < value.length(); i++) {
                        if (value.getJSONObject(i).optInt("follow") == 1) {
                            followed.put(value.getJSONObject(i));
                        }
                    }
                    if (circleListAdapter == null) {
                        // The third argument is the number of followed circles counted just above.
                        circleListAdapter = new CircleListAdapter(getActivity(), value, followed.length());
                        circleListAdapter.setOnSubscribeListener(new CircleListAdapter.OnSubscribeListener() {
                            @Override
                            public void notLogin() {
                                Toast.makeText(getActivity(), getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                                Utils.login(getActivity(), mRequestQueue);
                            }

                            @Override
                            public void subscribe() {
                                // A follow change reloads the whole list, so the list, the
                                // followed array and an open grid all pick it up.
                                getCircleInfo();
                            }
                        });
                        circleList.setAdapter(circleListAdapter);
                    } else {
                        circleListAdapter.resetData(value, followed.length());
                    }
                    // If the grid is open, it is rebuilt over the new followed array.
                    if (isGridShow) {
                        showGrid();
                    }
                } catch (JSONException e) {
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and the list keeps what it already showed.
                Log.e(TAG, error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the body, so the uid is read at send time,
                // not when the request is created.
                params.put("uid", App.getUid());
                return params;
            }
        };
        mRequestQueue.add(request);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same page name goes to onPageEnd in onPause, so the two calls pair up.
        MobclickAgent.onPageStart("圈子");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("圈子");
    }
}
