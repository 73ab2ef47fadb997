/*
 * Runs the main screen: a toolbar, a bottom bar, a side drawer and one fragment container whose
 * content is swapped by integer id. Bar clicks and the starting intent go through pushFragment,
 * which replaces the shown fragment without a back stack. editTool_BottomBars takes a fragment id,
 * shows the matching header, title and button alphas, and records the id in currentFragmentId,
 * which onBackPressed reads; pushFragment itself never sets that id. Badge and drawer counts come
 * from LoginSession and are read again on resume and on each drawer state change. Activity and
 * permission results go on to ProfileFragment when it is the shown fragment.
 */
package galrevio.storieschat.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrevio.storieschat.Adapters.SlideMenuAdapter;
import galrevio.storieschat.Connections.AccountConnection;
import galrevio.storieschat.Fragments.AccountFragment;
import galrevio.storieschat.Fragments.ConsultationgroupsFragment;
import galrevio.storieschat.Fragments.DetailsconstaltantFragment;
import galrevio.storieschat.Fragments.HomePostsFragment;
import galrevio.storieschat.Fragments.ProfileFragment;
import galrevio.storieschat.Fragments.SearchFragment;
import galrevio.storieschat.Models.ItemSlideMenu;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the fragments by id: 8746 home posts, 4729 own profile, 8428 another user's profile,
 * 8327 search, 2382 consultation groups, 3849 one group. The header and search views belong to
 * this activity and are filled by the fragments; the drawer rows are started by getFragment.
 */
public class HomeActivity extends BaseActivity {

    public TextView toolbarTitleText;
    public FrameLayout searchFrameLayout, inputSearchFrameLayout;
    public EditText searchEditText;
    public ImageView cancelSearchImage, clearSearchTextImage;
    /**
     * At most one of these three header layouts is visible at a time, as chosen by
     * editTool_BottomBars; ids other than 4729, 8428 and 3849 hide all three.
     */
    public FrameLayout fragmentUpperProfile, fragmentUpperAccount, fragmentUpperGroup;
    public ImageView profilePhoto, cameraImage, accountPhoto, groupPhoto;
    public TextView usernameText, profileFriendsCountText, accountFriendsCountText, groupNameText, consultantCountText;
    public Button followButton;
    private TextView notificationsCountText;
    private DrawerLayout drawerLayout;
    private SlideMenuAdapter slideMenuAdapter;
    /**
     * Last id given to editTool_BottomBars, starting at the home id. onBackPressed picks its
     * target from it, so it is only as current as the last editTool_BottomBars call.
     */
    private int currentFragmentId = 8746;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The activity title is blanked before setSupportActionBar so the toolbar shows no title
        // of its own beside toolbarTitleText.
        setTitle("");
        Toolbar mainToolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        // drawerLayout, notificationsCountText and slideMenuAdapter must all be set in onCreate,
        // because pushFragment and refreshNotiCount dereference them and onResume runs
        // refreshNotiCount right after onCreate.
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbarTitleText = findViewById(R.id.toolbar_title);
        searchFrameLayout = findViewById(R.id.search_frame_layout);
        inputSearchFrameLayout = findViewById(R.id.input_search_frame_layout);
        searchEditText = findViewById(R.id.search_edit_text);
        cancelSearchImage = findViewById(R.id.cancel_search_image);
        clearSearchTextImage = findViewById(R.id.clear_search_image);
        fragmentUpperProfile = findViewById(R.id.upper_profile_layout);
        profilePhoto = findViewById(R.id.profile_photo);
        cameraImage = findViewById(R.id.camera_image);
        usernameText = findViewById(R.id.profile_name_text);
        profileFriendsCountText = findViewById(R.id.profile_friends_count_text);
        fragmentUpperAccount = findViewById(R.id.upper_account_layout);
        accountPhoto = findViewById(R.id.account_header_photo);
        accountFriendsCountText = findViewById(R.id.account_friends_count_text);
        followButton = findViewById(R.id.account_follow_button);
        fragmentUpperGroup = findViewById(R.id.upper_group_layout);
        groupPhoto = findViewById(R.id.group_photo);
        groupNameText = findViewById(R.id.group_name_text);
        consultantCountText = findViewById(R.id.consultant_count_text);
        notificationsCountText = findViewById(R.id.notifications_count_text);

