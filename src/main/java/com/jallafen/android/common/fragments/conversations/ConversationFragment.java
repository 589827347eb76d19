/*
 * Shows one conversation with a header (subject, creation date and first message body), a list of
 * the remaining messages, a field for posting a new message and a menu action that deletes the
 * conversation. onViewCreated installs a ConversationDataSource, which shortly afterwards fetches
 * the conversation and then its peer user. The list and header fill only once both have arrived.
 * Posting a message swaps in a fresh adapter, which refetches everything from scratch. The
 * fragment and its inner adapter share the inherited adapter field and conversationId, and the
 * send flow relies on mDialog having been built in onCreate.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.conversations.ConversationMessageCellView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class ConversationFragment extends ContentFragment {

    private static final String TAG = "ConversationFragment";

    /**
     * Progress dialog for sending a message, built once in onCreate with trainer or default texts;
     * the send callbacks show and dismiss it.
     */
    private LoadingDialog mDialog;

    //Conversation ID
    @PIArg
    protected Long conversationId;

    @PIView
    private EditText commentTextView;
    /**
     * Its context builds each ConversationDataSource, and it hosts whichever adapter is current.
     */
    @PIView
    private ListView listView;
    @PIView
    private TextView subjectTextView;
    @PIView
    private TextView dateTextView;
    @PIView
    private TextView bodyTextView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        // A user who has an assigned trainer or is a trainer gets the trainer title and dialog
        // texts; everyone else gets the default ones. Both variants use the same long timeout.
        if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
            mTitle = getString(R.string.menu_conversations_trainer);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_trainer))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_trainer))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);
        } else {
            mTitle = getString(R.string.menu_conversations_default);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_default))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_default))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);
        }
        // Stores the layout resource in the inherited mLayout field.
        this.mLayout = R.layout.fragment_conversation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment is passed as both the screen delegate and the selection delegate. The
        // constructor only schedules the fetch, so the updateMainUi call just below finds
        // canShowData false and returns early.
        this.adapter = new ConversationDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
        updateMainUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        // showBack is an inherited flag that picks whether the back caret is shown on each resume.
        if (this.showBack) {
            this.showBackCaret();
        } else {
            this.hideBackCaret();
        }
        getMainActivity().hideBottomBar();
        // Each resume pushes a screenView event named by TAG and leaves a Crashlytics breadcrumb
        // with the same name.
        TagManager tagManager = TagManager.getInstance(getContext());
        tagManager.getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // The delete item is added only while the navigation drawer is closed. PowerInflater is
        // then given the menu to wire up its click handling.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.delete, 0, getString(R.string.delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
            PowerInflater.setNativeOnMenuItemClicks(this, this.getActivity(), menu);
        }
    }

    /**
     * Forwards unchanged to the base class.
     */
    public void selected(String action, String type, String value) {
        super.selected(action, type, value);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // Called from onViewCreated before any data exists and again by the base class later. The
        // helpers below dereference getConversation() and the first message, so they must not run
        // until both the conversation and the trainer have loaded.
        if (this.adapter == null || !this.adapter.canShowData()) {
            return;
        }
        updateSubjectUI();
        updateDateUI();
        updateBodyUI();
    }

    //region Actions
    //==============================================================================================
    @PIMenuMethod
    private void onMenuItemClickDelete(MenuItem item) {
        // Asks for confirmation first. Only a positive answer sends the delete request; success
        // leaves the screen and failure shows an alert.
        String warningTitle = getString(R.string.alert_warning);
        String questionMessage = getString(R.string.conversations_alert_delete);
        this.getMainActivity().getDialogModule()
                .makeQuestion(questionMessage, warningTitle,
                        getString(R.string.alert_ok), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is cancelled before either button is checked, so it closes
                        // whichever button was pressed.
                        dialog.cancel();
                        //negative button press
                        if (id == DialogInterface.BUTTON_NEGATIVE) {
                            return;
                        }
                        //positive button press
                        if (id == DialogInterface.BUTTON_POSITIVE) {
                            //generate remove request
                            Conversation.deleteConversation(conversationId, new Api.ApiCallback<Conversation, String>() {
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
                                            // The error text is fixed, and the error string from
                                            // the server is not shown.
                                            showErrorAlert("Failed to delete conversation.");
                                        }
                                    } else {
                                        // getFragmentManager() can be null once the fragment is
                                        // detached, so the pop is skipped rather than crashing
                                        // when the result arrives late.
                                        FragmentManager fm = getFragmentManager();
                                        if (fm != null) { fm.popBackStack(); }
                                    }
                                }
                            });
                        }
                    }
                });
    }

    @PIMethod
    private void onClickCommentButtonView() {
        //check to see if valid text in comment
        String comment = commentTextView.getText().toString();
        // Null or empty text stops here with a toast, before any auth or network check.
        if (StringUtils.stringNullOrEmpty(comment)) {
            Toast toast = Toast.makeText(getMainActivity(), getString(R.string.alert_no_comment), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        //check auth and network
        boolean canRequest = this.canPerformActionWithAuthenticationAndNetwork();
        // The inherited check decides whether a request may go out; on false this method returns
        // without sending.
        if (!canRequest) {
            return;
        }
        //create request
        Message.createMessage(conversationId, comment, new Api.ApiCallback<Conversation, String>() {
            @Override
            public void onBegan() {
                // Shown when the request begins. It is dismissed first in onResolved, before the
                // detached check, so it closes even after the user has left.
                mDialog.show();
            }
            @Override
            public void onCached(Conversation response) {
                //do nothing
            }
            @Override
            public void onResolved(String err, Conversation conversation) {
                mDialog.dismiss();
                // The rest touches the activity, dialog module and views, so it stops if the
                // fragment is no longer attached.
                if (getMainActivity() == null) { return; }
                if (err == null) {
                    // On success the input is cleared and a new adapter replaces the old one. Its
                    // constructor schedules a full refetch, so the list shows zero rows until both
                    // the conversation and the trainer return again.
                    commentTextView.setText("");
                    //trigger reload
                    adapter = new ConversationDataSource(listView.getContext(), ConversationFragment.this, ConversationFragment.this);
                    listView.setAdapter(adapter);
                } else {
                    // An empty error string becomes "Unknown error" so the dialog never shows a
                    // blank message.
                    err = (err.length() < 1) ? "Unknown error" : err;
                    getMainActivity().getDialogModule().makeDialog(
                            err, getString(R.string.alert_generic_error_title), null);
                }
            }
        });
    }
    //==============================================================================================
    //endregion


    //region Helpers
    //==============================================================================================
    private void updateSubjectUI() {
        // Relies on the canShowData guard in updateMainUi; a null conversation would throw here.
        String subject = ((ConversationDataSource)adapter).getConversation().getSubject();
        subjectTextView.setText(subject);
    }

    private void updateDateUI() {
        // The millisecond timestamp is formatted as two-digit month, day and year separated by
        // slashes, using the device's default time zone and locale. A new formatter is built on
        // each call.
        Long timeMillis = ((ConversationDataSource)adapter).getConversation().getCreatedAt().getMillis();
        Date d = new Date (timeMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
        String dateString = sdf.format(d);
        dateTextView.setText(dateString);
    }

    private void updateBodyUI() {
        // The first message is the conversation's body and is shown in the header.
        // processConversationResponse removes the same message from the list, so it is not shown
        // twice.
        String body = ((ConversationDataSource)adapter).getConversation().getMessages().get(0).getBody();
        bodyTextView.setText(body);
    }

    /**
     * Builds a plain cancellable AlertDialog on the fragment's context. Its single OK button just
     * cancels it.
     */
    private void showErrorAlert(String errString) {
        String title = getString(R.string.alert_error);
        //create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(errString)
                .setCancelable(true)
                .setTitle(title)
                .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //==============================================================================================
    //endregion


    //region View Related
    //==============================================================================================

    //region DATA
    //----------------------------------------------------------------------------------------------

    private class ConversationDataSource extends ScreenDataSourceAdapter
            implements ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Keys for the base class's loading, loaded and failed bookkeeping. Distinct values let
         * the conversation and trainer requests be tracked independently.
         */
        private final static int DATA_SOURCE_REQUEST_CONVERSATION = 1;
        private final static int DATA_SOURCE_REQUEST_TRAINER = 2;

        /**
         * The loaded conversation; messages is a copy of its message list without the first entry,
         * and trainer is the peer user fetched afterwards.
         */
        private Conversation conversation;
        private List<Message> messages;
        private User trainer;

        /**
         * The fetch is posted about 10 ms later on a Handler for the constructing thread. In both
         * places that build this adapter, the request therefore starts only after the constructor
         * has returned and setAdapter has installed it.
         */
        public ConversationDataSource(Context context, ScreenDataSourceDelegate screenDelegate, SelectionDelegate selectionDelegate) {
            super(context, screenDelegate, selectionDelegate);
            final Runnable r = new Runnable() {
                public void run() {
                    requestData();
                }
            };
            new Handler().postDelayed(r, 10);
        }

        public Conversation getConversation() {
            return this.conversation;
        }

        @Override
        public void requestData() {
            this.requestConversation();
        }

        private void requestConversation() {
            // Skips a new request while one is already running. This also keeps a
            // cached-then-final response pair from starting two trainer fetches.
            if (isLoading(DATA_SOURCE_REQUEST_CONVERSATION)) {
                return;
            }
            // onBegan resets the status flags and announces the start. onCached may deliver a
            // stored copy first, handled the same way as the final result. onResolved records
            // success or failure and always announces the end.
            Conversation.getConversation(
                    conversationId, true, new Api.ApiCallback<Conversation, String>() {
                        @Override
                        public void onBegan() {
                            //set start
                            setLoading(DATA_SOURCE_REQUEST_CONVERSATION);
                            //clear status
                            clearLoaded(DATA_SOURCE_REQUEST_CONVERSATION);
                            clearFailed(DATA_SOURCE_REQUEST_CONVERSATION);
                            //notify will attempt starting request
                            notifyDelegateRequestStarted("conversation");
                        }
                        @Override
                        public void onCached(Conversation response) {
                            // A null cached copy is ignored, and the final result still decides
                            // the outcome.
                            if (response != null) {
                                processConversationResponse(response);
                                notifyDelegateDataUpdated("conversation");
                            }
                        }
                        @Override
                        public void onResolved(String err, Conversation response) {
                            //clear loading
                            clearLoading(DATA_SOURCE_REQUEST_CONVERSATION);
                            //check for errors
                            if (err != null || response == null) {
                                // A null response counts as a failure even when no error string
                                // came back.
                                setFailed(DATA_SOURCE_REQUEST_CONVERSATION);
                            } else {
                                setLoaded(DATA_SOURCE_REQUEST_CONVERSATION);
                                processConversationResponse(response);
                                //view model updated
                                notifyDelegateDataUpdated("conversation");
                            }
                            //notify started request was resolved
                            notifyDelegateRequestResolved("conversation");
                        }
            });
        }

        /**
         * The status flags are set synchronously before the call, because User.show returns a
         * promise instead of taking begin and end callbacks. The always callback announces the end
         * for success and failure alike.
         */
        private void requestTrainer(Long trainerId) {
            if (isLoading(DATA_SOURCE_REQUEST_TRAINER)) {
                return;
            }
            //setup request
            //set start
            setLoading(DATA_SOURCE_REQUEST_TRAINER);
            //clear success and status
            clearLoaded(DATA_SOURCE_REQUEST_TRAINER);
            clearFailed(DATA_SOURCE_REQUEST_TRAINER);
            //notify will attempt starting request
            notifyDelegateRequestStarted("trainer");
            //fire request with priority caching
            User.show(
                    trainerId, null, Api.HTTPCachePolicy.PriorityCache
            ).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    //clear loading
                    clearLoading(DATA_SOURCE_REQUEST_TRAINER);
                    //started request was loaded
                    setLoaded(DATA_SOURCE_REQUEST_TRAINER);
                    // The promise resolves with an Api.ApiResponse whose result holds the User.
                    Api.ApiResponse apiResponse = (Api.ApiResponse) result;
                    processTrainerResponse((User) apiResponse.getResult());
                    //view model updated
                    notifyDelegateDataUpdated("trainer");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    //server call rejected
                    //clear loading
                    clearLoading(DATA_SOURCE_REQUEST_TRAINER);
                    //started request failed
                    setFailed(DATA_SOURCE_REQUEST_TRAINER);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    //notify started request was resolved
                    notifyDelegateRequestResolved("trainer");
                }
            });
        }

        /**
         * Runs for both cached and final responses. Each run replaces the message copy and asks
         * for the trainer, and the request is dropped if a trainer fetch is already loading.
         */
        private void processConversationResponse(Conversation response) {
            //assign conversation
            conversation = response;
            // Copying into a new ArrayList lets remove(0) drop the header message without touching
            // the conversation's own list. For example, three messages leave two list rows.
            if (conversation != null) {
                //get messages list
                messages = new ArrayList<>(conversation.getMessages());
                //removed conversation body message
                messages.remove(0);
                //get trainer
                requestTrainer(conversation.getPeerId());
            }
        }

        private void processTrainerResponse(User response) {
            //assign trainer
            trainer = response;
            // The list must be redrawn here because canShowData, and with it getCount, turns true
            // only once the trainer is set.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Both are required: the header reads the conversation and every cell is given the
            // trainer.
            return conversation != null && trainer != null;
        }

        @Override
        public int getCount() {
            // Shows nothing until both loads have finished. With no replies it still reports one
            // row, which getView fills with a null message. For example, a conversation holding
            // only its body gives an empty list, a count of 1, and row 0 drawn with message null.
            if (!canShowData()) { return 0; }
            if (messages == null || messages.size() < 1) {
                return 1;
            }
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            // No bounds check; getView calls this only when the list is non-empty.
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //build data
            Message message = null;
            // Leaves message null for the single placeholder row that getCount reports when there
            // are no replies.
            if (messages != null && messages.size() > 0) {
                message = (Message) getItem(position);
            }

            //get view
            if (convertView == null) {
                // Recycled views are reused as they are; the cast below assumes every row view is
                // a ConversationMessageCellView.
                convertView = new ConversationMessageCellView(this.getContext());
            }

            //set data
            ((ConversationMessageCellView)convertView).setData(this.conversation, message, this.trainer);
            return convertView;
        }

        @Override
        protected void generateViewModelDebounced() {

        }

        @Override
        public void selected(String action, String type, String value) {
            super.notifySelectionDelegate(action, type, value);
        }
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //==============================================================================================
    //endregion
}
