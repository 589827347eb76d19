package com.jallafen.android.common.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.fuzz.android.powerinflater.view.PIView;

/**
 * A screen whose content comes from a ScreenDataSourceAdapter (adapter). It is the adapter's
 * delegate: each request event refreshes the screen through updateMainUi, which shows the empty
 * panel (emptyView holding emptyTextView) once nothing is loading and there is nothing to show.
 * Its layout holds emptyView and emptyTextView.
 */
public class ContentFragment extends AppFragment
        implements ScreenDataSourceAdapter.ScreenDataSourceDelegate, ScreenDataSourceAdapter.SelectionDelegate {

    protected ScreenDataSourceAdapter adapter;

    @PIView protected View emptyView;
    @PIView protected TextView emptyTextView;

    protected void updateMainUi() {
        boolean empty = adapter != null && !adapter.isLoading() && !adapter.canShowData();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    // ScreenDataSourceDelegate: requests only touch the screen while its views exist.

    @Override
    public void dataSourceRequestStarted(ScreenDataSourceAdapter dataSource, String request) {
        if (getView() != null) updateMainUi();
    }

    @Override
    public void dataSourceDataUpdated(ScreenDataSourceAdapter dataSource, String request) {
        if (getView() != null) updateMainUi();
    }

    @Override
    public void dataSourceRequestResolved(ScreenDataSourceAdapter dataSource, String request) {
        if (getView() != null) updateMainUi();
    }

    // SelectionDelegate

    @Override
    public void selected(String action, String type, String value) {
    }

    /**
     * True when a user is signed in and the device is online; otherwise says which is missing.
     */
    protected boolean canPerformActionWithAuthenticationAndNetwork() {
        if (!UserInfoCache.isLoggedIn()) {
            Toast.makeText(getActivity(), getString(R.string.alert_login_required), Toast.LENGTH_LONG).show();
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Toast.makeText(getActivity(), getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
