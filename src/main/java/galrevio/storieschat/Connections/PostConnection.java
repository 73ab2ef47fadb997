/*
 * Wraps the post and comment REST endpoints. Each static method builds a new AsyncHttpClient with
 * a 120-second timeout and the stored Authorization token, sends one request, and passes the
 * Gson-parsed model to the calling screen from the response handler. Results go back through
 * methods on the activity or fragment that was passed in, chosen by instanceof checks, so only
 * those screen types receive data. Adding a post, deleting a post, adding a comment and deleting a
 * comment also pass the response's data object to a SocketConnection. Every failure handler shows
 * a toast, clears the login session when the status is 401, and hides the progress bar.
 */
package galrevio.storieschat.Connections;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Activities.AddStoryActivity;
import galrevio.storieschat.Activities.CommentsActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Activities.StoryDetailsActivity;
import galrevio.storieschat.Fragments.HomePostsFragment;
import galrevio.storieschat.Fragments.TimelineFragment;
import galrevio.storieschat.Models.CommentModel;
import galrevio.storieschat.Models.GalleryImage;
import galrevio.storieschat.Models.PostDetailsModel;
import galrevio.storieschat.Models.PostModel;
import galrevio.storieschat.Models.ResponseModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.GlobalVariables;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields; every method is static and independent, and each creates its own client, so
 * calls do not share connection state or headers.
 */
public class PostConnection {

