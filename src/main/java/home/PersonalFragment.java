package home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.ui.PrivacyActivity;
import cn.soltera.app.android.marshmallow_home.ui.SessionActivity;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;

import com.lczmlc.marshmallow_home.R;

/**
 * The personal tab: the logged-in user and the current place, the login sessions, privacy, and
 * logout.
 */
public class PersonalFragment extends BaseFragment {
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal, container, false);
        for (int id : new int[]{R.id.tv_session, R.id.tv_privacy, R.id.tv_logout}) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        return rootView;
    }

    /**
     * The place may have changed on another screen, so the texts are filled on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((TextView) rootView.findViewById(R.id.tv_user)).setText(getString(R.string.personal_user,
                AppSession.getUserName()));
        ((TextView) rootView.findViewById(R.id.tv_place)).setText(getString(R.string.personal_place,
                AppSession.getPlaceName()));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_session) {
            startActivity(new Intent(requireContext(), SessionActivity.class));
        } else if (id == R.id.tv_privacy) {
            startActivity(new Intent(requireContext(), PrivacyActivity.class));
        } else if (id == R.id.tv_logout) {
            // The server ends the session while its id is still sent; the app logs out at once.
            new HttpRequest(activity).post(ApiUrls.getLogoutUrl(), 0);
            MyApplication.getInstance().logout(0);
        }
    }
}
