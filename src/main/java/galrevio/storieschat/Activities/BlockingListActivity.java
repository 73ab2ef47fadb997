/*
 * Lists the users that are blocked. initview sets up the toolbar and an empty list shared by
 * reference with BlockingListAdapter. It then passes that list, the adapter and the progress bar
 * to ProfileConnection.getBlockingList to fill. Both the toolbar back image and the home action
 * end in onBackPressed.
 */
package galrevio.storieschat.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrevio.storieschat.Adapters.BlockingListAdapter;
import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Models.BLockingList;
import galrevio.storieschat.R;

import java.util.ArrayList;
import java.util.List;

public class BlockingListActivity extends AppCompatActivity {

    private Toolbar mainToolbar;
    private ImageView backImage;
    private TextView toolbarTitle;
    /**
     * The same list object is given to the adapter and to getBlockingList, so entries added there
     * appear through this adapter.
     */
    List<BLockingList> bLockingListList;
    RecyclerView blockingList_recycler;
    RecyclerView.LayoutManager layoutManager;
    BlockingListAdapter blockingAdater;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocking_list);
        initview();
    }
    void initview(){
        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.blockinglist));
        bLockingListList=new ArrayList<>();
        blockingList_recycler=(RecyclerView)findViewById(R.id.blockingList_recycler) ;
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        layoutManager=new LinearLayoutManager(this);
        blockingAdater=new BlockingListAdapter(bLockingListList,this,progressBar);
        // Declares that item changes never resize the RecyclerView itself, so it can skip relayout
        // of its own bounds.
        blockingList_recycler.setHasFixedSize(true);
        blockingList_recycler.setLayoutManager(layoutManager);
        blockingList_recycler.setAdapter(blockingAdater);
        ProfileConnection.getBlockingList(this,progressBar,blockingAdater,bLockingListList);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            // The action bar's home or up action behaves like the back image and closes the
            // screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default: break;
        }
        return super.onOptionsItemSelected(item);
    }

}
