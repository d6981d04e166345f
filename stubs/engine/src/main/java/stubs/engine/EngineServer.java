package stubs.engine;

import com.torrimex.quartz.cron.IntervalUnit;
import com.zenriza.engine.common.IEngineServerAPIV1_2;
import com.zenriza.engine.core.common.FunctionType;
import com.zenriza.engine.core.common.ParameterType;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.text.ParseException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DailyTimeIntervalScheduleBuilder;
import org.quartz.DailyTimeIntervalTrigger;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * STAND-IN for the runtime's engine, a server outside this plug-in and no part of its jar. It
 * serves IEngineServerAPIV1_2 over Java RMI on a port of this machine so that the editor can be
 * run and tested. Its answers are computed: the JVM summary from its own MXBeans, the clients
 * from the calls it receives, addresses by resolving, directories on its file system, pings by
 * connecting, purges from a Quartz scheduler, and sessions, threads, earlier clients and the
 * version from the data file given at start.
 *
 * Usage: EngineServer &lt;port&gt; &lt;data file&gt;
 */
public class EngineServer implements IEngineServerAPIV1_2 {

	private static final String PURGE_GROUP = "Purge";
	private static final String HELP = String.join("\n",
			"help", "\tLists the commands.",
			"version", "\tPrints the runtime's version.",
			"sessions", "\tLists the sessions with their iteration and number of threads.",
			"threads <sessionId>", "\tLists the threads of a session with their technology and CPU time.",
			"purges [group]", "\tLists the purge triggers of a group (Purge by default) with their next execution.",
			"clients", "\tLists the clients of the engine with their last access.");

	private final String version;
	private final Map<String, Session> sessions = new LinkedHashMap<>();
	private final Map<String, Long> clients = new ConcurrentHashMap<>();
	private final Scheduler scheduler;
	private final Registry registry;

	private record Session(String id, String name, String iteration, String cpu, List<String[]> threads) {
	}

	/**
	 * Loads the data file, schedules its purges and serves the engine on that port until stop.
	 */
	public EngineServer(int port, Path dataFile) throws IOException, SchedulerException, ParseException {
		Properties data = new Properties();
		try (Reader reader = Files.newBufferedReader(dataFile)) {
			data.load(reader);
		}
		version = data.getProperty("version", "");
		Properties quartz = new Properties();
		quartz.setProperty("org.quartz.scheduler.instanceName", "engine-" + port);
		quartz.setProperty("org.quartz.threadPool.threadCount", "1");
		quartz.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		scheduler = new StdSchedulerFactory(quartz).getScheduler();
		scheduler.start();

		for (String key : new TreeSet<>(data.stringPropertyNames())) {
			String[] parts = key.split("\\.", 3);
			if (key.startsWith("session.") && key.endsWith(".name")) {
				String id = parts[1];
				sessions.put(id, new Session(id, data.getProperty(key), data.getProperty("session." + id + ".iteration", "0"),
						data.getProperty("session." + id + ".cpu", ""), new ArrayList<>()));
			} else if (key.startsWith("client.")) {
				long minutes = Long.parseLong(data.getProperty(key).trim());
				clients.put(key.substring("client.".length()), System.currentTimeMillis() - minutes * 60_000);
			} else if (key.startsWith("purge.") && (key.endsWith(".cron") || key.endsWith(".interval"))) {
				loadPurge(data, parts[1]);
			}
		}
		for (String key : new TreeSet<>(data.stringPropertyNames())) {
			if (key.startsWith("thread.")) {
				sessions.get(key.split("\\.", 3)[1]).threads().add(data.getProperty(key).split("\\|"));
			}
		}

		registry = LocateRegistry.createRegistry(port);
		registry.rebind(IEngineServerAPIV1_2.class.getName(), UnicastRemoteObject.exportObject(this, port));
	}

