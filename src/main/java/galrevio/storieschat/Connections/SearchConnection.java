/*
 * Runs a paged search request and gives the decoded results to a SearchFragment, along with the
 * page and type that were requested. The success key is read from a raw JSONObject first, and only
 * then is the whole body parsed with Gson into a SearchModel. Failures show a toast and clear the
 * session on a 401.
 */
package galrevio.storieschat.Connections;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Fragments.SearchFragment;
import galrevio.storieschat.Models.SearchModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.GlobalVariables;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchConnection {

    /**
     * keyword and type are concatenated into the query string, and type is also passed back to the
     * fragment unchanged. For example, page 2, keyword cat and type users give
     * /v1/api/search?query=cat&page=2&lang=<current language>&type=users, with no spinner because
     * the page is not 1.
     */
    public static void search(final Activity activity, final SearchFragment searchFragment, final int page, String keyword, final String type, final ProgressBar progressBar) {
        if (page == 1) {
            progressBar.setVisibility(View.VISIBLE);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.get(GlobalVariables.SERVER_URL + "/v1/api/search?query=" + keyword + "&page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(activity) + "&type=" + type, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // A body that is not JSON or has no boolean success key throws a
                    // JSONException, which is only printed, so the fragment receives nothing. A
                    // false flag also leaves the fragment as it is.
                    if (jsonObject.getBoolean("success")) {
                        Type modelType = new TypeToken<SearchModel>() {
                        }.getType();
                        SearchModel searchModel = new Gson().fromJson(responseString, modelType);
                        // page and type are the values captured when the request was made, not
                        // values read from the response.
                        searchFragment.setSearchResults(searchModel.data, page, type);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("dcd", responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                // The spinner is hidden on every failure, even when it was never shown because
                // page was above 1.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
