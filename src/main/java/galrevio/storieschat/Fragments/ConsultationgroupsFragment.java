/*
 * Lists consultation groups page by page from the server and keeps the list current through socket
 * events. Each resume clears the shared list and asks for page 1. Each server result is appended
 * by setConsultations, which also advances page and releases the mLoading guard. Scrolling to the
 * last row asks for the next page only while no request is pending. Socket events handled in
 * receiveResult add or remove single entries in the same list the adapter displays.
 */
package galrevio.storieschat.Fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Adapters.Consultationgroupsadapter;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Connections.WebRequestOkHttp;
import galrevio.storieschat.Models.Consultation_groupsModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.Utilities.BaseFragment;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.GlobalVariables.tags;
import galrevio.storieschat.Utilities.ResourceUtil;
import galrevio.storieschat.Utilities.SocketApp;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationgroupsFragment extends BaseFragment {
    View v;
    private RecyclerView list;
    ArrayList<Consultation_groupsModel> consultation_groupsModels = new ArrayList<>();

    private ProgressBar progress;
    int page = 1;
    Socket mSocket;
    int firstVisibleItem = 0, visibleItemCount = 0, totalItemCount = 0;
    private boolean mLoading = false;
    Consultationgroupsadapter consultationgroupsadapter;
    LinearLayoutManager layoutManage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its scroll listener are made once and reused, so returning to this fragment
        // does not add another listener.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_consultation_groups, container, false);
            initView();
            makescrooll();
        }
        return v;
    }


    private void initView() {
        // Registers two socket events, each under its own tag, so that receiveResult can tell them
        // apart.
        mSocket = ((SocketApp) getActivity().getApplication()).getSocket();
        try {
            new SocketConnection(this, tags.consultation_group_received, "consultation_group_received", new JSONObject("{}"), false, mSocket);

            new SocketConnection(this, tags.consultation_group_deleted, "consultation_group_deleted", new JSONObject("{}"), false, mSocket);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        list = (RecyclerView) v.findViewById(R.id.list);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        layoutManage = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManage);
        consultation_groupsModels = new ArrayList<>();
    }

    public void setConsultations(ArrayList<Consultation_groupsModel> list) {

        // page advances and loading is released for every result, even an empty or unsuccessful
        // one, so the next scroll to the end asks for the following page.
        page++;
        mLoading = false;
        consultation_groupsModels.addAll(list);
        // The adapter is created on the first result and holds this same list object, so later
        // changes need only a refresh.
        if (consultationgroupsadapter == null) {
            consultationgroupsadapter = new Consultationgroupsadapter(consultation_groupsModels);
            this.list.setAdapter(consultationgroupsadapter);
        } else
            consultationgroupsadapter.notifyDataSetChanged();
    }

    private void makescrooll() {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                int totalItemCount = layoutManage.getItemCount();
                int pos = layoutManage.findLastVisibleItemPosition();

                // Example: with 20 rows, reaching position 19 while page is 2 and nothing is
                // loading requests page 2. The page > 1 check stops scrolling from firing before
                // the first page has arrived.
                if (!mLoading && pos >= totalItemCount - 1 && page > 1) {

                    mLoading = true;
                    getData(page);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).editTool_BottomBars(2382);
        // Each resume starts over: the list is emptied, mLoading blocks scroll loading, and page 1
        // is fetched.
        consultation_groupsModels.clear();
        if (consultationgroupsadapter != null)
            consultationgroupsadapter.notifyDataSetChanged();
        mLoading = true;
        page = 1;
        getData(page);
    }

    @Override
    public void receiveResult(JSONObject object, tags receivedTag) {
        try {
            if (receivedTag == tags.consultation_group_received) {
                Gson gson = new Gson();
                // Gson maps the socket payload onto the model by its field names. The server list
                // below instead copies users_count, profile_img and cover_img into number, img and
                // cover by hand.
                Consultation_groupsModel consultation_groupsModel = gson.fromJson(object.toString(),Consultation_groupsModel.class);
                consultation_groupsModels.add(consultation_groupsModel);
                consultationgroupsadapter.notifyDataSetChanged();

            }else if (receivedTag == tags.consultation_group_deleted) {
                // Ids are compared as strings, and each matching entry is removed from the list
                // the adapter shows.
                String id = object.getString("id");
                for (int i=0;i<consultation_groupsModels.size();i++){
                    if(consultation_groupsModels.get(i).id.equals(id)){
                        consultation_groupsModels.remove(i);
                    }
                }
                consultationgroupsadapter.notifyDataSetChanged();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getData(int page) {
        // The query carries the page number and the current language, and page == 1 is passed as
        // the request's final flag.
        if (ResourceUtil.isNetworkAvailable(getContext()))
            new WebRequestOkHttp(this, GlobalVariables.SERVER_URL + "/v1/api/consultation_groups" + "?page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(getActivity()), null, tags.GetData, GlobalVariables.RequestType.Get, progress, page == 1);
        else {
            // Nothing is sent, so scrolling may ask for this page again.
            mLoading = false;
            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onCallBackResult(final String result, final tags tag) {

        try {

            // The result may arrive off the main thread, but the list and adapter must be changed
            // on the UI thread. If the fragment is detached, getActivity() returns null and the
            // outer catch takes the resulting exception.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (tag == tags.GetData) {
                            Log.e("5555_AC", result + "-");
                            JSONObject jsonObject = new JSONObject(result);
                            boolean success = jsonObject.getBoolean("success");
                            ArrayList<Consultation_groupsModel> consultations = new ArrayList<>();
                            if (page == 1)
                                consultations.clear();
                            // An unsuccessful reply still reaches setConsultations, with an empty
                            // list.
                            if (success)
                            {
                                JSONArray data = jsonObject.getJSONArray("data");


                                for (int i = 0; i < data.length(); i++) {


                                    JSONObject object = data.getJSONObject(i);


                                    Consultation_groupsModel consultation_groupsModel = new Consultation_groupsModel();
                                    // getString throws on a missing key. The catch then prints it,
                                    // setConsultations is skipped for the whole page, and mLoading
                                    // stays true until the next resume.
                                    consultation_groupsModel.title = object.getString("title");
                                    consultation_groupsModel.id = object.getString("id");
                                    consultation_groupsModel.number = object.getString("users_count");
                                    consultation_groupsModel.img = object.getString("profile_img");

                                    consultation_groupsModel.cover = object.getString("cover_img");
                                    consultations.add(consultation_groupsModel);


                                }
                            }
                            setConsultations(consultations);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
