/*
 * Builds a form-editor page that shows a monitoring summary of a virtual machine as label/value
 * rows and hyperlinks. When the page is created, and each time the Refresh toolbar action runs,
 * createBodySection asks the input's engine for a getMonitoringSummary map and stores it in
 * mapParams. It then rebuilds the sections from that map. Rows appear only for keys present in the
 * map. The four links at the bottom read mapParams when clicked and open a resizable read-only
 * dialog with the matching value.
 */
package com.zenriza.ui.runtime.editor.page;

import com.zenriza.engine.core.common.FunctionType;
import com.zenriza.engine.log.engine.AnalyticsEngineWrapper;
import com.zenriza.ui.common.editor.input.RuntimeEditorInput;
import com.zenriza.ui.runtime.editor.RuntimeEditorBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class VirtualMachineEditorPage extends FormPage {

	private FormToolkit toolkit;
	private ScrolledForm form;
	/**
	 * Starts as an empty map, so when no engine is available every containsKey check in
	 * addLabelAndValue fails and the sections stay empty.
	 */
	private Map<String, String> mapParams;
	private RuntimeEditorInput editorInput;

	public VirtualMachineEditorPage(FormEditor editor,
			RuntimeEditorInput editorInput) {
		// A random UUID gives each page instance a distinct id; the page title is empty.
		super(editor, UUID.randomUUID().toString(), "");
		this.editorInput = editorInput;
		mapParams = new HashMap<String, String>();
	}

	private void createHeaderSection() {
		toolkit.decorateFormHeading(form.getForm());
		form.setText("Virtual Machine");
		Action refresh = new Action(
				"Refresh",
				ExtendedImageRegistry.INSTANCE.getImageDescriptor(RuntimeEditorBundle
						.getDefault().getImage("refresh16x16.gif"))) {
			public void run() {
				// Dispose previous content.
				for (Control ctrl : form.getBody().getChildren()) {
					ctrl.dispose();
				}
				createBodySection();
				// Layout must be redone so the newly created controls get sizes and positions.
				form.getBody().layout();
			}
		};
		form.getToolBarManager().add(refresh);
		form.getToolBarManager().update(true);
		form.getForm().getHead().setBackground(null);

	}

	@Override
	public void createPartControl(Composite parent) {
		// Create a main form
		super.createPartControl(parent);
		// form and toolkit must be assigned before createHeaderSection and createBodySection run,
		// because both dereference them.
		form = getManagedForm().getForm();
		toolkit = getManagedForm().getToolkit();
		Composite body = form.getBody();
		TableWrapLayout layout = new TableWrapLayout();

		// Two columns place the four titled sections two per row; the final link section spans
		// both columns.
		layout.numColumns = 2;
		body.setLayout(layout);
		createHeaderSection();

		createBodySection();
	}

	private void createBodySection() {

		// Any exception from the engine call or the answer lookup is swallowed, so mapParams keeps
		// its previous contents and the sections are still built from it.
		try {
			AnalyticsEngineWrapper engine = editorInput.getEngine();
			if (engine != null) {
				Map<String,Object> mapQuestion = new HashMap<String,Object>();
				// The question map is keyed by the function's name with a null argument, and the
				// answer is read back under the same name.
				mapQuestion.put(FunctionType.getMonitoringSummary.name(), null);
				Map<String,Object> mapAnswer = engine.get(mapQuestion);
				mapParams = (Map<String,String>)mapAnswer.get(FunctionType.getMonitoringSummary.name()); 
			}
		} catch (Exception e) {
			// Nothing to do
		}
		createVirtualMachineParametersComposite(form.getBody());

	}

	/**
	 * Each call appends a new titled section to the body, where it takes the next cell of the
	 * two-column layout. The inner composite it returns also has two columns, so each
	 * addLabelAndValue call fills one row: the label cell, then the value cell.
	 */
	private Composite createSectionClient() {
		Section section = toolkit.createSection(form.getBody(),
				Section.TITLE_BAR);
		TableWrapData wd = new TableWrapData(TableWrapData.FILL_GRAB);
		section.setLayoutData(wd);
		Composite sectionClient = toolkit.createComposite(section);
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 2;
		sectionClient.setLayout(layout);
		section.setClient(sectionClient);

		return sectionClient;
	}

	private void createVirtualMachineParametersComposite(Composite parent) {

		Composite client = createSectionClient();
		addLabelAndValue(client, "Virtual Machine");
		addLabelAndValue(client, "Uptime");
		addLabelAndValue(client, "Vendor");
		addLabelAndValue(client, "Process CPU Time");
		addLabelAndValue(client, "Name");
		addLabelAndValue(client, "JIT Compiler");
		addLabelAndValue(client, "Total compile time");

		Composite client2 = createSectionClient();
		addLabelAndValue(client2, "Live threads");
		addLabelAndValue(client2, "Total threads started");
		addLabelAndValue(client2, "Peak");
		addLabelAndValue(client2, "Total compile time");
		addLabelAndValue(client2, "Daemon threads");
		addLabelAndValue(client2, "Total classes loaded");
		addLabelAndValue(client2, "Current classes loaded");
		
		Composite client3 = createSectionClient();
		addLabelAndValue(client3, "Current heap size");
		addLabelAndValue(client3, "Committed memory");	
		addLabelAndValue(client3, "Maximum heap size");
		addLabelAndValue(client3, "Pending finalization");
		addLabelAndValue(client3, "Garbage collector 1");
		addLabelAndValue(client3, "Garbage collector 2");

		Composite client4 = createSectionClient();
		addLabelAndValue(client4, "Operating system");
		addLabelAndValue(client4, "Committed virtual memory");
		addLabelAndValue(client4, "Architecture");
		addLabelAndValue(client4, "Total physical memory");
		addLabelAndValue(client4, "Number of processors");
		addLabelAndValue(client4, "Free physical memory");
		addLabelAndValue(client4, "Free swap space");
		addLabelAndValue(client4, "Total swap space");

		// This fifth section sets colspan to 2 so it spans the full width, and uses four columns
		// so the four hyperlinks sit on one row.
		Section section = toolkit.createSection(form.getBody(),
				Section.TITLE_BAR);
		TableWrapData wd = new TableWrapData(TableWrapData.FILL_GRAB);
		wd.colspan = 2;
		section.setLayoutData(wd);
		Composite sectionClient = toolkit.createComposite(section);
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 4;
		sectionClient.setLayout(layout);
		section.setClient(sectionClient);

		Hyperlink vmArgs = toolkit.createHyperlink(sectionClient,
				"VM arguments", SWT.WRAP);
		vmArgs.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// The value is fetched at click time, so after a Refresh the dialog shows the
				// reloaded map. A missing key yields null, which the dialog shows as empty text.
				ArgsTrayDialog dialog = new ArgsTrayDialog(Display
						.getCurrent().getActiveShell(), mapParams.get("VM arguments"));
				dialog.open();
			}
		});

		Hyperlink classPath = toolkit.createHyperlink(sectionClient,
				"Class path", SWT.WRAP);
		classPath.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				ArgsTrayDialog dialog = new ArgsTrayDialog(
						Display.getCurrent().getActiveShell(), mapParams.get("Class path"));
				dialog.open();
			}
		});

		Hyperlink libPath = toolkit.createHyperlink(sectionClient,
				"Library path", SWT.WRAP);
		libPath.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				ArgsTrayDialog dialog = new ArgsTrayDialog(
						Display.getCurrent().getActiveShell(), mapParams.get("Library path"));
				dialog.open();
			}
		});

		Hyperlink bootClassPath = toolkit.createHyperlink(sectionClient,
				"Boot class path", SWT.WRAP);
		bootClassPath.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				ArgsTrayDialog dialog = new ArgsTrayDialog(
						Display.getCurrent().getActiveShell(), mapParams.get("Boot class path"));
				dialog.open();
			}
		});
	}

	/**
	 * Dialog that shows one long string in a wrapping, vertically scrolling, read-only text area;
	 * isResizable returning true lets the user enlarge it.
	 */
	public class ArgsTrayDialog extends TrayDialog {

		String args;

		protected boolean isResizable() {
			return true;
		}

		public ArgsTrayDialog(Shell parentShell, String args) {
			super(parentShell);
			this.args = args;
		}

		@Override
		public void create() {
			super.create();
		}

		@Override
		protected Control createDialogArea(Composite parent) {

			Text labelText = new Text(parent, SWT.WRAP | SWT.READ_ONLY
					| SWT.V_SCROLL);
			GridData gd = new GridData(GridData.FILL_BOTH);
			// The hints set the initial text area to 500 by 400 pixels, and FILL_BOTH lets it grow
			// when the dialog is resized.
			gd.heightHint = 400;
			gd.widthHint = 500;
			labelText.setLayoutData(gd);
			// A null argument string is shown as empty text rather than passed to setText.
			labelText.setText(args != null ? args : "");
			return parent;
		}

	}

	/**
	 * Adds a label and value only when the key is present, so a field the engine did not report is
	 * left out entirely, not shown blank.
	 */
	private void addLabelAndValue(Composite parent, String key) {
		if (mapParams.containsKey(key)) {
			Text textLabel = new Text(parent, SWT.READ_ONLY);
			textLabel.setText(key);

			Text textValue = new Text(parent, SWT.WRAP | SWT.READ_ONLY);
			// WRAP lets long values such as times or memory figures wrap within the section width
			// instead of widening the column.
			textValue.setText(mapParams.get(key));
		}
	}
}
