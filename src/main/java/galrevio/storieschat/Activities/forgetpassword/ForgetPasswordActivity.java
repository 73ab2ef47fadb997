/*
 * Collects an email for a password reset and, once it passes the checks, hands it to
 * AccountConnection.forgetPassword together with the progress bar and the field.
 */
package galrevio.storieschat.Activities.forgetpassword;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrevio.storieschat.Connections.AccountConnection;
import galrevio.storieschat.R;
import galrevio.storieschat.Utilities.GlobalVariables;

/**
 * A single listener serves both clickable views, which onClick tells apart by reference.
 */
public class ForgetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backImage;
    EditText emailEditText;
    TextView titletoolbar;
    Button continueBTN;
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpassword);
        initView();
    }


    void initView() {
        progressBar = findViewById(R.id.progressBar);
        emailEditText = findViewById(R.id.email_edit_text);
        continueBTN = findViewById(R.id.continue_btn);
        titletoolbar = findViewById(R.id.toolbar_title);
        backImage = findViewById(R.id.back_image);
        titletoolbar.setVisibility(View.GONE);
        backImage.setOnClickListener(this);
        continueBTN.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backImage) {
            onBackPressed();
        } else if (v == continueBTN) {
            // Checks run in order. Empty input gets the required-field error, and a non-empty
            // address failing GlobalVariables.isEmailValid gets the correct-data error. Only a
            // passing address triggers the request, and the text is sent as typed, without
            // trimming.
            String email = emailEditText.getText().toString();

            if (!email.isEmpty()) {
                if (GlobalVariables.isEmailValid(email)) {
                    AccountConnection.forgetPassword(this, progressBar, email, emailEditText);
                } else {
                    emailEditText.setError(getString(R.string.correctData));
                }


            } else {
                emailEditText.setError(getString(R.string.field_required));
            }

        }
    }

}
