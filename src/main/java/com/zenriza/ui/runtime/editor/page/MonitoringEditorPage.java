/*
 * A form page in a runtime editor that shows two views built from engine queries: a table of
 * clients seen during the last hour and a tree of running threads grouped by session. Each query
 * sends the engine a map keyed by a FunctionType name and casts the value stored under that same
 * key in the answer. Each section is built only if the user holds the matching authorization. Both
 * views are filled once the body is built and again from the toolbar Refresh action. The thread
 * strings become SessionThreadsData objects, and the tree's content provider indexes them in a
 * SessionThreadList that links each "sessionId/path" to its parent Level nodes.
 */
package com.zenriza.ui.runtime.editor.page;

import com.zenriza.engine.core.common.FunctionType;
import com.zenriza.engine.core.common.ParameterType;
import com.zenriza.engine.log.engine.AnalyticsEngineWrapper;
import com.zenriza.ui.common.editor.input.RuntimeEditorInput;
import com.zenriza.ui.runtime.editor.RuntimeEditorBundle;
import com.torrimex.app.authorization.AuthManager;
import com.torrimex.ui.tools.Utils;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class MonitoringEditorPage extends FormPage {
	private FormToolkit toolkit;
	private ScrolledForm form;

	/**
	 * These viewers and widgets stay null when the user lacks the matching authorization;
	 * createBodySection checks threadTree for null before adding listeners.
	 */
	private TableViewer hostTableViewer;
	private TreeViewer threadTreeViewer;
	private Table hostTable;
	private Tree threadTree;

	private RuntimeEditorInput editorInput;

	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Constructor
	 * 
	 * @param editor
	 *            the parent editor
	 * @param editorInput
	 *            the runtime editor input
	 */
	public MonitoringEditorPage(FormEditor editor, RuntimeEditorInput editorInput) {
		// A random UUID gives each page instance its own page id; the title is left empty because
		// the heading text is set on the form later.
		super(editor, UUID.randomUUID().toString(), ""); //$NON-NLS-1$
		this.editorInput = editorInput;
	}

	/**
	 * Initialize the UI components
	 */
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// getManagedForm is only usable after super.createPartControl has built the managed form,
		// so this call must come after it.
		this.form = getManagedForm().getForm();
		toolkit = getManagedForm().getToolkit();

		// Create the global layout to this page
		GridLayout layout = new GridLayout();
		form.getBody().setLayout(layout);

		// first section"Header"
		createHeaderSection();

		// Body section
		createBodySection(form.getBody());
	}

	/**
	 * Create the header section of the editor.
	 */
	private void createHeaderSection() {

		form.setText("Monitoring"); //$NON-NLS-1$
		toolkit.decorateFormHeading(form.getForm());

		Action refresh = new Action("Refresh", ExtendedImageRegistry.INSTANCE.getImageDescriptor(RuntimeEditorBundle.getDefault().getImage("refresh16x16.gif"))) {
			@Override
			public void run() {
				refreshViewerInput();
			}
		};
		form.getToolBarManager().add(refresh);
		form.getToolBarManager().update(true);
		// Passing null resets the heading background to the default after decorateFormHeading has
		// styled it.
		form.getForm().getHead().setBackground(null);
	}

	/**
	 * Reload the host table and the thread tree.
	 */
	private void refreshViewerInput() {
		// Each refresh method has its own try block, so a failure while loading hosts does not
		// stop the threads from loading.
		refreshHostTableInput();
		refreshThreadTreeInput();
	}

	/**
	 * Create the body section of the editor.
	 */
	private void createBodySection(Composite parent) {
		Composite comp = toolkit.createComposite(parent);
		comp.setLayout(new GridLayout());
		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		comp.setLayoutData(gridData);

		// Create SashForm
		SashForm sash = new SashForm(comp, SWT.VERTICAL | SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		sash.setLayoutData(gd);

		if (AuthManager.isAuthorized(com.torrimex.app.authorization.Action.RUNTIME_HOST_ACCESS)) {
			// Connexion section
			Section connectionSection = Utils.createSection(toolkit, sash, "Connection"); //$NON-NLS-1$
			Composite hostTableComp = toolkit.createComposite(connectionSection);
			GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, true, false);
			hostTableComp.setLayout(new GridLayout());
			hostTableComp.setLayoutData(gridData2);

			hostTableViewer = new TableViewer(hostTableComp, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
			// Column creation attaches to the hostTableViewer field, so that field must be
			// assigned before this call; the sash argument is not read.
			createHostTableColumns(sash, hostTableViewer);
			hostTable = hostTableViewer.getTable();
			hostTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			hostTable.setHeaderVisible(true);
			hostTable.setLinesVisible(true);
			// ArrayContentProvider makes each HostData in the List passed to setInput one table
			// row.
			hostTableViewer.setContentProvider(new ArrayContentProvider());
			connectionSection.setClient(hostTableComp);
		}

		if (AuthManager.isAuthorized(com.torrimex.app.authorization.Action.RUNTIME_SESSION_THREAD_ACCESS)) {
			// Threads section
			Section threadSection = Utils.createSection(toolkit, sash, "Threads");//$NON-NLS-1$
			Composite threadTableComp = toolkit.createComposite(threadSection);
			GridData gridData3 = new GridData(SWT.FILL, SWT.FILL, true, false);
			threadTableComp.setLayout(new GridLayout());
			threadTableComp.setLayoutData(gridData3);

			threadTreeViewer = new TreeViewer(threadTableComp, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
			createThreadTreeColumns(sash, threadTreeViewer);
			threadTree = threadTreeViewer.getTree();
			threadTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			threadTree.setHeaderVisible(true);
			threadTree.setLinesVisible(true);
			// The flat list given to setInput is turned into a session/path tree by this provider.
			threadTreeViewer.setContentProvider(new SessionThreadContentProvider());
			threadSection.setClient(threadTableComp);
		}

		// On expand or collapse, every column of the tree is packed to fit the rows that are now
		// visible; asyncExec defers the packing until the current event has been handled.
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				final TreeItem treeItem = (TreeItem) e.item;
				getSite().getShell().getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						for (TreeColumn tc : treeItem.getParent().getColumns()) {
							tc.pack();
						}
					}
				});
			}
		};

		// When tree is expanding/collapsing we change columns size to take in
		// account the new lines size and shrink/expand the columns size.
		if (threadTree != null) {
			threadTree.addListener(SWT.Collapse, listener);
		}
		if (threadTree != null) {
			threadTree.addListener(SWT.Expand, listener);
		}

		// The first fill happens here, once the viewers and their providers exist.
		refreshViewerInput();
	}

	/**
	 * Ask the engine for all running threads and fill the thread tree.
	 */
	private void refreshThreadTreeInput() {
		try {
			AnalyticsEngineWrapper engine = editorInput.getEngine();
			// With no engine nothing is queried and the viewer keeps its current input.
			if (engine != null) {
				Map<String, Object> mapQuestion = new HashMap<>();
				// The function name is the key and null is its argument; the answer map holds the
				// result under the same key.
				mapQuestion.put(FunctionType.getAllThreads.name(), null);
				Map<String, Object> mapAnswer = engine.get(mapQuestion);
				List<String> listThread = (List<String>) mapAnswer.get(FunctionType.getAllThreads.name());
				List<SessionThreadsData> sessThread = new ArrayList<>();
				for (String thread : listThread) {
					// The regex escapes "|" so it splits on the literal bar. Five fields give
					// sessionId=[1], iteration=[2], sessionName=[3], cpu=[4] with no path or
					// technology; seven fields add path=[4], technology=[5], cpu=[6]. Field 0 is
					// not read, and any other count drops the line. For example "x|S1|3|Main|120"
					// becomes a session row for S1 named Main, iteration 3, CPU 120.
					String[] tabInfo = thread.split("\\|");
					SessionThreadsData threadData = null;
					if (tabInfo.length == 5) {
						threadData = new SessionThreadsData(tabInfo[1], tabInfo[3], tabInfo[2], null, null, tabInfo[4]);
					}else if(tabInfo.length == 7) {
						threadData = new SessionThreadsData(tabInfo[1], tabInfo[3], tabInfo[2], tabInfo[4], tabInfo[5], tabInfo[6]);
					}
					if(threadData != null) {
						sessThread.add(threadData);
					}
				}
				threadTreeViewer.setInput(sessThread);
				threadTreeViewer.expandAll();
			}
		} catch (Exception e) {
			logger.warn("unexpected", e);
		}
	}

	/**
	 * Ask the engine for the clients connected during the last hour and fill
	 * the host table.
	 */
	private void refreshHostTableInput() {
		try {
			AnalyticsEngineWrapper engine = editorInput.getEngine();
			if (engine != null) {
				List<HostData> hosts = new ArrayList<>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(FunctionType.getConnectedClient.name(), null);
				// The answer maps each client IP to a map of its parameters.
				Map<String, Object> mapClient = engine.get(map);
				Map<String, Map<String, Object>> mapAPIReturn = (Map<String, Map<String, Object>>) mapClient.get(FunctionType.getConnectedClient.name());

				// A second query resolves every IP in one call: the argument map holds the IPs as
				// keys with null values, and the answer maps each IP to an InetAddress.
				Map<String, Object> mapIP = new HashMap<>();
				for (String ip : mapAPIReturn.keySet()) {
					mapIP.put(ip, null);
				}
				Map<String, Object> mapIPAsk = new HashMap<>();
				mapIPAsk.put(FunctionType.getInetAddress.name(), mapIP);
				Map<String, Object> mapIPAnswer = engine.get(mapIPAsk);

				Map<String, InetAddress> mapAddress = (Map<String, InetAddress>) mapIPAnswer.get(FunctionType.getInetAddress.name());
				for (Map.Entry<String, Map<String, Object>> entry : mapAPIReturn.entrySet()) {
					String ip = entry.getKey();
					InetAddress addr = mapAddress.get(ip);

					Map<String, Object> mapVal = entry.getValue();
					// The value is unboxed to a long and read as epoch milliseconds, as new
					// Date(long) expects.
					long lastAccess = (long) mapVal.get(ParameterType.lastAccessTime.name());
					// 60 * 60 * 1000 = 3,600,000 ms. With now at 10:30:00, a client last seen at
					// 09:45:12 is kept and shown as "09:45:12", while one seen at 09:29:59 is
					// skipped. The cutoff is recomputed for each entry.
					Date oneHourAgo = new Date(System.currentTimeMillis() - 60 * 60 * 1000);

					Date date = new Date(lastAccess);
					if (date.after(oneHourAgo)) {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
						String format = sdf.format(date);
						// getHostName on an InetAddress may perform a reverse name lookup.
						hosts.add(new HostData(ip, addr.getHostName(), format));
					}

				}
				// The whole input is replaced, so clients outside the one-hour window drop off on
				// each refresh.
				hostTableViewer.setInput(hosts);
			}
		} catch (Exception e) {
			logger.warn("unexpected", e);
		}
	}

	/**
	 * Titles and widths match by index. The comp and viewer parameters are not read, because the
	 * columns attach to the hostTableViewer field. The widths are fixed because these columns
	 * cannot be resized.
	 */
	private void createHostTableColumns(Composite comp, final TableViewer viewer) {
		String[] titles = { "Adresse IP", "Name", "Last access" };
		int[] bounds = { 150, 150, 85 };

		TableViewerColumn colIp = createTableViewerColumn(titles[0], bounds[0]);
		colIp.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// The cast holds because the table input only ever contains HostData rows.
				HostData elt = (HostData) element;
				return elt.getIp();
			}
		});

		TableViewerColumn colName = createTableViewerColumn(titles[1], bounds[1]);
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				HostData elt = (HostData) element;
				return elt.getName();
			}
		});

		TableViewerColumn colLastAccess = createTableViewerColumn(titles[2], bounds[2]);
		colLastAccess.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				HostData elt = (HostData) element;
				return elt.getLastAcces();
			}
		});

	}

	/**
	 * Titles and widths match by index. These columns can be resized, and they are also repacked
	 * on every expand or collapse.
	 */
	private void createThreadTreeColumns(Composite comp, final TreeViewer viewer) {
		String[] titles = { "Name", "Session Id", "Iteration", "Technology", "Consumed CPU Time" };
		int[] bounds = { 200, 260, 65, 200, 140 };

		TreeViewerColumn colName = createTreeViewerColumn(titles[0], bounds[0]);
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Every node, including intermediate Level nodes, has a name, so this cast applies
				// to all rows.
				Level elt = (Level) element;
				return elt.getName();
			}
			@Override
			public Image getImage(Object element) {
				return null;
			}
		});

		TreeViewerColumn colId = createTreeViewerColumn(titles[1], bounds[1]);
		colId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Only a session row, one whose relative path is null, shows the session id;
				// thread rows and intermediate nodes leave this cell blank.
				if (element instanceof SessionThreadsData) {
					Level elt = (Level) element;
					if (elt.isRoot()) {
						return elt.getSessionId();
					}
				}
				return null;
			}
		});

		TreeViewerColumn colIter = createTreeViewerColumn(titles[2], bounds[2]);
		colIter.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Plain Level nodes created for intermediate paths carry no iteration, technology
				// or CPU data, so they show blank cells here and in the next two columns.
				if (element instanceof SessionThreadsData) {
					SessionThreadsData elt = (SessionThreadsData) element;
					return elt.getIteration();
				}
				return null;
			}
		});

		TreeViewerColumn colTech = createTreeViewerColumn(titles[3], bounds[3]);
		colTech.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof SessionThreadsData) {
					SessionThreadsData elt = (SessionThreadsData) element;
					return elt.getShortTechnology();
				}
				return null;
			}
		});

		TreeViewerColumn colCpu = createTreeViewerColumn(titles[4], bounds[4]);
		colCpu.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof SessionThreadsData) {
					SessionThreadsData elt = (SessionThreadsData) element;
					return elt.getConsumedCpuTime();
				}
				return null;
			}
		});

	}

	/**
	 * This reads the threadTreeViewer field, so it only works after that viewer has been created.
	 */
	private TreeViewerColumn createTreeViewerColumn(String title, int bound) {
		final TreeViewerColumn viewerColumn = new TreeViewerColumn(threadTreeViewer, SWT.NONE);
		final TreeColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		column.setResizable(true);
		column.setMoveable(false);
		return viewerColumn;
	}

	/**
	 * This reads the hostTableViewer field, so it only works after that viewer has been created.
	 */
	private TableViewerColumn createTableViewerColumn(String title, int bound) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(hostTableViewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		column.setResizable(false);
		column.setMoveable(false);
		return viewerColumn;
	}

	/**
	 * One host table row: the client IP, its resolved host name and the last access time already
	 * formatted as HH:mm:ss.
	 */
	class HostData {

		private String ip;
		private String name;
		private String lastAcces;

		public HostData(String ip, String name, String lastAcces) {
			this.ip = ip;
			this.name = name;
			this.lastAcces = lastAcces;
		}

		public String getIp() {
			return ip;
		}

		public String getName() {
			return name;
		}

		public String getLastAcces() {
			return lastAcces;
		}

	}

	/**
	 * A thread line from the engine. With a null path it is a session root, and otherwise it is a
	 * node below its session.
	 */
	class SessionThreadsData extends Level {

		private String iteration;
		private String technologie;
		private String consumedCpuTime;

		public SessionThreadsData(String sessionId, String sessionName, String iteration, String path, String technologie, String consumedCpuTime) {
			super(sessionId, sessionName, path);
			this.iteration = iteration;
			this.technologie = technologie;
			this.consumedCpuTime = consumedCpuTime;
		}

		public String getIteration() {
			return iteration;
		}

		public String getTechnology() {
			return technologie;
		}

		public String getConsumedCpuTime() {
			return consumedCpuTime;
		}

		/**
		 * Keeps only the last dot-separated segment, so "a.b.Cde" gives "Cde"; a value with no dot
		 * is returned whole.
		 */
		public String getShortTechnology() {
			if (technologie != null) {
				String[] tech = technologie.split("\\.");
				return tech[tech.length - 1];
			}
			return null;
		}

	}
	
	

	/**
	 * Indexes tree nodes by full path ("sessionId/relative"): all holds every node, childrens maps
	 * a parent path to its child paths, and roots maps a session id to its session row.
	 */
	class SessionThreadList {

		private Map<String, SessionThreadsData> roots = new HashMap<>();
		private Map<String, Level> all = new HashMap<>();
		private Map<String, Set<String>> childrens = new HashMap<>();

		/**
		 * Walks a path upward and links each level to its parent. For "S1/a/b", it adds "S1/a/b"
		 * under "S1/a", creates an empty Level for "S1/a" if none exists, adds that under "S1",
		 * and then, since "S1" has no slash, stores it as a root. A missing root is created as an
		 * empty SessionThreadsData. The child sets ignore repeats when threads share ancestors.
		 */
		private void addParents(String path, String sessionId, String sessionName) {
			int index = path.lastIndexOf("/");
			Level current = all.get(path);
			if (current == null) {
				// we create an empty node. This situation occur only for nodes
				// which are not leafs. A missing session root gets an empty session line.
				current = index > -1 ? new Level(sessionId, sessionName, path)
						: new SessionThreadsData(sessionId, sessionName, null, null, null, null);
				all.put(path, current);
			}

			if (index > -1) {
				String parent = path.substring(0, index);
				Set<String> paths = childrens.get(parent);
				if (paths == null) {
					paths = new HashSet<String>();
					childrens.put(parent, paths);
				}
				paths.add(path);
				addParents(parent, sessionId, sessionName);
			} else {
				// The cast holds because nodes without a slash are either thread rows or roots
				// created above as SessionThreadsData.
				roots.put(path, (SessionThreadsData) current);
			}
		}

		/**
		 * Two passes: every real thread is registered first, so addParents finds it instead of
		 * creating an empty node in its place.
		 */
		public SessionThreadList(List<SessionThreadsData> threads) {
			for (SessionThreadsData thread : threads) {
				all.put(thread.getPath(), thread);
			}
			for (SessionThreadsData thread : threads) {
				addParents(thread.getPath(), thread.getSessionId(), thread.getSessionName());
			}
		}

		public Collection<SessionThreadsData> getRoots() {
			return roots.values();
		}

		/**
		 * No parent links are kept, so the viewer receives null for every element.
		 */
		public SessionThreadsData getParent(Object element) {
			return null;
		}

		/**
		 * Siblings follow the order of HashSet iteration, so their order is not fixed between
		 * refreshes.
		 */
		public List<Level> getChildren(Object element) {
			Set<String> list = childrens.get(((Level) element).getPath());
			if (list != null) {
				List<Level> children = new ArrayList<Level>();
				for (String key : list) {
					Level child = all.get(key);
					if (child != null) {
						children.add(child);
					}
				}
				return children;
			}
			return Collections.emptyList();
		}

	}
	
	class Level {

		private String path;
		private String sessionId;
		private String sessionName;

		public String getSessionName() {
			return sessionName;
		}

		/**
		 * A path that starts with the session id is stored relative to it. With id "S1", "S1/a/b"
		 * is stored as "a/b", and getPath rebuilds "S1/a/b" from it.
		 */
		public Level(String sessionId, String sessionName,  String path) {
			if ( path != null &&  path.startsWith(sessionId)) {
				this.path = path.substring(sessionId.length() + 1);
			} else {
				this.path = path;
			}
			
			this.sessionName = sessionName;
			this.sessionId = sessionId;
		}

		public String getPath() {
			// the stored path is relative to the session id
			if (path != null) {
				return sessionId + "/" + path;
			}
			return sessionId;
		}

		public String getSessionId() {
			return sessionId;
		}

		public boolean isRoot() {
			if (path == null) {
				return true;
			}
			return false;
		}

		/**
		 * A root shows its session name; any other node shows its last segment, so "a/b" gives
		 * "b".
		 */
		public String getName() {
			if (path == null) {
				return getSessionName();
			}

			int index = path.lastIndexOf("/");
			if (index > -1) {
				return path.substring(index + 1);
			}
			return path;
		}

	}
	
	/**
	 * Adapts a SessionThreadList to the tree viewer and rebuilds it each time a non-null input is
	 * set.
	 */
	class SessionThreadContentProvider implements ITreeContentProvider {

		private SessionThreadList sessThreadList;

		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// A null input keeps the previous list, so getElements still has something to return.
			if (newInput != null) {
				sessThreadList = new SessionThreadList((List<SessionThreadsData>) newInput);
			}
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Roots come from HashMap values, so the order of sessions is not fixed.
			return sessThreadList.getRoots().toArray();
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return sessThreadList.getChildren(parentElement).toArray();
		}

		@Override
		public Object getParent(Object element) {
			return sessThreadList.getParent(element);
		}

		@Override
		public boolean hasChildren(Object element) {
			// The child array is built just to count it, so each call does as much work as
			// getChildren.
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

	}


}
