/*
 * Static helpers for the stories screens. They compare a Unix-seconds timestamp with now, make
 * #tags in a TextView clickable, and route a tag tap to a search in HomeActivity. They also clear
 * the app cache. handleHashTag styles each tag through the shared SimpleText and wires its click
 * to hashtagAction, and deleteCache relies on deleteDir's recursive removal.
 */
package galrevio.storieschat.Utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import galrevio.storieschat.Activities.CommentsActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.StoryDetailsActivity;
import galrevio.storieschat.R;

import com.jaychang.st.OnTextClickListener;
import com.jaychang.st.Range;
import com.jaychang.st.SimpleText;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Utilities {


    /**
     * dateCreated must be whole seconds since the epoch, and a non-numeric string throws
     * NumberFormatException. The result is today.compareTo(parsedDate): 1 when now is later, -1
     * when the stamp is in the future, 0 when they are equal, and -2 only if parsing fails.
     */
    public static int compareTimestamp(String dateCreated) {
        int results = -2;
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // Seconds become milliseconds, so 1500000000 gives 1500000000000 ms. The format and parse
        // round trip keeps second precision.
        String dateStringFrmLong = formatter.format(new Date(Long.valueOf(dateCreated) * 1000));
        Date parsedDate; //This is the date you want to compare with
        try {
            parsedDate = formatter.parse(dateStringFrmLong);
            Date today = new Date(); // right now
            Calendar cal = Calendar.getInstance();
            cal.setTime(parsedDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            switch (today.compareTo(parsedDate)) {
                case -1:
                    Log.i("CompareDates", "today is sooner than parsedDate");
                    break;
                case 0:
                    Log.i("CompareDates", "today and parsedDateare equal"); //equal
                    break;
                case 1:
                    Log.i("CompareDates", "today is later than parsedDate");
                    break;
                default:
                    Log.i("CompareDates", "Invalid results from date comparison");
                    break;
            }
            results = today.compareTo(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return results;
    }

    public static void handleHashTag(final Activity activity, TextView txtHashTag, String text, SimpleText simpleText) {

        int counter = 0;
        // Each pass finds the next '#' at or after counter and takes the tag up to the next space
        // or the end of the text.
        while (counter < text.length()) {

            int tagIndex = text.indexOf("#", counter);
            // When no tags remain, the links gathered so far are applied and the method stops.
            if (tagIndex == -1) {
                simpleText.linkify(txtHashTag);
                txtHashTag.setText(simpleText);
                return;
            }
            int spaceIndex = text.indexOf(" ", tagIndex);
            if (spaceIndex == -1) {
                counter = text.length();
            } else {
                counter = spaceIndex;
            }
            // The tag keeps its '#'. For "hi #a #b" the passes give "#a" with counter 5, then "#b"
            // with counter 8, the end.
            String hashTag = text.substring(tagIndex, counter);
            Log.d("HASHTAG :: ", hashTag);

            try {
                simpleText.first(hashTag)
                        .textColor(R.color.blue)
                        .onClick(txtHashTag, new OnTextClickListener() {
                            @Override
                            public void onClicked(CharSequence text, Range range, Object data) {
                                hashtagAction(activity, text.toString());
                            }
                        });
                // Linking and setting the text after every tag matters because a tag that reaches
                // the end of the text stops the loop without passing through the -1 branch.
                simpleText.linkify(txtHashTag);
                txtHashTag.setText(simpleText);

            } catch (Exception e) {
            }
        }
    }

    public static void hashtagAction(Activity activity, String text) {
        Log.e("testHashtag", "" + text);
        // Every '#' in the text is removed, so "#a#b" becomes "ab".
        if (text.startsWith("#")) {
            text = text.replaceAll("#", "");
        }
        if (activity instanceof HomeActivity) {
            Bundle bundle = new Bundle();
            bundle.putString("query", text);
            ((HomeActivity) activity).pushFragment(8327, bundle);
        } else if (activity instanceof StoryDetailsActivity || activity instanceof CommentsActivity) {
            // From the detail or comments screens, a new HomeActivity receives the same fragment
            // ID and query bundle that pushFragment gets. Other activities do nothing.
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fragmentID", 8327);
            Bundle bundle = new Bundle();
            bundle.putString("query", text);
            intent.putExtra("extra", bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Failures from getCacheDir or from deletion are swallowed, and deleteDir's boolean is
     * dropped.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletion goes depth-first because File.delete fails on a non-empty directory. The first
     * child that fails stops the walk and returns false, and a null or missing path also returns
     * false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }
}