	private void loadPurge(Properties data, String name) throws SchedulerException, ParseException {
		String prefix = "purge." + name + ".";
		HashMap<String, HashMap<String, Object>> parameters = new HashMap<>();
		HashMap<String, Object> filters = new HashMap<>();
		for (String filter : data.getProperty(prefix + "sessions", "").split(",")) {
			if (!filter.isBlank()) {
				filters.put(String.valueOf(filters.size()), new HashMap<>(Map.of("filter", filter.trim())));
			}
		}
		parameters.put("purgeSessionName", filters);
		HashMap<String, Object> status = new HashMap<>();
		for (String code : data.getProperty(prefix + "status", "").split(",")) {
			if (!code.isBlank()) {
				status.put(String.valueOf(status.size()), Integer.valueOf(code.trim()));
			}
		}
		parameters.put("purgeStatusList", status);
		ScheduleBuilder<?> schedule;
		if (data.getProperty(prefix + "cron") != null) {
			schedule = CronScheduleBuilder.cronSchedule(new CronExpression(data.getProperty(prefix + "cron")));
		} else {
			HashSet<Integer> days = new HashSet<>();
			for (String day : data.getProperty(prefix + "days").split(",")) {
				days.add(Integer.valueOf(day.trim()));
			}
			schedule = DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule()
					.withInterval(Integer.parseInt(data.getProperty(prefix + "interval").trim()),
							DateBuilder.IntervalUnit.valueOf(data.getProperty(prefix + "intervalUnit").trim()))
					.startingDailyAt(timeOfDay(data.getProperty(prefix + "startTimeOfDay")))
					.endingDailyAt(timeOfDay(data.getProperty(prefix + "endTimeOfDay"))).onDaysOfTheWeek(days);
		}
		Map<String, Object> purge = new HashMap<>();
		purge.put("jobName", data.getProperty(prefix + "job", name));
		purge.put("purgeSize", data.getProperty(prefix + "size", ""));
		purge.put("purgeUnit", data.getProperty(prefix + "unit", ""));
		purge.put("mapParameters", parameters);
		schedule(name, data.getProperty(prefix + "group", PURGE_GROUP), purge, true, schedule);
	}

	private static TimeOfDay timeOfDay(String text) {
		LocalTime time = LocalTime.parse(text.trim());
		return TimeOfDay.hourMinuteAndSecondOfDay(time.getHour(), time.getMinute(), time.getSecond());
	}

