/*
 * Lists the purge schedules of one runtime in a table page of a form editor and opens a separate
 * editor to create or change them. refreshPurges asks the engine registry for every purge trigger
 * name on the runtime's host and port. It fetches each trigger's detail map, wraps it in a Purge
 * row and refills the shared purges list, which is the table viewer's input, then calls the page's
 * refresh(). A reload runs on construction, on switching to this page, when the editor part
 * becomes visible, from the toolbar action and after a delete. Authorization checks gate the add,
 * edit and delete paths, and dispose() removes the two listeners that the constructor and
 * createFormContent add.
 */
package com.zenriza.ui.runtime.editor.page;

import com.zenriza.engine.log.engine.AnalyticsEngineWrapper;
import com.zenriza.engine.log.engine.EngineRegistry;
import com.zenriza.quartz.cron.editor.editor.input.PurgeEditorInput;
import com.zenriza.ui.common.editor.input.RuntimeEditorInput;
import com.zenriza.ui.runtime.editor.RuntimeEditorBundle;
import com.torrimex.app.authorization.AuthManager;
import com.torrimex.quartz.cron.IntervalUnit;
import com.torrimex.quartz.cron.RuntimeStatus;
import com.torrimex.quartz.cron.TriggerState;
import com.torrimex.quartz.cron.croneditor.PurgeEditor;
import com.torrimex.ui.tools.IPartListener2Adapter;
import com.torrimex.ui.tools.pages.TablePage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.Form;

public class PurgePage extends TablePage {

	private String host;
	private int port;
	/**
	 * The same list instance is set as viewer input in initTableViewer, so refreshPurges clears
	 * and refills it in place rather than replacing it.
	 */
	private List<Purge> purges;
	private IPageChangedListener pageChangedListener;
	private IPartListener2Adapter partListener;
	private String user;
	private String password;
	private RuntimeEditorInput editorInput;
	/**
	 * Captured once at construction; partListener matches part references against it by name.
	 */
	private String partName;

	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Connection details are copied from the input before the first load, because refreshPurges
	 * passes them to every registry call; the purges list is filled here before any UI exists.
	 */
	public PurgePage(FormEditor editor, RuntimeEditorInput editorInput) {
		super(editor, Messages.PurgePage_0);
		this.editorInput = editorInput;

		host = editorInput.getHost();
		port = editorInput.getPort();
		user = editorInput.getUser();
		password = editorInput.getPassword();
		purges = new ArrayList<Purge>();
		partName = editor.getPartName();
		refreshPurges();

		pageChangedListener = new IPageChangedListener() {

			@Override
			public void pageChanged(PageChangedEvent event) {
				// Reloads only when the page just selected is this one, compared by page id.
				if (((FormPage) event.getSelectedPage()).getId().equals(getId())) {
					refreshPurges();
				}
			}
		};

		// Created here but only registered in createFormContent and removed in dispose.
		partListener = new IPartListener2Adapter() {
			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
				// Reloads when this editor's part becomes visible again, but only if this page is
				// the editor's selected page.
				if (partRef.getPartName().equals(partName)
						&& ((FormPage) editor.getSelectedPage()).getId().equals(getId())) {
					refreshPurges();
				}
			}
		};

