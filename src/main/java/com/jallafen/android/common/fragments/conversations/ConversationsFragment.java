/*
 * Shows the signed-in user's conversations in a list. The title, empty prompt and new-message menu
 * label change depending on whether the user is a trainer or has an assigned trainer. An inner
 * adapter loads the conversations, then loads the peer users they name, and handles the "delete"
 * and "view" row actions itself. Other row actions go to the superclass through
 * notifySelectionDelegate. When a conversationId argument is present, the fragment opens that
 * conversation 500 ms after onCreate. The ask menu item replaces this screen with AskFragment.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.conversations.ConversationsConversationCellView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The title and layout are set in onCreate, before any view exists. The adapter is built in
 * onViewCreated, so adapter is null until then.
 */
public class ConversationsFragment extends ContentFragment {
    private static final String TAG = "ConversationsFragment";

    /**
     * When non-null after super.onCreate, it selects the conversation to open once the delay ends.
     * When null, the list simply shows.
     */
    @PIArg
    protected Long conversationId;
    @PIView
    private ListView listView;
    @PIView
    private ImageView emptyImageView;

    /**
     * Lifecycle
     **/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate runs, and conversationId is read only after
        // super.onCreate returns.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Either test is enough for the trainer wording. The same pair of tests picks the menu
        // label in onCreateOptionsMenu.
        if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
            mTitle = getString(R.string.menu_conversations_trainer);
        } else {
            mTitle = getString(R.string.menu_conversations_default);
        }
        mLayout = R.layout.fragment_conversations;

        // The fragment swap is posted for later rather than done while onCreate is still running.
        if (this.conversationId != null) {
            showConversation(this.conversationId, 500);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order differs from onCreate: a trainer who also has an assigned trainer gets the
        // trainer prompt here.
        if (User.currentUser().getIsTrainer()) {
            emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_trainer);
        } else if (User.currentUser().hasAssignedTrainer()) {
            emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_client);
        } else {
            emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_default);
        }
        // On first creation this runs while adapter is still null, which the null check in
        // updateMainUi allows.
        updateMainUi();

        // The fragment is passed as both the data-source delegate and the selection delegate. The
        // constructor posts the first request, so it runs only after setAdapter below has
        // finished.
        adapter = new ConversationsDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // showBack is inherited. The screens opened from here all put "ShowBack" true in their
        // bundles.
        if (this.showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        // Each resume pushes a screenView event to the Tag Manager data layer and leaves a
        // Crashlytics log line, so both repeat whenever the user returns to this screen.
        getMainActivity().hideBottomBar();

        TagManager tm = TagManager.getInstance(this.getContext());
        DataLayer dl = tm.getDataLayer();

        dl.pushEvent("screenView",
                DataLayer.mapOf(
                        "screenName", "ConversationsFragment"
                )
        );

        Crashlytics.log("ConversationsFragment");

    }

    /**
     * Menu
     **/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the drawer is open no ask item is added, so only the superclass's items remain.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
            // Both branches add the same R.id.ask item; only the label differs.
            menu.add(0, R.id.ask, 0, getString(R.string.new_message)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            menu.add(0, R.id.ask, 0, getString(R.string.ask)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // This call runs after the item is added, so the item exists when PowerInflater sets up
        // clicks for this menu.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void selected(String action, String target, String value) {
        super.selected(action, target, value);
    }

    /**
     * General UI Updates
     */

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter != null && adapter.canShowData()) {
            return;
        }
    }

    /**
     * Menu Item Handlers
     **/

    @PIMenuMethod
    private void onMenuItemClickAsk(MenuItem menuItem) {
        // It uses the same ShowBack flag as the conversation screens. The drawer is closed after
        // the replacement.
        Bundle bundle = new Bundle();
        bundle.putBoolean("ShowBack",true);

        getMainActivity().getDrawerLayoutModule().replaceFragment(
                AskFragment.class,
                bundle,
                true,
                R.id.ContentView,
                getString(R.string.tag_ask)
        );
        getMainActivity().getDrawerLayout().closeDrawers();
    }


    /**
     * PIMethods
     **/

    @PIMethod
    private void setupEmptyImageView(ImageView imageView) {
        // SRC_ATOP keeps the image's own alpha, so only its visible pixels take the chrome colour.
        // The view must already hold a drawable.
        imageView.getDrawable().setColorFilter(
                getResources().getColor(R.color.main_chrome_color),
                PorterDuff.Mode.SRC_ATOP
        );
    }

    /**
     * The Handler is created on the calling thread, onCreate's thread here, and the runnable runs
     * there. showDelay is in milliseconds and is unboxed by postDelayed.
     */
    private void showConversation(final Long conversationId, Integer showDelay) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The user may have left the screen before the delay ran out.
                if (getMainActivity() == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("ShowBack",true);
                bundle.putLong("conversationId", conversationId);

                // The bundle keys match the ones the "view" row action builds, so both paths open
                // the conversation the same way.
                getMainActivity().getDrawerLayoutModule().replaceFragment(
                        ConversationFragment.class,
                        bundle,
                        true,
                        R.id.ContentView,
                        getString(R.string.tag_conversation)
                );
            }
        };

        // open the conversation after the given delay
        Handler h = new Handler();
        h.postDelayed(r, showDelay);
    }


    /**
     * ScreenDataSourceAdapter
     **/

    private class ConversationsDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * These are separate keys, so the loading, loaded and failed flags for conversations and
         * trainers never overlap.
         */
        private static final int DATA_SOURCE_REQUEST_CONVERSATIONS = 1;
        private static final int DATA_SOURCE_REQUEST_TRAINERS = 2;

        /**
         * It starts empty and each successful or cached response replaces it wholesale, without
         * merging.
         */
        private List<Conversation> conversations = new ArrayList<>();
        /**
         * It is keyed by user id and read with a conversation's peer id in getView. Each trainer
         * response replaces it completely.
         */
        private Map<Long, User> trainers = new HashMap<>();
        /**
         * It holds at most one queued list; a newer queued list overwrites an older one.
         */
        private List pendingTrainerIds;

        public ConversationsDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate) {
            super(context, dataSourceDelegate, selectionDelegate);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            Handler h = new Handler();
            // Posting with a 10 ms delay lets the constructor return and the list view take the
            // adapter before the first request starts.
            h.postDelayed(r, 10);
        }

        /**
         * It returns the live list, so changes made by the caller show up in the adapter.
         */
        public List<Conversation> getConversations() {
            return this.conversations;
        }

        protected void generateViewModelDebounced() {
        }

        /**
         * Only conversations are requested here. Trainers follow from processConversationsResponse
         * once conversations arrive.
         */
        public void requestData() {
            requestConversations();
        }

        private void requestConversations() {
            // The flag is set in onBegan, so a call made while a request is in flight returns
            // without asking again.
            if (this.isLoading(DATA_SOURCE_REQUEST_CONVERSATIONS)) {
                return;
            }

            Conversation.getConversations(true, new Api.ApiCallback<List<Conversation>, String>() {
                @Override
                public void onCached(List<Conversation> conversations) {
                    // A cached result updates the data but leaves the loading, loaded and failed
                    // flags alone.
                    if (conversations != null) {
                        processConversationsResponse(conversations);
                        notifyDelegateDataUpdated("conversations");
                    }
                }

                @Override
                public void onBegan() {
                    // Clearing loaded and failed here keeps a reload from looking finished, or
                    // failed, from an earlier run.
                    setLoading(DATA_SOURCE_REQUEST_CONVERSATIONS);
                    clearLoaded(DATA_SOURCE_REQUEST_CONVERSATIONS);
                    clearFailed(DATA_SOURCE_REQUEST_CONVERSATIONS);
                    notifyDelegateRequestStarted("conversations");
                }

                @Override
                public void onResolved(String error, List<Conversation> conversations) {
                    clearLoading(DATA_SOURCE_REQUEST_CONVERSATIONS);

                    // On failure the previous conversations stay in place and keep showing.
                    if (error != null || conversations == null) {
                        setFailed(DATA_SOURCE_REQUEST_CONVERSATIONS);
                    } else {
                        setLoaded(DATA_SOURCE_REQUEST_CONVERSATIONS);
                        processConversationsResponse(conversations);
                        notifyDelegateDataUpdated("conversations");
                    }
                    // Resolved is reported after both success and failure, so the delegate can end
                    // its loading state either way.
                    notifyDelegateRequestResolved("conversations");
                }
            });
        }

        private void requestTrainers(final List trainerIds) {
            if (this.isLoading(DATA_SOURCE_REQUEST_TRAINERS)) {
                // Asked for when the loading request ends, if they name peers it did not.
                pendingTrainerIds = trainerIds;
                return;
            }

            // The id list can repeat an id, because extractTrainerIds keeps one entry per
            // conversation.
            Map params = new HashMap();
            params.put("with_ids", trainerIds);

            User.getUsers(params, true, new Api.ApiCallback<List<User>, String>() {
                @Override
                public void onCached(List<User> trainers) {
                    processTrainersResponse(trainers);
                    notifyDelegateDataUpdated("trainers");
                }

                @Override
                public void onBegan() {
                    setLoading(DATA_SOURCE_REQUEST_TRAINERS);
                    clearLoaded(DATA_SOURCE_REQUEST_TRAINERS);
                    clearFailed(DATA_SOURCE_REQUEST_TRAINERS);
                    notifyDelegateRequestStarted("trainers");
                }

                @Override
                public void onResolved(String error, List<User> trainers) {
                    clearLoading(DATA_SOURCE_REQUEST_TRAINERS);

                    if (error != null || trainers == null) {
                        setFailed(DATA_SOURCE_REQUEST_TRAINERS);
                    } else {
                        setLoaded(DATA_SOURCE_REQUEST_TRAINERS);
                        processTrainersResponse(trainers);
                        notifyDelegateDataUpdated("trainers");
                    }
                    notifyDelegateRequestResolved("trainers");
                    List pending = pendingTrainerIds;
                    pendingTrainerIds = null;
                    // The queued list is checked after failures too. For example, if the loaded
                    // ids are [5, 7] and [5, 7, 9] was queued, 9 is missing, so [5, 7, 9] is
                    // requested. A queued [7] is already covered and is dropped.
                    if (pending != null && !trainerIds.containsAll(pending)) {
                        requestTrainers(pending);
                    }
                }
            });
        }

        private void processConversationsResponse(List<Conversation> conversations) {
            // An empty list replaces the old one but requests no trainers, so the trainer map
            // keeps its old contents while getCount drops to 0.
            this.conversations = conversations;
            if (this.conversations != null && this.conversations.size() > 0) {
                // Every non-empty conversation result fetches the matching trainers. A cached
                // result followed by a fresh one can ask twice. The second ask is dropped while
                // the first is still loading, which asks again when it ends if new peers came.
                requestTrainers(extractTrainerIds(this.conversations));
            }
        }

        private void processTrainersResponse(List<User> trainers) {
            // Users absent from the latest response are no longer in the map. notifyDataSetChanged
            // redraws the rows with the new map.
            this.trainers = generateTrainerMap(trainers);
            notifyDataSetChanged();
        }

        public Boolean canShowData() {
            // trainers starts as an empty map and generateTrainerMap always returns a map, so the
            // last test holds here. For example, 3 conversations with no trainers loaded yet still
            // give 3 rows, each with a null trainer.
            return (this.conversations != null && this.conversations.size() > 0 && this.trainers != null);
        }

        public int getCount() {
            if (!canShowData()) {
                return 0;
            }
            return this.conversations.size();
        }

        /**
         * The position is within range because getCount returns the list size only when data can
         * be shown.
         */
        public Object getItem(int position) {
            return this.conversations.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Conversation conversation = (Conversation) getItem(position);

            if (convertView == null) {
                // New cells get this adapter as their second argument. Reused views are filled
                // again through setData below.
                convertView = new ConversationsConversationCellView(getContext(), this);
            }

            // A peer missing from the map gives a null "trainer" entry for the cell.
            User trainer = this.trainers.get(conversation.getPeerId());

            Map params = new HashMap();
            params.put("conversation", conversation);
            params.put("trainer", trainer);

            ((ConversationsConversationCellView) convertView).setData(params);

            return convertView;
        }

        /**
         * value carries the conversation id as a decimal string. Long.valueOf throws
         * NumberFormatException if it is not numeric.
         */
        public void selected(String action, String target, final String value) {
            if (action.equals("delete") && target.equals("conversation")) {

                // The row is removed only after the server call resolves without error. onBegan
                // and onCached do nothing.
                Conversation.deleteConversation(Long.valueOf(value), new Api.ApiCallback<Conversation, String>() {
                    @Override
                    public void onBegan() {
                    }

                    @Override
                    public void onCached(Conversation conversation) {
                    }

                    @Override
                    public void onResolved(String error, Conversation conversation) {
                        if (error != null) {
                            // No alert once the user has left the screen.
                            if (getMainActivity() != null) {
                                showErrorAlert("Failed to delete conversation.");
                            }
                            return;
                        }

                        // remove the existing conversation from list and rebuild UI

                        for (int i = 0; i < conversations.size(); i++) {
                            Conversation tempConversation = conversations.get(i);
                            // The comparison is between strings. For example, value "42" matches a
                            // conversation whose id is 42. Only the first match is removed, and
                            // the break ends the loop right after the removal.
                            if (value.equals(tempConversation.getConversationId() + "")) {
                                conversations.remove(i);

                                // If this removed the last row, canShowData turns false and
                                // getCount returns 0.
                                notifyDelegateDataUpdated("conversations");

                                notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
            } else if (action.equals("view") && target.equals("conversation")) {
                // This builds the same bundle and replacement as showConversation, but does it at
                // once with no delay.
                Long conversationId = Long.valueOf(value);

                Bundle bundle = new Bundle();
                bundle.putBoolean("ShowBack", true);
                bundle.putLong("conversationId", conversationId);

                getMainActivity().getDrawerLayoutModule().replaceFragment(
                        ConversationFragment.class,
                        bundle,
                        true,
                        R.id.ContentView,
                        getString(R.string.tag_conversation)
                );
            } else {
                // Any other action and target pair is passed on to the superclass's selection
                // handling.
                super.notifySelectionDelegate(action, target, value);
            }
        }

        /**
         * Helpers
         */

        private List extractTrainerIds(List<Conversation> conversations) {
            List trainerIds = new ArrayList();

            // A null or empty input gives an empty list, never null.
            if (conversations == null || conversations.size() < 1) {
                return trainerIds;
            }

            for (Conversation conversation : conversations) {
                // There is one peer id per conversation, in list order, with duplicates kept.
                trainerIds.add(conversation.getPeerId());
            }

            return trainerIds;
        }

        private Map<Long, User> generateTrainerMap(List<User> trainers) {
            Map<Long, User> trainerMap = new HashMap<>();
            for (User u : trainers) {
                // If two users share an id, the later one in the list wins.
                trainerMap.put(u.getUserId(), u);
            }
            return trainerMap;
        }

        private void showErrorAlert(String message) {
            String titleText = getString(R.string.alert_error);
            // The dialog can be cancelled, so the back key dismisses it as well as the OK button.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(message)
                    .setCancelable(true)
                    .setTitle(titleText)
                    .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
