/*
 * Shows one consultation group's header and member list inside HomeActivity, filling the
 * activity's shared header views (background, photo, titles, consultant count) rather than views
 * of its own. initView fills the header at once from the summary model passed under "data" and
 * subscribes to two socket events. onResume then requests the full details over HTTP, and
 * onCallBackResult hands a successful reply to setDetails, which redraws the header and attaches
 * the member adapter. Socket pushes arriving in receiveResult and calls to removeUser then edit
 * group.users in place and refresh that same adapter, so both rely on setDetails having run first.
 */
package galrevio.storieschat.Fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import galrevio.storieschat.Adapters.ConsultationGroupDetailsAdapter;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Connections.WebRequestOkHttp;
import galrevio.storieschat.Models.ConsultationGroupDetailsModel;
import galrevio.storieschat.Models.Consultation_groupsModel;
import galrevio.storieschat.Models.UserModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.Utilities.BaseFragment;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.ResourceUtil;
import galrevio.storieschat.Utilities.SocketApp;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailsconstaltantFragment extends BaseFragment {
    View v;
    private ProgressBar progressBar;
    /**
     * Full details from the last successful fetch; null until setDetails runs, and its users list
     * is the backing list of the adapter.
     */
    private ConsultationGroupDetailsModel.ConsultationGroupDetailsModelInfo group;
    private RecyclerView list;
    private RecyclerView.LayoutManager layoutManager;
    private ConsultationGroupDetailsAdapter consultationGroupDetailsAdapetr;
    /**
     * Consultant count shown in the header: seeded from the summary, replaced by users_count in
     * setDetails and lowered by removeUser.
     */
    private int count;
    Socket mSocket;
    /**
     * Group id taken from the summary argument and used as the path segment of the details
     * request; it stays empty when no "data" argument was given.
     */
    private String id = "";
    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the cover callback
     * alive until the load finishes.
     */
    Target coverTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_detailsconstaltant, container, false);
        initView();
        return v;
    }

    private void initView() {

        // The socket is shared through the application object, which must be a SocketApp for this
        // cast to succeed.
        SocketApp app = (SocketApp) getActivity().getApplication();
        mSocket = app.getSocket();

        try {
            // Each registration passes this fragment and a tag, and receiveResult tells the two
            // member pushes apart by those same tags.
            new SocketConnection(this, GlobalVariables.tags.consultation_group_user_received, "consultation_group_user_received", new JSONObject("{}"), false, mSocket);
            new SocketConnection(this, GlobalVariables.tags.consultation_group_user_deleted, "consultation_group_user_deleted", new JSONObject("{}"), false, mSocket);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        this.progressBar = v.findViewById(R.id.progressBar);
        list = v.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("data")) {

                // The summary model fills the header immediately, before the details request made
                // in onResume answers, and its id chooses which group that request fetches.
                Consultation_groupsModel consultationGroup = (Consultation_groupsModel) bundle.getSerializable("data");
                id = consultationGroup.id;
                HomeActivity activity = (HomeActivity) getActivity();
                if (activity != null) {


                    try {
                        // The cover goes into a Target rather than an ImageView because it becomes
                        // the background of the activity's header layout.
                        Picasso.with(getActivity()).
                                load(consultationGroup.cover).
                                placeholder(R.drawable.default_cover).
                                error(R.drawable.default_cover).
                                into(coverTarget = new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                        // The callback can fire after the fragment has been
                                        // detached, when getActivity returns null, so the
                                        // background is only set while attached.
                                        if (getActivity() != null)
                                            ((HomeActivity) getActivity()).fragmentUpperGroup.setBackground(new BitmapDrawable(bitmap));

                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                });
                    } catch (Exception e) {
                        // If building or starting the load throws, the default cover is applied
                        // directly instead.
                        e.printStackTrace();
                        ((HomeActivity) getActivity()).fragmentUpperGroup.setBackground(getResources().getDrawable(R.drawable.default_cover));
                    }


                    try {
                        Picasso.with(getActivity())
                                .load(consultationGroup.img)
                                .placeholder(R.drawable.ic_default_image_user)
                                .error(R.drawable.ic_default_image_user)
                                .fit()
                                .into(((HomeActivity) getActivity()).groupPhoto);

                    } catch (Exception e) {

                        e.printStackTrace();
                        ((HomeActivity) getActivity()).groupPhoto.setImageResource(R.drawable.ic_default_image_user);

                    }


                    ((HomeActivity) getActivity()).toolbarTitleText.setText(consultationGroup.title);
                    ((HomeActivity) getActivity()).groupNameText.setText(consultationGroup.title);
                    // consultationGroup.number must be decimal integer text. count seeds the
                    // consultant label that removeUser adjusts.
                    count = Integer.valueOf(consultationGroup.number);
                    ((HomeActivity) getActivity()).consultantCountText.setText(consultationGroup.number + " " + getString(R.string.consultant));
                }

            }
        }


    }

    /**
     * Redraws the header from the full details and builds a fresh adapter over group.users,
     * replacing any earlier one. When the fragment is detached it only stores the model, and the
     * list keeps whatever adapter it had.
     */
    public void setDetails(ConsultationGroupDetailsModel.ConsultationGroupDetailsModelInfo group) {


        this.group = group;
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null) {

            try {
                // Same Target handling as in initView, but reading cover_img and profile_img from
                // the details model.
                Picasso.with(getActivity()).load(this.group.cover_img).placeholder(R.drawable.default_cover).error(R.drawable.default_cover).into(coverTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        if (getActivity() != null)
                            ((HomeActivity) getActivity()).fragmentUpperGroup.setBackground(new BitmapDrawable(bitmap));
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
                ((HomeActivity) getActivity()).fragmentUpperGroup.setBackground(getResources().getDrawable(R.drawable.default_cover));
            }


            try {
                Picasso.with(getActivity())
                        .load(this.group.profile_img)
                        .placeholder(R.drawable.ic_default_image_user)
                        .error(R.drawable.ic_default_image_user)
                        .fit()
                        .into(((HomeActivity) getActivity()).groupPhoto);


            } catch (Exception e) {
                e.printStackTrace();
                ((HomeActivity) getActivity()).groupPhoto.setImageResource(R.drawable.ic_default_image_user);

            }


            ((HomeActivity) getActivity()).toolbarTitleText.setText(this.group.title);
            ((HomeActivity) getActivity()).groupNameText.setText(this.group.title);
            // The server's users_count replaces the summary number; removeUser counts down from
            // this value.
            count = group.users_count;
            ((HomeActivity) getActivity()).consultantCountText.setText(group.users_count + " " + getString(R.string.consultant));


            // The adapter receives the live users list, so later edits to group.users show after
            // notifyDataSetChanged.
            consultationGroupDetailsAdapetr = new ConsultationGroupDetailsAdapter(getActivity(), this, this.group.users);
            list.setAdapter(consultationGroupDetailsAdapetr);
        }
    }

    /**
     * Removes the member at an adapter position and lowers the header count without going below 0;
     * with count 3 the label becomes "2 " followed by the consultant string. Needs setDetails to
     * have run, since group and the adapter are null until then.
     */
    public void removeUser(int position) {
        group.users.remove(position);
        if (count > 0)
            count--;
        else
            count = 0;

        ((HomeActivity) getActivity()).consultantCountText.setText(count + " " + getString(R.string.consultant));

        consultationGroupDetailsAdapetr.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).editTool_BottomBars(3849);
        // Each resume fetches the details again, so coming back to this screen rebuilds the header
        // and member list from the server.
        getConsultationDetails();

    }

    /**
     * Handles socket pushes: an added user is parsed from the whole payload and appended, a
     * removed one is matched by the payload's "id" field. Neither path changes count or the header
     * label. Any exception, such as group still being null before the details arrive, is caught
     * and printed.
     */
    @Override
    public void receiveResult(JSONObject response, GlobalVariables.tags tag) {
        try {
            if (tag == GlobalVariables.tags.consultation_group_user_received) {
                UserModelInfo user = new Gson().fromJson(response.toString(), UserModelInfo.class);
                this.group.users.add(user);
                consultationGroupDetailsAdapetr.notifyDataSetChanged();
            } else if (tag == GlobalVariables.tags.consultation_group_user_deleted) {
                int userId= response.getInt("id");

                for (int i=0;i<group.users.size();i++)
                {
                    if (group.users.get(i).id==userId)
                    {
                        group.users.remove(i);
                    }
                }
                consultationGroupDetailsAdapetr.notifyDataSetChanged();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getConsultationDetails() {


        // Without a connection only a toast is shown and nothing is requested, so the header keeps
        // its summary values.
        if (!ResourceUtil.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
        } else {
            // GET /v1/api/consultation_groups/{id}?lang=<current language>; the reply comes back
            // through onCallBackResult under the GetConsultationDetails tag.
            new WebRequestOkHttp(this, GlobalVariables.SERVER_URL + "/v1/api/consultation_groups/" + id + "?lang=" + ConfigurationFile.getCurrentLanguage(getActivity()), null, GlobalVariables.tags.GetConsultationDetails, GlobalVariables.RequestType.Get, progressBar, true);

        }
    }

    @Override
    public void onCallBackResult(final String response, final GlobalVariables.tags tag) {
        try {
            // The reply is handled on the UI thread because setDetails touches views; if the
            // fragment is detached, getActivity is null and the outer catch swallows the result.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (tag == GlobalVariables.tags.GetConsultationDetails) {

                            progressBar.setVisibility(View.GONE);

                            Log.e("dd", response);

                            Type type = new TypeToken<ConsultationGroupDetailsModel>() {
                            }.getType();
                            ConsultationGroupDetailsModel responseModel = new Gson().fromJson(response, type);
                            // A reply with success false leaves the current header and list
                            // unchanged.
                            if (responseModel.success) {
                                setDetails(responseModel.data);
                            }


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