    /**
     * Loads one page of the home feed into homePostsFragment. The spinner is shown only for page
     * 1, so later pages load without it, but every response hides it. For example, page 3 requests
     * /v1/api/posts?page=3&lang=<current language> and shows no spinner.
     */
    public static void getPosts(final Activity activity, final HomePostsFragment homePostsFragment, int page, final ProgressBar progressBar) {
        if (page == 1) {
            progressBar.setVisibility(View.VISIBLE);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // The value is in milliseconds: 120000 ms is two minutes. Every request in this class uses
        // the same timeout.
        client.setTimeout(120000);
        // The token is read from ConfigurationFile on each call rather than cached, so each
        // request uses whatever token is stored at that moment.
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.get(GlobalVariables.SERVER_URL + "/v1/api/posts?page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<PostModel>() {
                }.getType();
                PostModel postModel = new Gson().fromJson(responseString, type);
                // On success, the unread message and notification counts from the response are
                // saved to LoginSession before the posts reach the fragment. If the success flag
                // is false, the fragment is not updated and no message is shown.
                if (postModel.success) {
                    LoginSession.setCounts(activity, postModel.messages_count, postModel.noti_count);
                    homePostsFragment.setPosts(postModel.data);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 401 is reported as a deleted user and LoginSession data is cleared. Every
                // other failure status gets the generic network error toast.
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                // The spinner is hidden after the toast on both failure branches, whatever the
                // page number was.
                progressBar.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Creates a post from form parameters. song_url, video_url and paths must be non-null, because
     * isEmpty and size are called on them. An empty media URL leaves its key out of the request
     * instead of sending an empty value. Unlike editPost, the language comes from
     * ConfigurationFile.
     */
    public static void addPost(final AddStoryActivity activity, String title, String description, String song_url, String video_url, ArrayList<GalleryImage> paths, final ProgressBar progressBar, final Socket activitySocket) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams requestParams = new RequestParams();
        requestParams.put("lang", ConfigurationFile.getCurrentLanguage(activity));
        requestParams.put("title", title);
        requestParams.put("description", description);
        if (!song_url.isEmpty())
            requestParams.put("soundcloud_url", song_url);
        if (!video_url.isEmpty())
            requestParams.put("youtube_url", video_url);
        // Gallery paths are sent as one field holding a JSON array string. For example, two images
        // with paths a.jpg and b.jpg give gallery=["a.jpg","b.jpg"], not repeated keys. When the
        // list is empty, the gallery key is omitted.
        if (paths.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < paths.size(); i++) {
                jsonArray.put(paths.get(i).getPath());
            }
            Log.e("post", jsonArray.toString());
            requestParams.put("gallery", jsonArray.toString());
        }
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(GlobalVariables.SERVER_URL + "/v1/api/posts", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, type);
                // On success, HomeActivity is started as a new task that clears the existing task,
                // and this activity finishes, so the user cannot return to the add-story form.
                if (responseModel.success) {
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The response's data object is passed to SocketConnection before navigating.
                    // If the body has no data object, the exception is only printed and navigation
                    // still goes ahead.
                    try {
                        JSONObject jsonObject = new JSONObject(responseString).getJSONObject("data");
                        new SocketConnection(activity, GlobalVariables.tags.broadcast_post, "broadcast_post", jsonObject, true, activitySocket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    // A rejection from the server shows the server's own message. The user stays
                    // on the form, and the spinner was already hidden at the top of onSuccess.
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the same fields as addPost plus the post id to /v1/api/posts/update. The language
     * comes from SplashActivity.splashActivity's lang resource, so that static field must be set
     * before this is called. No socket event follows an edit.
     */
    public static void editPost(final Activity activity, String title, String description, String song_url, String video_url, ArrayList<GalleryImage> paths, int postId, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams requestParams = new RequestParams();
        requestParams.put("lang", SplashActivity.splashActivity.getString(R.string.lang));
        requestParams.put("title", title);
        requestParams.put("description", description);
        if (!song_url.isEmpty())
            requestParams.put("soundcloud_url", song_url);
        if (!video_url.isEmpty())
            requestParams.put("youtube_url", video_url);
        if (paths.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < paths.size(); i++) {
                jsonArray.put(paths.get(i).getPath());
            }
            Log.e("post", jsonArray.toString());
            requestParams.put("gallery", jsonArray.toString());
        }
        // The id is what makes the server update an existing post instead of creating a new one
        // with the same fields.
        requestParams.put("id", postId);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(GlobalVariables.SERVER_URL + "/v1/api/posts/update", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Type type = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, type);
                // The spinner is hidden only when the edit is rejected. On success the activity
                // finishes and its progress bar goes with it.
                if (responseModel.success) {
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Deletes a post, then updates whichever caller is given. position is the list index removed
     * from a HomePostsFragment or TimelineFragment. When fragment is null there is no list to
     * update, and the activity is finished if it is a StoryDetailsActivity.
     */
    public static void deletePost(final Activity activity, final Fragment fragment, int postId, final int position, final ProgressBar progressBar, final Socket activitySocket) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        // The id is a path segment and the language is a query parameter. For example, postId 42
        // gives DELETE /v1/api/posts/42?lang=<current language>.
        client.delete(GlobalVariables.SERVER_URL + "/v1/api/posts/" + postId + "?lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Log.e("dd", responseString);
                Type type = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, type);
                if (responseModel.success) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString).getJSONObject("data");
                        // activity is cast to BaseActivity here. A non-BaseActivity caller throws
                        // a ClassCastException inside this try; it is only printed, and the screen
                        // update below still runs.
                        new SocketConnection((BaseActivity) activity, GlobalVariables.tags.broadcast_post_delete, "broadcast_post_delete", jsonObject, true, activitySocket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The screen is updated only after the server reports success. A fragment of
                    // any other type is ignored, and so is a non-StoryDetailsActivity when
                    // fragment is null.
                    if (fragment != null) {
                        if (fragment instanceof HomePostsFragment)
                            ((HomePostsFragment) fragment).removePost(position);
                        else if (fragment instanceof TimelineFragment)
                            ((TimelineFragment) fragment).removePost(position);
                    } else {
                        if (activity instanceof StoryDetailsActivity)
                            activity.finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Blocks a post and removes it from view the same way deletePost does, using postPosition as
     * the list index. It sends no socket event.
     */
    public static void blockPost(final Activity activity, final Fragment fragment, int postId, final int postPosition, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams requestParams = new RequestParams();
        // The language again comes from the splash activity's resource, not ConfigurationFile, so
        // SplashActivity.splashActivity must be set.
        requestParams.put("lang", SplashActivity.splashActivity.getString(R.string.lang));
        // The post id goes in the form body as post_id, not in the URL as in deletePost.
        requestParams.put("post_id", postId);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(GlobalVariables.SERVER_URL + "/v1/api/posts/block", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, type);
                // When the success flag is false, nothing changes and no message is shown, unlike
                // addPost, which shows the server's message.
                if (responseModel.success) {
                    if (fragment != null) {
                        if (fragment instanceof HomePostsFragment)
                            ((HomePostsFragment) fragment).removePost(postPosition);
                        else if (fragment instanceof TimelineFragment)
                            ((TimelineFragment) fragment).removePost(postPosition);
                    } else {
                        if (activity instanceof StoryDetailsActivity)
                            activity.finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads one page of comments for postId. progressBar may be null, and every spinner call
     * checks for that. The spinner is shown only for page 1. Results reach CommentsActivity or
     * StoryDetailsActivity through setComments; any other activity receives nothing.
     */
    public static void getComments(final Activity activity, int postId, int page, final ProgressBar progressBar) {
        if (progressBar != null && page == 1) {
            progressBar.setVisibility(View.VISIBLE);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        // For example, post 7, page 2 gives /v1/api/comments?post_id=7&page=2&lang=<current
        // language>.
        client.get(GlobalVariables.SERVER_URL + "/v1/api/comments?post_id=" + postId + "&page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<CommentModel>() {
                }.getType();
                CommentModel commentModel = new Gson().fromJson(responseString, type);
                if (commentModel.success) {
                    if (activity instanceof CommentsActivity)
                        ((CommentsActivity) activity).setComments(commentModel.data);
                    else if (activity instanceof StoryDetailsActivity)
                        ((StoryDetailsActivity) activity).setComments(commentModel.data);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts a comment and tells the calling screen through commentAdded(post_id). post_id is final
     * so the callback can pass it back. Only CommentsActivity and StoryDetailsActivity are
     * notified.
     */
    public static void addComment(final BaseActivity activity, final int post_id, String comment, final ProgressBar progressBar, final Socket activitySocket) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams params = new RequestParams();
        // The language comes from the splash activity's lang resource, so
        // SplashActivity.splashActivity must be set.
        params.put("lang", SplashActivity.splashActivity.getString(R.string.lang));
        params.put("post_id", post_id);
        params.put("comment", comment);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(GlobalVariables.SERVER_URL + "/v1/api/comments", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, type);
                // The data object is passed to SocketConnection before the success flag is
                // checked, so this runs for any successful HTTP response that contains a data
                // object. If data is missing, the exception is only printed.
                try {
                    JSONObject jsonObject = new JSONObject(responseString).getJSONObject("data");
                    new SocketConnection(activity, GlobalVariables.tags.broadcast_comment, "broadcast_comment", jsonObject, true, activitySocket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (responseModel.success) {
                    if (activity instanceof CommentsActivity)
                        ((CommentsActivity) activity).commentAdded(post_id);
                    else if (activity instanceof StoryDetailsActivity)
                        ((StoryDetailsActivity) activity).commentAdded(post_id);
                } else {
                    // A rejected comment shows the server's message, and the calling screen is not
                    // notified.
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Deletes comment_id with an HTTP DELETE. post_id is not sent to the server; it is only passed
     * back to commentDeleted on the calling screen.
     */
    public static void delComment(final BaseActivity activity, final int post_id, int comment_id, final ProgressBar progressBar, final Socket activitySocket) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        // For example, comment 15 gives DELETE /v1/api/comments/15?lang=<splash lang resource>.
        // The language source here differs from getComments, which reads ConfigurationFile.
        client.delete(GlobalVariables.SERVER_URL + "/v1/api/comments/" + comment_id + "?lang=" + SplashActivity.splashActivity.getString(R.string.lang), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, type);
                // As in addComment, the socket step comes before the success check, and a missing
                // data object only prints the exception.
                try {
                    JSONObject jsonObject = new JSONObject(responseString).getJSONObject("data");
                    new SocketConnection(activity, GlobalVariables.tags.broadcast_comment_delete, "broadcast_comment_delete", jsonObject, true, activitySocket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only CommentsActivity and StoryDetailsActivity are told about the deletion; any
                // other BaseActivity gets no callback.
                if (responseModel.success) {
                    if (activity instanceof CommentsActivity)
                        ((CommentsActivity) activity).commentDeleted(post_id);
                    else if (activity instanceof StoryDetailsActivity)
                        ((StoryDetailsActivity) activity).commentDeleted(post_id);
                } else {
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * postId is a String added as a path segment, so "42" gives /v1/api/posts/42?lang=<current
     * language>. The parsed data goes straight to the StoryDetailsActivity that made the call.
     */
    public static void getPostDetails(final StoryDetailsActivity activity, String postId, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.get(GlobalVariables.SERVER_URL + "/v1/api/posts/" + postId + "?lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<PostDetailsModel>() {
                }.getType();
                PostDetailsModel postDetailsModel = new Gson().fromJson(responseString, type);
                // If the success flag is false, the screen gets no details and no message, and
                // only the spinner is hidden.
                if (postDetailsModel.success) {
                    activity.setPostDetails(postDetailsModel.data);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The same 401 handling as every other method here: the toast is shown, then the
                // session data is cleared.
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }


}
