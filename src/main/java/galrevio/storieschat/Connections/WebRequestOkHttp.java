/*
 * Sends one HTTP request per instance with OkHttp and returns the outcome to a BaseActivity or a
 * BaseFragment. The constructor stores its arguments and then calls onRequest at once. onRequest
 * may show a progress bar on the UI thread, then chooses PUT, DELETE or POST by request type and
 * uses GET for anything else. The instance is itself the OkHttp Callback: onResponse passes the
 * body string to onCallBackResult with the tag, and onFailure calls onCallFailed. Both first hide
 * the progress bar when loading was requested.
 */
package galrevio.storieschat.Connections;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.BaseFragment;
import galrevio.storieschat.Utilities.GlobalVariables;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebRequestOkHttp implements Callback {

    private String mLink = "";
    private RequestBody mFormBody = null;
    private BaseActivity mBaseActivity = null;
    private BaseFragment mBaseFragment = null;
    /**
     * The tag is never read here; it is passed back unchanged so the receiver can tell which call
     * produced a result.
     */
    private GlobalVariables.tags TAG;
    private GlobalVariables.RequestType Type;
    Context mContext;
    ProgressBar mProgressBar;
    boolean mShowLoading = false;
    /**
     * A new client is created by each request method, and this field only keeps the latest one.
     */
    private OkHttpClient okHttpClient;


    /**
     * When showLoading is true, progressBar must not be null, because it is used on the UI thread
     * both before the request and after it.
     */
    public WebRequestOkHttp(BaseActivity activity, String link, RequestBody formBody, GlobalVariables.tags tag, GlobalVariables.RequestType type,ProgressBar progressBar,boolean showLoading) {
        mBaseActivity = activity;
        mLink = link;
        mFormBody = formBody;
        TAG = tag;
        Type = type;
        this.mContext = activity;
        mProgressBar=progressBar;
        mShowLoading=showLoading;

        onRequest();

    }

    /**
     * The fragment must be attached, since its getActivity() is used later for UI-thread calls
     * and, for GET, to read the token.
     */
    public WebRequestOkHttp(BaseFragment fragment, String link, RequestBody formBody, GlobalVariables.tags tag,GlobalVariables.RequestType type,ProgressBar progressBar,boolean showLoading) {
        mBaseFragment = fragment;
        mLink = link;
        mFormBody = formBody;
        TAG = tag;
        Type=type;
        mContext=fragment.getContext();
        mProgressBar=progressBar;
        mShowLoading=showLoading;

        onRequest();
    }

    /**
     * runOnUiThread is used because the constructor may be called from any thread, and view
     * visibility must be changed on the UI thread.
     */
    public void onRequest() {
        if (mShowLoading){
            if (mBaseActivity!=null){
                mBaseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });
            }else {
                if (mBaseFragment!=null){
                    mBaseFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

        }

        // Types are compared with ==, so a null type or Get falls through to onGet.
        if (Type== GlobalVariables.RequestType.Post)
            onPost();
        else if (Type== GlobalVariables.RequestType.Delete)
            onDelete();
        else if (Type== GlobalVariables.RequestType.Put)
            onPut();
        else
            onGet();
    }

    /**
     * OkHttp rejects a null body for PUT and POST, so mFormBody must be set for those types.
     */
    private void onPut() {
        okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .url(mLink).put(mFormBody).build();
        // enqueue returns at once; OkHttp calls onResponse or onFailure on one of its background
        // threads.
        okHttpClient.newCall(request).enqueue(this);
    }

    private void onDelete() {
        okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .url(mLink).delete(mFormBody).build();
        okHttpClient.newCall(request).enqueue(this);
    }


    public void onPost() {
        okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .url(mLink).post(mFormBody).build();
        okHttpClient.newCall(request).enqueue(this);
    }
    public void onGet() {

        okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .addHeader("Authorization", ConfigurationFile.getToken(mBaseActivity==null?mBaseFragment.getActivity():mBaseActivity))
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .url(mLink).get()
                .build();

        okHttpClient.newCall(request).enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        try {
            if (mShowLoading){
                if (mBaseActivity!=null){
                    mBaseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }else {
                    if (mBaseFragment!=null && mBaseFragment.getActivity()!=null){
                        mBaseFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

            }
            // onCallFailed is called directly on OkHttp's background thread, so receivers must
            // switch to the UI thread themselves before touching views.
            if (mBaseActivity!=null)
                mBaseActivity.onCallFailed(TAG);
            else
                mBaseFragment.onCallFailed(TAG);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (mShowLoading){
                if (mBaseActivity!=null){
                    mBaseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }else {
                    if (mBaseFragment!=null && mBaseFragment.getActivity()!=null){
                        mBaseFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

            }
            // The status code is not checked, so a 4xx or 5xx body reaches the receiver the same
            // way as a 200 body. The body can be read only once.
            String strResult = response.body().string();
            if (mBaseActivity!=null)
                mBaseActivity.onCallBackResult(strResult, TAG);
            else
                mBaseFragment.onCallBackResult(strResult, TAG);

        } catch (Exception e) {
            // If reading the body or the receiver's own handling throws, the receiver is called
            // again with null, so onCallBackResult must accept a null result.
            e.printStackTrace();
            if (mBaseActivity!=null)
                mBaseActivity.onCallBackResult(null, TAG);
            else
                mBaseFragment.onCallBackResult(null, TAG);
        }


    }

}
