/*
 * Builds the home screen from home_layout and gives each button a click handler that starts
 * another activity. MiConstant flags decide which buttons appear: the listing and support buttons
 * are wired only when SSO is enabled, the dispatch button is hidden for two versions, and logout
 * takes a different path under SSO. The listing button sends the signed-in user to a dealer screen
 * or to the listings, depending on their role. progressReceiver separately drives a horizontal
 * progress dialog from status, count and current_position broadcast extras.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

/**
 * Main home screen with the buttons for the various functions in the app - Mi Studio,
 * Mi Dispatch, Mi Records, etc.
 */
public class HomeFragment extends BaseFragment {
    public static final String TAG = LogUtil.makeLogTag(HomeFragment.class);

    Button mi_dispatch_button;
    Button mi_studio_button;
    /**
     * Holds the last value sent under the "PassFlag" extra: true on the dealer route and false on
     * the listings route.
     */
    Boolean passFlag;

    /**
     * Created the first time a status 0 broadcast arrives, then reused by later broadcasts. hide()
     * keeps the instance, so the next status 0 shows the same dialog again.
     */
    private ProgressDialog progDialogue;

    /**
     * Status 0 sets up and shows the dialog, status 1 moves the bar and status 2 hides it, while
     * any other status is ignored. For example, count 10 and current_position 3 put the bar at 3
     * of 10.
     */
    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int status = bundle.getInt("status");
            int count = bundle.getInt("count");
            int position = bundle.getInt("current_position");

            // Returns when the fragment has no activity, because the dialog needs an activity
            // context to be created.
            Context actContext = getActivity();
            if (actContext == null) {
                return;
            }

            if (status == 0) {
                if (progDialogue == null) {
                    progDialogue = new ProgressDialog(actContext);
                }
                progDialogue.setTitle("retrieving data...");
                progDialogue.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progDialogue.setProgress(position);
                progDialogue.setMax(count);
                progDialogue.show();
            } else if (status == 1) {
                progDialogue.setProgress(position);
            } else if (status == 2) {
                progDialogue.hide();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup root_view = (ViewGroup) inflater.inflate(R.layout.home_layout, container, false);

        // Setup on-click listeners for each button.

        root_view.findViewById(R.id.mi_records_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RecordsActivity.class));
            }
        });

        mi_studio_button = (Button) root_view.findViewById(R.id.mi_studio_button);
        mi_studio_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), StudioActivity.class));
            }
        });

        mi_dispatch_button = (Button) root_view.findViewById(R.id.mi_dispatch_button);
        mi_dispatch_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getActivity(), StuffToDoActivity.class));

            }
        });

        root_view.findViewById(R.id.mi_logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under SSO the account is signed out and this activity finished before the SSO
                // login screen starts. Without SSO only the account screen opens, and no sign-out
                // happens here.
                if (MiConstant.isSsoEnabled()) {
                    AccountUtil.signOut(getActivity());
                    getActivity().finish();
                    Intent intentSsoLanding = new Intent(getActivity(), SSOInitialLoginActivity.class);
                    startActivity(intentSsoLanding);
                } else {

                    startActivity(new Intent(getActivity(), MiAccountActivity.class));
                }
            }
        });

        root_view.findViewById(R.id.mi_about_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        // The listing and support buttons share the same rule: a click handler when SSO is
        // enabled, and View.GONE otherwise, which also frees their layout space.
        Button listingBtn = (Button) root_view.findViewById(R.id.mi_listing_default);
        if (MiConstant.isSsoEnabled()) {
            root_view.findViewById(R.id.mi_listing_default).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listingIconPressed();
                }
            });
        } else {
            listingBtn.setVisibility(View.GONE);
        }
        Button supportBtn = (Button) root_view.findViewById(R.id.mi_support);
        if (MiConstant.isSsoEnabled()) {
            root_view.findViewById(R.id.mi_support).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SupportActivity.class));
                }
            });
        } else {
            supportBtn.setVisibility(View.GONE);
        }
        // Visibility is set both ways, so the button's state never depends on the layout default.
        if (MiConstant.isCodeRedVersion() || MiConstant.isSCIVersion()) {
            mi_dispatch_button.setVisibility(View.GONE);
        } else {
            mi_dispatch_button.setVisibility(View.VISIBLE);
        }
        return root_view;
    }

    /**
     * Does nothing unless MiConstant reports one of the two versions tested here. It dereferences
     * the signed-in user, so a user must be signed in. A role of exactly "Ambassador"
     * (case-sensitive) opens DealerActivity with PassFlag and FromHomeFragment both true. A null
     * role or any other role goes to openListings.
     */
    public void listingIconPressed() {
        if (MiConstant.isCodeManheimVersion() || MiConstant.isSCIVersion()) {
            AppUser user = AppUserDao.getSignedInUser();
            if (user.role != null) {
                if ((user.role).equals("Ambassador")) {
                    Intent intentAmb = new Intent(getActivity(), DealerActivity.class);
                    passFlag = true;
                    Bundle extras = new Bundle();
                    extras.putBoolean("PassFlag", passFlag);
                    extras.putBoolean("FromHomeFragment", passFlag);
                    intentAmb.putExtras(extras);
                    startActivity(intentAmb);
                } else {
                    openListings(user);
                }
            } else {
                openListings(user);
            }
        }

    }

    /**
     * Sends the user's dealer_id as a string under "clientId" (for example 42 becomes "42")
     * together with PassFlag false, then starts ListingDefault.
     */
    private void openListings(AppUser user){
        Intent intentnormal = new Intent(getActivity(), ListingDefault.class);
        passFlag = false;
        Bundle extras = new Bundle();
        String dealerID = Integer.toString(user.dealer_id);
        extras.putString("clientId", dealerID);
        extras.putBoolean("PassFlag", passFlag);
        intentnormal.putExtras(extras);
        startActivity(intentnormal);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}
