package com.torrimex.ui.tools.pages;

import com.torrimex.ui.tools.Utils;

import java.util.UUID;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form page of a master table, with Add, Edit and Remove buttons beside it, and a details part
 * that shows the page registered for the class of the selected row. Rows show their toString().
 */
public abstract class TablePage extends FormPage {

	protected Button addBtn;
	protected Button editBtn;
	protected Button removeBtn;

	/**
	 * Null until createFormContent runs.
	 */
	private TableViewer viewer;

	public TablePage(FormEditor editor, String title) {
		super(editor, UUID.randomUUID().toString(), title);
	}

	/**
	 * Sets the content provider and the input, once the viewer exists.
	 */
	protected abstract void initTableViewer();

	/**
	 * Returns the item added, or null when none was added yet.
	 */
	protected abstract Object addItem();

	protected abstract void removeItem(Object item);

	protected abstract void editItem(Object selectedItem);

	protected abstract void onTableItemDoubleClick(Object selectedItem);

	protected abstract void registerPages(DetailsPart detailsPart);

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		managedForm.getForm().setText(getTitle());
		new MasterDetailsBlock() {

			@Override
			protected void createMasterPart(IManagedForm managedForm, Composite parent) {
				createTable(managedForm, parent);
			}

			@Override
			protected void registerPages(DetailsPart detailsPart) {
				TablePage.this.registerPages(detailsPart);
			}

			@Override
			protected void createToolBarActions(IManagedForm managedForm) {
				// The subclass adds its actions to the form's tool bar itself.
			}
		}.createContent(managedForm);
	}

	private void createTable(final IManagedForm managedForm, Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		Section section = Utils.createSection(toolkit, parent, getTitle());
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		section.setClient(client);
		final SectionPart sectionPart = new SectionPart(section);
		managedForm.addPart(sectionPart);

		Table table = toolkit.createTable(client, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer = new TableViewer(table);
		// The details part shows the page registered for the selected row.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				managedForm.fireSelectionChanged(sectionPart, event.getSelection());
			}
		});
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				onTableItemDoubleClick(getSelectedItem());
			}
		});

		Composite buttons = toolkit.createComposite(client);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		addBtn = createButton(toolkit, buttons, "Add");
		addBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (addItem() != null) {
					refresh();
				}
			}
		});
		editBtn = createButton(toolkit, buttons, "Edit");
		editBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editItem(getSelectedItem());
			}
		});
		removeBtn = createButton(toolkit, buttons, "Remove");
		removeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeItem(getSelectedItem());
			}
		});

		initTableViewer();
	}

	private static Button createButton(FormToolkit toolkit, Composite parent, String text) {
		Button button = toolkit.createButton(parent, text, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return button;
	}

	/**
	 * The selected row, or null when none is.
	 */
	private Object getSelectedItem() {
		return viewer.getStructuredSelection().getFirstElement();
	}

	protected void setContentProvider(IStructuredContentProvider contentProvider) {
		viewer.setContentProvider(contentProvider);
	}

	protected void setViewerInput(Object input) {
		viewer.setInput(input);
	}

	/**
	 * Shows the input's rows again; does nothing before the table exists or after it is disposed.
	 */
	public void refresh() {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}
}
