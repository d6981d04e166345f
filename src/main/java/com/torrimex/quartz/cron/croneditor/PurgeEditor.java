package com.torrimex.quartz.cron.croneditor;

import com.torrimex.ui.tools.Utils;
import com.zenriza.engine.log.engine.EngineRegistry;
import com.zenriza.quartz.cron.editor.editor.input.PurgeEditorInput;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Editor of one purge of a runtime: its job name, cron expression, purge size and purge unit. An
 * existing purge is loaded from the runtime; saving sends it back, scheduled as a new trigger of
 * the group "Purge" named by the input's id, or rescheduled in its group when it exists.
 */
public class PurgeEditor extends FormEditor {

	private static final String GROUP = "Purge";
	private static final String CRON_GROUP = "Cron Expression";

	private final Logger logger = LogManager.getLogger(getClass());

	private PurgeEditorInput purgeInput;
	/**
	 * True until the purge is first saved to the runtime.
	 */
	private boolean isNew;
	/**
	 * The trigger group where the purge is saved: that of the existing purge.
	 */
	private String group = GROUP;
	private boolean dirty;
	private Text jobName;
	private Text cronExpression;
	private Text purgeSize;
	private Text purgeUnit;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		purgeInput = (PurgeEditorInput) input;
		isNew = purgeInput.isNew();
		setPartName(input.getName());
	}

	@Override
	protected void addPages() {
		try {
			addPage(new FormPage(this, "purge", "Purge") {
				@Override
				protected void createFormContent(IManagedForm managedForm) {
					createPurgeContent(managedForm);
				}
			});
		} catch (PartInitException e) {
			logger.warn("unexpected", e);
		}
	}

	private void createPurgeContent(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		toolkit.decorateFormHeading(form.getForm());
		form.setText(purgeInput.getName());
		form.getBody().setLayout(new GridLayout());

		Section section = Utils.createSection(toolkit, form.getBody(), "Schedule");
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		section.setClient(client);

		jobName = createField(toolkit, client, "Job name:");
		cronExpression = createField(toolkit, client, "Cron expression:");
		purgeSize = createField(toolkit, client, "Purge size:");
		purgeUnit = createField(toolkit, client, "Purge unit:");
		toolkit.paintBordersFor(client);

		if (!isNew) {
			loadPurge();
		}
		// Registered after loading, so that only the user's changes make the editor dirty.
		ModifyListener modifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setDirty(true);
			}
		};
		jobName.addModifyListener(modifyListener);
		cronExpression.addModifyListener(modifyListener);
		purgeSize.addModifyListener(modifyListener);
		purgeUnit.addModifyListener(modifyListener);
	}

	private static Text createField(FormToolkit toolkit, Composite parent, String label) {
		toolkit.createLabel(parent, label);
		Text text = toolkit.createText(parent, "");
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * Reads the purge as the Purge page does: by group on runtimes of 17.1.16 or later ("Purge",
	 * then "Cron Expression"), by trigger name alone on older ones.
	 */
	private void loadPurge() {
		try {
			EngineRegistry registry = EngineRegistry.getDefault();
			String host = purgeInput.getHost();
			int port = purgeInput.getPort();
			Map<String, Object> purge;
			if (registry.isRuntimes17_1_16(host, port)) {
				purge = registry.getTriggerDetails(host, port, purgeInput.getUser(), purgeInput.getPassword(),
						purgeInput.getId(), GROUP);
				if (purge == null) {
					purge = registry.getTriggerDetails(host, port, purgeInput.getUser(), purgeInput.getPassword(),
							purgeInput.getId(), CRON_GROUP);
					group = purge != null ? CRON_GROUP : GROUP;
				}
			} else {
				purge = registry.getEngine(host, port, purgeInput.getUser(), purgeInput.getPassword())
						.getTriggerDetail(purgeInput.getId());
			}
			if (purge != null) {
				jobName.setText(valueOf(purge.get("jobName")));
				cronExpression.setText(valueOf(purge.get("cronExpression")));
				purgeSize.setText(valueOf(purge.get("purgeSize")));
				purgeUnit.setText(valueOf(purge.get("purgeUnit")));
			}
		} catch (Exception e) {
			logger.warn("unexpected", e);
		}
	}

	private static String valueOf(Object value) {
		return value != null ? value.toString() : "";
	}

	private void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * A purge that the runtime refuses, such as one with a wrong cron expression, is reported and
	 * the editor stays dirty.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		Map<String, Object> purge = new HashMap<>();
		purge.put("jobName", jobName.getText());
		purge.put("cronExpression", cronExpression.getText());
		purge.put("purgeSize", purgeSize.getText());
		purge.put("purgeUnit", purgeUnit.getText());
		try {
			EngineRegistry.getDefault().scheduleJobTrigger(purgeInput.getHost(), purgeInput.getPort(),
					purgeInput.getUser(), purgeInput.getPassword(), purgeInput.getId(), group, purge, isNew);
			isNew = false;
			setDirty(false);
		} catch (Exception e) {
			monitor.setCanceled(true);
			MessageDialog.openError(getSite().getShell(), "Purge not saved", e.getMessage());
		}
	}

	/**
	 * Save As is disabled: a purge is saved to its runtime only.
	 */
	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
