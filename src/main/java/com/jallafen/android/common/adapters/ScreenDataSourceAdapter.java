package com.jallafen.android.common.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * Base of the screens' data sources. It tracks each request's loading, loaded and failed state as
 * bit flags (one power of two per request), tells its {@link ScreenDataSourceDelegate} when a
 * request starts, updates or resolves, and passes selections on to its {@link SelectionDelegate}.
 * <p>
 * A data source that draws no rows of its own fills {@link #sections}: each section is a map with
 * "rows", each row a map whose "type" is the cell view's class. The cell is built with
 * (Context, SelectionDelegate), this data source (then a SelectionDelegate) being the delegate, and
 * handed its row through setData(Map).
 */
public abstract class ScreenDataSourceAdapter extends BaseAdapter {

    /**
     * Told about a data source's requests, by request name.
     */
    public interface ScreenDataSourceDelegate {
        void dataSourceRequestStarted(ScreenDataSourceAdapter dataSource, String request);
        void dataSourceDataUpdated(ScreenDataSourceAdapter dataSource, String request);
        void dataSourceRequestResolved(ScreenDataSourceAdapter dataSource, String request);
    }

    /**
     * Receives what the user did: an action on a kind of thing with a value, e.g. ("view",
     * "exercise", "12").
     */
    public interface SelectionDelegate {
        void selected(String action, String type, String value);
    }

    /** Delay that collects several generateViewModel calls into one rebuild, in ms. */
    private static final int VIEW_MODEL_DEBOUNCE = 100;

    protected List<Map<String, Object>> sections;

    private final Context context;
    private final ScreenDataSourceDelegate delegate;
    private final SelectionDelegate selectionDelegate;

    private int loadingFlags, loadedFlags, failedFlags;

    private final Handler debouncer = new Handler();
    private final Runnable viewModelRunnable = new Runnable() {
        @Override
        public void run() {
            generateViewModelDebounced();
        }
    };

    public ScreenDataSourceAdapter(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
        this.context = context;
        this.delegate = delegate;
        this.selectionDelegate = selectionDelegate;
    }

    public abstract void requestData();

    public abstract Boolean canShowData();

    /**
     * Builds the view model. Runs once the generateViewModel calls have settled.
     */
    protected abstract void generateViewModelDebounced();

    public void generateViewModel() {
        debouncer.removeCallbacks(viewModelRunnable);
        debouncer.postDelayed(viewModelRunnable, VIEW_MODEL_DEBOUNCE);
    }

    public Context getContext() {
        return context;
    }

    public SelectionDelegate getSelectionDelegate() {
        return selectionDelegate;
    }

    // Request flags

    public boolean isLoading() {
        return loadingFlags != 0;
    }

    public boolean isLoading(int request) {
        return (loadingFlags & request) != 0;
    }

    public void setLoading(int request) {
        loadingFlags |= request;
    }

    public void clearLoading(int request) {
        loadingFlags &= ~request;
    }

    public void setLoaded(int request) {
        loadedFlags |= request;
    }

    public void clearLoaded(int request) {
        loadedFlags &= ~request;
    }

    public void setFailed(int request) {
        failedFlags |= request;
    }

    public void clearFailed(int request) {
        failedFlags &= ~request;
    }

    // Delegates

    protected void notifyDelegateRequestStarted(String request) {
        if (delegate != null) delegate.dataSourceRequestStarted(this, request);
    }

    protected void notifyDelegateDataUpdated(String request) {
        if (delegate != null) delegate.dataSourceDataUpdated(this, request);
    }

    protected void notifyDelegateRequestResolved(String request) {
        if (delegate != null) delegate.dataSourceRequestResolved(this, request);
    }

    protected void notifySelectionDelegate(String action, String type, String value) {
        if (selectionDelegate != null) selectionDelegate.selected(action, type, value);
    }

    /**
     * Selections made in this data source's cells; passed on to the selection delegate.
     */
    public void selected(String action, String type, String value) {
        notifySelectionDelegate(action, type, value);
    }

    // Sections

    private List rowsOf(int sectionIndex) {
        return (List) sections.get(sectionIndex).get("rows");
    }

    /**
     * The section holding the row at the given position of the flat list.
     */
    public int getSectionIndex(int position) {
        for (int s = 0; s < sections.size(); s++) {
            int size = rowsOf(s).size();
            if (position < size) return s;
            position -= size;
        }
        return -1;
    }

    /**
     * The index within its section of the row at the given position of the flat list.
     */
    public int getRowIndex(int position) {
        for (int s = 0; s < sections.size(); s++) {
            int size = rowsOf(s).size();
            if (position < size) return position;
            position -= size;
        }
        return -1;
    }

    @Override
    public int getCount() {
        if (sections == null) return 0;
        int count = 0;
        for (int s = 0; s < sections.size(); s++) {
            count += rowsOf(s).size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return rowsOf(getSectionIndex(position)).get(getRowIndex(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> row = (Map<String, Object>) getItem(position);
        Class<?> type = (Class<?>) row.get("type");
        try {
            if (convertView == null || convertView.getClass() != type) {
                convertView = (View) type.getConstructor(Context.class, SelectionDelegate.class).newInstance(context, (SelectionDelegate) this);
            }
            type.getMethod("setData", Map.class).invoke(convertView, row);
        } catch (Exception e) {
            throw new RuntimeException("Cannot draw a row of " + type, e);
        }
        return convertView;
    }

    // Sticky headers: one header per section; sections carry no header content of their own.

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : new View(parent.getContext());
    }

    public long getHeaderId(int position) {
        return getSectionIndex(position);
    }
}
