/*
 * Builds a form page for checking, from the runtime, whether a host answers a ping and whether a
 * path exists. Each check has a Test button whose listener builds a question map keyed by the
 * function name, holding a map of parameters. It sends the map to an engine that getEngine looks
 * up from the host, port, user and password captured from the editor input. It then reads a
 * Boolean answer under the same function name and reports it in a message box.
 */
package com.zenriza.ui.runtime.editor.page;

import com.zenriza.engine.core.common.FunctionType;
import com.zenriza.engine.common.IEngineServerAPIV1_2;
import com.zenriza.engine.core.common.ParameterType;
import com.zenriza.engine.log.engine.EngineRegistry;
import com.zenriza.ui.common.editor.input.RuntimeEditorInput;
import com.zenriza.ui.tools.activity.ActivityManager;
import com.torrimex.app.authorization.Action;
import com.torrimex.app.authorization.AuthManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class TestEditorPage extends FormPage {

	private ScrolledForm form;
	private FormToolkit toolkit;
	private String host;					
	private int port;					
	private String user;					
	private String password;				

	public TestEditorPage(FormEditor editor) {
		// A random UUID gives each page instance a distinct id, and the title is left empty.
		super(editor, UUID.randomUUID().toString(), "");
		// With any other input type the four connection fields keep their defaults, null and 0,
		// and getEngine passes those on.
		if (editor.getEditorInput() instanceof RuntimeEditorInput) {
			RuntimeEditorInput editorInput = (RuntimeEditorInput)editor.getEditorInput();
			host = editorInput.getHost();
			port = editorInput.getPort();
			user = editorInput.getUser();
			password = editorInput.getPassword();
		}
	}
	
	@Override
	public void createPartControl(Composite parent) {  
		super.createPartControl(parent);  
        
		// form and toolkit must be set before the helpers below run, since every helper reads
		// these fields rather than taking them as parameters.
		form = getManagedForm().getForm();
		toolkit = getManagedForm().getToolkit();
		createHeaderSection();
		createBodySection(form.getBody());
	}
	
	private void createBodySection(Composite body) {
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		body.setLayoutData(gridData);
		// Two equal-width columns, so the Ping and Directory sections sit side by side, in the
		// order they are created.
		body.setLayout(new GridLayout(2, true));
		createPingComposite(body);
		createFolderTestComposite(body);
	}
	
	private void createHeaderSection() {
		toolkit.decorateFormHeading(form.getForm());
		form.setText("Test");	
	}
	
	private void createFolderTestComposite(Composite body) {			
		// Sections are parented to form.getBody(), which is the same composite createBodySection
		// receives, so the layout set there applies to them.
		Section folderSection = toolkit.createSection(form.getBody(), Section.TITLE_BAR);
		folderSection.setText("Directory");
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		folderSection.setLayoutData(gridData);
		folderSection.setLayout(new GridLayout());
		final Composite dirTest = toolkit.createComposite(folderSection);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		GridLayout gl = new GridLayout(2, false); 
		dirTest.setLayoutData(gd);
		dirTest.setLayout(gl);
		folderSection.setClient(dirTest);
		/***********************************************************************
		 * DIRECTORY LINE
		 */
		Label dirLabel = new Label(dirTest, SWT.NONE);
		dirLabel.setText("Directory: ");
		final Text dir = toolkit.createText(dirTest, ""); //$NON-NLS-1$
		dir.setLayoutData(gd);
		// The Test button is created through ActivityManager, given whether the current user is
		// authorized for RUNTIME_FOLDER_TEST.
		Button test = ActivityManager.createButton(toolkit, dirTest, SWT.NONE, "Test",
				AuthManager.isAuthorized(Action.RUNTIME_FOLDER_TEST));
		test.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The question takes the shape {doesDirectoryExist: {path: <text>}}, using enum
				// names as keys on both levels.
				Map<String, String> mapParam = new HashMap<String, String>();
				mapParam.put(ParameterType.path.name(), dir.getText());
				Map<String, Object> mapQuestion = new HashMap<String, Object>();
				mapQuestion.put(FunctionType.doesDirectoryExist.name(), mapParam);
				try {
					Map<String, Object> mapAnswer = getEngine().get(mapQuestion);
					// The answer is looked up under the same function name used in the question,
					// then unboxed by the if below.
					Boolean answer = (Boolean)mapAnswer.get(FunctionType.doesDirectoryExist.name());
					if (answer) {
						MessageBox mb = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_INFORMATION);
	        			mb.setText("Succes");
	        			mb.setMessage("The directory or file exists");
	        			mb.open();	
					}
					else {
						MessageBox mb = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_ERROR);
	        			mb.setText("Error");
	        			mb.setMessage("Directory or file doesn't exist");
	        			mb.open();	
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});		
	}
	
	/**
	 * Looks up the engine for the connection captured in the constructor, on each button press.
	 */
	private IEngineServerAPIV1_2 getEngine() {		
		try {
			return EngineRegistry.getDefault().getEngine(host, port, user, password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On a lookup failure this returns null, and the get call in the listeners then throws
		// into their catch blocks.
		return null;
	}
	
	private void createPingComposite(Composite body) {			
		Section pingSection = toolkit.createSection(form.getBody(), Section.TITLE_BAR);
		pingSection.setText("Ping");
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		pingSection.setLayoutData(gridData);
		pingSection.setLayout(new GridLayout());
		final Composite pingComp = toolkit.createComposite(pingSection);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		GridLayout gl = new GridLayout(2, false); 
		pingComp.setLayoutData(gd);
		pingComp.setLayout(gl);
		pingSection.setClient(pingComp);
		/***********************************************************************
		 * HOST LINE
		 */
		Label hostLabel = new Label(pingComp, SWT.NONE);
		hostLabel.setText("Host: ");
		// These locals shadow the host and port fields: the ping target is whatever the user
		// types, while the engine connection still uses the fields.
		final Text host = toolkit.createText(pingComp, ""); //$NON-NLS-1$
		host.setLayoutData(gd);
		/***********************************************************************
		 * PORT LINE
		 */
		Label portLabel = new Label(pingComp, SWT.NONE);
		portLabel.setText("Port: ");
		final Text port = toolkit.createText(pingComp, ""); //$NON-NLS-1$
		port.setLayoutData(gd);
		Button test = ActivityManager.createButton(toolkit, pingComp, SWT.NONE, "Test",
				AuthManager.isAuthorized(Action.RUNTIME_SERVER_TEST));
		test.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					Map<String, String> mapParam = new HashMap<String, String>();
					mapParam.put(ParameterType.ip.name(), host.getText());
					// The port goes to the engine as raw text, with no parsing or range check on
					// this side.
					mapParam.put(ParameterType.port.name(), port.getText());
					Map<String, Object> mapQuestion = new HashMap<String, Object>();
					mapQuestion.put(FunctionType.ping.name(), mapParam);
					Map<String, Object> mapAnswer = getEngine().get(mapQuestion);
					// A false answer gives the unreachable dialog; an exception gives the same
					// dialog from the catch block.
					Boolean answer = (Boolean)mapAnswer.get(FunctionType.ping.name());
					if (answer) {
						MessageBox mb = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_INFORMATION);
	        			mb.setText("Succes");
	        			mb.setMessage("The host is reachable");
	        			mb.open();	
					}
					else {
						MessageBox mb = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_ERROR);
	        			mb.setText("Error");
	        			mb.setMessage("The host is unreachable");
	        			mb.open();	
					}
				} catch (Exception e1) {
					MessageBox mb = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_ERROR);
        			mb.setText("Error");
        			mb.setMessage("The host is unreachable");
        			mb.open();	
				}
			}
		});		
	}
}
