/*
 * Loads consultation groups from the server for a fragment. getdata fetches one page of the group
 * list through a Volley queue, parses each JSON entry into a Consultation_groupsModel and hands
 * the page to the fragment. getConsultationDetails fetches a single group with AsyncHttpClient and
 * maps the body onto ConsultationGroupDetailsModel with Gson. Both calls send the stored token as
 * the Authorization header and the current language as the lang query parameter. Both show the
 * caller's progress bar while the request runs and hide it when it completes.
 */
package galrevio.storieschat.Connections;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Fragments.ConsultationgroupsFragment;
import galrevio.storieschat.Fragments.DetailsconstaltantFragment;
import galrevio.storieschat.Models.ConsultationGroupDetailsModel;
import galrevio.storieschat.Models.Consultation_groupsModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.GlobalVariables;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultaionConnection {

    /** One queue, and its worker threads, for every page load. */
    private static RequestQueue queue;

    /**
     * Requests one page of consultation groups and delivers the parsed list to
     * fragment.setConsultations. The spinner is shown only for page 1, so loading further pages of
     * the same list does not bring it back. Volley delivers both callbacks on the main thread by
     * default, which is why they can touch the progress bar and show toasts directly.
     */
    public static void getdata(final Activity activity, final ConsultationgroupsFragment fragment, final ProgressBar progressBar, final int page){
        if (page == 1)
            progressBar.setVisibility(View.VISIBLE);
        // The page number and language go straight into the query string. For example, page 2
        // gives SERVER_URL + "/v1/api/consultation_groups?page=2&lang=" followed by the current
        // language.
        StringRequest request = new StringRequest(Request.Method.GET,GlobalVariables.SERVER_URL + "/v1/api/consultation_groups?page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(activity),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e("5555_AC", response + "-");
                            // A body that is not JSON, or has no boolean "success", throws here.
                            // The fragment then gets nothing; the spinner is hidden and an error shown.
                            JSONObject mainJson = new JSONObject(response);
                            boolean success = mainJson.getBoolean("success");
                            // A new list is built for every response, so it holds only this page's
                            // entries. When "success" is false the fragment still receives this
                            // list, and it is empty.
                            ArrayList<Consultation_groupsModel> consultations = new ArrayList<>();
                            if (page == 1)
                                consultations.clear();
                            if (success) {
                                // Every entry must carry all five keys read below. A single
                                // missing key throws JSONException, which discards the whole page
                                // and goes to the catch block.
                                JSONArray consultationarray = mainJson.getJSONArray("data");
                                for (int i = 0; i < consultationarray.length(); i++) {
                                    JSONObject consultationJson = consultationarray.getJSONObject(i);
                                    Consultation_groupsModel consultation = new Consultation_groupsModel();
                                    consultation.title = consultationJson.getString("title");
                                    consultation.id = consultationJson.getString("id");
                                    // The member count from users_count is kept as a string in the
                                    // number field.
                                    consultation.number = consultationJson.getString("users_count");
                                    consultation.img = consultationJson.getString("profile_img");
                                    consultation.cover = consultationJson.getString("cover_img");
                                    consultations.add(consultation);
                                }
                            }
                            // The spinner is hidden before the list is handed over, so it
                            // disappears even when the list is empty.
                            progressBar.setVisibility(View.GONE);
                            fragment.setConsultations(consultations);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(activity, fragment.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Here the bar is set to INVISIBLE rather than GONE, so it keeps its place
                        // in the layout. Timeout, no-connection, server and other network errors
                        // all show the same centred networkerror toast. Auth and parse errors show
                        // nothing.
                        progressBar.setVisibility(View.INVISIBLE);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            Toast toast = Toast.makeText(activity,fragment.getString(R.string.networkerror), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (error instanceof AuthFailureError) {
                        } else if (error instanceof ServerError) {
                            Toast toast = Toast.makeText(activity,fragment.getString(R.string.networkerror), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } else if (error instanceof NetworkError) {
                            Toast toast = Toast.makeText(activity,fragment.getString(R.string.networkerror), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (error instanceof ParseError) {

                        }
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Authorization", ConfigurationFile.getToken(activity));

                return params;
            }
        };
        // The queue is built from the application context, so the static field does not keep alive
        // the activity that first created it.
        if (queue == null)
            queue = Volley.newRequestQueue(activity.getApplicationContext());
        // The timeout is 10 seconds and retries are set to zero. A page that times out is reported
        // once through onErrorResponse and is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

// Add the request to the RequestQueue.
        queue.add(request);
    }

    /**
     * Fetches one group, whose id goes into the path (for example, id "7" gives
     * /v1/api/consultation_groups/7?lang=…). fragment.setDetails is called with responseModel.data
     * only when success is true; otherwise the only visible effect is that the spinner is hidden.
     */
    public static void getConsultationDetails(final HomeActivity activity, final DetailsconstaltantFragment fragment, String consulationGroupId, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is set in milliseconds, so 120000 means 120 seconds.
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.get(GlobalVariables.SERVER_URL + "/v1/api/consultation_groups/" + consulationGroupId + "?lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Log.e("dd", responseString);
                Type type = new TypeToken<ConsultationGroupDetailsModel>() {
                }.getType();
                // Gson fills ConsultationGroupDetailsModel by matching JSON keys to field names.
                // Keys the model does not declare are ignored.
                ConsultationGroupDetailsModel responseModel = new Gson().fromJson(responseString, type);
                if (responseModel.success) {
                    fragment.setDetails(responseModel.data);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 401 status shows the user_deleted message and clears the stored login through
                // LoginSession.clearData. Any other failure status shows network_error.
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
