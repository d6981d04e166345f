/*
 * A form page that sends typed commands to a runtime's engine and shows the text that comes back.
 * The constructor runs the engine's help command to build a static list of completion proposals,
 * which createPartControl later gives to a proposal adapter on the input field. Pressing Enter or
 * the Run button passes the input through one shared command map under "singleCommand" and reads
 * "singleResult" back. Only commands that return without an exception join a history, which the up
 * and down arrows walk through using an index that other keys reset to -1.
 */
package com.zenriza.ui.runtime.editor.page;

import com.zenriza.engine.log.engine.AnalyticsEngineWrapper;
import com.zenriza.ui.common.editor.input.RuntimeEditorInput;
import com.torrimex.ui.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class CommandPage extends FormPage {

	private FormToolkit toolkit;
	private ScrolledForm form;
	private Text resultText;
	private Text text;
	private static String KEY_PRESS = "Ctrl+Space";
	/**
	 * Static, so every page shares it and the latest successful help parse replaces it; it stays
	 * null until one succeeds.
	 */
	private static String[] defaultProposals;
	/**
	 * This page's completion: the history keys leave the arrows to its popup while it is open.
	 */
	private ContentProposalAdapter adapter;
	private LinkedList<String> executedCommands;
	/**
	 * -1 means no entry is chosen, 0 to size-1 point at a history entry, and size stands for the
	 * blank line after the newest entry.
	 */
	private int selectedCommandIndex = -1;
	/**
	 * The same map goes with every engine call; "singleCommand" is overwritten each time, while
	 * "disableCommands" always rides along.
	 */
	private HashMap<String, Object> commandMap;
	private RuntimeEditorInput editorInput;
	private Font font;
	
	private static final Logger logger = LogManager.getLogger(CommandPage.class);
	
	public CommandPage(FormEditor editor, RuntimeEditorInput editorInput) {
		super(editor, UUID.randomUUID().toString(), "Commands");
		executedCommands = new LinkedList<>();
		commandMap = new HashMap<>(); 
		commandMap.put("singleCommand", "");
		List<String> disabledCommands = new ArrayList<>(); // these commands are not allowed for runtimes
		disabledCommands.add("exit");
		disabledCommands.add("connect");
		disabledCommands.add("put");
		commandMap.put("disableCommands", disabledCommands);
		this.editorInput = editorInput;
		// Must run after editorInput is set and before createPartControl, because
		// setAutoCompletion reads defaultProposals when the controls are built.
		initDefaultProposals();
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		form = getManagedForm().getForm();
		toolkit = getManagedForm().getToolkit();

		Composite body = form.getBody();

		GridLayout layout = new GridLayout();
		body.setLayout(layout);

		this.createHeaderSection();
		this.createBodySection();
	}

	private void createHeaderSection() {
		toolkit.decorateFormHeading(form.getForm());

	    // Creating the editor header
		form.setText("Runtime Command");
	}

	private void createBodySection() {
		GridData gd = new GridData(GridData.FILL_BOTH);
		Section section = Utils.createSection(toolkit, form.getBody(), editorInput.getHost() + ":" + editorInput.getPort());
		section.setLayoutData(gd);
		Composite sectionClient = toolkit.createComposite(section, SWT.NONE);
		sectionClient.setLayout(new GridLayout());
		section.setClient(sectionClient);

		Composite commandComp = toolkit.createComposite(sectionClient);
		commandComp.setLayout( new  GridLayout(2, false));
		commandComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));

		text = toolkit.createText(commandComp, "");
		setAutoCompletion(text);
		text.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, false));
		// Keys other than Enter and the arrows reset the history index, so typing ends browsing
		// and the next Up starts again from the newest command.
		text.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				if(e.keyCode == SWT.CR){
					executeCommand();
					selectedCommandIndex = -1;
				}
				else if(e.keyCode == SWT.ARROW_DOWN){
					showExecutedCommand(SWT.ARROW_DOWN);
				}
				else if(e.keyCode == SWT.ARROW_UP){
					showExecutedCommand(SWT.ARROW_UP);
				}
				else{
					selectedCommandIndex = -1;
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		Button button = toolkit.createButton(commandComp, "Run", SWT.NONE);
		button.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				executeCommand();
				selectedCommandIndex = -1;
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		resultText = toolkit.createText(commandComp, "", SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		// The page creates this font and so owns it; dispose releases it. Its height is copied
		// from the first FontData of the system font.
		font = new Font(Display.getCurrent(), new FontData("Courier", Display.getCurrent().getSystemFont().getFontData()[0].getHeight(), SWT.NORMAL));
		resultText.setFont(font);
		GridData resultTextGd = new GridData(SWT.FILL,SWT.FILL, true, true); 
		resultTextGd.horizontalSpan = 2;
		resultText.setLayoutData(resultTextGd);
	}
	
	@Override
	public void dispose() {
		if (font != null) {
			font.dispose();
		}
		super.dispose();
	}
	
	private void showExecutedCommand(int direction){
		if(!adapter.isProposalPopupOpen()){
			int nbCommands = executedCommands.size();
			// Example with three stored commands: the index starts at 3, Up makes it 2 and shows
			// the third command, while Down at 3 stays at 3 and clears the field.
			if(selectedCommandIndex == -1){
				selectedCommandIndex = nbCommands;
			}
			switch(direction){
			case SWT.ARROW_UP :
				if(selectedCommandIndex > 0 ){
					selectedCommandIndex--;
				}
				break;
			case SWT.ARROW_DOWN :
				if(selectedCommandIndex < nbCommands ){
					selectedCommandIndex++;
				}
				break;
			}
			// With an empty history the field is left as it is.
			if(nbCommands > 0){
				if(nbCommands > selectedCommandIndex){
					text.setText(executedCommands.get(selectedCommandIndex));
				}
				else if(nbCommands == selectedCommandIndex){
					text.setText("");
				}
			}

		}
	}
	
	private void executeCommand(){
		try {
			resultText.setText("");
			String command = text.getText();
			commandMap.put("singleCommand", command);
			// If the call throws, the command is neither added to the history nor cleared from the
			// field, so the user can edit it and try again.
			resultText.setText((String) editorInput.getEngine().invokeCommand(commandMap).get("singleResult"));
			executedCommands.add(command);
			text.setText("");
		} 
		catch (Exception e) {
			// Every failure gets a dialog, with its cause's message where there is one, and is
			// logged.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			// String.valueOf turns a null message into the text "null" instead of failing.
			IStatus status = new Status(IStatus.ERROR,"com.zenriza.runtime.editor",String.valueOf(cause.getMessage()),e);
			ErrorDialog.openError(Display.getDefault().getActiveShell(), "Error", "An error has occurred during the command execution", status);
			logger.warn("unexpected", e);
		} 
	}
	
	private void initDefaultProposals(){
		AnalyticsEngineWrapper engine = editorInput.getEngine();
		if (engine != null) {
			try {
				commandMap.put("singleCommand", "help");
				String helpCmdResult = (String) engine.invokeCommand(commandMap).get("singleResult");
				Scanner scanner = new Scanner(helpCmdResult);
				List<String> proposals = new ArrayList<>();
				while(scanner.hasNext()){
					String line = scanner.nextLine();
					if(!line.startsWith("\t")){
						int endAt = 0;
						if(line.contains("<") || line.contains("[")){
							for(int i = 0 ; i < line.length() ; i++ ){
								if(line.charAt(i) == '<' || line.charAt(i) == '['){
									endAt = i;
									break;
								}
							}
							proposals.add(line.substring(0, endAt));
						}
						else{
							proposals.add(line);
						}
					}
				}
				// The array is replaced only after the whole help text has been parsed, so a
				// failure part way through leaves the earlier proposals in place.
				defaultProposals = new String[proposals.size()];
				for(int i = 0; i < defaultProposals.length ; i++){
					defaultProposals[i] = proposals.get(i).trim();
				}
			} 
			catch (Exception e) {
				logger.warn("unexpected", e);
			} 
		}

	}

	private void setAutoCompletion(Text text) {
		try {
			// With filtering on, the popup lists only the proposals that begin with the text
			// already typed in the field.
			SimpleContentProposalProvider scp = new SimpleContentProposalProvider(defaultProposals);
			scp.setFiltering(true);
			KeyStroke ks = KeyStroke.getInstance(KEY_PRESS);
			adapter = new ContentProposalAdapter(text, new TextContentAdapter(), scp, ks, null);
			// Accepting a proposal replaces the field's whole content rather than inserting at the
			// cursor.
			adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		}
		catch (Exception e) {
			logger.warn("unexpected", e);
		}
	}


}
