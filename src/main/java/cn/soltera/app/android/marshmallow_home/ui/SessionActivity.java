/*
 * Lists the account's logged-in sessions and lets the user log out any session except the one on
 * this device. onCreate first builds the list through refreshList, then requests the sessions,
 * whose reply takes request code 1. When that reply parses, every session's IP is posted in one
 * batch under code 2 to fetch locations, which fill the locations list. A logout request uses code
 * 3 and reloads the sessions when it succeeds. The adapter reads the activity's own sessions,
 * locations and showLocation fields, so later redraws only need notifyDataSetChanged.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.Location;
import cn.soltera.app.android.marshmallow_home.bean.Session;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SessionActivity extends BaseActivity {
    /**
     * Read once when the activity is constructed; convert compares each row's getSessionId against
     * it to find this device's session.
     */
    public final String currentSessionId = AppSession.getSessionId();//当前会话id

    public RecyclerView recyclerView;

    /**
     * Filled in place by ResponseParser.parseSessions, and the adapter is built over this same
     * instance, so the list must be mutated rather than reassigned.
     */
    public final List<Session> sessions = new ArrayList<>();

    /**
     * Filled by parseLocations from the code-2 reply; convert looks up each row's IP here.
     */
    public final List<Location> locations = new ArrayList<>();
    /**
     * Starts true, so rows show a resolved location when one is available; a row tap flips it.
     */
    public boolean showLocation = true;

    /**
     * 设置View
     */
    @Override
    public void initViews() {
        super.initViews();

        setTitle(R.string.session_title);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session);

        initViews();
        bindListeners();
        // The adapter and its empty view are set up before the request goes out, so later
        // refreshList calls only notify.
        refreshList();

        loadSessions();
    }

    /**
     * 提交sessions
     */
    public final void submitSessions() {
        // With no sessions there is nothing to look up, so no location request is sent.
        if (sessions.isEmpty()) {
            return;
        }

        JSONArray ips = new JSONArray();
        for (Session session : sessions) {
            ips.put(session.getIp());
        }

        HttpRequest httpRequest = new HttpRequest(this);
        // The reply is handled by the request-code-2 branch of onHttpSuccess, which parses
        // locations and redraws.
        httpRequest.post(ApiUrls.getIpBatchUrl(), ips.toString(), 2, 2);
    }

    //加载sessions
    public final void loadSessions() {
        HttpRequest httpRequest = new HttpRequest(this);
        // Request code 1, so the reply goes to the branch in onHttpSuccess that parses sessions.
        httpRequest.get(ApiUrls.getTerminalPageUrl(), 1);
    }

    //显示错误
    public final void showError(String error) {
        // The dialog is not cancelable, so the user must either retry, which calls loadSessions
        // again, or go back, which finishes the activity.
        new MessageDialog(this).setMessage(ErrorMessages.resolveMessage(this, error)).setTitleText(getString((R.string.error)))
                .setCancelable(false).setPositiveText(R.string.retry).setNegativeText(R.string.back).setOnPositiveListener(this::loadSessions)
                .setOnNegativeListener(this::exitActivity).show();
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult httpResult, Exception exception) {
        // Only failures the base class passes on reach here; a failed code-2 location lookup shows
        // no dialog, and rows keep their IPs.
        if (!super.onHttpFailure(httpResult, exception)) {
            return false;
        }

        if (httpResult.getRequestCode() == 1) {
            showError(getString(R.string.data_timeout));
        } else if (httpResult.getRequestCode() == 3) {
            showError(getString(R.string.timeout));
        }

        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult httpResult, Object response) {
        if (!super.onHttpSuccess(httpResult, response)) {
            return false;
        }

        if (httpResult.getRequestCode() == 1) {
            BaseBean baseBean = ResponseParser.parseBaseBean(response);
            // Either an unsuccessful envelope or a nonzero result from parseSessions shows the
            // envelope's message with a retry option.
            if (!baseBean.isSuccess() || ResponseParser.parseSessions(response, sessions) != 0) {
                showError(baseBean.getMessage());
            } else {
                // The list is drawn with IPs first; the location batch follows and redraws again
                // when it succeeds.
                refreshList();
                // 仍要获取地点
                submitSessions();
            }
        } else if (httpResult.getRequestCode() == 2) {
            // The list is redrawn only when parseLocations reports true.
            if (ResponseParser.parseLocations(response, locations)) {
                refreshList();
            }
        } else if (httpResult.getRequestCode() == 3) {
            BaseBean baseBean = ResponseParser.parseBaseBean(response);
            showToast(baseBean.getMessage());

            // The toast shows in both cases; only a success reloads, so the logged-out session
            // drops out of the list.
            if (baseBean.isSuccess()) {
                loadSessions();
            }
        }

        return true;
    }

    //退出当前页
    private boolean exitActivity() {
        finish();
        return true;
    }

    //显示注销确认提示框
    public final void showLogoutDialog(final Session session) {
        new MessageDialog(this)
                .setMessage(getString(R.string.session_logout_confirm, session.getDeviceName()))
                .setTitleText(getString((R.string.tips)))
                .setCancelable(false)
                .setOnPositiveListener(() -> onLogoutConfirmed(session)).show();
    }

    //注销确认后请求注销会话
    private void onLogoutConfirmed(final Session session) {
        //请求登出
        requestLogout(session);
    }

    public final void requestLogout(final Session session) {
        HttpRequest httpRequest = new HttpRequest(this);
        // Request code 3 with no body; the URL uses session.getId(), not the getSessionId value
        // that convert compares.
        httpRequest.post(ApiUrls.getTerminalLogoutUrl(session.getId()), 3);
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    private void onToggleLocation(BaseQuickAdapter<?, ?> baseListAdapter, View view, int pos) {
        // XOR with true flips the flag; since convert reads it, one tap switches every row between
        // location and IP.
        showLocation ^= true;
        refreshList();
    }

    //刷新列表
    public final void refreshList() {
        // The first call creates the adapter and wires its listeners once; every later call only
        // notifies.
        SessionAdapter sessionAdapter = (SessionAdapter) recyclerView.getAdapter();
        if (sessionAdapter == null) {
            sessionAdapter = new SessionAdapter(R.layout.item_session, sessions);
            sessionAdapter.addChildClickViewIds(R.id.btn_delete);
            sessionAdapter.setOnItemChildClickListener((baseQuickAdapter, view, pos) -> onDeleteClick(baseQuickAdapter, view, pos));

            sessionAdapter.setOnItemClickListener((baseQuickAdapter, view, pos) -> onToggleLocation(baseQuickAdapter, view, pos));

            recyclerView.setAdapter(sessionAdapter);

            sessionAdapter.setUseEmpty(true);
            sessionAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            sessionAdapter.notifyDataSetChanged();
        }
    }

    //会话项点击事件
    private void onDeleteClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view,
                               int pos) {
        // The only child view registered is btn_delete, so that is the only case acted on.
        final Session session = (Session) baseQuickAdapter.getItem(pos);
        switch (view.getId()) {
            case R.id.btn_delete:
                showLogoutDialog(session);
                break;
            default:
                break;
        }
    }

    public class SessionAdapter extends BaseQuickAdapter<Session, BaseViewHolder> {

        public SessionAdapter(int layoutResId, List<Session> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Session item) {
            // The raw IP is the default; when showLocation is on, it is replaced by whatever
            // Location.find returns for that IP.
            String loc = item.getIp();
            if (showLocation) {
                loc = Location.find(locations, item.getIp());
            }
            // 获取会话信息
            helper.setText(R.id.tv_time, TimeUtils.millis2String(item.getLoginTime()));
            helper.setText(R.id.tv_location, loc);
            helper.setText(R.id.tv_device, item.getDeviceName());

            //设置删除按钮状态
            boolean isCurrentSession = item.getSessionId().equals(currentSessionId);
            CheckedTextView cTv_delete = helper.findView(R.id.btn_delete);
            cTv_delete.setEnabled(!isCurrentSession);
            cTv_delete.setChecked(isCurrentSession);
            cTv_delete.setText(isCurrentSession ? R.string.session_current : R.string.session_logout);
        }
    }
}
