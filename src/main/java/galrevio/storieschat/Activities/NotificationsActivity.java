/*
 * Shows notifications and friend requests as two swipeable tabs under a toolbar with a back
 * button. setupViewPager fills the pager before the tabs are linked to it, so the tabs take their
 * titles from the adapter. The screen opens on the friend requests tab when the intent carries an
 * "x" extra or a "type" extra equal to "1".
 */
package galrevio.storieschat.Activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import galrevio.storieschat.Adapters.ViewPagerAdapter;
import galrevio.storieschat.Fragments.FriendRequestsFragment;
import galrevio.storieschat.Fragments.NotificationsFragment;
import galrevio.storieschat.R;

public class NotificationsActivity extends AppCompatActivity {

    private Toolbar mainToolbar;
    private ImageView backImage;
    private TextView toolbarTitle;

    private ViewPager notificationsViewPager;
    private TabLayout notificationsTabs;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Defaults to "0" so the equals check below works when no type extra is sent.
     */
    String type ="0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);

        // Zero elevation removes the toolbar's shadow above the tabs.
        mainToolbar.setElevation(0.0f);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.notifications));

        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        notificationsViewPager = (ViewPager) findViewById(R.id.notifications_view_pager);
        setupViewPager();

        notificationsTabs = (TabLayout) findViewById(R.id.notifications_tabs);
        notificationsTabs.setupWithViewPager(notificationsViewPager);
        notificationsTabs.setTabTextColors(getResources().getColor(R.color.grey), getResources
                ().getColor(R.color.colorAccent));
        Bundle extras =getIntent().getExtras();
        if (extras!=null){
            if (extras.containsKey("type")){
                type=extras.getString("type");
            }
        }
        // Index 1 is the friend requests tab, because setupViewPager adds it second.
        if ( getIntent().hasExtra("x")|| type.equals("1")){
            notificationsViewPager.setCurrentItem(1);
        }
    }

    /**
     * Fragment order sets tab order: notifications at index 0, friend requests at index 1.
     */
    public void setupViewPager() {
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        viewPagerAdapter.addFragment(new NotificationsFragment(), getString(R.string.notifications));
        viewPagerAdapter.addFragment(new FriendRequestsFragment(), getString(R
                .string.friend_requests));

        notificationsViewPager.setAdapter(viewPagerAdapter);
    }
}
