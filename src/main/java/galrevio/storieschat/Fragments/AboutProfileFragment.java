/*
 * Shows the website, bio and description of a profile, each as a labelled line that is hidden when
 * empty. For the signed-in user's own profile, the values come from LoginSession and two buttons
 * open EditProfileActivity. For any other profile, the values come from the serialized
 * ProfileDataModelInfo passed as "data", and the buttons are hidden. setData runs on view
 * creation, on every resume and whenever the page becomes visible, so changed values appear on
 * return.
 */
package galrevio.storieschat.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import galrevio.storieschat.Activities.EditProfileActivity;
import galrevio.storieschat.Models.ProfileDataModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

public class AboutProfileFragment extends Fragment {

    private TextView websiteText, bioText;
    private Button editAboutMeButton, editDescriptionButton;
    private TextView descriptionText;
    private int id;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so only the first call inflates and
        // the view fields stay bound to the same widgets.
        if (rootView != null)
            return rootView;


        rootView = inflater.inflate(R.layout.fragment_about_profile, container, false);
        websiteText = (TextView) rootView.findViewById(R.id.website_text);
        bioText = (TextView) rootView.findViewById(R.id.bio_text);
        editAboutMeButton = (Button) rootView.findViewById(R.id.edit_about_me_button);
        descriptionText = (TextView) rootView.findViewById(R.id.description_text);
        editDescriptionButton = (Button) rootView.findViewById(R.id.edit_description_button);

        setData();
        return rootView;
    }

    public void setData() {
        String aboutMeWebsiteText = "";
        String aboutMeBioText = "";
        String aboutMeDescriptionText = "";
        ProfileDataModelInfo originalModel = null;
        Bundle bundle = getArguments();
        // Without an "id" argument the fragment shows the signed-in user. When "id" equals the
        // signed-in id, session values win even if "data" was also passed, as AccountFragment does
        // for every profile.
        if (bundle != null && bundle.containsKey("id")) {
            id = bundle.getInt("id");
            originalModel = (ProfileDataModelInfo) bundle.getSerializable("data");
        } else
            id = LoginSession.getId(getActivity());
        // For other users, "data" must be present, because its user fields are read directly in
        // each else branch below.
        if (id == LoginSession.getId(getActivity())) {
            aboutMeWebsiteText = LoginSession.getSiteUrl(getActivity());
        } else
            aboutMeWebsiteText = originalModel.user.site_url;


        // Null and empty both hide the line; otherwise it reads as the localized label, " : ",
        // then the value.
        if (aboutMeWebsiteText != null && !aboutMeWebsiteText.equals("")) {
            websiteText.setVisibility(View.VISIBLE);
            websiteText.setText(getString(R.string.website) + " : " + aboutMeWebsiteText);
        } else
            websiteText.setVisibility(View.GONE);

        if (id == LoginSession.getId(getActivity())) {

            aboutMeBioText = LoginSession.getBio(getActivity());
        } else
            aboutMeBioText = originalModel.user.bio;

        if (aboutMeBioText != null && !aboutMeBioText.equals("")) {
            bioText.setVisibility(View.VISIBLE);
            bioText.setText(getString(R.string.bio) + " : " + aboutMeBioText);

        } else
            bioText.setVisibility(View.GONE);

        if (id != LoginSession.getId(getActivity()))
            editAboutMeButton.setVisibility(View.GONE);
        else {
            editAboutMeButton.setVisibility(View.VISIBLE);
            editAboutMeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                    // The string resource id itself is sent as the int extra "type", and it
                    // differs from the value the description button sends.
                    intent.putExtra("type", R.string.edit_about_me);
                    getActivity().startActivity(intent);
                }
            });
        }
        if (id == LoginSession.getId(getActivity())) {
            aboutMeDescriptionText = LoginSession.getAbout(getActivity());

        } else
            aboutMeDescriptionText = originalModel.user.about;

        if (aboutMeDescriptionText != null && !aboutMeDescriptionText.equals("")) {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(getString(R.string.description) + " : " + aboutMeDescriptionText);

        } else
            descriptionText.setVisibility(View.GONE);

        if (id != LoginSession.getId(getActivity()))
            editDescriptionButton.setVisibility(View.GONE);
        else {
            editDescriptionButton.setVisibility(View.VISIBLE);
            editDescriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                    intent.putExtra("type", R.string.edit_description);
                    getActivity().startActivity(intent);
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes when shown as the visible page; the activity check skips calls made before the
        // fragment is attached.
        if (isVisibleToUser && getActivity() != null) {
            setData();
        }
    }

    @Override
    public void onResume() {
        // Refilling on each resume picks up session values that changed while another screen was
        // on top.
        setData();
        super.onResume();
    }
}
