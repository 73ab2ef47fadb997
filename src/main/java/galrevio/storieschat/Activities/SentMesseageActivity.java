/*
 * Sends a feedback message: the send button reads name, email, subject and message, checks the
 * name and email, and passes the texts, the fields and progressBar to
 * ConfigurationConnection.sentFeedback.
 */
package galrevio.storieschat.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Connections.ConfigurationConnection;
import galrevio.storieschat.R;
import galrevio.storieschat.Utilities.GlobalVariables;

public class SentMesseageActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar mainToolbar;
    private TextView toolbarTitle ;
    private ProgressBar progressBar;
    private ImageView backImage;
    EditText nameET,emailET,subjectET,messageET;
    Button sentBTN;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_messeage);
        initview();
    }
    void initview(){
        mainToolbar = (Toolbar)findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        backImage = (ImageView)findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.sentMessage));
        nameET = (EditText)findViewById(R.id.name_et);
        emailET = (EditText)findViewById(R.id.email_et);
        subjectET = (EditText)findViewById(R.id.subject_et);
        messageET = (EditText)findViewById(R.id.message_et);
        sentBTN = (Button) findViewById(R.id.sent_btn);
        // Only the send button is routed to onClick; the back icon has its own listener.
        sentBTN.setOnClickListener(this);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

    }

    @Override
    public void onClick(View v) {
        if (v==sentBTN){

            String name = nameET.getText().toString();
            String email = emailET.getText().toString();
            String subject = subjectET.getText().toString();
            String message = messageET.getText().toString();
            // Subject and message are not checked and may be empty. When the name is empty only
            // the name field gets an error, and a non-empty invalid email gets just the toast.
            if (!GlobalVariables.isEmailValid(email)||name.isEmpty()){
             Toast.makeText(this,getString(R.string.reqData),Toast.LENGTH_LONG).show();
                if (name.isEmpty()){
                    nameET.setError(getString(R.string.field_required));
                }else if (email.isEmpty()){
                    emailET.setError(getString(R.string.field_required));
                }
            }else {
                // Nothing is cleared here; the views go to sentFeedback along with their texts.
                ConfigurationConnection.sentFeedback(SentMesseageActivity.this, name, email, subject, message, nameET, emailET, subjectET, messageET,progressBar);
            }
        }
    }
}
