package ata.stingray.app.fragments.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.stingray.R;
import ata.stingray.widget.LoadingView;

import com.squareup.otto.Subscribe;

/**
 * Shown while the login runs: a spinner and a status line. An UpdateMessageEvent (for example the
 * error of a failed login) replaces the status line and stops the spinner until the next resume
 * starts a new attempt.
 */
public class LoadingFragment extends BaseFragment {

    public static class UpdateMessageEvent {
        public final String message;

        public UpdateMessageEvent(String message) {
            this.message = message;
        }
    }

    private TextView messageView;
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = (TextView) view.findViewById(R.id.auth_loading_message);
        loadingView = (LoadingView) view.findViewById(R.id.auth_loading_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadingView.show(false);
    }

    @Subscribe
    public void onUpdateMessage(UpdateMessageEvent ev) {
        messageView.setText(ev.message);
        loadingView.hide(false);
    }
}