		editor.addPageChangedListener(pageChangedListener);
	}

	/**
	 * Without an engine on the input, nothing happens: the list keeps its old rows and refresh()
	 * is not called.
	 */
	public void refreshPurges() {
		AnalyticsEngineWrapper engine = editorInput.getEngine();
		if (engine != null) {
			// load purges for this runtime
			try {
				// Clearing first keeps repeated reloads from duplicating rows; if an exception
				// stops the loop, the rows added before it stay.
				purges.clear();
				List<String> allPurge = EngineRegistry.getDefault().getAllPurge(host, port, user, password);
				for (String each : allPurge) {
					Map<String, Object> purgeDetail;
					// The group records where the trigger was found so removeItem deletes it from
					// that group; it stays "Purge" on the engine path below.
					String group = "Purge";

					// On these runtimes details are looked up by name and group, first in "Purge"
					// and then in "Cron Expression". For example, a trigger missing from "Purge"
					// but present in "Cron Expression" becomes a row whose group is "Cron
					// Expression".
					if (EngineRegistry.getDefault().isRuntimes17_1_16(host, port)) {
						purgeDetail = EngineRegistry.getDefault().getTriggerDetails(host, port, user, password, each,
								group);
						if (purgeDetail == null) {
							group = "Cron Expression";
							purgeDetail = EngineRegistry.getDefault().getTriggerDetails(host, port, user, password,
									each, group);
						}
					} else {
						// Other runtimes look the trigger up by name alone through the engine
						// wrapper.
						purgeDetail = engine.getTriggerDetail(each);
					}

					// Triggers whose details come back null are skipped and do not appear in the
					// table.
					if (purgeDetail != null) {
						Purge purge = new Purge(purgeDetail);
						// Set after construction because the Purge constructor never reads a group
						// from the map.
						purge.group = group;
						purges.add(purge);
					}
				}
			} catch (Exception e) {
				logger.warn("unexpected", e); //$NON-NLS-1$
			}
			// Runs even after a logged exception, so the table shows whatever was loaded before
			// the failure.
			refresh();
		}
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		Form form = managedForm.getForm().getForm();

		managedForm.getToolkit().decorateFormHeading(form);

		// The toolbar refresh action runs the same reload as a page switch.
		form.getToolBarManager().add(
				new Action(Messages.PurgePage_1, ExtendedImageRegistry.INSTANCE.getImageDescriptor(RuntimeEditorBundle
						.getDefault().getImage("refresh16x16.gif"))) {//$NON-NLS-1$
					@Override
					public void run() {
						refreshPurges();
					}
				});

		form.getHead().setBackground(null);

		// The superclass creates the table and the add, edit and remove buttons, so the
		// authorization checks below must come after it.
		super.createFormContent(managedForm);

		if (!AuthManager.isAuthorized(com.torrimex.app.authorization.Action.RUNTIME_PURGE_SCHEDULE_CREATE)) {
			addBtn.setEnabled(false);
		}
		if (!AuthManager.isAuthorized(com.torrimex.app.authorization.Action.RUNTIME_PURGE_SCHEDULE_UPDATE)) {
			editBtn.setEnabled(false);
		}
		if (!AuthManager.isAuthorized(com.torrimex.app.authorization.Action.RUNTIME_PURGE_SCHEDULE_DELETE)) {
			removeBtn.setEnabled(false);
		}

		// Registered against the window's part service; dispose removes it from the same service.
		getSite().getWorkbenchWindow().getPartService().addPartListener(partListener);
	}

	@Override
	protected void initTableViewer() {
		setContentProvider(new ArrayContentProvider());
		setViewerInput(purges);

	}

	@Override
	protected Object addItem() {
		// A new purge gets a fixed title and a random UUID as id, so each new-purge editor input
		// carries a distinct id. Null is returned, so the table itself gets no row; a new schedule
		// appears only after a later reload.
		openEditor("New Purge", UUID.randomUUID().toString(), true);
		return null;
	}

	private void editPurge(Object selectedItem) {
		// Checked here as well as on the button, because a double-click reaches this method even
		// when the edit button is disabled.
		if (!AuthManager.isAuthorized(com.torrimex.app.authorization.Action.RUNTIME_PURGE_SCHEDULE_UPDATE)) {
			return;
		}
		if (selectedItem instanceof Purge) {
			String purgeTriggerName = ((Purge) selectedItem).getTriggerName();
			// The trigger name serves as both the editor title and its id.
			openEditor(purgeTriggerName, purgeTriggerName, false);
		}
	}

	private void openEditor(String purgeTriggerName, String id, Boolean isNew) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		IWorkbenchPage activePage = window.getActivePage();
		// Needs an active workbench window and page; a failure to open the editor is only logged.
		try {
			activePage.openEditor(
					new PurgeEditorInput(purgeTriggerName, host, port, user, password, id, isNew),
					PurgeEditor.class.getName());
		} catch (PartInitException e) {
			logger.warn("unexpected", e);
		}
	}

	@Override
	protected void removeItem(Object item) {
		// Same check as the disabled remove button, repeated in case this method is reached some
		// other way.
		if (!AuthManager.isAuthorized(com.torrimex.app.authorization.Action.RUNTIME_PURGE_SCHEDULE_DELETE)) {
			return;
		}
		if (item instanceof Purge) {
			// The last argument makes the first button, PurgePage_8, the default.
			MessageDialog dlg = new MessageDialog(Display.getCurrent().getActiveShell(), Messages.PurgePage_5, null,
					Messages.bind(Messages.PurgePage_10, ((Purge) item).getJobName()), MessageDialog.CONFIRM,
					new String[] { Messages.PurgePage_8, Messages.PurgePage_9 }, 0);
			// Index 0 is the PurgePage_8 button; any other choice, or closing the dialog, removes
			// nothing.
			if (dlg.open() == 0) {
				// Removal uses the trigger name together with the group where the row was found,
				// then reloads so the row disappears.
				EngineRegistry.getDefault().removeJobTrigger(host, port, user, password,
						((Purge) item).getTriggerName(), ((Purge) item).group);
				refreshPurges();
			}
		}
	}

	@Override
	public void dispose() {
		// Both listeners call refreshPurges, so they are removed before the page is disposed.
		getEditor().removePageChangedListener(pageChangedListener);
		getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
		super.dispose();
	}

	@Override
	protected void editItem(Object selectedItem) {
		editPurge(selectedItem);
	}

	@Override
	protected void onTableItemDoubleClick(Object selectedItem) {
		editPurge(selectedItem);
	}

	/**
	 * One table row built from a trigger's detail map. Every key is optional; a missing key leaves
	 * its field null, except triggerType, which defaults to CRON_TRIGGER, and triggerState, which
	 * defaults to UNKNOWN.
	 */
	class Purge {
		private Date startTime;
		private Date endTime;
		private Date nextExecution;
		private String triggerName;
		private String purgeSize;
		private String purgeUnit;
		private Integer repeatCount;
		private String cronExpression;
		private String jobName;
		private String status;
		private String sessionNames;
		private String triggerState;
		private Date lastExecution;
		private String triggerType;
		private Long repeatInterval;
		private IntervalUnit intervalUnit;
		private Set<Integer> dayOfWeek;
		private Map<String, Object> purgeDetails;
		/**
		 * The trigger group where the purge was found, in which it is removed.
		 */
		private String group;

		@SuppressWarnings("unchecked")
		public Purge(Map<String, Object> purgeParams) {
			// Kept as the same map that was passed in; getPurgeDetails returns it as is.
			purgeDetails = purgeParams;
			if (purgeParams.containsKey("intervalUnit")) {
				this.intervalUnit = (IntervalUnit) purgeParams.get("intervalUnit");
			}

			if (purgeParams.containsKey("triggerType")) {
				this.triggerType = (String) purgeParams.get("triggerType");
			} else {
				this.triggerType = "CRON_TRIGGER";
			}

			if (purgeParams.containsKey("dayOfWeek")) {
				this.dayOfWeek = (Set<Integer>) purgeParams.get("dayOfWeek");
			}

			if (purgeParams.containsKey("startTime")) {
				this.startTime = (Date) purgeParams.get("startTime");
			}

			if (purgeParams.containsKey("endTime")) {
				this.endTime = (Date) purgeParams.get("endTime");
			}

			if (purgeParams.containsKey("purgeSize")) {
				this.purgeSize = (String) purgeParams.get("purgeSize");
			}

			if (purgeParams.containsKey("purgeUnit")) {
				this.purgeUnit = (String) purgeParams.get("purgeUnit");
			}

			if (purgeParams.containsKey("repeatCount")) {
				this.repeatCount = (Integer) purgeParams.get("repeatCount");
			}

			if (purgeParams.containsKey("cronExpression")) {
				this.cronExpression = (String) purgeParams.get("cronExpression");
			}

			if (purgeParams.containsKey("jobName")) {
				this.jobName = (String) purgeParams.get("jobName");
			}

			if (purgeParams.containsKey("nextExecution")) {
				this.nextExecution = (Date) purgeParams.get("nextExecution");
			}

			if (purgeParams.containsKey("lastExecution")) {
				this.lastExecution = (Date) purgeParams.get("lastExecution");
			}

			if (purgeParams.containsKey("triggerName")) {
				this.triggerName = (String) purgeParams.get("triggerName");
			}

			// A String is matched case-insensitively against TriggerState names, and an Integer
			// from -1 to 4 maps to a state. For example, "paused" and 1 both give the PAUSED
			// literal, while 7 or an unmatched string leaves the field null rather than UNKNOWN.
			if (purgeParams.containsKey("triggerState")) {
				Object o = purgeParams.get("triggerState");
				if (o instanceof String) {
					for (TriggerState ts : TriggerState.VALUES) {
						if (((String) o).equalsIgnoreCase(ts.name())) {
							this.triggerState = ts.getLiteral();
						}
					}
				}
				if (o instanceof Integer) {
					int state = (Integer) o;
					switch (state) {
					case -1:
						this.triggerState = TriggerState.NONE.getLiteral();
						break;
					case 0:
						this.triggerState = TriggerState.NORMAL.getLiteral();
						break;
					case 1:
						this.triggerState = TriggerState.PAUSED.getLiteral();
						break;
					case 2:
						this.triggerState = TriggerState.COMPLETE.getLiteral();
						break;
					case 3:
						this.triggerState = TriggerState.ERROR.getLiteral();
						break;
					case 4:
						this.triggerState = TriggerState.BLOCKED.getLiteral();
						break;
					default:
						break;
					}
				}
			} else {
				this.triggerState = TriggerState.UNKNOWN.getLiteral();
			}

			// Accepts Integer or Long; an Integer such as 60 is widened to 60L.
			if (purgeParams.containsKey("repeatInterval")) {
				Object interval = purgeParams.get("repeatInterval");
				if (interval instanceof Integer) {
					this.repeatInterval = (long) (Integer) interval;
				} else {
					this.repeatInterval = (Long) interval;
				}

			}
			// mapParameters is a map of named maps; status and session names are read only from
			// here.
			if (purgeParams.containsKey("mapParameters")) {
				Map<String, Map<String, Object>> params = (Map<String, Map<String, Object>>) purgeParams
						.get("mapParameters");
				if (params != null && !params.isEmpty()) {
					// get status list from params list
					if (params.containsKey("purgeStatusList")) {
						Map<String, Object> statusList = params.get("purgeStatusList");
						// Reset to empty whenever the status list key exists. Codes -4, -2, -1 and
						// 1 append a RuntimeStatus literal plus a space, in the map's iteration
						// order, and other codes are ignored. For example, values 1 and -1 give
						// the DONE and ERROR literals, each followed by a space.
						this.status = "";
						if (statusList != null) {
							for (Object status : statusList.values()) {
								if (status instanceof Integer) {
									switch ((Integer) status) {
									case -4:
										this.status += RuntimeStatus.DEAD.getLiteral() + " ";
										break;
									case -2:
										this.status += RuntimeStatus.KILLED.getLiteral() + " ";
										break;
									case -1:
										this.status += RuntimeStatus.ERROR.getLiteral() + " ";
										break;
									case 1:
										this.status += RuntimeStatus.DONE.getLiteral() + " ";
										break;
									}
								}
							}

						}
					}

					// get session name from params list
					if (!params.containsKey("purgeSessionName")) {
						// no dedicated session entry: collect filters from every parameter map
						this.sessionNames = "";
						// Without a dedicated session entry, every parameter map is scanned, the
						// status list included; only HashMap values holding a "filter" key
						// contribute, each followed by a space.
						for (Object sessionFilters : params.values()) {
							if (sessionFilters instanceof HashMap<?, ?> && ((Map<?, ?>) sessionFilters).containsKey("filter")) {
								this.sessionNames += (String) ((Map<?, ?>) sessionFilters).get("filter") + " ";
							}
						}
					} else {
						// With a dedicated entry, only that map's values are scanned, using the
						// same HashMap-with-"filter" rule.
						Map<String, Object> sessionList = params.get("purgeSessionName");
						this.sessionNames = "";
						if (sessionList != null) {

							for (Object sessionFilters : sessionList.values()) {
								if (sessionFilters instanceof HashMap<?, ?> && ((Map<?, ?>) sessionFilters).containsKey("filter")) {
									this.sessionNames += (String) ((Map<?, ?>) sessionFilters).get("filter") + " ";
								}
							}
						}
					}
				}
			}
		}

		public Map<String, Object> getPurgeDetails() {
			return purgeDetails;
		}

		public String getSessionNames() {
			// Null and empty both come back as an empty string.
			if (sessionNames == null || sessionNames.isEmpty()) {
				return "";
			}
			return sessionNames;
		}

		public Date getStartTime() {
			return startTime;
		}

		public String getCronExpression() {
			return this.cronExpression;
		}

		public String getJobName() {
			return this.jobName;
		}

		public Date getNextExecution() {
			return this.nextExecution;
		}

		public String getPurgeSize() {
			return this.purgeSize;
		}

		public String getPurgeUnit() {
			return this.purgeUnit;
		}

		public Integer getRepeatCount() {
			return this.repeatCount;
		}

		public Long getRepeatInterval() {
			return this.repeatInterval;
		}

		public String getTriggerName() {
			return this.triggerName;
		}

		public String getStatus() {
			// An empty status, including one where every code was unrecognised, is shown as "All".
			if (this.status == null || this.status.isEmpty()) {
				return "All";
			}
			return this.status;
		}

		@Override
		public String toString() {
			// The viewer shows the trigger name wherever it falls back to toString.
			return this.triggerName;
		}

		public String getTriggerState() {
			return this.triggerState;
		}

		public Date getLastExecution() {
			return this.lastExecution;
		}

		public Date getEndTime() {
			return endTime;
		}

		public Set<Integer> getDayOfWeek() {
			return dayOfWeek;
		}

		public IntervalUnit getIntervalUnit() {
			return intervalUnit;
		}

		public String getTriggerType() {
			return triggerType;
		}
	}

	@Override
	protected void registerPages(DetailsPart detailsPart) {
		// Selecting a Purge row shows a PurgeDetailsPage, keyed on the row's class.
		detailsPart.registerPage(Purge.class, new PurgeDetailsPage());

	}
}