	private static String timeOfDay(TimeOfDay time) {
		return LocalTime.of(time.getHour(), time.getMinute(), time.getSecond()).toString();
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		}
		int port = Integer.parseInt(args[0]);
		new EngineServer(port, Paths.get(args[1]));
		System.out.println("Engine stand-in serving on port " + port);
		Thread.currentThread().join();
	}

	public void stop() throws SchedulerException, RemoteException {
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(registry, true);
		scheduler.shutdown();
	}

	/**
	 * Records the calling client's last access.
	 */
	private void touch() {
		try {
			clients.put(RemoteServer.getClientHost(), System.currentTimeMillis());
		} catch (ServerNotActiveException e) {
			// called from this JVM, not through RMI: there is no client to record
		}
	}

	@Override
	public Map<String, Object> get(Map<String, Object> question) throws RemoteException {
		touch();
		Map<String, Object> answer = new HashMap<>();
		for (Map.Entry<String, Object> entry : question.entrySet()) {
			Map<?, ?> parameters = entry.getValue() instanceof Map<?, ?> ? (Map<?, ?>) entry.getValue() : Map.of();
			switch (FunctionType.valueOf(entry.getKey())) {
			case getAllThreads:
				answer.put(entry.getKey(), allThreads());
				break;
			case getConnectedClient:
				HashMap<String, HashMap<String, Object>> connected = new HashMap<>();
				clients.forEach((ip, time) -> connected.put(ip,
						new HashMap<>(Map.of(ParameterType.lastAccessTime.name(), time))));
				answer.put(entry.getKey(), connected);
				break;
			case getInetAddress:
				HashMap<String, InetAddress> addresses = new HashMap<>();
				for (Object ip : parameters.keySet()) {
					try {
						addresses.put((String) ip, InetAddress.getByName((String) ip));
					} catch (UnknownHostException e) {
						// an address that does not resolve is left out
					}
				}
				answer.put(entry.getKey(), addresses);
				break;
			case getMonitoringSummary:
				answer.put(entry.getKey(), monitoringSummary());
				break;
			case doesDirectoryExist:
				answer.put(entry.getKey(), new File((String) parameters.get(ParameterType.path.name())).exists());
				break;
			case ping:
				answer.put(entry.getKey(), ping((String) parameters.get(ParameterType.ip.name()),
						(String) parameters.get(ParameterType.port.name())));
				break;
			}
		}
		return answer;
	}

	/**
	 * A root line "|id|iteration|name|cpu" for each session, then "|id|iteration|name|id/path|technology|cpu"
	 * for each of its threads.
	 */
	private ArrayList<String> allThreads() {
		ArrayList<String> lines = new ArrayList<>();
		for (Session session : sessions.values()) {
			String head = "|" + session.id() + "|" + session.iteration() + "|" + session.name() + "|";
			lines.add(head + session.cpu());
			for (String[] thread : session.threads()) {
				lines.add(head + session.id() + "/" + String.join("|", thread));
			}
		}
		return lines;
	}

	private static boolean ping(String ip, String port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, Integer.parseInt(port.trim())), 2000);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	private static HashMap<String, String> monitoringSummary() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		CompilationMXBean jit = ManagementFactory.getCompilationMXBean();
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();
		HashMap<String, String> summary = new HashMap<>();
		summary.put("Virtual Machine", runtime.getVmName() + " version " + runtime.getVmVersion());
		summary.put("Uptime", runtime.getUptime() / 1000 + " s");
		summary.put("Vendor", runtime.getVmVendor());
		summary.put("Process CPU Time", os.getProcessCpuTime() / 1_000_000 + " ms");
		summary.put("Name", runtime.getName());
		summary.put("JIT Compiler", jit.getName());
		summary.put("Total compile time", jit.getTotalCompilationTime() + " ms");
		summary.put("Live threads", String.valueOf(threads.getThreadCount()));
		summary.put("Total threads started", String.valueOf(threads.getTotalStartedThreadCount()));
		summary.put("Peak", String.valueOf(threads.getPeakThreadCount()));
		summary.put("Daemon threads", String.valueOf(threads.getDaemonThreadCount()));
		summary.put("Total classes loaded", String.valueOf(classes.getTotalLoadedClassCount()));
		summary.put("Current classes loaded", String.valueOf(classes.getLoadedClassCount()));
		summary.put("Current heap size", kbytes(heap.getUsed()));
		summary.put("Committed memory", kbytes(heap.getCommitted()));
		summary.put("Maximum heap size", kbytes(heap.getMax()));
		summary.put("Pending finalization",
				ManagementFactory.getMemoryMXBean().getObjectPendingFinalizationCount() + " objects");
		List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
		for (int i = 0; i < Math.min(2, collectors.size()); i++) {
			GarbageCollectorMXBean gc = collectors.get(i);
			summary.put("Garbage collector " + (i + 1), gc.getName() + ": " + gc.getCollectionCount()
					+ " collections, " + gc.getCollectionTime() + " ms");
		}
		summary.put("Operating system", os.getName() + " " + os.getVersion());
		summary.put("Committed virtual memory", kbytes(os.getCommittedVirtualMemorySize()));
		summary.put("Architecture", os.getArch());
		summary.put("Total physical memory", kbytes(os.getTotalMemorySize()));
		summary.put("Number of processors", String.valueOf(os.getAvailableProcessors()));
		summary.put("Free physical memory", kbytes(os.getFreeMemorySize()));
		summary.put("Free swap space", kbytes(os.getFreeSwapSpaceSize()));
		summary.put("Total swap space", kbytes(os.getTotalSwapSpaceSize()));
		summary.put("VM arguments", String.join(" ", runtime.getInputArguments()));
		summary.put("Class path", runtime.getClassPath());
		summary.put("Library path", runtime.getLibraryPath());
		// Java 9 and later have no boot class path.
		summary.put("Boot class path", runtime.isBootClassPathSupported() ? runtime.getBootClassPath() : "");
		return summary;
	}

	private static String kbytes(long bytes) {
		return String.format("%,d kbytes", bytes / 1024);
	}

	@Override
	public Map<String, Object> invokeCommand(Map<String, Object> command) throws RemoteException {
		touch();
		String[] words = ((String) command.get("singleCommand")).trim().split("\\s+");
		List<?> disabled = (List<?>) command.getOrDefault("disableCommands", Collections.emptyList());
		String result;
		if (words[0].isEmpty()) {
			result = "";
		} else if (disabled.contains(words[0])) {
			result = "Command '" + words[0] + "' is not allowed on this runtime.";
		} else {
			result = run(words);
		}
		Map<String, Object> answer = new HashMap<>();
		answer.put("singleResult", result);
		return answer;
	}

	private String run(String[] words) throws RemoteException {
		StringBuilder out = new StringBuilder();
		switch (words[0]) {
		case "help":
			return HELP;
		case "version":
			return version;
		case "sessions":
			for (Session session : sessions.values()) {
				out.append(String.format("%s\t%s\titeration %s\t%d threads%n", session.id(), session.name(),
						session.iteration(), session.threads().size()));
			}
			return out.toString();
		case "threads":
			Session session = words.length > 1 ? sessions.get(words[1]) : null;
			if (session == null) {
				return "Usage: threads <sessionId>, with one of " + sessions.keySet();
			}
			for (String[] thread : session.threads()) {
				out.append(String.join("\t", thread)).append(System.lineSeparator());
			}
			return out.toString();
		case "purges":
			String group = words.length > 1 ? words[1] : PURGE_GROUP;
			try {
				for (String name : triggerNames(GroupMatcher.triggerGroupEquals(group))) {
					Map<String, Object> purge = details(TriggerKey.triggerKey(name, group));
					Object schedule = purge.containsKey("cronExpression") ? purge.get("cronExpression")
							: String.format("every %s %s from %s to %s on days %s", purge.get("repeatInterval"),
									purge.get("intervalUnit"), purge.get("startTimeOfDay"), purge.get("endTimeOfDay"),
									purge.get("dayOfWeek"));
					out.append(String.format("%s\t%s\t%s\tnext %s%n", name, purge.get("jobName"), schedule,
							purge.get("nextExecution")));
				}
			} catch (SchedulerException e) {
				throw new RemoteException(e.toString());
			}
			return out.toString();
		case "clients":
			clients.forEach((ip, time) -> out.append(String.format("%s\t%tF %<tT%n", ip, time)));
			return out.toString();
		default:
			return "Unknown command '" + words[0] + "'. Type help for the list of commands.";
		}
	}

	@Override
	public String getVersion() throws RemoteException {
		touch();
		return version;
	}

	/**
	 * The purges of every group: the Purge page looks each one up in "Purge", then in "Cron
	 * Expression".
	 */
	@Override
	public List<String> getAllPurge() throws RemoteException {
		touch();
		return triggerNames(GroupMatcher.anyTriggerGroup());
	}

	private ArrayList<String> triggerNames(GroupMatcher<TriggerKey> groups) throws RemoteException {
		ArrayList<String> names = new ArrayList<>();
		try {
			for (TriggerKey key : scheduler.getTriggerKeys(groups)) {
				names.add(key.getName());
			}
		} catch (SchedulerException e) {
			throw new RemoteException(e.toString());
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Runtimes before 17.1.16 look a trigger up by name in any group, and give its state as the
	 * code of their scheduler: -1 none, 0 normal, 1 paused, 2 complete, 3 error, 4 blocked.
	 */
	@Override
	public Map<String, Object> getTriggerDetail(String triggerName) throws RemoteException {
		touch();
		try {
			for (TriggerKey key : scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup())) {
				if (key.getName().equals(triggerName)) {
					Map<String, Object> details = details(key);
					// Quartz lists its states in the order of those codes, from NONE on.
					details.put("triggerState", scheduler.getTriggerState(key).ordinal() - 1);
					return details;
				}
			}
			return null;
		} catch (SchedulerException e) {
			throw new RemoteException(e.toString());
		}
	}

	/**
	 * Runtimes before 17.1.16 have no trigger groups: they refuse this call.
	 */
	@Override
	public Map<String, Object> getTriggerDetails(String triggerName, String group) throws RemoteException {
		touch();
		if (Runtime.Version.parse(version).compareTo(Runtime.Version.parse("17.1.16")) < 0) {
			throw new RemoteException("getTriggerDetails needs a runtime of 17.1.16 or later, this one is " + version);
		}
		try {
			TriggerKey key = TriggerKey.triggerKey(triggerName, group);
			if (!scheduler.checkExists(key)) {
				return null;
			}
			Map<String, Object> details = details(key);
			details.put("triggerState", scheduler.getTriggerState(key).name());
			return details;
		} catch (SchedulerException e) {
			throw new RemoteException(e.toString());
		}
	}

	/**
	 * The details of a cron or a daily interval trigger, with its job's data; no Quartz class among
	 * them, as they cross RMI.
	 */
	private Map<String, Object> details(TriggerKey key) throws SchedulerException {
		Trigger trigger = scheduler.getTrigger(key);
		Map<String, Object> details = new HashMap<>(scheduler.getJobDetail(trigger.getJobKey()).getJobDataMap());
		details.put("triggerName", key.getName());
		if (trigger instanceof DailyTimeIntervalTrigger daily) {
			details.put("triggerType", "DAILY_INTERVAL_TRIGGER");
			details.put("repeatInterval", daily.getRepeatInterval());
			details.put("intervalUnit", IntervalUnit.valueOf(daily.getRepeatIntervalUnit().name()));
			details.put("dayOfWeek", new HashSet<>(daily.getDaysOfWeek()));
			details.put("startTimeOfDay", timeOfDay(daily.getStartTimeOfDay()));
			details.put("endTimeOfDay", timeOfDay(daily.getEndTimeOfDay()));
		} else {
			details.put("triggerType", "CRON_TRIGGER");
			details.put("cronExpression", ((CronTrigger) trigger).getCronExpression());
		}
		details.put("startTime", trigger.getStartTime());
		details.put("nextExecution", trigger.getNextFireTime());
		if (trigger.getEndTime() != null) {
			details.put("endTime", trigger.getEndTime());
		}
		if (trigger.getPreviousFireTime() != null) {
			details.put("lastExecution", trigger.getPreviousFireTime());
		}
		return details;
	}

	@Override
	public void removeJobTrigger(String triggerName, String group) throws RemoteException {
		touch();
		try {
			scheduler.unscheduleJob(TriggerKey.triggerKey(triggerName, group));
		} catch (SchedulerException e) {
			throw new RemoteException(e.toString());
		}
	}

	@Override
	public void scheduleJobTrigger(String triggerName, String group, Map<String, Object> purge, boolean isNew)
			throws RemoteException, ParseException {
		touch();
		CronExpression cron = new CronExpression((String) purge.get("cronExpression"));
		try {
			schedule(triggerName, group, purge, isNew, CronScheduleBuilder.cronSchedule(cron));
		} catch (SchedulerException e) {
			throw new RemoteException(e.toString());
		}
	}

	/**
	 * Schedules the purge's job and a trigger of that schedule under that name and group; an
	 * existing purge keeps the job data that the new values leave out.
	 */
	private void schedule(String triggerName, String group, Map<String, Object> purge, boolean isNew,
			ScheduleBuilder<?> schedule) throws SchedulerException {
		JobKey jobKey = JobKey.jobKey(triggerName, group);
		JobDataMap jobData = new JobDataMap();
		JobDetail existing = scheduler.getJobDetail(jobKey);
		if (!isNew && existing != null) {
			jobData.putAll(existing.getJobDataMap());
		}
		for (String key : new String[] { "jobName", "purgeSize", "purgeUnit", "mapParameters" }) {
			if (purge.containsKey(key)) {
				jobData.put(key, purge.get(key));
			}
		}
		JobDetail job = JobBuilder.newJob(PurgeJob.class).withIdentity(jobKey).usingJobData(jobData).build();
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, group)
				.withSchedule(schedule).forJob(jobKey).build();
		scheduler.scheduleJob(job, Collections.singleton(trigger), !isNew);
	}

	/**
	 * The job that a purge trigger fires: it reports the purge it stands for.
	 */
	public static class PurgeJob implements Job {

		@Override
		public void execute(JobExecutionContext context) {
			JobDataMap data = context.getMergedJobDataMap();
			System.out.printf("Purge %s fired: %s %s%n", data.get("jobName"), data.get("purgeSize"), data.get("purgeUnit"));
		}
	}
}