        // Row order is the position read by getFragment; row 0 carries the unread messages count.
        List<ItemSlideMenu> items = new ArrayList<>();
        items.add(new ItemSlideMenu(android.R.drawable.sym_action_chat, getString(R.string.home_messages)));
        items.add(new ItemSlideMenu(android.R.drawable.ic_menu_preferences, getString(R.string.settings)));
        items.add(new ItemSlideMenu(R.drawable.ic_block_dark, getString(R.string.blockinglist)));
        items.add(new ItemSlideMenu(android.R.drawable.ic_menu_info_details, getString(R.string.aboutapp)));
        items.add(new ItemSlideMenu(android.R.drawable.ic_menu_agenda, getString(R.string.terms_of_us)));
        items.add(new ItemSlideMenu(android.R.drawable.ic_dialog_email, getString(R.string.contact_us)));
        items.add(new ItemSlideMenu(android.R.drawable.ic_dialog_alert, getString(R.string.report)));
        items.add(new ItemSlideMenu(android.R.drawable.ic_lock_power_off, getString(R.string.home_logout)));
        RecyclerView slideMenuRecycler = findViewById(R.id.slide_menu_recycler);
        slideMenuRecycler.setLayoutManager(new LinearLayoutManager(this));
        slideMenuAdapter = new SlideMenuAdapter(this, items);
        slideMenuRecycler.setAdapter(slideMenuAdapter);
        // The counts are read again as soon as the drawer starts to open or close.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            // The drawer state changes several times in one open or close (dragging, settling,
            // idle), so the counts can be reread more than once per gesture.
            @Override
            public void onDrawerStateChanged(int newState) {
                refreshNotiCount();
            }
        });

        // One listener serves every bar view and picks the action by view id; an id outside the
        // switch does nothing.
        View.OnClickListener barsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.menu_image:
                        drawerLayout.openDrawer(GravityCompat.START);
                        break;
                    case R.id.home_image:
                        pushFragment(8746, null);
                        break;
                    case R.id.search_image:
                        pushFragment(8327, null);
                        break;
                    case R.id.profile_image:
                        pushFragment(4729, null);
                        break;
                    case R.id.groups_image:
                        pushFragment(2382, null);
                        break;
                    case R.id.add_story_image:
                        startActivity(new Intent(HomeActivity.this, AddStoryActivity.class));
                        break;
                    case R.id.notifications_layout:
                        startActivity(new Intent(HomeActivity.this, NotificationsActivity.class));
                        break;
                    case R.id.block_image:
                        // instanceof is false for any other fragment and for an empty container
                        // (null), so the block click is then ignored.
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment instanceof AccountFragment)
                            ((AccountFragment) fragment).blockUser();
                        break;
                }
            }
        };
        // Every id here must exist in activity_home, or findViewById returns null and
        // setOnClickListener throws.
        int[] buttons = {R.id.menu_image, R.id.home_image, R.id.search_image, R.id.profile_image, R.id.groups_image,
                R.id.add_story_image, R.id.notifications_layout, R.id.block_image};
        for (int button : buttons)
            findViewById(button).setOnClickListener(barsListener);

        // Other screens open a fragment here through the "fragmentID" and "extra" extras.
        if (savedInstanceState == null)
            pushFragment(getIntent().getIntExtra("fragmentID", 8746), getIntent().getBundleExtra("extra"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshNotiCount();
    }

    /**
     * Shows the fragment for the id with the bundle (may be null) as its arguments. An unknown id
     * shows the home posts.
     */
    public void pushFragment(int fragmentId, Bundle bundle) {
        // Example: pushFragment(3849, b) builds a DetailsconstaltantFragment with b as its
        // arguments, and pushFragment(2382, null) builds a ConsultationgroupsFragment with none.
        Fragment fragment;
        switch (fragmentId) {
            case 4729:
                fragment = new ProfileFragment();
                break;
            case 8428:
                fragment = new AccountFragment();
                break;
            case 8327:
                fragment = new SearchFragment();
                break;
            case 2382:
                fragment = new ConsultationgroupsFragment();
                break;
            case 3849:
                fragment = new DetailsconstaltantFragment();
                break;
            default:
                fragment = new HomePostsFragment();
        }
        // A null bundle leaves the fragment with no arguments, which is what the start intent
        // gives when it has no "extra".
        fragment.setArguments(bundle);
        // Closing the drawers first keeps a choice made from an open drawer from leaving the
        // drawer over the new fragment.
        drawerLayout.closeDrawers();
        // replace drops the shown fragment, and with no addToBackStack there is nothing to pop, so
        // onBackPressed does the back steps. commit() runs the change later on the main thread and
        // throws IllegalStateException if called after the activity state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Called by each fragment from onResume. Shows the header and the search box that belong to
     * the fragment id; the texts and pictures in them are set by the fragment.
     */
    public void editTool_BottomBars(int fragmentId) {
        // Stored first, so onBackPressed always follows the latest id given here.
        currentFragmentId = fragmentId;
        // Example: for 3849 only fragmentUpperGroup shows; for 8746, 8327 and 2382 all three
        // headers are hidden.
        fragmentUpperProfile.setVisibility(fragmentId == 4729 ? View.VISIBLE : View.GONE);
        fragmentUpperAccount.setVisibility(fragmentId == 8428 ? View.VISIBLE : View.GONE);
        fragmentUpperGroup.setVisibility(fragmentId == 3849 ? View.VISIBLE : View.GONE);
        // The search id swaps the title for searchFrameLayout, and every id hides the input box,
        // so any switch closes an open search input.
        toolbarTitleText.setVisibility(fragmentId == 8327 ? View.GONE : View.VISIBLE);
        searchFrameLayout.setVisibility(fragmentId == 8327 ? View.VISIBLE : View.GONE);
        inputSearchFrameLayout.setVisibility(View.GONE);
        // Only 8746, 4729 and 2382 set the title text; for 8428 and 3849 the previous text stays,
        // and for 8327 it is hidden.
        if (fragmentId == 8746)
            toolbarTitleText.setText(getString(R.string.app_name));
        else if (fragmentId == 4729)
            toolbarTitleText.setText(LoginSession.getUsername(this));
        else if (fragmentId == 2382)
            toolbarTitleText.setText(getString(R.string.home_consultation_groups));
        // The bar button of the shown fragment is drawn full, the others faded.
        findViewById(R.id.home_image).setAlpha(fragmentId == 8746 ? 1f : 0.5f);
        findViewById(R.id.search_image).setAlpha(fragmentId == 8327 ? 1f : 0.5f);
        findViewById(R.id.profile_image).setAlpha(fragmentId == 4729 ? 1f : 0.5f);
        // The groups button stays full for both the list (2382) and one group (3849); 8428 leaves
        // all four buttons faded.
        findViewById(R.id.groups_image).setAlpha(fragmentId == 2382 || fragmentId == 3849 ? 1f : 0.5f);
    }

    /**
     * Shows the stored unread notifications count on the bar and rebinds the drawer, whose row 0
     * shows the stored unread messages count.
     */
    public void refreshNotiCount() {
        // The stored count is 0 when never set; 0 or any negative count hides the badge instead of
        // showing a number.
        int count = LoginSession.getNotiCount(this);
        notificationsCountText.setText(String.valueOf(count));
        notificationsCountText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // notifyDataSetChanged gives no position, so every drawer row is rebound, not only row 0.
        slideMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the screen of the drawer row at position, in the order built in onCreate.
     */
    public static void getFragment(int position, Activity activity) {
        // Static and given the activity, so it works for any activity whose layout has a
        // DrawerLayout with id drawer_layout; the lookup below depends on that view being there.
        Intent intent = null;
        switch (position) {
            case 0:
                intent = new Intent(activity, MessagesActivity.class);
                break;
            case 1:
                intent = new Intent(activity, SettingsActivity.class);
                break;
            case 2:
                intent = new Intent(activity, BlockingListActivity.class);
                break;
            case 3:
                intent = new Intent(activity, AboutUsActivity.class);
                // Rows 3 and 4 open the same AboutUsActivity and differ only in the "key" extra:
                // row 3 sends 2 and row 4 sends 1.
                intent.putExtra("key", 2);
                break;
            case 4:
                intent = new Intent(activity, AboutUsActivity.class);
                intent.putExtra("key", 1);
                break;
            case 5:
                intent = new Intent(activity, ContactUsActivity.class);
                break;
            case 6:
                intent = new Intent(activity, ReportActivity.class);
                break;
            case 7:
                // Logout opens no screen here, so intent stays null; the progress bar is looked up
                // in the given activity's own layout.
                AccountConnection.logout(activity, (ProgressBar) activity.findViewById(R.id.home_progress_bar));
                break;
        }
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        if (intent != null)
            activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The order matters: an open drawer is closed first. After that, one group (3849) steps
        // back to the groups list, any other id that is not home goes home, and only home leaves
        // as usual. Example: 3849, then 2382, then 8746, then exit.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (currentFragmentId == 3849)
            pushFragment(2382, null);
        else if (currentFragmentId != 8746)
            pushFragment(8746, null);
        else
            super.onBackPressed();
    }

    /**
     * ProfileFragment asks for photos and permissions through this activity, so the results are
     * handed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first to keep the FragmentActivity handling. The result then goes to
        // ProfileFragment only when it is in the container; with any other fragment nothing more
        // happens.
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof ProfileFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same rule as onActivityResult: passed on only when a ProfileFragment is the shown
        // fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof ProfileFragment)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
