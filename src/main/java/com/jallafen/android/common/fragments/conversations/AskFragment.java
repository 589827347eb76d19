/*
 * Builds the screen for starting a new conversation: a list holding a recipient picker, a subject
 * field and a body field, sent through the menu's submit item. The fragment keeps the title, the
 * sending dialog and a copy of the form's values in its own fields. Its inner adapter fetches
 * trainers, clients and groups, then rebuilds the recipient options and every form view each time
 * any of those responses arrives. Events from the rows and from a SelectFragment come back through
 * selected, which opens the picker, copies typed text into the fields or applies a chosen
 * recipient. Submitting reads the values from the adapter, checks them and calls
 * Conversation.createConversation while the dialog is shown.
 */
package com.jallafen.android.common.fragments.conversations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.SelectFragment;
import com.jallafen.android.common.models.Client;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api.ApiCallback;
import com.jallafen.android.common.views.AskSelectView;
import com.jallafen.android.common.views.AskTextView;
import com.jallafen.android.common.views.LoadingDialog;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AskFragment extends ContentFragment {

	@SuppressWarnings("unused")
	private final static String TAG = "AskFragment";
	
	@PIView
	private ListView listView;

	// Content
	private String recipientName;
	private String recipientValue;
	private String subject;
	private String body;

	private LoadingDialog mDialog;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Trainer wording is used when the user has an assigned trainer or is a trainer. The body
		// hint in generateViewModelDebounced uses the same test, so the title, the dialog and the
		// hint always agree.
		if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer() ) {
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

		mLayout = R.layout.fragment_ask;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateMainUi();

		// The constructor does not store its text arguments. The inner adapter reads the
		// fragment's fields directly, so a view rebuilt after returning from the picker shows the
		// saved recipient, subject and body.
		adapter = new AskDataSource(listView.getContext(), recipientName, recipientValue, subject, body,
				this, this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView",
				DataLayer.mapOf("screenName", "AskFragment"));
		Crashlytics.log("AskFragment");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// While the drawer is open, no submit item is added.
		if (getMainActivity().isDrawerOpen()) {
			return;
		}

		menu.add(0, R.id.submit, 0, getString(R.string.submit))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Connects clicks on this menu to the fragment's annotated handler methods.
		PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
	}

	@PIMenuMethod
	private void onMenuItemClickSubmit(MenuItem item) {

		// Values come from the adapter, so they are the latest typed text, or the fragment's
		// fields if the views are not built yet. Without a non-default recipient, the value is the
		// default trainer id, so the recipient check passes.
		String recipientValue = ((AskDataSource) listView.getAdapter()).getRecipientValue();
		String subject = ((AskDataSource) listView.getAdapter()).getSubject();
		String body = ((AskDataSource) listView.getAdapter()).getBody();

		// Checks run in the order recipient, subject, body. The first empty one shows a toast and
		// stops, so no request is sent.
		if(StringUtils.stringNullOrEmpty(recipientValue)){
			Toast.makeText(getMainActivity(), getString(R.string.alert_no_recipient), Toast.LENGTH_LONG ).show();
			return;
		}
		if(StringUtils.stringNullOrEmpty(subject)){
			Toast.makeText(getMainActivity(), getString(R.string.alert_no_subject), Toast.LENGTH_LONG ).show();
			return;
		}
		if(StringUtils.stringNullOrEmpty(body)){
			Toast.makeText(getMainActivity(), getString(R.string.alert_no_body), Toast.LENGTH_LONG ).show();
			return;
		}

		// The authentication and network check comes only after the form passes validation.
		if (!canPerformActionWithAuthenticationAndNetwork()) {
			return;
		}

		Conversation.createConversation(subject, body, recipientValue, new ApiCallback<Conversation, String>() {

			@Override
			public void onBegan() {
				mDialog.show();
			}

			@Override
			public void onCached(Conversation model) {
			}

			@Override
			public void onResolved(String error, Conversation model) {
				mDialog.dismiss();
				// The dialog is dismissed first in every case. After that, nothing else runs if
				// the fragment has lost its activity while the request was out.
				if(getMainActivity() == null){
					return;
				}
				if (error == null) {
					// On success the screen is left through a back press.
					getMainActivity().onBackPressed();
				}
				else {
					// An empty error string is replaced, so the dialog always has text to show.
					if ( error.length() < 1 ) {
						error = "Unknown error";
					}

					getMainActivity()
							.getDialogModule()
							.makeDialog( error, getString( R.string.alert_generic_error_title ), null );
				}
			}
		});
	}

	/**
	 * Routes events by action, kind and id. The recipient button opens the picker, a text change
	 * saves the form, and a chosen option applies the recipient. Every other event goes to the
	 * base class.
	 */
	@Override
	public void selected(String action, String kind, String id) {
		/*start a select fragment*/
		if (action.equals("pressed") && kind.equals("button") && id.equals("recipient")) {
			AskDataSource adapter = (AskDataSource) listView.getAdapter();
			if (adapter == null) {
				return;
			}
			// The picker gets the full recipient maps as its options and the current value as its
			// selection.
			Bundle bundle = new Bundle();
			bundle.putBoolean("ShowBack", true);
			bundle.putSerializable("options", adapter.getRecipients() );
			bundle.putString("selection", adapter.getRecipientValue());
			SelectFragment selectFragment = new SelectFragment();
			selectFragment.setSelectionDelegate(this);
			selectFragment.setArguments(bundle);

			// The picker replaces this screen in the content container. Its choice comes back here
			// with action "selected" and kind "option".
			getMainActivity()
					.getDrawerLayoutModule()
					.replaceFragment(selectFragment, true, R.id.ContentView, getString(R.string.tag_select), false);

		} else if (action.equals("changed") && kind.equals("text")) {
			// Every text change is copied into the fields, so typing survives the views being
			// rebuilt.
			extractInstanceState();
		} else if (action.equals("selected") && kind.equals("option")) {
			// User selected a recipient from the SelectFragment
			getFragmentManager().popBackStack();
			((AskDataSource)adapter).setRecipientId(id);
			// In this branch, adapter is the inherited field, not the local variable of the first
			// branch. Saving the name and value makes the rebuilt form show the chosen recipient.
			recipientName = ((AskDataSource)adapter).getRecipientName();
			recipientValue = ((AskDataSource)adapter).getRecipientValue();
		} else {
			super.selected(action, kind, id);
		}

	}

	/**
	 * Copies all four form values into the fragment's fields. It does nothing while no adapter is
	 * attached.
	 */
	private void extractInstanceState() {

		AskDataSource adapter = (AskDataSource) listView.getAdapter();
		if (adapter == null) {
			return;
		}

		// Recipient information
		recipientName = adapter.getRecipientName();
		recipientValue = adapter.getRecipientValue();

		// Message content
		subject = adapter.getSubject();
		body = adapter.getBody();
	}

	/**
	 * <h2>AskDataSource</h2>
	 * <p>
	 * DataSourceAdapter for the ListView in AskFragment
	 * </p>
	 */
	private class AskDataSource extends ScreenDataSourceAdapter {

		/**
		 * Each fetch has its own power-of-two key, passed to the base class's loading, loaded and
		 * failed bookkeeping.
		 */
		private static final int DATA_SOURCE_REQUEST_TRAINERS = 1;
		private static final int DATA_SOURCE_REQUEST_CLIENTS = 2;
		private static final int DATA_SOURCE_REQUEST_GROUPS = 4;

		protected AskSelectView recipientView;
		protected AskTextView subjectView;
		protected AskTextView bodyView;

		private List<User> trainers = new ArrayList<>();
		private List<Client> clients = new ArrayList<>();
		private List<Group> groups = new ArrayList<>();

		/**
		 * Each map has a label, a value and a prompt. The value is a user id as a string, or a
		 * group id followed by "_g".
		 */
		private ArrayList<HashMap> recipients = new ArrayList<>();

		/**
		 * Holds the rows in the order the list shows them. The recipient row is present only when
		 * hasNonDefaultRecipient is true.
		 */
		protected List<View> views = new ArrayList<>();

		// Public methods
		public AskDataSource(Context context, String recipientName,
							 String recipientValue, String subject, String body,
							 ScreenDataSourceDelegate delegate,
							 SelectionDelegate selectionDelegate) {

			super(context, delegate, selectionDelegate);
			// The fetch is posted to the constructing thread's looper 10 ms later, so it starts
			// only after the constructor returns.
			Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					requestData();
				}
			};

			Handler handler = new Handler();
			handler.postDelayed(mRunnable, 10);
		}

		public ArrayList<HashMap> getRecipients(){ return recipients; }
		public String getRecipientName() {
			if (!hasNonDefaultRecipient()) {
				// Without a non-default recipient, the name is the default trainer id as text, the
				// same as the value.
				return getInteger(R.integer.default_trainer_id) + "";
			}
			return recipientView.getLabel();
		}

		public String getRecipientValue() {
			if (!hasNonDefaultRecipient()) {
				return getInteger(R.integer.default_trainer_id) + "";
			}
			// Until the views are built, the fragment's fields hold what the form will show.
			return recipientView == null ? recipientValue : recipientView.getValue();
		}

		public String getSubject() {
			return subjectView == null ? subject : subjectView.getValue();
		}

		public String getBody() {
			return bodyView == null ? body : bodyView.getValue();
		}


		/**
		 * Scans every recipient and applies each one whose value matches. With no match, the view
		 * is left as it was.
		 */
		public void setRecipientId(String id){
			for (Map m : recipients) {
				if (m.get("value").equals(id))
					recipientView.setData(m);
			}
		}

		@Override
		public void requestData() {
			// All three fetches start every time. Each one skips itself only while its own request
			// is still loading.
			List trainerIds = User.currentUser().getTrainerIds();
			requestTrainers(trainerIds);
			requestClients();
			requestGroups();
		}

		// Private methods - Requests
		private void requestTrainers(List trainerIds) {

			// Prevents a second trainers request while one is in flight.
			if (isLoading(DATA_SOURCE_REQUEST_TRAINERS)) {
				return;
			}

			Map params = new HashMap();
			params.put("with_ids", trainerIds);

			ApiCallback<List<User>,String> callback = new ApiCallback <List<User>,String> () {

				// Cached data is shown before the network answers. onResolved then processes the
				// fresh list again.
				@Override
				public void onCached(List<User> data) {
					if(data != null) {
						processTrainersResponse(data);
						notifyDelegateDataUpdated("trainers");
					}
				}

				@Override
				public void onBegan() {
					// A new request clears the earlier loaded and failed state before the delegate
					// is told it started.
					setLoading(DATA_SOURCE_REQUEST_TRAINERS);
					clearLoaded(DATA_SOURCE_REQUEST_TRAINERS);
					clearFailed(DATA_SOURCE_REQUEST_TRAINERS);
					notifyDelegateRequestStarted("trainers");
				}

				@Override
				public void onResolved(String error, List<User> data) {
					clearLoading(DATA_SOURCE_REQUEST_TRAINERS);
					// A failure keeps the previous trainers list and only marks the request as
					// failed.
					if (error == null && data != null) {
						setLoaded(DATA_SOURCE_REQUEST_TRAINERS);
						processTrainersResponse(data);
						notifyDelegateDataUpdated("trainers");
					} else {
						setFailed(DATA_SOURCE_REQUEST_TRAINERS);
					}
					notifyDelegateRequestResolved("trainers");
				}
			};

			User.getUsers(params, true, callback);
		}

		/**
		 * Follows the same flow as requestTrainers, but for clients, which appear only in the
		 * trainer's recipient list.
		 */
		private void requestClients() {

			if (isLoading(DATA_SOURCE_REQUEST_CLIENTS)) {
				return;
			}

			Map params = new HashMap();
			params.put("fetch_all", "true");

			ApiCallback<List<Client>,String> callback = new ApiCallback <List<Client>,String> () {

				@Override
				public void onCached(List<Client> data) {
					if(data != null) {
						processClientsResponse(data);
						notifyDelegateDataUpdated("clients");
					}
				}

				@Override
				public void onBegan() {
					setLoading(DATA_SOURCE_REQUEST_CLIENTS);
					clearLoaded(DATA_SOURCE_REQUEST_CLIENTS);
					clearFailed(DATA_SOURCE_REQUEST_CLIENTS);
					notifyDelegateRequestStarted("clients");
				}

				@Override
				public void onResolved(String error, List<Client> data) {
					clearLoading(DATA_SOURCE_REQUEST_CLIENTS);
					if (error == null && data != null) {
						setLoaded(DATA_SOURCE_REQUEST_CLIENTS);
						processClientsResponse(data);
						notifyDelegateDataUpdated("clients");
					} else {
						setFailed(DATA_SOURCE_REQUEST_CLIENTS);
					}
					notifyDelegateRequestResolved("clients");
				}
			};

			Client.getClients(params, true, callback);
		}

		/**
		 * Follows the same flow for groups. Groups become one recipient each, meaning all of their
		 * members.
		 */
		private void requestGroups() {

			if (isLoading(DATA_SOURCE_REQUEST_GROUPS)) {
				return;
			}

			Map params = new HashMap();
			params.put("fetch_all", "true");
			params.put("reload", "true");

			ApiCallback<List<Group>,String> callback = new ApiCallback <List<Group>,String> () {

				@Override
				public void onCached(List<Group> data) {
					if(data != null) {
						processGroupsResponse(data);
						notifyDelegateDataUpdated("groups");
					}
				}

				@Override
				public void onBegan() {
					setLoading(DATA_SOURCE_REQUEST_GROUPS);
					clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
					clearFailed(DATA_SOURCE_REQUEST_GROUPS);
					notifyDelegateRequestStarted("groups");
				}

				@Override
				public void onResolved(String error, List<Group> data) {
					clearLoading(DATA_SOURCE_REQUEST_GROUPS);
					if (error == null && data != null) {
						setLoaded(DATA_SOURCE_REQUEST_GROUPS);
						processGroupsResponse(data);
						notifyDelegateDataUpdated("groups");
					} else {
						setFailed(DATA_SOURCE_REQUEST_GROUPS);
					}
					notifyDelegateRequestResolved("groups");
				}
			};

			Group.getGroups(params, true, false, callback);
		}

		// Private methods - Process responses
		private void processTrainersResponse(List<User> trainers) {
			// Replacing any one of the three lists rebuilds both the recipients and the views.
			// generateViewModel is inherited, and this class supplies generateViewModelDebounced.
			this.trainers = trainers;
			generateRecipients();
			generateViewModel();
		}

		private void processClientsResponse(List<Client> clients) {
			this.clients = clients;
			generateRecipients();
			generateViewModel();
		}

		private void processGroupsResponse(List<Group> groups) {
			this.groups = groups;
			generateRecipients();
			generateViewModel();
		}


		/**
		 * Create the list of recipients
		 */
		private void generateRecipients() {

			// While any list is null, the previous recipients are kept.
			if (!canShowData()) return;

			recipients = new ArrayList<>();
			// Trainers can message clients that have a user id and whole groups. Everyone else can
			// message only their trainers. For example, group 7 named Runners becomes the label
			// "Runners (All Members)" with the value "7_g".
			if (User.currentUser().getIsTrainer()) {
				for (Client client : clients) {
					// Only clients with a user id can be recipients
					if (client.getUserId() > 0) {
						HashMap item = new HashMap();
						item.put("label", client.getDisplayName());
						item.put("value", client.getUserId() + "");
						item.put("prompt", "Select recipient");
						recipients.add(item);
					}
				}
				for (Group group : groups) {
					HashMap item = new HashMap();
					item.put("label", group.getName() + " (All Members)");
					item.put("value", group.getGroupId() + "_g");
					item.put("prompt", "Select recipient");
					recipients.add(item);
				}
			} else {
				for (User user : trainers) {
					HashMap item = new HashMap();
					item.put("label", user.getDisplayName());
					item.put("value", user.getUserId() + "");
					item.put("prompt", "Select recipient");
					recipients.add(item);
				}
			}
		}

		@Override
		protected void generateViewModelDebounced() {

			// Nothing is built for a screen the user has left while the recipients loaded.
			if (!canShowData() || getMainActivity() == null) return;
			// The recipient row starts from the saved name and value. With exactly one recipient,
			// that recipient's own map is used instead, so it is preselected.
			Map recipientData = new HashMap();
			recipientData.put("label", recipientName);
			recipientData.put("value", recipientValue);
			recipientData.put("hint", getString(R.string.conversation_select_recipient));
			if (recipients != null && recipients.size() == 1) {
				// Single recipient - Set it as current
				recipientData = recipients.get(0);
			}
			// New view objects are made on every rebuild. Typed text survives only because the
			// data below is read from the fragment's fields.
			views = new ArrayList<>();
			{
				if (hasNonDefaultRecipient()) {
					recipientView = new AskSelectView(getContext(), getSelectionDelegate());
					recipientView.setData(recipientData);
					views.add(recipientView);
				}
			}
			{
				subjectView = new AskTextView(getContext(), getSelectionDelegate());
			}
			{
				bodyView = new AskTextView(getContext(), getSelectionDelegate());
			}

			views.add(subjectView);
			views.add(bodyView);


			Map data = new HashMap();
			data.put("value", subject);
			data.put("hint", getString(R.string.conversation_subject_hint));
			data.put("lines", 2);
			subjectView.setData(data);

			data = new HashMap();
			data.put("value", body);
			// The default hint is used only for someone who has no trainer and is not a trainer,
			// matching the test in onCreate.
			if (!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer() ) {
				data.put("hint", getString(R.string.conversation_body_hint_default));
			} else {
				data.put("hint", getString(R.string.conversation_body_hint_trainer));
			}
			data.put("lines", 4);
			data.put("minLines",4);
			data.put("maxLines", 2);
			bodyView.setData(data);

			// Tells the list to fetch its rows again from views.
			notifyDataSetChanged();
		}
		
		@Override
		public Boolean canShowData() {
			// Data counts as ready once all three lists are present, even if they are empty.
			return (trainers != null && clients != null && groups != null);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			// The list shows no rows until data is ready.
			if (!canShowData()) return 0;
			return views.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(position >= views.size()) return null;

			return views.get(position);
		}
		
		/**
		 * No recipients gives false. Two or more gives true. Exactly one gives true only if its
		 * value differs from default_trainer_id. For example, a single trainer whose id equals
		 * that resource gives false, which hides the recipient row and makes the default id the
		 * value.
		 */
		private Boolean hasNonDefaultRecipient(){
			if ( recipients.size() < 1 ) {
				return false;
			}
			if ( recipients.size() > 1 ) {
				return true;
			}
			if (recipients.size() > 0 && !recipients.get(0).get("value").equals(getInteger(R.integer.default_trainer_id) + "")){
				return true;
			}
			return false;
		}

		private int getInteger(int resourceId) {
			// Reads integer resources through the application instance rather than through the
			// fragment.
			return Application.getInstance().getResources().getInteger(resourceId);
		}
	}

}
