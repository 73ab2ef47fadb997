/*
 * Static helpers that call the server's profile, friend, block and notification endpoints and pass
 * the parsed replies back to the screen that asked. Each method builds a fresh AsyncHttpClient
 * with a 120-second timeout and the stored token as its Authorization header, shows the given
 * progress bar, and sends one GET or POST whose reply arrives later on the handler's callbacks.
 * Every failure callback follows one pattern: a 401 shows the user-deleted message and clears the
 * login session, and any other failure shows a network error. Most successful replies are parsed
 * with Gson or org.json and checked for a success flag, then routed by instanceof checks to the
 * matching fragment or activity method. Some calls also change the notification count kept in
 * LoginSession.
 */
package galrevio.storieschat.Connections;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Activities.EditEmailActivity;
import galrevio.storieschat.Activities.EditProfileActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.NotificationsActivity;
import galrevio.storieschat.Activities.SettingsActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Adapters.BlockingListAdapter;
import galrevio.storieschat.Fragments.AccountFragment;
import galrevio.storieschat.Fragments.DetailsconstaltantFragment;
import galrevio.storieschat.Fragments.FriendRequestsFragment;
import galrevio.storieschat.Fragments.FriendsFragment;
import galrevio.storieschat.Fragments.NotificationsFragment;
import galrevio.storieschat.Fragments.ProfileFragment;
import galrevio.storieschat.Fragments.TimelineFragment;
import galrevio.storieschat.Models.BLockingList;
import galrevio.storieschat.Models.FriendRequestsModel;
import galrevio.storieschat.Models.FriendsModel;
import galrevio.storieschat.Models.NotificationsModel;
import galrevio.storieschat.Models.PostModelInfo;
import galrevio.storieschat.Models.ProfileDataModel;
import galrevio.storieschat.Models.RegisterLoginModel;
import galrevio.storieschat.Models.ResponseModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.GlobalVariables;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileConnection {
    /**
     * Log tag used only for the raw reply that editProfile logs on success.
     */
    private static final String TAG = "12121";
    /**
     * Base for every endpoint below. For example, getPosts for user 42 and page 2 requests
     * SERVER_URL + "profile/42/posts?page=2&lang=" followed by the current language code.
     */
    private static final String SERVER_URL = GlobalVariables.SERVER_URL + "/v1/api/";


    /**
     * Loads one page of a user's posts into the timeline fragment. The reply is parsed as a bare
     * JSON array with no success wrapper, so whatever Gson produces goes straight to setPosts.
     */
    public static void getPosts(final Activity activity, final TimelineFragment timelineFragment, int user_id, int pageNo, final ProgressBar progressBar) {
        // The spinner is shown only for the first page, so later pages load quietly. Both
        // callbacks still hide it, so progressBar must be non-null even when pageNo is not 1.
        if (pageNo == 1)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is given in milliseconds: 120 * 1000 = 120000, or two minutes.
        client.setTimeout(120 * 1000);
        // The session token is sent as the raw Authorization header value with no prefix added
        // here. It is read once, when the request is built.
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.get(SERVER_URL + "profile/" + user_id + "/posts" + "?page=" + pageNo + "&lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 401 means the server no longer accepts the token. The stored session is wiped,
                // but this method does not navigate anywhere, so the current screen stays open.
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                // The anonymous TypeToken subclass captures the generic type
                // ArrayList<PostModelInfo>, which a plain class literal cannot express. Gson needs
                // it to build list elements of the right class.
                Type listType = new TypeToken<ArrayList<PostModelInfo>>() {
                }.getType();
                // An empty body makes Gson return null, and that null is passed to setPosts
                // unchanged.
                ArrayList<PostModelInfo> posts = new Gson().fromJson(responseString, listType);
                timelineFragment.setPosts(posts);

            }
        });
    }

    /**
     * Same flow as getPosts, against the friends endpoint. The reply is a bare array of
     * FriendsModel handed to setFriends with no success check.
     */
    public static void getFriends(final Activity activity, final FriendsFragment friendsFragment, int user_id, int page, final ProgressBar progressBar) {
        if (page == 1)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.get(SERVER_URL + "profile/" + user_id + "/friends" + "?page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<ArrayList<FriendsModel>>() {
                }.getType();
                ArrayList<FriendsModel> friends = new Gson().fromJson(responseString, listType);
                friendsFragment.setFriends(friends);
            }
        });
    }

    /**
     * Blocks a user by POSTing friend_id to "block". On a successful reply the row at
     * friends_list_position is updated on the screen that started the call. progressBar may be
     * null, and each use of it is guarded.
     */
    public static void blockFriend(final HomeActivity activity, final Fragment fragment, int friend_id, final int friends_list_position, final ProgressBar progressBar) {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        RequestParams params = new RequestParams();
        // The language comes from the string resource of the static SplashActivity.splashActivity,
        // not from ConfigurationFile. That static instance must therefore be set before this runs.
        params.put("lang", SplashActivity.splashActivity.getString(R.string.lang));
        params.put("friend_id", friend_id);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(SERVER_URL + "block", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                Type listType = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, listType);
                // The fragment type decides the follow-up: FriendsFragment and
                // DetailsconstaltantFragment drop the row at the given position, and
                // AccountFragment is told it blocked the user. Any other fragment, or null, gets
                // no update, and a false success shows nothing.
                if (responseModel.success) {
                    if (fragment instanceof FriendsFragment)
                        ((FriendsFragment) fragment).removeFriend(friends_list_position);
                    else if (fragment instanceof DetailsconstaltantFragment)
                        ((DetailsconstaltantFragment) fragment).removeUser(friends_list_position);
                    else if (fragment instanceof AccountFragment) {
                        ((AccountFragment) fragment).blocked();

                    }
                }
            }
        });
    }

    /*Following friend*/
    public static void followFriend(final Activity activity, final Fragment fragment, int friend_id, final ProgressBar progressBar) {
        // Follows a user through the "follow" endpoint. On success it shows a confirmation and
        // tells either the account fragment or the profile activity. progressBar may be null.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        RequestParams params = new RequestParams();
        params.put("lang", SplashActivity.splashActivity.getString(R.string.lang));
        params.put("friend_id", friend_id);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(SERVER_URL + "follow", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, listType);
                if (responseModel.success) {
                    Toast.makeText(activity, activity.getString(R.string.follow_success), Toast.LENGTH_SHORT).show();
                    // A non-null fragment wins even when it is not an AccountFragment, in which
                    // case nothing is notified. The ViewProfileActivity path is taken only when
                    // fragment is null, and it also receives friend_id.
                    if (fragment != null) {
                        if (fragment instanceof AccountFragment)
                            ((AccountFragment) fragment).friendFollowed(true, false);
                    } else if (activity instanceof ViewProfileActivity)
                        ((ViewProfileActivity) activity).friendFollowed(true, friend_id, true);
                }
            }
        });
    }

    /*Unfollowing friend*/
    public static void unfollowFriend(final Activity activity, final Fragment fragment, int friend_id, final int friends_list_position, final ProgressBar progressBar) {
        // Unfollows a user, using the same "unfollow" endpoint as deleteFriendRequest. Unlike
        // blockFriend and followFriend, it sends the ConfigurationFile language rather than the
        // splash resource string.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        RequestParams params = new RequestParams();
        params.put("lang", ConfigurationFile.getCurrentLanguage(activity));
        params.put("friend_id", friend_id);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(SERVER_URL + "unfollow", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, listType);
                if (responseModel.success) {
                    // As in followFriend, a non-null fragment excludes the ViewProfileActivity
                    // branch. The friends list and the requests list both remove the row at
                    // friends_list_position, and the account screen gets friendFollowed(false,
                    // true).
                    if (fragment != null) {
                        if (fragment instanceof FriendsFragment)
                            ((FriendsFragment) fragment).removeFriend(friends_list_position);
                        else if (fragment instanceof FriendRequestsFragment) {
                            // Declining a request from the requests screen consumes one pending
                            // notification, so the stored count drops by one first, for example
                            // from 3 to 2. No floor is applied, so a count of 0 becomes -1.
                            LoginSession.setNotiCount(activity, LoginSession.getNotiCount(activity) - 1);
                            ((FriendRequestsFragment) fragment).removeFromList(friends_list_position);
                        } else if (fragment instanceof AccountFragment)
                            ((AccountFragment) fragment).friendFollowed(false, true);
                    } else if (activity instanceof ViewProfileActivity)
                        ((ViewProfileActivity) activity).friendFollowed(false, friend_id, true);
                }
            }
        });
    }

    // The first string argument is not sent to the server.
    public static void editProfile(final Activity activity, final Fragment fragment, final ProgressBar progressBar, String name, String username, String email, String psd,
                                   String must_confirm_adding, String langauge_id, String user_image, String about, String site_url, String bio, String user_cover) {
        // This method has no null guard, so progressBar must be non-null.
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        RequestParams params = new RequestParams();
        params.put("lang", ConfigurationFile.getCurrentLanguage(activity));
        params.put("username", username);
        params.put("email", email);
        params.put("password", psd);
        // must_confirm_adding is sent as the "private" field and langauge_id as "language". All
        // values go as strings, exactly as passed.
        params.put("private", must_confirm_adding);
        params.put("language", langauge_id);
        params.put("user_image", user_image);
        params.put("about", about);
        params.put("site_url", site_url);
        params.put("bio", bio);
        params.put("user_cover", user_cover);

        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(SERVER_URL + "user/update", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                // The raw server reply is logged before it is parsed.
                Log.e(TAG, "" + responseString);
                Type listType = new TypeToken<RegisterLoginModel>() {
                }.getType();
                RegisterLoginModel loginModel = new Gson().fromJson(responseString, listType);
                // A RegisterLoginModel is expected, with a success flag, a message and the updated
                // user in data.
                if (loginModel.success) {
                    // The saved user data comes from the server reply, and the stored password is
                    // the psd passed in when one was sent.
                    LoginSession.saveData(activity, loginModel.data);
                    // An empty psd means no password change was requested, so the stored password
                    // is left alone. psd must be non-null, because isEmpty is called on it.
                    if (!psd.isEmpty())
                        LoginSession.savePassword(activity, psd);
                    Log.e("bbbbb", responseString);
                    Toast.makeText(activity, activity.getString(R.string.profile_updated), Toast.LENGTH_LONG).show();
                    // Only the first matching branch runs. A ProfileFragment is told its image
                    // update worked. Edit screens close themselves. SettingsActivity gets the
                    // private state confirmed by the server, where isprivate == 1 means private.
                    if (fragment != null && fragment instanceof ProfileFragment)
                        ((ProfileFragment) fragment).imageUpdated(true);
                    else if( activity instanceof EditProfileActivity||activity instanceof EditEmailActivity){
                        activity.finish();
                    }else if (activity instanceof SettingsActivity){
                        ((SettingsActivity) activity).makePrivate(loginModel.data.isprivate==1);
                    }


                } else {
                    // On a rejected update a ProfileFragment is told the image change failed. That
                    // step is separate from the private-flag handling below, so both can run.
                    if (fragment != null && fragment instanceof ProfileFragment)
                        ((ProfileFragment) fragment).imageUpdated(false);
                    // A non-empty must_confirm_adding makes this a privacy toggle, and the
                    // activity must then be a SettingsActivity for the cast. The toggle is set
                    // back to the opposite of what was asked: requesting "1" calls
                    // makePrivate(false), and any other value calls makePrivate(true). The server
                    // message is shown only when no privacy value was sent.
                    if (must_confirm_adding != null && !must_confirm_adding.isEmpty())
                        ((SettingsActivity) activity).makePrivate(!must_confirm_adding.equals("1"));
                    else
                    Toast.makeText(activity, loginModel.message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fetches a profile by user name placed in the URL path. The result goes to
     * ViewProfileActivity or to ProfileFragment. progressBar may be null.
     */
    public static void getProfileData(final Activity activity, final Fragment fragment, String userName, final ProgressBar progressBar) {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.get(SERVER_URL + "profile/" + userName + "?lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<ProfileDataModel>() {
                }.getType();
                ProfileDataModel profileDataModel = new Gson().fromJson(responseString, listType);
                if (profileDataModel.success) {
                    // The activity check comes first, so a ViewProfileActivity gets the data even
                    // when a ProfileFragment is also passed.
                    if (activity instanceof ViewProfileActivity)
                        ((ViewProfileActivity) activity).setData(profileDataModel.data);
                    else if (fragment != null && fragment instanceof ProfileFragment) {
                        // The ProfileFragment path is for the signed-in user's own profile, so the
                        // returned user record replaces the saved session data before the fragment
                        // is filled.
                        LoginSession.saveData(activity, profileDataModel.data.user);
                        ((ProfileFragment) fragment).setData(profileDataModel.data);
                    }
                }
            }
        });
    }


    /**
     * Deletes the account by POSTing the password, then logs out and closes the screen when the
     * server accepts it. progressBar must be non-null.
     */
    public static void deleteAccount(final Activity context, final ProgressBar progressBar, String lang, String passwordKey, String psd) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        RequestParams params = new RequestParams();
        // passwordKey is the form field name and psd its value. The lang argument is not sent.
        params.put(passwordKey, psd);
        client.addHeader("Authorization", ConfigurationFile.getToken(context));
        client.post(SERVER_URL + "user/delete", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(context, context.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(context);
                } else
                    Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(final int statusCode, Header[] headers, final String responseString) {

                // This reply is read with org.json instead of Gson. Any exception, including a
                // missing "success" or "message" key, lands in the catch below.
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // The success flag alone does not mean the account was deleted, because a
                    // wrong password also comes back with success true. When success is false,
                    // neither branch below runs.
                    if (jsonObject.getBoolean("success") == true) {
                        String strmgs = jsonObject.getString("message");
                        // The message text is compared exactly, including case, with "Wrong
                        // password". Any other text is treated as a completed deletion and shown
                        // to the user.
                        if (!strmgs.equals("Wrong password")) {
                            Toast.makeText(context, strmgs, Toast.LENGTH_LONG).show();

                            // Logout is started with the same progress bar, and the activity is
                            // finished right after, without waiting for the logout reply.
                            AccountConnection.logout(context, progressBar);

                            context.finish();
                        } else if (strmgs.equals("Wrong password")) {
                            Toast.makeText(context, strmgs, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }


                    }


                } catch (Exception e) {
                    // Any parsing problem shows the generic error message and hides the spinner,
                    // so the screen stays usable.
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }

        });
    }




    /**
     * Loads the blocked users and appends each one to the caller-owned blockingList, then
     * refreshes the adapter bound to that list. Existing entries are kept, not cleared.
     */
    public static void getBlockingList(final Activity context, final ProgressBar progressBar, final BlockingListAdapter blockingListAdapter,final    List<BLockingList> blockingList) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        client.addHeader("Authorization", ConfigurationFile.getToken(context));
        client.get(SERVER_URL + "user/blocklist" + "?lang=" + ConfigurationFile.getCurrentLanguage(context), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(context, context.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(context);
                } else
                    Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jsonObjectGetBlocking = new JSONObject(responseString);
                    Log.e("xxs", jsonObjectGetBlocking.toString());
                    if (jsonObjectGetBlocking.getBoolean("success") == true) {
                        JSONArray jsonArrayData = jsonObjectGetBlocking.getJSONArray("data");
                        // Each array element must have id, user_image and username. A missing key
                        // throws JSONException, which stops the loop: rows added so far stay in
                        // the list, but the adapter is not notified.
                        for (int  i = 0;   i<jsonArrayData.length(); i++) {
                            JSONObject jsonObjectData = jsonArrayData.getJSONObject(i);
                            String id = jsonObjectData.getString("id");
                            Log.d("qqqqqq", id);
                            String user_image = jsonObjectData.getString("user_image");
                            String user_name = jsonObjectData.getString("username");
                            Log.d("qqqqqq", user_image);
                        BLockingList  blockedUser=new BLockingList(id, user_image, user_name);
                        blockingList.add(blockedUser);
                        }
                        // The adapter is notified once, after all rows are added, and only on the
                        // success path.
                        blockingListAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed, but the spinner below is still hidden because
                    // that step runs after the try block.
                    e.printStackTrace();

                }
                progressBar.setVisibility(View.GONE);
            }

        });
    }


    /**
     * Unblocks the user whose id is sent as friend_id. On success it only shows a toast and leaves
     * blockingList untouched here.
     */
    public static void postUnlock(final Activity context, final ProgressBar progressBars, List<BLockingList> blockingList, String id) {
        progressBars.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        RequestParams requestParams = new RequestParams();
        requestParams.put("friend_id",id);
        client.addHeader("Authorization", ConfigurationFile.getToken(context));
        client.post(SERVER_URL + "unblock", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(context, context.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(context);
                } else
                    Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBars.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                try {
                    JSONObject jsonObjectUnblock = new JSONObject(responseString);
                    // A false success flag produces no message. Either way the spinner is hidden
                    // after the try block.
                    if (jsonObjectUnblock.getBoolean("success") == true) {
                        Toast.makeText(context, context.getString(R.string.Success), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();


                }
                progressBars.setVisibility(View.GONE);



            }

        });
    }

    /**
     * Loads one page of notifications. The spinner appears only for page 1, but both callbacks
     * hide it, so progressBar must be non-null.
     */
    public static void getNotifications(final NotificationsActivity activity, final NotificationsFragment notificationsFragment, final int page, final ProgressBar progressBar) {
        if (page == 1)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.get(SERVER_URL + "notifications?page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<NotificationsModel>() {
                }.getType();
                NotificationsModel notificationsModel = new Gson().fromJson(responseString, listType);
                if (notificationsModel.success) {
                    // The server-reported unread count overwrites the stored count, which resets
                    // any local decrements made by the friend-request calls.
                    LoginSession.setNotiCount(activity, notificationsModel.noti_count);
                    // page is passed along so the fragment knows which page the data belongs to.
                    notificationsFragment.setNotifications(notificationsModel.data, page);
                }
            }
        });
    }

    /**
     * Loads one page of pending friend requests. The spinner follows the same page-1 rule as
     * getNotifications.
     */
    public static void getFriendRequests(final NotificationsActivity activity, final FriendRequestsFragment friendRequestsFragment, final int page, final ProgressBar progressBar) {
        if (page == 1)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.get(SERVER_URL + "user/pending?page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<FriendRequestsModel>() {
                }.getType();
                FriendRequestsModel friendRequestsModel = new Gson().fromJson(responseString, listType);
                if (friendRequestsModel.success) {
                    friendRequestsFragment.setFriendRequests(friendRequestsModel.data, page);
                }
            }
        });
    }

    /**
     * Accepts a pending request through "accept". On success it removes the row at position from
     * the requests list.
     */
    public static void confirmFriendRequest(final NotificationsActivity activity, final FriendRequestsFragment friendRequestsFragment, String friend_id, final int position, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        RequestParams params = new RequestParams();
        params.put("lang", SplashActivity.splashActivity.getString(R.string.lang));
        params.put("friend_id", friend_id);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(SERVER_URL + "accept", params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, listType);
                if (responseModel.success) {
                    // Accepting consumes one pending notification, so the stored count drops by
                    // one, for example from 5 to 4. No floor is applied.
                    LoginSession.setNotiCount(activity, LoginSession.getNotiCount(activity) - 1);
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_SHORT).show();
                    friendRequestsFragment.removeFromList(position);
                }
            }
        });
    }

    /**
     * Declines a pending request and removes the row at position on success. Unlike
     * confirmFriendRequest, the stored notification count is not changed here.
     */
    public static void deleteFriendRequest(final NotificationsActivity activity, final FriendRequestsFragment friendRequestsFragment, String friend_id, final int position, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120 * 1000);
        RequestParams params = new RequestParams();
        params.put("lang", SplashActivity.splashActivity.getString(R.string.lang));
        params.put("friend_id", friend_id);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        // Declining uses the same "unfollow" endpoint as unfollowFriend. The language is taken
        // from the splash resource string.
        client.post(SERVER_URL + "unfollow", params, new TextHttpResponseHandler() {


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, listType);
                if (responseModel.success) {
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_SHORT).show();
                    friendRequestsFragment.removeFromList(position);
                }
            }
        });
    }
}
