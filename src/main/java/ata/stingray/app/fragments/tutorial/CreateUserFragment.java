/*
 * Lets a new user pick a username and creates the account through the auth wrapper, using a
 * refresh token taken from the fragment arguments. onCreateView inflates and injects the views;
 * onViewCreated then hides both status lines, fills the NPC dialog and wires the create button. A
 * click with a non-empty name calls createUser, which sends the request and reports the outcome on
 * the event bus. displayValid and displayError keep mValid and mError mutually exclusive. onCreate
 * also starts a loader for the device owner's profile contact, whose result is only moved to its
 * first row.
 */
package ata.stingray.app.fragments.tutorial;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ata.apekit.auth.AccountsGeneral;
import ata.apekit.auth.AuthWrapper;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.LoginFailedEvent;
import ata.apekit.requests.CreateUserRequest;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.ClientInformation;
import ata.stingray.R;
import ata.stingray.core.events.client.LoginEvent;
import ata.stingray.core.resources.StingrayLoginPacket;
import ata.stingray.widget.NPCView;

import butterknife.InjectView;
import butterknife.Views;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateUserFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = CreateUserFragment.class.getCanonicalName();
    public static final int INPUT_IDLE_DELAY = 800;

    @InjectView(R.id.create_user_npc)
    NPCView mNpc;

    @InjectView(R.id.create_user_name)
    EditText mUsername;

    @InjectView(R.id.create_user_valid)
    TextView mValid;
    @InjectView(R.id.create_user_error)
    TextView mError;

    @InjectView(R.id.create_user_button)
    Button mCreate;

    /**
     * These are filled by the dependency injector, not by the view injector; createUser needs both
     * the client information and the auth wrapper.
     */
    @Inject ClientInformation mClientInformation;
    @Inject AuthWrapper mAuthWrapper;
    @Inject ApeUtility apeUtility;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_create_user, container, false);
        // The fields must be injected here, because onViewCreated reads mValid, mError, mNpc and
        // mCreate right after.
        Views.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mValid.setVisibility(View.GONE);
        mError.setVisibility(View.GONE);

        showNPC();

        mCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty input is ignored silently; whitespace-only text still passes, since only
                // the length is checked.
                if (mUsername.getText().length() > 0) {
                    createUser();
                }
            }
        });
    }

    private void createUser() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUsername.getWindowToken(), 0);

        // Requires a "refresh_token" string in the arguments; if the fragment has no arguments
        // bundle, getArguments() returns null and this line throws.
        CreateUserRequest req = new CreateUserRequest(getArguments().getString("refresh_token"), mUsername.getText().toString(),
                AccountsGeneral.DEFAULT_SCOPE, mClientInformation);
        mAuthWrapper.createUser(req, new Callback<StingrayLoginPacket>() {
            @Override
            public void success(StingrayLoginPacket loginPacket, Response response) {
                // Success only posts a LoginEvent; the button stays disabled and "Please wait..."
                // stays shown, leaving the next step to bus subscribers.
                bus.post(new LoginEvent(loginPacket, response));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                bus.post(new LoginFailedEvent(retrofitError));
                // The message from the server error is shown, with "Please try again..." passed
                // along as the default text.
                String errorMessage = apeUtility.getServerExceptionString(retrofitError, "Please try again...");
                displayError(errorMessage);
                // Re-enabling the button lets the user retry with another name.
                mCreate.setEnabled(true);
            }
        });
        // Runs right after the asynchronous call is queued, so the button is disabled and the wait
        // text shown while the request is in flight; the failure callback undoes both.
        mCreate.setEnabled(false);
        displayValid("Please wait...");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout resource id doubles as the loader id, which only has to be unique within this
        // loader manager.
        getLoaderManager().initLoader(R.layout.fragment_auth_create_user, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // ContactsContract.Profile exists from API 14; older devices get a null loader.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Retrieve the device user's 'profile' contact.
            return new CursorLoader(getActivity(),
                    ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The cursor is moved to its first row only when exactly one profile row exists; no column
        // is read.
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    private void showNPC() {
        mNpc.setTitle(getString(R.string.tutorial_create_new_user_title));
        mNpc.setDialog(getString(R.string.tutorial_create_new_user_message));
        mNpc.setActionButtonLabel(null);
    }

    private void displayValid(String str) {
        mValid.setVisibility(View.VISIBLE);
        mError.setVisibility(View.GONE);
        mValid.setText(str);
    }

    private void displayError(String str) {
        mValid.setVisibility(View.GONE);
        mError.setVisibility(View.VISIBLE);
        mError.setText(str);
    }

}
