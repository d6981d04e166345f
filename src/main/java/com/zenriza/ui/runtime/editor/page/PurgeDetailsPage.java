/*
 * Shows read-only details of one selected purge schedule as the details side of an Eclipse Forms
 * master/details block. createContents builds a section holding a two-column grid of caption and
 * value labels, followed by a stacked area with a cron panel and a daily-interval panel.
 * initialize must run before createContents, because every widget is made with the toolkit it
 * stores. On each selection change, selectionChanged keeps the single selected Purge (or null),
 * and update fills the shared labels, fills and raises the panel for the trigger type, and re-lays
 * out the form body.
 */
package com.zenriza.ui.runtime.editor.page;

import com.torrimex.ui.tools.Utils;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class PurgeDetailsPage implements IDetailsPage {

	/**
	 * Kept from initialize so that update can reach the form body to lay it out again.
	 */
	private IManagedForm mform;
	private FormToolkit toolkit;

	/**
	 * Purge currently shown, or null when the selection is not exactly one item; when it is null,
	 * update changes nothing, so the labels keep their previous text.
	 */
	private PurgePage.Purge input;

	private Label triggerName;
	private Label jobName;
	private Label cronExpr;
	private Label purgeSize;
	private Label purgeUnit;
	private Label startTime;
	private Label endTime;
	private Label nextExec;
	private Label status;
	private Label sessionNames;
	private Label triggerState;
	private Label lastExec;
	private Label triggerType;
	private Label startTimeOfDay;
	private Label repeatInterval;
	private Label intervalUnit;
	private Label dayOfWeek;
	private Label endTimeOfDay;
	/**
	 * Shows one child of the trigger area at a time; update chooses that child by setting
	 * topControl.
	 */
	private StackLayout stackLayout;
	private Composite cronComposite;
	private Composite dailyComposite;

	@Override
	public void initialize(IManagedForm form) {
		mform = form;
		toolkit = mform.getToolkit();
	}

	@Override
	public void dispose() {

	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public void commit(boolean onSave) {

	}

	/**
	 * Returning false means form-level input is not taken; content arrives only through
	 * selectionChanged.
	 */
	@Override
	public boolean setFormInput(Object i) {
		return false;
	}

	@Override
	public void setFocus() {

	}

	@Override
	public boolean isStale() {
		return false;
	}

	@Override
	public void refresh() {

	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		// The cast requires the master part to send an IStructuredSelection; any other kind throws
		// ClassCastException.
		IStructuredSelection ssel = (IStructuredSelection) selection;
		// For example, selecting two rows gives size 2, so input becomes null, and an empty
		// selection gives size 0 with the same result.
		if (ssel.size() == 1) {
			input = (PurgePage.Purge) ssel.getFirstElement();
		} else {
			input = null;
		}
		update();
	}

	private void update() {
		if (input != null) {
			refreshCommonContents();
			// Trigger types are matched as exact strings; any other value fills only the common
			// labels and leaves topControl as it was, so the previously raised panel, or none on
			// first use, stays visible.
			if (input.getTriggerType().equals("CRON_TRIGGER")) {
				refreshCronTriggerContents();
				this.stackLayout.topControl = this.cronComposite;
			} else if (input.getTriggerType().equals("DAILY_INTERVAL_TRIGGER")) {
				refreshDailyTrigerContents();
				this.stackLayout.topControl = this.dailyComposite;
			}
			// Laid out again with the new values, so that each shows whole and the panel on top is
			// the one shown.
			mform.getForm().getBody().layout(true, true);
		}
	}

	/**
	 * SWT rejects null label text, so the plain string getters here must not return null; only the
	 * end and last-execution times have a null check that shows Unknown instead.
	 */
	private void refreshCommonContents() {
		triggerName.setText(input.getTriggerName());
		jobName.setText(input.getJobName());
		purgeSize.setText(input.getPurgeSize());
		purgeUnit.setText(input.getPurgeUnit());
		status.setText(input.getStatus());
		sessionNames.setText(input.getSessionNames());
		startTime.setText(String.valueOf(input.getStartTime()));
		endTime.setText(input.getEndTime() != null ? String.valueOf(input.getEndTime()) : "Unknown");
		lastExec.setText(input.getLastExecution() != null ? String.valueOf(input.getLastExecution()) : "Unknown");
		nextExec.setText(String.valueOf(input.getNextExecution()));
		triggerState.setText(input.getTriggerState());
		triggerType.setText(input.getTriggerType());

	}

	private void refreshCronTriggerContents() {
		cronExpr.setText(input.getCronExpression());
	}

	/**
	 * Start and end time of day come from the purge details map by key; String.valueOf turns a
	 * missing key into the text null rather than failing.
	 */
	private void refreshDailyTrigerContents() {
		startTimeOfDay.setText(String.valueOf(input.getPurgeDetails().get("startTimeOfDay")));
		endTimeOfDay.setText(String.valueOf(input.getPurgeDetails().get("endTimeOfDay")));
		repeatInterval.setText(String.valueOf(input.getRepeatInterval()));
		intervalUnit.setText(String.valueOf(input.getIntervalUnit()));
		dayOfWeek.setText(String.valueOf(input.getDayOfWeek()));
	}

	/**
	 * Each caption label is followed by its value label, so the two-column grid puts captions on
	 * the left and values, which take the extra width, on the right.
	 */
	private void createCommonContents(Composite parent) {
		Composite comp = toolkit.createComposite(parent);
		comp.setLayout(new GridLayout(2, false));

		toolkit.createLabel(comp, "Trigger name:");
		triggerName = toolkit.createLabel(comp, "");
		triggerName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Job name:");
		jobName = toolkit.createLabel(comp, "");
		jobName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Purge size:");
		purgeSize = toolkit.createLabel(comp, "");
		purgeSize.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Purge unit:");
		purgeUnit = toolkit.createLabel(comp, "");
		purgeUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Status:");
		status = toolkit.createLabel(comp, "");
		status.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Sessions:");
		sessionNames = toolkit.createLabel(comp, "");
		sessionNames.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Start:");
		startTime = toolkit.createLabel(comp, "");
		startTime.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "End:");
		endTime = toolkit.createLabel(comp, "");
		endTime.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Next execution:");
		nextExec = toolkit.createLabel(comp, "");
		nextExec.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Last execution:");
		lastExec = toolkit.createLabel(comp, "");
		lastExec.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Trigger state");
		triggerState = toolkit.createLabel(comp, "");
		triggerState.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Trigger type");
		triggerType = toolkit.createLabel(comp, "");
		triggerType.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// After twelve caption/value pairs (24 cells), the trigger area falls into the first
		// column of a new row, with default grid data and no column span; both panels are built up
		// front so that update only has to swap topControl.
		Composite triggerComp = toolkit.createComposite(comp);
		this.stackLayout = new StackLayout();
		triggerComp.setLayout(this.stackLayout);
		this.cronComposite = createCronTriggerContents(triggerComp);
		this.dailyComposite = createDailyIntervalTriggerContents(triggerComp);
	}

	/**
	 * Zero margins keep the panel's rows aligned with the rows of the enclosing grid.
	 */
	private Composite createCronTriggerContents(Composite parent) {
		Composite comp = toolkit.createComposite(parent);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);

		toolkit.createLabel(comp, "Cron expression:");
		cronExpr = toolkit.createLabel(comp, "");
		cronExpr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		return comp;
	}

	/**
	 * Its value labels are filled only by refreshDailyTrigerContents and are visible only while
	 * this panel is the stack's top control.
	 */
	private Composite createDailyIntervalTriggerContents(Composite parent) {
		Composite comp = toolkit.createComposite(parent);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);

		toolkit.createLabel(comp, "Start time of day:");
		startTimeOfDay = toolkit.createLabel(comp, "");
		startTimeOfDay.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "End time of day:");
		endTimeOfDay = toolkit.createLabel(comp, "");
		endTimeOfDay.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Repeat interval:");
		repeatInterval = toolkit.createLabel(comp, "");
		repeatInterval.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "Interval unit:");
		intervalUnit = toolkit.createLabel(comp, "");
		intervalUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		toolkit.createLabel(comp, "On day of week:");
		dayOfWeek = toolkit.createLabel(comp, "");
		dayOfWeek.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		return comp;
	}

	/**
	 * Called once the page has been initialized; it gives the parent a one-column grid that fills
	 * all available space so the section can stretch.
	 */
	public void createContents(Composite parent) {
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Section detailsSection = Utils.createSection(toolkit, parent, "Purges details");
		detailsSection.setLayout(new GridLayout());
		detailsSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite client = toolkit.createComposite(detailsSection);
		client.setLayout(new GridLayout(2, false));
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createCommonContents(client);
		// Without setClient the section would not show or manage the client composite as its
		// content.
		detailsSection.setClient(client);
	}

}
