/*
 * A multi-page form editor for one runtime, whose tabs depend on the current user's
 * authorizations. On init it registers a resource listener with the shared listener manager, and
 * on dispose it removes it. While registered, the listener closes this editor when the resource
 * whose id matches the input's runtime id is removed. Saving does nothing, and save-as is refused.
 */
package com.zenriza.ui.runtime.editor;

import com.zenriza.ui.common.editor.input.RuntimeEditorInput;
import com.zenriza.ui.common.resource.IResource;
import com.zenriza.ui.common.resource.IResourceChanged;
import com.zenriza.ui.common.resource.IResourceListener;
import com.zenriza.ui.runtime.editor.page.CommandPage;
import com.zenriza.ui.runtime.editor.page.MonitoringEditorPage;
import com.zenriza.ui.runtime.editor.page.PurgePage;
import com.zenriza.ui.runtime.editor.page.VirtualMachineEditorPage;
import com.torrimex.app.authorization.Action;
import com.torrimex.app.authorization.AuthManager;
import com.torrimex.ui.resource.ResourcePluginTorrimex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

public class RuntimeEditor extends FormEditor {

    /**
     * The logger.
     */
    private final transient Logger logger = LogManager.getLogger(getClass());

    @Override
    public void init(IEditorSite site, final IEditorInput input) throws PartInitException {
        // The superclass call stores the site and input first, because the listener reads both
        // when it fires.
        super.init(site, input);
        ResourcePluginTorrimex.getDefault().getResourceListenerManager().addResourceListener(resourceListener);

    }

    @Override
    public void dispose() {
        super.dispose();
        // Unregistering stops the manager from notifying an editor that has already been disposed.
        ResourcePluginTorrimex.getDefault().getResourceListenerManager().removeResourceListener(resourceListener);

    }

    /**
     * Left empty because createPages is overridden below and adds the pages itself.
     */
    @Override
    protected void addPages() {
    }

    /**
     * Create pages if the user is authorized
     * - FormPage MonitoringEditorPage.
     * - FormPage VirtualMachineEditorPage.
     * - FormPage PurgePage.
     * - FormPage CommandPage.
     */
    @Override
    protected void createPages() {
        try {
            // If the input is not a RuntimeEditorInput, this stays null and every page is built
            // with a null input.
            RuntimeEditorInput editorInput = null;
            if (getEditorInput() instanceof RuntimeEditorInput) {
                setPartName(getEditorInput().getName());
                editorInput = (RuntimeEditorInput) getEditorInput();
            }

            // Each addPage returns the new page's position, so the title always goes to the page
            // just added. For example, without monitoring rights the Virtual Machine page gets
            // index 0.
            int index = 0;
            // Holding either right is enough for the Monitoring tab.
            if (AuthManager.isAuthorized(Action.RUNTIME_SESSION_THREAD_ACCESS)
                    || AuthManager.isAuthorized(Action.RUNTIME_HOST_ACCESS)) {
                // Create a page for the monitoring
                final MonitoringEditorPage monitoringEditorPage = new MonitoringEditorPage(this, editorInput);
                index = addPage(monitoringEditorPage);
                setPageText(index, "Monitoring");
            }

            // Create the VM page
            final VirtualMachineEditorPage virtualMachineEditorPage = new VirtualMachineEditorPage(this, editorInput);
            // The Virtual Machine page is added for every user, without an authorization check.
            index = addPage(virtualMachineEditorPage);
            setPageText(index, "Virtual Machine");

            if (AuthManager.isAuthorized(Action.RUNTIME_PURGE_SCHEDULE_ACCESS)) {
                // Create the purge page
                final PurgePage purgePage = new PurgePage(this, editorInput);
                index = addPage(purgePage);
                setPageText(index, "Purge");
            }

            if (AuthManager.isAuthorized(Action.RUNTIME_COMMAND_EXECUTE)) {
                // Create the command page
                final CommandPage consolePage = new CommandPage(this, editorInput);
                index = addPage(consolePage);
                setPageText(index, "Command");
            }

        } catch (PartInitException e) {
            // If any addPage throws, the later pages are skipped and the editor keeps only the
            // pages added so far.
            logger.warn("unexpected", e);
        }
    }

    @Override
    public void doSave(IProgressMonitor monitor) {

    }

    @Override
    public void doSaveAs() {

    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * This resource listener closes the editor when the resource of its runtime is removed.
     */
    IResourceListener resourceListener = new IResourceListener() {
        @Override
        public void resourceRemoved(IResource resource) {
            // The instanceof test on the parameter fails only for null, so it works as a null
            // check.
            if (resource instanceof IResource && getEditorInput() instanceof RuntimeEditorInput) {
                String runtimeId = ((RuntimeEditorInput) getEditorInput()).getRuntimeId();
                if (runtimeId.equals(resource.getResourceId())) {
                    // syncExec runs the close on the display's UI thread and blocks the notifying
                    // thread until the close is done.
                    getSite().getShell().getDisplay().syncExec(new Runnable() {

                        @Override
                        public void run() {
                            // Passing false closes the editor without asking to save.
                            getSite().getPage().closeEditor(RuntimeEditor.this, false);

                        }
                    });

                }
            }
        }

        // Only removal matters here; change, add and move events are ignored.
        @Override
        public void resourceChanged(IResourceChanged resourceChanged) {
            // Nothing to do
        }

        @Override
        public void resourceAdded(IResource resource) {
            // nothing to do

        }

        @Override
        public void resourceMoved(IResource resource) {
            // nothing to do
        }
    };
}
