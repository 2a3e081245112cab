/*
 * Keeps a TCP link to a model-railway command station and turns its 13-byte frames into device,
 * booster, accessory and feedback state. connect starts a reader thread that reads whole frames
 * and passes each first to logFrame, which decodes, logs and records it, and then to
 * handleIncoming, which handles kenner replies and S88 events. send puts outgoing frames through
 * the same logFrame before writing them, and that is how STATUS_CONFIG targets and SEND accessory
 * observations get recorded. Feedback addressing needs the kenners of both the GFP and the S88
 * link; once both are known, the key maps are built and an initial baseline of all mapped feedback
 * states is requested and tracked until no mapped contact is unknown. Locomotive, accessory and
 * geraet files are fetched over HTTP from the same host, and startUp fixes the order: connect,
 * discovery window, hello, then kenner requests.
 */
package nl.elrivo.cs3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.elrivo.cs3.accessory.AccessoryEvent;
import nl.elrivo.cs3.accessory.AccessoryListener;
import nl.elrivo.cs3.api.ApiFeedback;
import nl.elrivo.cs3.booster.BoosterEvent;
import nl.elrivo.cs3.booster.BoosterListener;
import nl.elrivo.cs3.booster.BoosterStatusChannel;
import nl.elrivo.cs3.config.Config;
import nl.elrivo.cs3.domain.Device;
import nl.elrivo.cs3.domain.GeraetInfo;
import nl.elrivo.cs3.domain.ImportedAccessoryDefinition;
import nl.elrivo.cs3.domain.ImportedFeedbackDefinition;
import nl.elrivo.cs3.domain.LocomotiveDefinition;
import nl.elrivo.cs3.domain.LocomotiveFunctionDefinition;
import nl.elrivo.cs3.domain.categorization.Protocol;
import nl.elrivo.cs3.feedback.FeedbackAddressing;
import nl.elrivo.cs3.feedback.FeedbackAddressingUtil;
import nl.elrivo.cs3.feedback.FeedbackEvent;
import nl.elrivo.cs3.feedback.FeedbackKey;
import nl.elrivo.cs3.feedback.FeedbackListener;
import nl.elrivo.cs3.feedback.FeedbackStateManager;
import nl.elrivo.cs3.protocol.CS3Protocol;
import nl.elrivo.cs3.protocol.CS3S88Protocol;
import nl.elrivo.cs3.protocol.CanFrame;
import nl.elrivo.cs3.protocol.DeviceCategory;
import nl.elrivo.cs3.protocol.DeviceRegistry;
import nl.elrivo.cs3.protocol.S88EventState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Its state is touched by the reader thread, the ping scheduler, the console and summary threads
 * and outside callers; the accessory, booster and send paths lock on this instance, while the
 * feedback maps are written mainly from the reader thread.
 */
public class CS3Client {

	/**
	 * Assigned in the static block below, only after the home and logs directories have been
	 * prepared.
	 */
	private static final Logger log;

	static {
		// Runs before the logger is created, so elrivo.home and the logs directory exist when
		// Log4j initialises.
		initializeElriVoHomeForLogging();
		log = LogManager.getLogger(CS3Client.class);
	}

	/*
	 * UID of the S88 Link bridge device.
	 */
	private static final int UID_S88_LINK = 1396196200;

	/*
	 * Fallback GFP UID used when the geraet file can't be loaded or parsed, so that start-up continues with a default instead of failing.
	 */
	private static final int FALLBACK_GFP_UID = 1668522446;

	/**
	 * Used both as the TCP endpoint and as the HTTP host from which the locomotive, accessory and
	 * geraet files are fetched.
	 */
	private final String host;
	private final int port;
	/**
	 * Selects the device kenner for non-S88 feedback keys and is split into four bytes for the
	 * system-state query in hello.
	 */
	private final int cs3GfpUid;

	/**
	 * socket, in and out are set by connect and checked together by ensureConnected; close
	 * releases all three.
	 */
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	/**
	 * Read by the reader, ping and summary loops. connect sets it once the streams exist; close,
	 * shutdown or any reader failure clears it, which ends those loops.
	 */
	private volatile boolean running = false;

	private Thread readerThread;
	/**
	 * Created on the first hello; startPingLoop leaves a scheduler that is still running in place.
	 */
	private ScheduledExecutorService pingScheduler;

	private Thread summaryThread;

	/**
	 * Filled from the ping replies that explainPing sees, and read for booster detection, device
	 * inspection and STATUS_CONFIG fragment storage.
	 */
	private final DeviceRegistry deviceRegistry = new DeviceRegistry();

	// Target UIDs of the STATUS_CONFIG queries sent and not yet answered, oldest first
	private final Queue<Integer> statusConfigTargets = new ConcurrentLinkedQueue<>();

	/**
	 * Iterated by fireFeedbackEvent on whichever thread handled the frame, usually the reader
	 * thread.
	 */
	private final List<FeedbackListener> feedbackListeners = new ArrayList<>();

	private final List<AccessoryListener> accessoryListeners = new ArrayList<>();

	// Contract-stabiler State-Manager fuer aktuelle Feedback-Zustaende
	private final FeedbackStateManager feedbackStateManager = new FeedbackStateManager();

	// Cache: uid -> kenner
	private final Map<Integer, Integer> deviceKennerByUid = new LinkedHashMap<>();

	// Mapping: FeedbackKey -> addressierung
	private final Map<FeedbackKey, FeedbackAddressing> feedbackAddressingByKey = new LinkedHashMap<>();

	// Mapping: FeedbackKey -> Feedbackdefinition
	private final Map<FeedbackKey, ImportedFeedbackDefinition> feedbackByKey = new LinkedHashMap<>();

	// Aktueller bekannter Belegtstatus
	private final Map<FeedbackKey, Boolean> feedbackOccupied = new LinkedHashMap<>();

	/*
	 * Lookup by ( deviceKenner, contactKenner)
	 *
	 * Important: - CS3-native feedback is reverse-looked-up by receiverKenner = cs3Kenner - S88 feedback is reverse-looked-up by receiverKenner = s88Kenner
	 */
	private final Map<String, FeedbackKey> feedbackKeyByDeviceAndContact = new LinkedHashMap<>();

	/**
	 * Replaced as a whole by loadLocomotivesFromConfig; views handed out earlier keep showing the
	 * list they wrapped.
	 */
	private List<LocomotiveDefinition> importedLocomotives = new ArrayList<>();

	/**
	 * Source for buildFeedbackAddressing and getApiFeedbacks. Definitions with a null key are kept
	 * here but are skipped by both.
	 */
	private List<ImportedFeedbackDefinition> allFeedbacks = new ArrayList<>();

	private List<ImportedAccessoryDefinition> importedAccessories = new ArrayList<>();

	/**
	 * Set once both the GFP and the S88 link kenners are known, and no code here sets it back.
	 * Until then S88 events are dropped and resyncs abort.
	 */
	private volatile boolean kennersReady = false;
	/**
	 * Lets only the first kenner reply that completes the pair start the initial sync; later
	 * kenner replies still rebuild the addressing maps.
	 */
	private volatile boolean initialFeedbackStateRequested = false;

	// ------------------------------------------------------------------
	// Initial feedback baseline synchronization tracking
	// ------------------------------------------------------------------

	
	private boolean initialFeedbackSyncStarted = false;
	/**
	 * Set when no mapped key is still unknown; resyncAllFeedbackStates clears it again so
	 * completion gets reported anew.
	 */
	private boolean initialFeedbackSyncCompleted = false;
	/**
	 * Start of the current sync, used for the durationMs reported when it completes.
	 */
	private long initialFeedbackSyncStartMs = 0L;
	private volatile long lastOccupiedFeedbackUpdateNanos = 0L;
	private volatile int lastOccupiedFeedbackPaintHash = 0;
	private volatile int lastOccupiedFeedbackPaintCount = 0;

	// ------------------------------------------------------------------
	// CS3 -> PC accessory discovery helpers
	// ------------------------------------------------------------------

	public static final class AccessoryObservation {
		/**
		 * Per-UID record of accessory frames seen in either direction. SEND and RECV are counted
		 * apart so that discovery can keep only the UIDs the station itself reported.
		 */
		private final int accessoryId;
		private int lastPort;
		private int lastState;
		private int lastExtra6;
		private int lastExtra7;
		/**
		 * Counts every update, whatever its direction, so seenCount is at least sendCount plus
		 * receiveCount.
		 */
		private int seenCount;
		private int sendCount;
		private int receiveCount;
		private long firstSeenMs;
		private long lastSeenMs;

		public AccessoryObservation(int accessoryId) {
			this.accessoryId = accessoryId;
		}

		public int getAccessoryId() {
			return accessoryId;
		}

		public int getLastPort() {
			return lastPort;
		}

		public int getLastState() {
			return lastState;
		}

		public int getLastExtra6() {
			return lastExtra6;
		}

		public int getLastExtra7() {
			return lastExtra7;
		}

		public int getSeenCount() {
			return seenCount;
		}

		public int getSendCount() {
			return sendCount;
		}

		public int getReceiveCount() {
			return receiveCount;
		}

		public long getFirstSeenMs() {
			return firstSeenMs;
		}

		public long getLastSeenMs() {
			return lastSeenMs;
		}

		/**
		 * Overwrites the last-seen payload and bumps the counters. Example: SEND at 1000 ms gives
		 * firstSeen=lastSeen=1000, seen=1, send=1; a later RECV at 1200 ms gives lastSeen=1200,
		 * seen=2, recv=1, while firstSeen stays 1000. A direction other than "SEND" or "RECV" only
		 * raises seenCount.
		 */
		private void update(String direction, int port, int state, int extra6, int extra7, long nowMs) {
			this.lastPort = port;
			this.lastState = state;
			this.lastExtra6 = extra6;
			this.lastExtra7 = extra7;

			// Checked before the increment below, so firstSeenMs is set only by the very first
			// update.
			if (this.seenCount == 0) {
				this.firstSeenMs = nowMs;
			}

			this.lastSeenMs = nowMs;
			this.seenCount++;

			if ("SEND".equals(direction)) {
				this.sendCount++;
			} else if ("RECV".equals(direction)) {
				this.receiveCount++;
			}
		}

		/**
		 * Prints the UID unsigned and as eight hex digits; 0x00003000 appears as uid=12288
		 * hex=0x00003000.
		 */
		public String summary() {
			return "uid=" + Integer.toUnsignedString(accessoryId) + 
					" hex=0x" + String.format("%08X", accessoryId) + 
					" lastPort=" + lastPort + 
					" lastState=" + lastState + 
					" lastExtra=[" + lastExtra6 + "," + lastExtra7 + "]" + 
					" seen=" + seenCount + 
					" send=" + sendCount + 
					" recv=" + receiveCount;
		}
	}

	/**
	 * Keyed by the 32-bit accessory id from the frame and guarded by this instance's lock. Readers
	 * sort by id, so insertion order does not matter.
	 */
	private final Map<Integer, AccessoryObservation> accessoryObservationsByUid = new LinkedHashMap<>();
	/**
	 * Only controls the NEW/SEEN logging; recordAccessoryObservation stores observations even
	 * while this is false.
	 */
	private volatile boolean accessoryDiscoveryActive = false;
	private volatile long accessoryDiscoveryStartMs = 0L;
	private volatile long accessoryDiscoveryLastSeenMs = 0L;

	/*
	 * Bounded probe ranges for Central Station 3 accessory UIDs: MM2 in 0x00003000..0x000033FF, DCC in 0x00003800..0x00003FFF (probed in two halves).
	 */
	private static final int ACCESSORY_PROBE_MM2_BASE = 0x00003000;
	private static final int ACCESSORY_PROBE_MM2_END = 0x000033FF;
	private static final int ACCESSORY_PROBE_DCC_BASE_1 = 0x00003800;
	private static final int ACCESSORY_PROBE_DCC_END_1 = 0x00003BFF;
	private static final int ACCESSORY_PROBE_DCC_BASE_2 = 0x00003C00;
	private static final int ACCESSORY_PROBE_DCC_END_2 = 0x00003FFF;
	/**
	 * Each probed UID sends two frames and then waits this long. One 1024-UID range takes at least
	 * 25.6 s, so the three ranges of probeLikelyAccessoryRange take at least 76.8 s plus the
	 * settle delay.
	 */
	private static final int ACCESSORY_PROBE_INTER_UID_DELAY_MS = 25;
	/**
	 * Waits after the last probe so that late replies still count as RECV before discovery ends.
	 */
	private static final int ACCESSORY_PROBE_SETTLE_DELAY_MS = 500;

	// ------------------------------------------------------------------
	// Booster state
	// ------------------------------------------------------------------

	private final List<BoosterListener> boosterListeners = new CopyOnWriteArrayList<>();

	/**
	 * Keyed "uid:channel" with the UID in signed decimal, for example uid 0x00001234 on channel 3
	 * gives "4660:3". Guarded by this instance's lock.
	 */
	private final Map<String, BoosterStatusChannel> boosterStatusByUidAndChannel = new LinkedHashMap<>();

	/*
	 * Minimum interval between two booster status refresh rounds.
	 */
	private static final long BOOSTER_STATUS_REFRESH_MIN_INTERVAL_MS = 15000L;

	/**
	 * Set before any request goes out, so a round that fails still blocks the next round for the
	 * full interval.
	 */
	private volatile long lastBoosterStatusRefreshMillis = 0L;

	/**
	 * UIDs that sent status or overload replies or that were classified as boosters; getBoosters
	 * falls back to these when the registry category does not say booster.
	 */
	private final Set<Integer> observedBoosterUids = new LinkedHashSet<>();

	/**
	 * A blank or missing elrivo.home becomes user.home/ElriVo and is written back as a system
	 * property so that later readers resolve the same path; a configured value is only trimmed.
	 * Failure to create the logs directory is reported on stderr, since no logger exists yet.
	 */
	private static void initializeElriVoHomeForLogging() {
		String configuredHome = System.getProperty("elrivo.home");
		File elriVoHome;

		if (configuredHome != null && !configuredHome.trim().isEmpty()) {
			elriVoHome = new File(configuredHome.trim());
		} else {
			elriVoHome = new File(System.getProperty("user.home"), "ElriVo");
			System.setProperty("elrivo.home", elriVoHome.getAbsolutePath());
		}

		File logsDir = new File(elriVoHome, "logs");
		if (!logsDir.exists() && !logsDir.mkdirs()) {
			System.err.println("WARNING: Could not create ElriVo logs directory: " + logsDir.getAbsolutePath());
		}
	}

	

	/**
	 * Returns a read-only view of the current list; a later load replaces the field rather than
	 * changing this list.
	 */
	public List<ImportedAccessoryDefinition> getImportedAccessories() {
		return Collections.unmodifiableList(importedAccessories);
	}

	public List<LocomotiveDefinition> getImportedLocomotives() {
		return Collections.unmodifiableList(importedLocomotives);
	}

	/**
	 * Generate feedback definitions from CS3 configuration. Creates definitions for all configured CS3 and S88 modules.
	 */
	public void loadFeedbacksFromCs3Config() {

		log.info("Generating feedback definitions from CS3 config...");

		// Every module contributes 16 contacts. With cs3.feedback.direct.modules=2 this yields 32
		// direct definitions, the last being CS3_02_16 with id cs3.direct.2.16.
		List<ImportedFeedbackDefinition> generated = new ArrayList<>();

		// CS3 direct
		int directModules = Config.getInt("cs3.feedback.direct.modules");
		for (int module = 1; module <= directModules; module++) {
			for (int contact = 1; contact <= 16; contact++) {

				// Direct station contacts use s88=false and always bus 0.
				FeedbackKey key = new FeedbackKey(false, 0, module, contact);

				String name = String.format("CS3_%02d_%02d", module, contact);

				String id = "cs3.direct." + module + "." + contact;

				generated.add(new ImportedFeedbackDefinition(id, name, key));
			}
		}

		// S88
		for (int bus = 0; bus <= 3; bus++) {

			// Buses 0 to 3 are optional; a missing or blank value skips that bus, and a
			// non-numeric one makes parseInt throw NumberFormatException out of this method.
			// bus1.modules=3 gives 48 keys, ending at S88_1_03_16.
			String cfgKey = "cs3.feedback.s88link.bus" + bus + ".modules";
			String val = Config.get(cfgKey);

			if (val == null || val.isBlank()) {
				continue;
			}

			int modules = Integer.parseInt(val);

			for (int module = 1; module <= modules; module++) {
				for (int contact = 1; contact <= 16; contact++) {

					FeedbackKey key = new FeedbackKey(true, bus, module, contact);

					String name = String.format("S88_%d_%02d_%02d", bus, module, contact);

					String id = "s88." + bus + "." + module + "." + contact;

					generated.add(new ImportedFeedbackDefinition(id, name, key));
				}
			}
		}

		log.info("Generated {} feedback definitions", generated.size());

		// The addressing maps are built from these definitions only when a kenner reply arrives,
		// so definitions set after both kenners are known stay unaddressed until another kenner
		// reply comes in.
		setFeedbackDefinitions(generated);
	}

	// ------------------------------------------------------------------
	// Booster listener helpers
	// ------------------------------------------------------------------

	public void addBoosterListener(BoosterListener listener) {
		// A null listener is ignored.
		if (listener != null) {
			boosterListeners.add(listener);
		}
	}

	public void removeBoosterListener(BoosterListener listener) {
		boosterListeners.remove(listener);
	}

	/**
	 * Two passes: first every registry device that looks like a booster, each also added to
	 * observedBoosterUids; then observed UIDs not yet included, as long as the registry knows
	 * them. The sort is by signed UID, so 0x80000001 comes before 0x00000010.
	 */
	public synchronized List<Device> getBoosters() {
		List<Device> result = new ArrayList<>();
		Set<Integer> addedUids = new LinkedHashSet<>();

		for (Device device : deviceRegistry.allDevices()) {
			if (device == null || !looksLikeBoosterDevice(device)) {
				continue;
			}

			result.add(device);
			addedUids.add(device.getUid());
			observedBoosterUids.add(device.getUid());
		}

		/*
		 * Fallback: UIDs that sent booster status or overload replies are exposed as boosters as well, as long as the registry knows the device.
		 */
		for (Integer uid : observedBoosterUids) {
			if (uid == null || addedUids.contains(uid)) {
				continue;
			}

			Device device = deviceRegistry.get(uid);
			if (device != null) {
				result.add(device);
				addedUids.add(uid);
			}
		}

		result.sort(Comparator.comparingInt(Device::getUid));
		return Collections.unmodifiableList(result);
	}

	/**
	 * Matches when the upper 16 bits equal 0x426F: 0x426F1234 matches, 0x426E1234 does not.
	 */
	private boolean looksLikeBoosterUid(int uid) {
		return (uid & 0xFFFF0000) == 0x426F0000;
	}

	/**
	 * Copies the values under the lock, so the caller gets a stable list of one entry per uid and
	 * channel in first-seen order.
	 */
	public synchronized List<BoosterStatusChannel> getBoosterStatusSnapshot() {
		return Collections.unmodifiableList(new ArrayList<>(boosterStatusByUidAndChannel.values()));
	}

	public void requestBoosterStatus(int uid, int channel) {
		// Throws IllegalStateException when there is no connection; a send failure is only logged.
		ensureConnected();

		try {
			send(CS3Protocol.systemStatusRequest(uid, channel));
			log.info("[BOOSTER-STATUS] request uid=0x{} channel={}", String.format("%08X", uid), channel);
		} catch (IOException e) {
			log.error("[BOOSTER-STATUS] request failed uid=0x{} channel={} error={}", String.format("%08X", uid), channel, e.toString());
		}
	}

	/**
	 * Refresh booster status only if the global refresh interval has elapsed.
	 */
	public void requestBoosterStatusForAllBoosters() {
		// Example: last round at 100000 ms and now 110000 ms gives a difference of 10000, below
		// 15000, so nothing is sent; at 115000 a new round runs. The initial value of 0 lets the
		// first call through.
		long now = System.currentTimeMillis();

		if (now - lastBoosterStatusRefreshMillis < BOOSTER_STATUS_REFRESH_MIN_INTERVAL_MS) {
			log.debug("[BOOSTER-STATUS] refresh skipped, last refresh was {} ms ago", now - lastBoosterStatusRefreshMillis);
			return;
		}

		lastBoosterStatusRefreshMillis = now;

		// Channels 1 to 4 of each booster, 30 ms apart, so four boosters mean 16 requests and at
		// least 480 ms. An interrupt ends the whole round and restores the interrupt flag.
		for (Device booster : getBoosters()) {
			// Request channels 1..4 of each booster
			for (int channel = 1; channel <= 4; channel++) {
				requestBoosterStatus(booster.getUid(), channel);

				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Each listener runs in its own try, so one that throws does not keep the others from being
	 * told.
	 */
	private void fireBoosterEvent(BoosterEvent event) {
		if (event == null) {
			return;
		}

		for (BoosterListener listener : boosterListeners) {
			try {
				listener.onBoosterEvent(event);
			} catch (Exception e) {
				log.warn("[BOOSTER] listener failed", e);
			}
		}
	}

	/**
	 * Drops 0xFFFF values and transient zeros, stores the reading under "uid:channel", then fires
	 * a STATUS event whether or not the value changed. The registry lookup and the listener calls
	 * run outside the lock.
	 */
	private void recordBoosterStatus(int uid, int channel, int value) {
		// 0xFFFF marks an unsupported channel
		if (value == 0xFFFF) {
			log.debug("[BOOSTER-STATUS] ignored unsupported channel uid=0x{} channel={} value=65535", String.format("%08X", uid), channel);
			return;
		}

		String key = uid + ":" + channel;

		synchronized (this) {
			observedBoosterUids.add(uid);
		}

		BoosterStatusChannel previous;
		synchronized (this) {
			previous = boosterStatusByUidAndChannel.get(key);
			// Example: channel 1 read 850 five seconds ago and now reports 0, so the reading is
			// dropped and 850 stays stored; a 0 arriving 15 s or more after the stored reading
			// replaces it.
			if (isTransientZeroBoosterValue(channel, value, previous)) {
				log.debug("[BOOSTER-STATUS] ignored transient zero uid=0x{} channel={} previousValue={} ageMs={}", String.format("%08X", uid), channel,
						previous.getValue(), System.currentTimeMillis() - previous.getTimestampMillis());
				return;
			}
		}

		Device device = deviceRegistry.get(uid);
		String deviceName = device == null ? String.format("UID_%08X", uid) : device.getDisplayName();

		BoosterStatusChannel status = new BoosterStatusChannel(uid, deviceName, channel, value, System.currentTimeMillis());

		synchronized (this) {
			boosterStatusByUidAndChannel.put(key, status);
		}

		// Only decides between the info and debug log lines; listeners are told in both cases.
		boolean changed = previous == null || previous.getValue() != value;

		if (changed) {
			log.info("[BOOSTER-STATUS] changed uid=0x{} device={} channel={} value={}", String.format("%08X", uid), deviceName, channel, value);
		} else {
			log.debug("[BOOSTER-STATUS] unchanged uid=0x{} device={} channel={} value={}", String.format("%08X", uid), deviceName, channel, value);
		}

		fireBoosterEvent(new BoosterEvent(BoosterEvent.Type.STATUS, uid, deviceName, channel, value, System.currentTimeMillis()));
	}

	/**
	 * True only when the new value is 0, a positive value is stored, the channel is 1, 3 or 4, and
	 * that value is 0 to 14999 ms old. A zero on channel 2 is always accepted, and a negative age,
	 * from a clock that went back, counts as not transient.
	 */
	private boolean isTransientZeroBoosterValue(int channel, int value, BoosterStatusChannel previous) {
		if (value != 0) {
			return false;
		}

		if (previous == null) {
			return false;
		}

		if (previous.getValue() <= 0) {
			return false;
		}

		if (channel != 1 && channel != 3 && channel != 4) {
			return false;
		}

		long ageMs = System.currentTimeMillis() - previous.getTimestampMillis();
		return ageMs >= 0 && ageMs < 15000L;
	}

	/**
	 * Overloads are not stored in the status map; each one produces an OVERLOAD event whose value
	 * is null.
	 */
	private void recordBoosterOverload(int uid, int channel) {
		synchronized (this) {
			observedBoosterUids.add(uid);
		}

		Device device = deviceRegistry.get(uid);
		String deviceName = device == null ? String.format("UID_%08X", uid) : device.getDisplayName();

		log.warn("[BOOSTER-OVERLOAD] uid=0x{} device={} channel={}", String.format("%08X", uid), deviceName, channel);

		fireBoosterEvent(new BoosterEvent(BoosterEvent.Type.OVERLOAD, uid, deviceName, channel, null, System.currentTimeMillis()));
	}

	/**
	 * Three tests in order: registry category, UID pattern, then a lower-case text search over
	 * name, summary and details. The first test that holds decides.
	 */
	private boolean looksLikeBoosterDevice(Device device) {
		if (device == null) {
			return false;
		}

		if (device.getCategory() == DeviceCategory.BOOSTER) {
			return true;
		}

		if (looksLikeBoosterUid(device.getUid())) {
			return true;
		}

		String text = device.getDisplayName() + " " + device.summary() + " " + device.dumpDetails();

		text = text.toLowerCase();

		return text.contains("booster") || text.contains("60174") || text.contains("60175");
	}

	// ------------------------------------------------------------------
	// Locomotive import
	// ------------------------------------------------------------------

	public void loadLocomotivesFromConfig() throws Exception {
		String locomotivesPath = Config.get("cs3.locomotive");

		if (locomotivesPath == null || locomotivesPath.isBlank()) {
			throw new IllegalStateException("Missing config property: cs3.locomotive");
		}

		if (!locomotivesPath.startsWith("/")) {
			locomotivesPath = "/" + locomotivesPath;
		}

		String fullUri = "http://" + host + locomotivesPath;

		log.info("Loading CS3 locomotives from {}", fullUri);

		LokomotiveCs2Parser parser = new LokomotiveCs2Parser();
		List<LocomotiveDefinition> loaded = parser.parse(URI.create(fullUri));

		this.importedLocomotives = new ArrayList<>(loaded);

		logImportedLocomotiveSummary();
	}

	// ------------------------------------------------------------------
	// Locomotive commands
	// ------------------------------------------------------------------

	/**
	 * Sends a locomotive speed command.
	 */

	public void setLocomotiveSpeed(LocomotiveDefinition locomotive, int systemSpeed) {
		// The connection check comes first, then locId resolution; an unsupported protocol throws
		// IllegalArgumentException before anything is sent. Send failures become
		// UncheckedIOException, unlike the accessory commands, which only log them.
		ensureConnected();

		int locId = resolveLocId(locomotive);

		log.info("Locomotive command: name={} protocol={} address={} uid={} locId=0x{}", locomotive.getName(), locomotive.getProtocol(),
				locomotive.getAddress(), locomotive.getUid(), String.format("%08X", locId));

		// systemSpeed is passed to the frame builder without a range check here.
		byte[] frame = CS3Protocol.locomotiveSpeed(locId, systemSpeed);

		try {
			send(frame);
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to send locomotive SPEED", e);
		}

		log.info("Locomotive SPEED sent: name={} locId=0x{} speed={} frame={}", locomotive.getName(), String.format("%08X", locId), systemSpeed,
				CS3Protocol.toHex(frame));
	}

	/**
	 * Sends a locomotive direction command.
	 */

	public void setLocomotiveDirection(LocomotiveDefinition locomotive, int directionCode) {
		// Same sequence and failure handling as setLocomotiveSpeed.
		ensureConnected();

		int locId = resolveLocId(locomotive);

		log.info("Locomotive command: name={} protocol={} address={} uid={} locId=0x{}", locomotive.getName(), locomotive.getProtocol(),
				locomotive.getAddress(), locomotive.getUid(), String.format("%08X", locId));

		byte[] frame = CS3Protocol.locomotiveDirection(locId, directionCode);

		try {
			send(frame);
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to send locomotive DIRECTION", e);
		}

		log.info("Locomotive DIRECTION sent: name={} locId=0x{} direction={} frame={}", locomotive.getName(), String.format("%08X", locId),
				directionCode, CS3Protocol.toHex(frame));
	}

	/**
	 * Sends a locomotive function command; function number and value must be in range 0..31.
	 */

	public void setLocomotiveFunction(LocomotiveDefinition locomotive, int functionNumber, boolean active) {
		// Maps true to 1 and false to 0 for the int overload.
		setLocomotiveFunction(locomotive, functionNumber, active ? 1 : 0);
	}

	public void setLocomotiveFunction(LocomotiveDefinition locomotive, int functionNumber, int value) {
		ensureConnected();

		// These checks run after ensureConnected, so without a connection IllegalStateException
		// comes before any range error.
		if (functionNumber < 0 || functionNumber > 31) {
			throw new IllegalArgumentException("functionNumber must be in range 0..31");
		}

		if (value < 0 || value > 31) {
			throw new IllegalArgumentException("value must be in range 0..31");
		}

		int locId = resolveLocId(locomotive);

		log.info("Locomotive function command: name={} protocol={} address={} uid={} locId=0x{} function={} value={}", locomotive.getName(),
				locomotive.getProtocol(), locomotive.getAddress(), locomotive.getUid(), String.format("%08X", locId), functionNumber, value);

		byte[] frame = CS3Protocol.locomotiveFunction(locId, functionNumber, value);

		try {
			send(frame);
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to send locomotive FUNCTION", e);
		}

		log.info("Locomotive FUNCTION sent: name={} locId=0x{} function={} value={} frame={}", locomotive.getName(), String.format("%08X", locId),
				functionNumber, value, CS3Protocol.toHex(frame));
	}

	/**
	 * Convenience method.
	 */

	public void stopLocomotive(LocomotiveDefinition locomotive) {
		setLocomotiveSpeed(locomotive, 0);
	}

	// ------------------------------------------------------------------
	// Internal locId resolution
	// ------------------------------------------------------------------

	private int resolveLocId(LocomotiveDefinition locomotive) {
		// Masks the address into the protocol's id space. DCC address 3 gives 0xC003; MOTOROLA
		// address 1100 (0x44C) is masked to 0x04C, which is 76; MFX address 5 gives 0x4005. The
		// protocol name is trimmed and upper-cased, so " dcc " works, while a null protocol
		// becomes "" and is rejected.
		if (locomotive == null) {
			throw new IllegalArgumentException("locomotive must not be null");
		}

		int address = locomotive.getAddress();

		String protocol = locomotive.getProtocol() == null ? "" : locomotive.getProtocol().trim().toUpperCase();

		switch (protocol) {
			case "DCC":
				return 0xC000 | (address & 0x3FFF);

			case "MOTOROLA":
				return address & 0x03FF;

			case "MFX":
				return 0x4000 | (address & 0x3FFF);

			default:
				throw new IllegalArgumentException("Unsupported locomotive protocol: " + protocol + " for locomotive " + locomotive.getName());
		}
	}

	// ------------------------------------------------------------------
	// Locomotive import summary logging
	// ------------------------------------------------------------------

	public void logImportedLocomotiveSummary() {
		// Counts go through Protocol.from on the stored protocol text; afterwards each locomotive
		// and each of its functions is logged, and a function line falls back to the name when the
		// display name is null or blank.
		int total = importedLocomotives.size();

		int dcc = 0;
		int mm2 = 0;
		int mfx = 0;
		int unknown = 0;

		for (LocomotiveDefinition locomotive : importedLocomotives) {
			Protocol protocol = Protocol.from(locomotive.getProtocol());

			switch (protocol) {
				case DCC:
					dcc++;
					break;

				case MOTOROLA:
					mm2++;
					break;

				case MFX:
					mfx++;
					break;

				default:
					unknown++;
					break;
			}
		}

		log.info("[LOCOMOTIVES-IMPORT] total={} dcc={} mm2={} mfx={} unknown={}", total, dcc, mm2, mfx, unknown);

		for (LocomotiveDefinition locomotive : importedLocomotives) {
			log.info("[LOCOMOTIVES-IMPORT] {}", locomotive.summary());

			if (locomotive.getFunctions() == null || locomotive.getFunctions().isEmpty()) {
				continue;
			}

			for (LocomotiveFunctionDefinition function : locomotive.getFunctions()) {
				log.info("[LOCOMOTIVES-IMPORT-FUNCTION] loco={} uid={} number={} type={} value={}",
						locomotive.getDisplayName() != null && !locomotive.getDisplayName().isBlank() ? locomotive.getDisplayName() : locomotive.getName(),
						locomotive.getUid(), function.getNumber(), function.getType(), function.getValue());
			}
		}
	}

	/**
	 * Linear search that returns the first match; a null protocol always gives null.
	 */
	public ImportedAccessoryDefinition findImportedAccessoryByIdAndProtocol(int id, Protocol protocol) {
		if (protocol == null) {
			return null;
		}

		for (ImportedAccessoryDefinition accessory : importedAccessories) {
			if (accessory.getId() == id && accessory.getProtocol() == protocol) {
				return accessory;
			}
		}

		return null;
	}

	/**
	 * Standard CS3 accessory:
	 * - no MFX UID
	 * - no SID
	 * - conventional protocol
	 * - not obviously a turntable
	 */
	public boolean isStandardAccessory(ImportedAccessoryDefinition accessory) {
	    // Rejects null, UNKNOWN or MFX protocol, any MFX UID or SID, a null type, and any type
	    // containing "drehscheibe" in any letter case.
	    if (accessory == null) {
	        return false;
	    }

	    // MFX/UNKNOWN explizit ausschließen
	    if (accessory.getProtocol() == Protocol.UNKNOWN ||
	        accessory.getProtocol() == Protocol.MFX) {
	        return false;
	    }

	    // Accessories mit UID/SID ausschließen
	    if (accessory.getMfxUid() != null || accessory.getSid() != null) {
	        return false;
	    }

	    String type = accessory.getType();
	    if (type == null) {
	        return false;
	    }

	    String normalized = type.trim().toLowerCase();

	    // Drehscheibe ausschließen
	    if (normalized.contains("drehscheibe")) {
	        return false;
	    }

	    return true;
	}

	public void loadAccessoriesFromConfig() throws Exception {

		// The URL is built the same way as for locomotives, and parse errors propagate with the
		// previous list left in place.
		String accessoriesPath = Config.get("cs3.accesories");

		if (accessoriesPath == null || accessoriesPath.isBlank()) {
			throw new IllegalStateException("Missing config property: cs3.accesories");
		}

		if (!accessoriesPath.startsWith("/")) {
			accessoriesPath = "/" + accessoriesPath;
		}

		String fullUri = "http://" + host + accessoriesPath;

		log.info("Loading CS3 accessories from {}", fullUri);

		MagnetartikelParser parser = new MagnetartikelParser();

		List<ImportedAccessoryDefinition> loaded = parser.parse(URI.create(fullUri));

		this.importedAccessories = new ArrayList<>(loaded);

		logImportedAccessorySummary();
	}

	public void logImportedAccessorySummary() {

		// Tallies accessories by protocol, then logs each accessory's summary.
		int total = importedAccessories.size();

		int dcc = 0;
		int mm2 = 0;
		int mfx = 0;
		int unknown = 0;

		for (ImportedAccessoryDefinition accessory : importedAccessories) {

			Protocol protocol = accessory.getProtocol();

			switch (protocol) {

				case DCC:
					dcc++;
					break;

				case MOTOROLA:
					mm2++;
					break;

				case MFX:
					mfx++;
					break;

				default:
					unknown++;
					break;
			}
		}

		log.info("[ACCESSORIES-IMPORT] total={} dcc={} mm2={} mfx={} unknown={}", total, dcc, mm2, mfx, unknown);

		for (ImportedAccessoryDefinition accessory : importedAccessories) {
			log.info("[ACCESSORIES-IMPORT] {}", accessory.summary());
		}
	}

	public List<ImportedAccessoryDefinition> getImportedAccessoriesByProtocol(Protocol protocol) {

		// Returns a filtered, read-only copy, so later imports do not change it.
		List<ImportedAccessoryDefinition> result = new ArrayList<>();

		for (ImportedAccessoryDefinition accessory : importedAccessories) {

			if (accessory.getProtocol() == protocol) {
				result.add(accessory);
			}
		}

		return Collections.unmodifiableList(result);
	}

	public void shutdown() {

		log.info("Shutting down CS3Client");

		// Cleared before the socket closes; the reader checks this flag in its catch, so the
		// exception from the closed socket is not logged as an error.
		running = false;

		try {
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		} catch (IOException e) {
			log.warn("Error while closing CS3 socket", e);
		}

		// Closing the socket is what ends a blocked read; the interrupt is an extra signal to the
		// reader thread.
		if (readerThread != null) {
			readerThread.interrupt();
		}
		if (pingScheduler != null) {
			pingScheduler.shutdownNow();
		}
	}

	
	// ----------------------------------------------------------------------
	// Initial feedback baseline sync
	// ----------------------------------------------------------------------

	
	private void startInitialFeedbackSync() {
		// Runs once until resyncAllFeedbackStates sets the tracking flags again; the start time
		// feeds the duration logged at completion.
		if (initialFeedbackSyncStarted) {
			log.info("[S88-INIT] skipped=true reason=already-started");
			return;
		}

		initialFeedbackSyncStarted = true;
		initialFeedbackSyncStartMs = System.currentTimeMillis();

		log.info("[S88-INIT] start kennersReady={} knownMappings={}", kennersReady, feedbackKeyByDeviceAndContact.size());

		requestAllFeedbackStates();

		log.info("[S88-INIT] requests-sent");
	}

	
	/**
	 * Sends a RELEASE frame with zero extra bytes.
	 */	
	public void setAccessory(int accessoryId, int port, int state) {
		// Unlike the five-argument overload, a nonzero state here still goes out as a RELEASE
		// frame.
		releaseAccessory(accessoryId, port, state, 0, 0);
	}

	/**
	 * State 0 with zero extra bytes sends a RELEASE frame, anything else a PULSE frame.
	 */
	public void setAccessory(int accessoryId, int port, int state, int extra6, int extra7) {
		// Example: (id, 0, 0, 0, 0) sends RELEASE, while (id, 0, 1, 0, 0) or (id, 0, 0, 1, 0)
		// sends PULSE.
		if (state == 0 && extra6 == 0 && extra7 == 0) {
			releaseAccessory(accessoryId, port, state, extra6, extra7);
		} else {
			pulseAccessory(accessoryId, port, state, extra6, extra7);
		}
	}

	/**
	 * Sends a live accessory PULSE frame to the CS3.
	 *
	 * @param accessoryId numeric accessory identifier (MM or DCC UID)
	 * @param port        accessory port / gate / output
	 * @param state       requested target state
	 * @param extra6      extra CAN payload byte 6
	 * @param extra7      extra CAN payload byte 7
	 */
	public void pulseAccessory(int accessoryId, int port, int state, int extra6, int extra7) {
		// Throws IllegalStateException when not connected; a failed write is only logged. Because
		// send runs the frame through logFrame, the frame is also recorded as a SEND observation
		// and fires accessory listeners.
		ensureConnected();
		try {
			byte[] frame = CS3Protocol.accessoryPulse(accessoryId, port, state, extra6, extra7);
			send(frame);

			log.info("Accessory PULSE sent: id={} hexId=0x{} port={} state={} extra=[{},{}] frame={}", Integer.toUnsignedString(accessoryId),
					String.format("%08X", accessoryId), port, state, extra6, extra7, CS3Protocol.toHex(frame));
		} catch (IOException e) {
			log.error("Failed to send accessory PULSE: id={} hexId=0x{} port={} state={} extra=[{},{}]", Integer.toUnsignedString(accessoryId),
					String.format("%08X", accessoryId), port, state, extra6, extra7, e);
		}
	}

	/**
	 * Sends a live accessory RELEASE frame to the CS3.
	 *
	 * @param accessoryId numeric accessory identifier (MM or DCC UID)
	 * @param port        accessory port / gate / output
	 * @param state       requested target state
	 * @param extra6      extra CAN payload byte 6
	 * @param extra7      extra CAN payload byte 7
	 */
	public void releaseAccessory(int accessoryId, int port, int state, int extra6, int extra7) {
		// Same connection rule and logging-only error handling as pulseAccessory.
		ensureConnected();
		try {
			byte[] frame = CS3Protocol.accessoryRelease(accessoryId, port, state, extra6, extra7);

			send(frame);

			log.info("Accessory RELEASE sent: id={} hexId=0x{} port={} state={} extra=[{},{}] frame={}", Integer.toUnsignedString(accessoryId),
					String.format("%08X", accessoryId), port, state, extra6, extra7, CS3Protocol.toHex(frame));
		} catch (IOException e) {
			log.error("Failed to send accessory RELEASE: id={} hexId=0x{} port={} state={} extra=[{},{}]", Integer.toUnsignedString(accessoryId),
					String.format("%08X", accessoryId), port, state, extra6, extra7, e);
		}
	}

	/**
	 * Counts only keys that have addressing, so definitions skipped for a missing kenner cannot
	 * hold the sync open. With 96 mapped keys and 95 known it logs progress with unknown=1, and
	 * the next matched event completes it; the count is redone after every matched event until
	 * then.
	 */
	private void finishInitialFeedbackSyncIfPossible() {
		if (!initialFeedbackSyncStarted || initialFeedbackSyncCompleted) {
			return;
		}

		int occupied = 0;
		int free = 0;
		int unknown = 0;

		for (FeedbackKey key : feedbackAddressingByKey.keySet()) {
			Boolean state = feedbackOccupied.get(key);

			if (state == null) {
				unknown++;
			} else if (state) {
				occupied++;
			} else {
				free++;
			}
		}

		if (unknown == 0) {
			initialFeedbackSyncCompleted = true;

			long durationMs = System.currentTimeMillis() - initialFeedbackSyncStartMs;

			log.info("[S88-INIT-DONE] durationMs={} occupied={} free={} unknown={} total={}", durationMs, occupied, free, unknown, occupied + free + unknown);
		} else {
			log.info("[S88-INIT-PROGRESS] occupied={} free={} unknown={} total={}", occupied, free, unknown, occupied + free + unknown);
		}
	}

	// ------------------------------------------------------------------
	// Factory / start
	// ------------------------------------------------------------------

	public CS3Client(String host, int port, int cs3GfpUid) {
		// Only stores the values; no connection is opened here.
		this.host = host;
		this.port = port;
		this.cs3GfpUid = cs3GfpUid;
	}

	/**
	 * Any exception while building the geraet URI or parsing the file leads to the fallback GFP
	 * UID; of the geraet data only the GFP UID is passed to the client.
	 */
	public static CS3Client createFromConfig() throws Exception {

		String host = Config.get("cs3.host");
		int port = Config.getInt("cs3.port");

		GeraetInfo geraetInfo;

		try {
			String geraetPath = Config.get("cs3.geraet");

			if (!geraetPath.startsWith("/")) {
				geraetPath = "/" + geraetPath;
			}

			String fullUri = "http://" + host + geraetPath;

			log.info("Loading CS3 geraet from {}", fullUri);

			GeraetParser parser = new GeraetParser();

			geraetInfo = parser.parse(URI.create(fullUri));

			log.info("CS3 geraet info loaded: {}", geraetInfo);

			log.info("CS3 GFP UID from geraet = 0x{}", String.format("%08X", geraetInfo.getGfpUid()));

			log.info("CS3 GUI UID from geraet = 0x{}", String.format("%08X", geraetInfo.getGuiUid()));

		} catch (Exception e) {

			log.warn("Failed to load cs3.geraet, falling back to hardcoded GFP uid 0x{}", String.format("%08X", FALLBACK_GFP_UID), e);

			// Placeholder carrying only the fallback UID; the other fields stay empty or zero.
			geraetInfo = new GeraetInfo(0, 0, "", FALLBACK_GFP_UID, 0, "", "", "", "");
		}

		return new CS3Client(host, port, geraetInfo.getGfpUid());
	}

	public int getCs3GfpUid() {
		return cs3GfpUid;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public FeedbackStateManager getFeedbackStateManager() {
		return feedbackStateManager;
	}

	public DeviceRegistry getDeviceRegistry() {
		return deviceRegistry;
	}

	public void setFeedbackDefinitions(List<ImportedFeedbackDefinition> feedbacks) {
		// Both collections are rebuilt; for duplicate keys the last definition wins in
		// feedbackByKey, while allFeedbacks keeps every entry.
		this.allFeedbacks = new ArrayList<>(feedbacks);

		this.feedbackByKey.clear();

		for (ImportedFeedbackDefinition feedback : feedbacks) {
			if (feedback.getKey() != null) {
				this.feedbackByKey.put(feedback.getKey(), feedback);
			}
		}
	}

	// ------------------------------------------------------------------
	// Control
	// ------------------------------------------------------------------
	public void startUp() throws Exception {
		// If connect fails it only logs and closes, so hello's connection check then throws
		// IllegalStateException and startUp stops there.
		connect();

		// Opened before hello so that accessory frames arriving during the 1.5 s after the
		// handshake are observed.
		beginAccessoryDiscovery();

		hello();

		Thread.sleep(1500);

		endAccessoryDiscoveryAndLogSummary();

		// Requests both kenners; the second reply to arrive triggers the addressing build and the
		// initial sync on the reader thread.
		initFeedbackSystem();
	}

	public synchronized void beginAccessoryDiscovery() {
		// Each discovery starts from empty observations, including any left by an earlier probe.
		accessoryObservationsByUid.clear();
		accessoryDiscoveryActive = true;
		accessoryDiscoveryStartMs = System.currentTimeMillis();
		accessoryDiscoveryLastSeenMs = 0L;

		log.info("[ACCESSORY-DISCOVERY] START");
	}

	public synchronized void endAccessoryDiscoveryAndLogSummary() {
		// Does nothing when no discovery is open, so a second call logs nothing.
		if (!accessoryDiscoveryActive) {
			return;
		}

		accessoryDiscoveryActive = false;

		long durationMs = System.currentTimeMillis() - accessoryDiscoveryStartMs;

		// Collect all observations first for diagnostic logging
		List<AccessoryObservation> allObservations = new ArrayList<>(accessoryObservationsByUid.values());
		allObservations.sort(Comparator.comparingInt(AccessoryObservation::getAccessoryId));

		// Filter to only observations that were actually received back from CS3
		List<AccessoryObservation> confirmedObservations = new ArrayList<>();
		for (AccessoryObservation obs : allObservations) {
			if (obs.getReceiveCount() > 0) {
				confirmedObservations.add(obs);
			}
		}

		log.info("[ACCESSORY-DISCOVERY] DONE durationMs={} observed={} confirmed={} rule=receiveCount>0", durationMs, allObservations.size(), confirmedObservations.size());

		for (AccessoryObservation obs : confirmedObservations) {
			log.info("[ACCESSORY-DISCOVERY] CONFIRMED {}", obs.summary());
		}

		// Log count of observations that are not confirmed
		int unconfirmedCount = allObservations.size() - confirmedObservations.size();
		if (unconfirmedCount > 0) {
			log.info("[ACCESSORY-DISCOVERY] UNCONFIRMED count={} (sent but not received)", unconfirmedCount);
		}
	}

	/**
	 * Returns only accessory observations that were actually received back from the CS3.
	 */
	public synchronized List<AccessoryObservation> getConfirmedAccessoryObservations() {
		// Confirmed means the station sent the frame at least once (receiveCount > 0); sent-only
		// UIDs are left out.
		List<AccessoryObservation> result = new ArrayList<>();
		for (AccessoryObservation obs : accessoryObservationsByUid.values()) {
			if (obs.getReceiveCount() > 0) {
				result.add(obs);
			}
		}
		result.sort(Comparator.comparingInt(AccessoryObservation::getAccessoryId));
		return Collections.unmodifiableList(result);
	}

	public synchronized void clearAccessoryObservations() {
		accessoryObservationsByUid.clear();
		// The discovery flag is left as it is, so an open discovery keeps logging.
		accessoryDiscoveryLastSeenMs = 0L;
		log.info("[ACCESSORY-DISCOVERY] CLEARED");
	}

	public synchronized List<AccessoryObservation> getAccessoryObservations() {
		List<AccessoryObservation> result = new ArrayList<>(accessoryObservationsByUid.values());
		result.sort(Comparator.comparingInt(AccessoryObservation::getAccessoryId));
		return Collections.unmodifiableList(result);
	}

	/**
	 * Called with RECV from the reader thread and with SEND from a thread inside send, which
	 * already holds this lock. It records the frame even when discovery is inactive, but only logs
	 * during discovery.
	 */
	private synchronized void recordAccessoryObservation(String direction, int accessoryId, int port, int state, int extra6, int extra7) {
		long nowMs = System.currentTimeMillis();

		AccessoryObservation observation = accessoryObservationsByUid.get(accessoryId);
		boolean isNew = false;

		if (observation == null) {
			observation = new AccessoryObservation(accessoryId);
			accessoryObservationsByUid.put(accessoryId, observation);
			isNew = true;
		}

		observation.update(direction, port, state, extra6, extra7, nowMs);
		accessoryDiscoveryLastSeenMs = nowMs;

		if (!accessoryDiscoveryActive) {
			return;
		}

		if (isNew) {
			log.info("[ACCESSORY-DISCOVERY] NEW uid={} hex=0x{} port={} state={} extra=[{},{}] direction={}", Integer.toUnsignedString(accessoryId), String.format("%08X", accessoryId), port, state,
					extra6, extra7, direction);
		} else {
			log.debug("[ACCESSORY-DISCOVERY] SEEN uid={} hex=0x{} port={} state={} extra=[{},{}] direction={}", Integer.toUnsignedString(accessoryId), String.format("%08X", accessoryId), port,
					state, extra6, extra7, direction);
		}
	}

	// ------------------------------------------------------------------
	// Optional periodic summary
	// ------------------------------------------------------------------
	public void startSummaryLoop() {
		// The loop stops once running is false, checked every 10 s; started before connect it ends
		// right away.
		if (summaryThread != null && summaryThread.isAlive()) {
			return;
		}

		summaryThread = new Thread(() -> {
			try {
				while (running) {
					logFeedbackSummary();
					Thread.sleep(10_000);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "cs3-summary-loop");

		summaryThread.setDaemon(true);
		summaryThread.start();
	}

	/**
	 * Re-requests the state of all mapped feedbacks, primed before and after the request, and restarts the baseline sync tracking.
	 */
	public void resyncAllFeedbackStates() {
		// Blocks the caller for at least about 0.9 s: prime (about 270 ms), 150 ms, the requests,
		// 200 ms, and a second prime.
		log.info("[S88-RESYNC] start kennersReady={} mappings={}", kennersReady, feedbackAddressingByKey.size());

		if (!kennersReady) {
			log.info("[S88-RESYNC] aborted=true reason=kenners-not-ready");
			return;
		}

		// Prime the S88 link before re-requesting the complete baseline.
		try {
			primeS88Link();
			Thread.sleep(150);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			log.info("[S88-RESYNC] aborted=true reason=interrupted-before-request");
			return;
		}

		requestAllFeedbackStates();

		// Prime once more after the baseline request.
		try {
			Thread.sleep(200);
			primeS88Link();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			log.info("[S88-RESYNC] interrupted=true phase=post-request-prime");
		}

		// Allow the post-resync occupancy state to be reported once all expected
		// states have been re-acquired.
		initialFeedbackSyncStarted = true;
		initialFeedbackSyncCompleted = false;
		initialFeedbackSyncStartMs = System.currentTimeMillis();

		log.info("[S88-RESYNC] requests-sent");
	}

	public void startStandalone() throws Exception {
		startConsoleListener();

		log.info("Press f for feedbacks, b for blocks, l for locomotives, s for summary, q for quit");

		// Definitions and imports are loaded before startUp so that allFeedbacks is ready when the
		// kenner replies arrive.
		loadFeedbacksFromCs3Config();

		loadAccessoriesFromConfig();

		loadLocomotivesFromConfig();

		logCalculatedUids();

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			System.out.println("Shutting down CS3 client...");
			// Runs on JVM shutdown, for example after Ctrl+C or the console q command.
			this.close();
		}));

		this.getFeedbackStateManager().addListener(change -> {
			System.out.println("STATE: " + change);

			if (change.becameOccupied()) {
				System.out.println("BECAME OCCUPIED: " + change.getKey());
			}

			if (change.becameFree()) {
				System.out.println("BECAME FREE: " + change.getKey());
			}
		});

		this.addFeedbackListener(event -> System.out.println("FEEDBACK RAW: " + event));

		log.info("CS3 Host = {}, port = {}", this.getHost(), this.getPort());
		log.info("CS3 GFP UID = 0x{}", String.format("%08X", this.getCs3GfpUid()));
		log.info("iTrain file = {}", Config.get("itrain.tcdz.path"));

		this.startUp();
		this.startSummaryLoop();

		// Inspects the devices registered from ping replies so far; the 2 s pause lets their
		// STATUS_CONFIG replies come in before the registry is printed.
		inspectAllDevices();
		Thread.sleep(2000);
		deviceRegistry.printAll();

		requestBoosterStatusForAllBoosters();

		System.out.println("CS3 client running. Press Ctrl+C to stop.");


		primeS88Link();

		// Never returns normally; the process ends through the console q command or a shutdown
		// signal.
		while (true) {
			Thread.sleep(10_000);
		}
	}

	/**
	 * Calculates the CS3 accessory UID from a configured standard accessory.
	 *
	 * MOTOROLA:
	 *   cs3Uid = 0x00003000 + (id - 1)
	 *
	 * DCC:
	 *   cs3Uid = 0x00003800 + (id - 1)
	 *
	 * Returns null for non-standard accessories and other protocols.
	 */
	public Integer calculateCs3Uid(ImportedAccessoryDefinition acc) {
	    // Example: DCC id 1 gives 0x3800 and id 12 gives 0x380B; MOTOROLA id 5 gives 0x3004.
	    if (!isStandardAccessory(acc)) {
	        return null;
	    }

	    final int base;

	    switch (acc.getProtocol()) {
	        case DCC:
	            base = 0x00003800;
	            break;

	        case MOTOROLA:
	            base = 0x00003000;
	            break;

	        default:
	            return null;
	    }

	    return base + (acc.getId() - 1);
	}

	/**
	 * Finds the configured definition by UI/XML id and protocol, then returns its CS3 accessory UID.
	 */
	public Integer calculateCs3Uid(int accessoryId, Protocol protocol) {
		// Returns null when no imported accessory has both this id and this protocol.
		ImportedAccessoryDefinition imported = findImportedAccessoryByIdAndProtocol(accessoryId, protocol);

		if (imported == null) {
			return null;
		}

		return calculateCs3Uid(imported);
	}

	/**
	 * Logs the calculated CS3 UID for each imported accessory.
	 */
	public void logCalculatedUids() {
		for (ImportedAccessoryDefinition acc : importedAccessories) {
			Integer uid = calculateCs3Uid(acc);

			if (uid == null) {
				log.info("[ACCESSORY-MAP] id={} name={} protocol={} type={} -> skipped", 
						acc.getId(), acc.getName(), acc.getProtocol(), acc.getType());
				continue;
			}

			// Prints the UID with at least four hex digits, so 0x3800 appears as 0x3800.
			log.info("[ACCESSORY-MAP] id={} name={} protocol={} -> cs3Uid=0x{}", acc.getId(), acc.getName(), acc.getProtocol(), String.format("%04X", uid));
		}
	}

	// ------------------------------------------------------------------
	// Connection lifecycle
	// ------------------------------------------------------------------

	public void connect() {
		// Failures are logged and followed by close rather than thrown, so callers find out
		// through ensureConnected later.
		try {
			socket = new Socket(host, port);
			// Makes blocked reads return after 1000 ms so the reader loop can see a cleared
			// running flag.
			socket.setSoTimeout(1000);

			in = socket.getInputStream();
			out = socket.getOutputStream();

			// Set before the reader starts, since the reader loop exits at once while this is
			// false.
			running = true;

			startReader();

			log.info("Connected to CS3 at {}:{}", host, port);
		} catch (Exception e) {
			log.error("Failed to connect to CS3", e);
			close();
		}
	}

	public void hello() {
		// ensureConnected is outside the try, so a missing connection throws; any later failure
		// skips the remaining steps and the ping loop is not started. The GFP UID is sent most
		// significant byte first, so 0x12345678 goes out as 0x12, 0x34, 0x56, 0x78.
		ensureConnected();

		try {
			send(CS3Protocol.init());
			Thread.sleep(100);

			send(CS3Protocol.ping());
			Thread.sleep(200);

			// Query the system state of the CS3 GFP, UID split into its four bytes
			send(CS3Protocol.querySystemState((byte) (cs3GfpUid >> 24), (byte) (cs3GfpUid >> 16), (byte) (cs3GfpUid >> 8), (byte) cs3GfpUid));
			Thread.sleep(100);

			// Started only after the handshake frames have been sent.
			startPingLoop();
		} catch (Exception e) {
			log.error("Handshake/hello failed", e);
		}
	}

	public void go() {
		// Throws without a connection; a failed send is only logged.
		ensureConnected();
		try {
			send(CS3Protocol.systemGo());
		} catch (IOException e) {
			log.error("Failed to send GO", e);
		}
	}

	public void stop() {
		ensureConnected();
		try {
			send(CS3Protocol.systemStop());
		} catch (IOException e) {
			log.error("Failed to send STOP", e);
		}
	}

	// ------------------------------------------------------------------
	// Raw send/close
	// ------------------------------------------------------------------

	public synchronized void send(byte[] message) throws IOException {
		// Synchronized so that frames from the ping thread, the reader thread and callers are
		// written whole and one at a time. logFrame runs under this lock, so listeners reached
		// from a sent frame run on the sending thread while it holds the lock.
		ensureConnected();
		// Outgoing frames also run through the frame interpreter, before they are written, so a
		// STATUS_CONFIG target is queued before its reply can arrive. Sent accessory frames are
		// therefore recorded as SEND observations.
		logFrame("SEND", message);
		out.write(message);
		out.flush();
	}

	public void send(CanFrame frame) {
		try {
			// Write failures are logged rather than thrown, but the connection check inside send
			// still throws IllegalStateException.
			send(frame.toUdp13());
		} catch (IOException e) {
			log.error("Failed to send frame", e);
		}
	}

	public void close() {
		// Each resource is closed in its own try so one failure does not keep the others open; the
		// reader thread is not interrupted and ends when a read fails or it next sees the flag.
		running = false;

		if (pingScheduler != null) {
			pingScheduler.shutdownNow();
		}

		try {
			if (in != null)
				in.close();
		} catch (Exception ignored) {
		}
		try {
			if (out != null)
				out.close();
		} catch (Exception ignored) {
		}
		try {
			if (socket != null)
				socket.close();
		} catch (Exception ignored) {
		}

		log.info("CS3 connection closed");
	}

	// ------------------------------------------------------------------
	// Event listeners
	// ------------------------------------------------------------------

	public void addAccessoryListener(AccessoryListener listener) {
		// A null listener is ignored.
		if (listener != null) {
			accessoryListeners.add(listener);
		}
	}

	public void removeAccessoryListener(AccessoryListener listener) {
		accessoryListeners.remove(listener);
	}

	/**
	 * Runs on the thread that parsed the frame; each listener's exception is caught and logged.
	 */
	private void fireAccessoryEvent(AccessoryEvent event) {
		for (AccessoryListener listener : accessoryListeners) {
			try {
				listener.onAccessoryEvent(event);
			} catch (Exception e) {
				log.error("Accessory listener failed", e);
			}
		}
	}

	public void addFeedbackListener(FeedbackListener listener) {
		feedbackListeners.add(listener);
	}

	public void removeFeedbackListener(FeedbackListener listener) {
		feedbackListeners.remove(listener);
	}

	// ------------------------------------------------------------------
	// Discovery / kenner / feedback
	// ------------------------------------------------------------------

	public void requestKnownDeviceKenners() {
		// GFP first, then S88 link; the replies are handled asynchronously in
		// handleKennungResponse.
		requestDeviceKenner(cs3GfpUid);
		requestDeviceKenner(UID_S88_LINK);
	}

	public void requestDeviceKenner(int uid) {
		try {
			// Only the request is sent; the kenner is stored later by the reader thread.
			send(CS3S88Protocol.buildSystemKennungRequest(CS3Protocol.CLIENT_ID, uid).toUdp13());
		} catch (IOException e) {
			log.error("Failed to request device kenner for uid=0x{}", String.format("%08X", uid), e);
		}
	}

	public void initFeedbackSystem() throws InterruptedException {
		log.info("Initializing feedback system...");

		// The S88 link is primed before the kenners are asked for; the order of the two kenner
		// requests has no effect on when mapping starts, which needs both.
		primeS88Link();
		Thread.sleep(100);

		requestDeviceKenner(UID_S88_LINK);
		Thread.sleep(50);

		requestDeviceKenner(cs3GfpUid);
	}

	public void requestAllFeedbackStates() {
		// Sends one request per mapped key. Before the kenners are ready the map is empty and
		// nothing is sent. Failed sends are logged and still counted.
		int count = 0;

		for (FeedbackAddressing addr : feedbackAddressingByKey.values()) {
			try {
				send(CS3S88Protocol.buildS88StatusRequest(CS3Protocol.CLIENT_ID, addr.getDeviceKenner(), addr.getContactKenner()).toUdp13());
			} catch (IOException e) {
				log.error("Failed requesting feedback state for {}", addr, e);
			}

			count++;
		}

		log.info("Requested {} feedback states", count);
	}

	public void requestOneFeedbackState(FeedbackKey key) {
		// Only keys with addressing can be queried, and that addressing exists only after both
		// kenners are known.
		FeedbackAddressing addressing = feedbackAddressingByKey.get(key);

		if (addressing == null) {
			log.info("No addressing known for {}", key);
			return;
		}

		CanFrame frame = CS3S88Protocol.buildS88StatusRequest(CS3Protocol.CLIENT_ID, addressing.getDeviceKenner(), addressing.getContactKenner());

		send(frame);
	}

	public void inspectDevice(int uid) {
		// Unknown UIDs are only logged; for known ones five STATUS_CONFIG queries go out, and
		// their replies are stored as fragments on the device.
		Device device = deviceRegistry.get(uid);

		if (device == null) {
			log.info("Unknown device: 0x{}", String.format("%08X", uid));
			return;
		}

		log.info("Inspecting device: {}", device.summary());

		queryBasicStatusConfig(uid);
	}

	public void inspectAllDevices() {
		// 500 ms between devices gives each device's replies time to arrive before the next UID is
		// queued; an interrupt ends the loop and keeps the flag set.
		for (Device device : deviceRegistry.allDevices()) {
			log.info("Inspecting uid=0x{} name={}", String.format("%08X", device.getUid()), device.getDisplayName());

			inspectDevice(device.getUid());

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	public void dumpDeviceDetails(int uid) {
		Device device = deviceRegistry.get(uid);

		if (device == null) {
			log.info("Unknown device: 0x{}", String.format("%08X", uid));
			return;
		}

		log.info(device.dumpDetails());
	}

	public void startConsoleListener() {
		// Probe commands run on this console thread and block further input until they finish. End
		// of input or an interrupt during a probe lands in the outer catch and ends the listener.
		Thread t = new Thread(() -> {
			try (Scanner scanner = new Scanner(System.in)) {
				while (true) {
					String line = scanner.nextLine();

					if (line == null) {
						continue;
					}

					line = line.trim().toLowerCase();

					switch (line) {
						case "s":
							logFeedbackSummary();
							break;

						case "a":
							logAccessoryObservationSummary();
							break;

						case "pa":
							probeLikelyAccessoryRange();
							break;

						case "pmm":
							probeAccessoryUidRange(ACCESSORY_PROBE_MM2_BASE, ACCESSORY_PROBE_MM2_END);
							break;

						case "pd1":
							probeAccessoryUidRange(ACCESSORY_PROBE_DCC_BASE_1, ACCESSORY_PROBE_DCC_END_1);
							break;

						case "pd2":
							probeAccessoryUidRange(ACCESSORY_PROBE_DCC_BASE_2, ACCESSORY_PROBE_DCC_END_2);
							break;

						case "q":
							log.info("Quit requested");
							// Exits the JVM, which runs the shutdown hook registered in
							// startStandalone.
							System.exit(0);
							break;

						default:
							log.info("Unknown command: {}", line);
							break;
					}
				}
			} catch (Exception e) {
				log.error("Console listener failed", e);
			}
		});

		t.setDaemon(true);
		t.start();
	}

	// ------------------------------------------------------------------
	// Background loops
	// ------------------------------------------------------------------

	private void startReader() {
		// The inner loop keeps reading until exactly 13 bytes are in, since a single read may
		// return part of a frame. Any exception other than a timeout, including one thrown while
		// handling a frame, clears running and ends the loop.
		readerThread = new Thread(() -> {
			byte[] buffer = new byte[13];

			while (running) {
				try {
					int read = 0;

					while (read < buffer.length) {
						int r = in.read(buffer, read, buffer.length - read);

						if (r == -1) {
							log.error("1000: CS3 closed connection");
							throw new IOException("CS3 closed connection");
						}

						read += r;
					}

					// Cloned because the buffer is reused for the next frame.
					byte[] frame = buffer.clone();

					// logFrame runs before handleIncoming, so device, booster and accessory
					// recording happens before kenner and S88 event handling.
					logFrame("RECV", frame);
					handleIncoming(frame);

				} catch (SocketTimeoutException e) {
					// The 1000 ms socket timeout lets the loop re-check the running flag.
					log.debug("1001: Socket timed out", e);
				} catch (Exception e) {
					if (running) {
						log.error("1002: Reader stopped: {}", e.toString());
					}
					running = false;
				}
			}
		}, "cs3-reader");

		readerThread.setDaemon(true);
		readerThread.start();
	}

	/**
	 * Pings once a second after an initial 1 s delay, and skips while running is false; failures
	 * are logged and the schedule continues.
	 */
	private void startPingLoop() {
		if (pingScheduler != null && !pingScheduler.isShutdown()) {
			return;
		}

		pingScheduler = Executors.newSingleThreadScheduledExecutor();

		pingScheduler.scheduleAtFixedRate(() -> {
			try {
				if (running) {
					send(CS3Protocol.ping());
				}
			} catch (Exception e) {
				log.error("1003: Ping failed {}", e.toString());
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	private void ensureConnected() {
		// Checks the socket and streams only, not running, so an open socket whose reader has
		// stopped still passes.
		if (socket == null || in == null || out == null || socket.isClosed()) {
			log.error("Not connected to CS3");
			throw new IllegalStateException("Not connected to CS3");
		}
	}

	/**
	 * Takes about 270 ms: four 30 ms gaps between the five queries, plus this 150 ms.
	 */
	private void primeS88Link() throws InterruptedException {
		log.info("Priming S88 Link via STATUS_CONFIG...");

		queryBasicStatusConfig(UID_S88_LINK);

		Thread.sleep(150);
	}

	/**
	 * Queries indices 0 to 4, 30 ms apart; each send queues the UID in statusConfigTargets through
	 * logFrame. Any failure stops the remaining queries and is only logged.
	 */
	private void queryBasicStatusConfig(int uid) {
		try {
			send(CS3Protocol.statusConfig(uid, 0));
			Thread.sleep(30);

			send(CS3Protocol.statusConfig(uid, 1));
			Thread.sleep(30);

			send(CS3Protocol.statusConfig(uid, 2));
			Thread.sleep(30);

			send(CS3Protocol.statusConfig(uid, 3));
			Thread.sleep(30);

			send(CS3Protocol.statusConfig(uid, 4));

		} catch (Exception e) {
			log.error("Failed to query STATUS_CONFIG for uid=0x{}: {}", String.format("%08X", uid), e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// Parsing / explanation
	// ------------------------------------------------------------------

	private void logFrame(String direction, byte[] frame) {
		// Failures while parsing or explaining are logged as warnings and never thrown, so send
		// still writes the frame and the reader keeps running.
		try {
			CS3Protocol.ParsedFrame parsed = CS3Protocol.parse(frame);
			boolean isPing = CS3Protocol.isPing(frame);

			log.debug("{}: {}", direction, parsed.summary());
			log.debug("      raw={}", CS3Protocol.toHex(frame));
			explainFrame(isPing, direction, parsed);
		} catch (Exception e) {
			log.warn("{}: <parse error> raw={}", direction, CS3Protocol.toHex(frame));
		}
	}

	private void explainFrame(boolean isPing, String direction, CS3Protocol.ParsedFrame f) {
		// Each protocol constant is paired with a second command number that is handled the same
		// way. FEEDBACK_EVENT frames update the state manager and notify feedback listeners in
		// either direction; unmatched commands only reach the debug-level feedback probe.
		int cmd = f.getCommand();
		byte[] d = f.getData();

		switch (cmd) {
			case CS3Protocol.SYSTEM:
			case CS3Protocol.SYSTEM_REPLY:
				explainSystem(direction, d);
				break;

			case CS3Protocol.PING:
			case 0x0031:
				explainPing(direction, f);
				break;

			case CS3Protocol.STATUS_CONFIG:
			case 0x003B:
				explainStatusConfig(direction, d);
				break;

			case CS3Protocol.ACCESSORY:
			case 0x0017:
				explainAccessory(direction, d);
				break;

			case CS3Protocol.LOC_SPEED:
			case 0x0009:
				explainLocSpeed(direction, d);
				break;

			case CS3Protocol.LOC_DIRECTION:
			case 0x000B:
				explainLocDirection(direction, d);
				break;

			case CS3Protocol.LOC_FUNCTION:
			case 0x000D:
				explainLocFunction(direction, d);
				break;

			case CS3Protocol.FEEDBACK_EVENT:
				FeedbackEvent event = explainFeedbackEvent(f);
				if (event != null) {
					feedbackStateManager.update(event);

					fireFeedbackEvent(event);
				}
				break;

			default:
				tryDetectFeedback(direction, f);
				break;
		}
	}

	private void explainSystem(String direction, byte[] d) {
		// The first four data bytes form the UID; bytes 4 and 5 are the subcommand and channel.
		int uid = CS3Protocol.u32(d[0], d[1], d[2], d[3]);
		int byte4 = d[4] & 0xFF;
		int byte5 = d[5] & 0xFF;
		int byte6 = d[6] & 0xFF;
		int byte7 = d[7] & 0xFF;

		String device = CS3Protocol.knownDeviceName(uid);

		// Received subcommand 0x0A = booster overload, byte5 is the channel.
		// Received subcommand 0x0B = booster status, byte5 is the channel, bytes6-7 the value.
		if ("RECV".equals(direction) && byte4 == CS3Protocol.SYSTEM_SUBCMD_OVERLOAD) {
			recordBoosterOverload(uid, byte5);
			return;
		}

		if ("RECV".equals(direction) && byte4 == CS3Protocol.SYSTEM_SUBCMD_STATUS) {
			int value = CS3Protocol.u16(d[6], d[7]);
			recordBoosterStatus(uid, byte5, value);
			return;
		}

		// GO and STOP are only recognised for UID 0.
		if (uid == 0 && byte4 == 0x01) {
			log.info("      -> vermoedelijk GLOBAL GO");
		} else if (uid == 0 && byte4 == 0x00) {
			log.info("      -> vermoedelijk GLOBAL STOP");
		} else if (byte4 == 0x0C) {
			log.info("      -> system-state query for {}", device);
		} else {
			log.debug("      -> SYSTEM {} params=[{},{},{},{}]", device, byte4, byte5, byte6, byte7);
		}
	}

	private void explainPing(String direction, CS3Protocol.ParsedFrame frame) {
		int uid = frame.getUid();

		// Only 0x0031 frames register devices; the new-device test runs before registerPing, which
		// adds the entry.
		if (frame.getCommand() == 0x0031) {
			boolean isNew = !deviceRegistry.contains(uid);
			Device device = deviceRegistry.registerPing(frame);

			if (isNew) {
				log.info("      -> NEW DEVICE DISCOVERED: {}", device.summary());
			} else {
				log.debug("      -> known device: {}", device.getDisplayName());
			}
		} else {
			log.debug("      -> PING request");
		}
	}

	private void explainStatusConfig(String direction, byte[] d) {
		// A sent query queues its target UID and each reply takes the oldest, since the station
		// answers in order; a query's own bytes are no status fragment.
		if ("SEND".equals(direction)) {
			statusConfigTargets.add(CS3Protocol.u32(d[0], d[1], d[2], d[3]));
			return;
		}

		// A reply whose target is not in the registry still uses up its queue entry, so the
		// replies that follow stay paired with the queries sent after it.
		Integer target = statusConfigTargets.poll();

		if (target == null) {
			log.info("      -> STATUS_CONFIG reply ignored (no active target)");
			return;
		}

		Device device = deviceRegistry.get(target);
		if (device == null) {
			log.info("      -> STATUS_CONFIG reply ignored (target device not in registry)");
			return;
		}

		// The key is the number of fragments stored so far, so fragments are numbered 0, 1, 2 in
		// arrival order.
		int fragmentKey = device.getStatusFragments().size();
		device.putStatusFragment(fragmentKey, d);

		log.info("      -> STATUS_CONFIG fragment for {} raw={}", device.getDisplayName(), CS3Protocol.toHex(d));
	}

	private void explainAccessory(String direction, byte[] d) {
		int accessoryId = CS3Protocol.u32(d[0], d[1], d[2], d[3]);
		int port = d[4] & 0xFF;
		int state = d[5] & 0xFF;
		int extra6 = d[6] & 0xFF;
		int extra7 = d[7] & 0xFF;

		// Runs for both directions, so listeners also hear about the frames this client sends.
		recordAccessoryObservation(direction, accessoryId, port, state, extra6, extra7);

		AccessoryEvent event = new AccessoryEvent(accessoryId, port, state, extra6, extra7);
		fireAccessoryEvent(event);

		log.info("      -> ACCESSORY id={} hexId=0x{} port={} state={} extra=[{},{}]", 
				Integer.toUnsignedString(accessoryId), String.format("%08X", accessoryId), port, state, extra6, extra7);
	}

	public synchronized void logAccessoryObservationSummary() {
		// Collect all observations for diagnostic visibility
		List<AccessoryObservation> allObservations = new ArrayList<>(accessoryObservationsByUid.values());
		allObservations.sort(Comparator.comparingInt(AccessoryObservation::getAccessoryId));

		// Filter to only observations that were actually received back from CS3
		List<AccessoryObservation> confirmedObservations = new ArrayList<>();
		for (AccessoryObservation obs : allObservations) {
			if (obs.getReceiveCount() > 0) {
				confirmedObservations.add(obs);
			}
		}

		log.info("[ACCESSORY-DISCOVERY] SUMMARY observed={} confirmed={} rule=receiveCount>0", allObservations.size(), confirmedObservations.size());

		for (AccessoryObservation obs : confirmedObservations) {
			log.info("[ACCESSORY-DISCOVERY] CONFIRMED {}", obs.summary());
		}
	}

	public void probeLikelyAccessoryRange() throws InterruptedException {
		log.info("[ACCESSORY-PROBE] probing likely accessory ranges: MM2 and DCC");

		// Clears earlier observations; the finally block closes the discovery even when the sleep
		// is interrupted.
		beginAccessoryDiscovery();
		try {
			probeAccessoryUidRangeInternal(ACCESSORY_PROBE_MM2_BASE, ACCESSORY_PROBE_MM2_END);
			probeAccessoryUidRangeInternal(ACCESSORY_PROBE_DCC_BASE_1, ACCESSORY_PROBE_DCC_END_1);
			probeAccessoryUidRangeInternal(ACCESSORY_PROBE_DCC_BASE_2, ACCESSORY_PROBE_DCC_END_2);
			Thread.sleep(ACCESSORY_PROBE_SETTLE_DELAY_MS);
		} finally {
			endAccessoryDiscoveryAndLogSummary();
		}
	}

	public void probeAccessoryUidRange(int fromUidInclusive, int toUidInclusive) throws InterruptedException {
		// Example: pmm probes 0x3000 to 0x33FF, which is 1024 UIDs.
		if (toUidInclusive < fromUidInclusive) {
			throw new IllegalArgumentException("toUidInclusive must be >= fromUidInclusive");
		}

		beginAccessoryDiscovery();
		try {
			probeAccessoryUidRangeInternal(fromUidInclusive, toUidInclusive);
			Thread.sleep(ACCESSORY_PROBE_SETTLE_DELAY_MS);
		} finally {
			endAccessoryDiscoveryAndLogSummary();
		}
	}

	private void probeAccessoryUidRangeInternal(int fromUidInclusive, int toUidInclusive) throws InterruptedException {
		log.info("[ACCESSORY-PROBE] START range=0x{}..0x{}", String.format("%08X", fromUidInclusive), String.format("%08X", toUidInclusive));

		// Each UID is probed and then followed by the inter-UID delay.
		for (int uid = fromUidInclusive; uid <= toUidInclusive; uid++) {
			probeAccessoryUid(uid);
			Thread.sleep(ACCESSORY_PROBE_INTER_UID_DELAY_MS);
		}
	}

	public void probeAccessoryUid(int accessoryId) {
		ensureConnected();

		log.info("[ACCESSORY-PROBE] probing uid={} hex=0x{} mode=release-only", Integer.toUnsignedString(accessoryId), String.format("%08X", accessoryId));

		// Only RELEASE frames are sent here, on ports 0 and 1.
		releaseAccessory(accessoryId, 0, 0, 0, 0);
		releaseAccessory(accessoryId, 1, 0, 0, 0);
	}

	private void explainLocSpeed(String direction, byte[] d) {
		int locId = CS3Protocol.u32(d[0], d[1], d[2], d[3]);
		// Big-endian 16-bit speed: bytes 0x01 and 0xF4 give 500.
		int speed = ((d[4] & 0xFF) << 8) | (d[5] & 0xFF);
		log.info("      -> LOC_SPEED locId={} speed={}", locId, speed);
	}

	private void explainLocDirection(String direction, byte[] d) {
		int locId = CS3Protocol.u32(d[0], d[1], d[2], d[3]);
		int dir = d[4] & 0xFF;
		log.info("      -> LOC_DIRECTION locId={} dir={}", locId, dir);
	}

	private void explainLocFunction(String direction, byte[] d) {
		int locId = CS3Protocol.u32(d[0], d[1], d[2], d[3]);
		int function = d[4] & 0xFF;
		int value = d[5] & 0xFF;
		int extra6 = d[6] & 0xFF;
		int extra7 = d[7] & 0xFF;

		log.info("      -> LOC_FUNCTION locId={} function={} value={} extra=[{},{}]", locId, function, value, extra6, extra7);
	}

	private void tryDetectFeedback(String direction, CS3Protocol.ParsedFrame frame) {
		// Only logs candidates at debug level; sent frames, other sources and the handshake and
		// ping commands are filtered out first.
		if (!"RECV".equals(direction)) {
			return;
		}

		if (frame.getSource() != 0x173C) {
			return;
		}

		int cmd = frame.getCommand();

		if (cmd == CS3Protocol.INIT || cmd == CS3Protocol.PING || cmd == 0x0031 || cmd == 0x0600) {
			return;
		}

		log.debug("Possible feedback frame: cmd=0x{} payload={}", String.format("%04X", cmd), CS3Protocol.toHex(frame.getData()));
	}

	private FeedbackEvent explainFeedbackEvent(CS3Protocol.ParsedFrame frame) {
		byte[] d = frame.getData();

		if (d == null || d.length < 6) {
			log.warn("Invalid feedback payload");
			return null;
		}

		// family selects direct (1) or S88 (2), and value is the contact number on that family.
		int family = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
		int value = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
		// Occupied only for exactly 0x01 followed by 0x00; any other pair counts as free.
		boolean occupied = (d[4] == 0x01 && d[5] == 0x00);

		boolean s88;
		int bus;
		int module;
		int contact;

		if (family == 0x0001) {
			s88 = false;
			bus = 0;
			// Direct: value 20 gives module (19 / 16) + 1 = 2 and contact (19 % 16) + 1 = 4.
			module = ((value - 1) / 16) + 1;
			contact = ((value - 1) % 16) + 1;
		} else if (family == 0x0002) {
			s88 = true;
			// S88: the thousands give the bus and the rest the contact, so value 1035 gives bus 1,
			// offset 35, module 3 and contact 3.
			bus = value / 1000;

			int offset = value % 1000;
			module = ((offset - 1) / 16) + 1;
			contact = ((offset - 1) % 16) + 1;
		} else {
			log.warn("Unknown feedback family: {}", family);
			return null;
		}

		FeedbackEvent event = new FeedbackEvent(s88, bus, module, contact, value, occupied);

		log.debug("Feedback decoded: {}", event);

		return event;
	}

	private void fireFeedbackEvent(FeedbackEvent event) {
		// Listeners run on the caller's thread, usually the reader, so a slow listener delays
		// reading of the next frame; the timing log shows which one. Each listener's exception is
		// caught and logged.
		long t0 = System.nanoTime();
		int listenerCount = feedbackListeners.size();

		log.info("[S88S88-LISTENER-DISPATCH] key={} occupied={} listeners={} thread={}", 
				new FeedbackKey(event.isS88(), event.getBus(), event.getModule(), event.getContact()), event.isOccupied(), listenerCount, Thread.currentThread().getName());

		int index = 0;
		for (FeedbackListener listener : feedbackListeners) {
			index++;
			long l0 = System.nanoTime();

			try {
				listener.onFeedback(event);
				long l1 = System.nanoTime();

				log.info("[S88S88-LISTENER-DONE] index={} listenerClass={} durationMs={}", index, listener.getClass().getName(), (l1 - l0) / 1_000_000L);
			} catch (Exception e) {
				long l1 = System.nanoTime();
				log.error("[S88S88-LISTENER-ERROR] index={} listenerClass={} durationMs={}", index, listener.getClass().getName(), 
						(l1 - l0) / 1_000_000L, e);
			}
		}

		long t1 = System.nanoTime();
		log.info("[S88S88-LISTENER-DISPATCH-DONE] listeners={} totalMs={}", listenerCount, (t1 - t0) / 1_000_000L);
	}

	

	private void buildFeedbackAddressing() {
		// Both maps are cleared and rebuilt from allFeedbacks with the current kenners, so
		// repeated kenner replies do not leave stale entries.
		feedbackAddressingByKey.clear();
		feedbackKeyByDeviceAndContact.clear();

		int total = 0;
		int s88Count = 0;
		int cs3Count = 0;
		int skippedNoKey = 0;
		int skippedNoKenner = 0;

		log.info("[S88S88-MAP-BUILD] START allFeedbacks={}", allFeedbacks.size());

		for (ImportedFeedbackDefinition feedback : allFeedbacks) {
			FeedbackKey key = feedback.getKey();

			if (key == null) {
				skippedNoKey++;
				log.info("[S88S88-MAP-SKIP] reason=no-key feedback={}", feedback.getName());
				continue;
			}

			// The key's s88 flag picks which device kenner addresses it; without that kenner the
			// key stays unmapped.
			int deviceUid = key.isS88() ? UID_S88_LINK : cs3GfpUid;
			Integer deviceKenner = deviceKennerByUid.get(deviceUid);

			if (deviceKenner == null) {
				skippedNoKenner++;
				log.info("[S88S88-MAP-SKIP] reason=no-device-kenner key={} uid=0x{}", key, String.format("%08X", deviceUid));
				continue;
			}

			int contactKenner = FeedbackAddressingUtil.buildContactKenner(key);

			FeedbackAddressing addr = new FeedbackAddressing(key, deviceKenner, contactKenner);

			feedbackAddressingByKey.put(key, addr);

			/*
			 * Reverse lookup for incoming S88 events is done by ( deviceKenner, contactKenner).
			 */
			feedbackKeyByDeviceAndContact.put(deviceKenner + ":" + contactKenner, key);

			total++;

			if (key.isS88()) {
				s88Count++;
				log.info("[S88S88-MAP-ENTRY] type=S88 key={} deviceUid=0x{} deviceKenner=0x{} contactKenner=0x{} lookup={}", key, String.format("%08X", 
						deviceUid), String.format("%04X", deviceKenner), String.format("%04X", contactKenner), deviceKenner + ":" + contactKenner);
			} else {
				cs3Count++;
				log.debug("[S88S88-MAP-ENTRY] type=CS3 key={} deviceUid=0x{} deviceKenner=0x{} contactKenner=0x{} lookup={}", key, String.format("%08X", 
						deviceUid), String.format("%04X", deviceKenner), String.format("%04X", contactKenner), deviceKenner + ":" + contactKenner);
			}
		}

		log.info("[S88S88-MAP-BUILD] DONE total={} s88={} cs3={} skippedNoKey={} skippedNoKenner={}", total, s88Count, cs3Count, skippedNoKey, skippedNoKenner);
	}

	private void handleIncoming(byte[] packet) {
		// Anything other than a full 13-byte packet is ignored; frames that are neither kenner
		// replies nor S88 events were already handled by logFrame.
		if (packet == null || packet.length != 13) {
			return;
		}

		CanFrame frame = CanFrame.fromUdp13(packet);

		if (CS3S88Protocol.isSystemKennungResponse(frame)) {
			handleKennungResponse(frame);
			return;
		}

		if (CS3S88Protocol.isS88EventResponse(frame)) {
			handleS88EventResponse(frame);
		}
	}

	private void handleKennungResponse(CanFrame frame) {
		// Stores the kenner of any UID that replies, overwriting an earlier one; the maps are
		// rebuilt on every reply once both needed kenners are known.
		int uid = CS3S88Protocol.parseKennungResponseUid(frame);
		int kenner = CS3S88Protocol.parseKennungResponseKenner(frame);

		deviceKennerByUid.put(uid, kenner);

		log.info("[S88S88-KENNER] uid=0x{} kenner=0x{}", String.format("%08X", uid), String.format("%04X", kenner));

		boolean haveCs3Kenner = deviceKennerByUid.containsKey(cs3GfpUid);
		boolean haveS88LinkKenner = deviceKennerByUid.containsKey(UID_S88_LINK);

		if (haveCs3Kenner && haveS88LinkKenner) {
			kennersReady = true;

			log.info("[S88S88-KENNER] READY cs3Kenner=0x{} s88LinkKenner=0x{}", String.format("%04X", deviceKennerByUid.get(cs3GfpUid)), 
					String.format("%04X", deviceKennerByUid.get(UID_S88_LINK)));

			buildFeedbackAddressing();

			// The first completion primes, requests every state and primes again on the reader
			// thread, which stops reading for at least about 0.9 s; replies to these requests wait
			// in the socket until this returns.
			if (!initialFeedbackStateRequested) {
				initialFeedbackStateRequested = true;
				// Once both kenners are known:
				// 1. prime the S88 link
				// 2. startInitialFeedbackSync( ( requests all feedback states)
				// 3. prime once more
				log.info("[S88-INIT] both kenners known, priming and starting initial feedback sync");
				try {
					primeS88Link();
					Thread.sleep(150);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				startInitialFeedbackSync();
				// Another prime burst shortly after requestAllFeedbackStates.
				try {
					Thread.sleep(200);
					primeS88Link();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private void handleS88EventResponse(CanFrame frame) {
		// Events are dropped until both kenners are known; otherwise they are matched through the
		// device:contact lookup, stored, passed to the state manager and listeners, and then
		// counted toward the initial sync.
		long t0 = System.nanoTime();

		S88EventState state = CS3S88Protocol.parseS88EventResponse(frame);

		long t1 = System.nanoTime();

		if (!kennersReady) {
			log.info("[S88S88-EVENT-IGNORED] reason=kenners-not-ready parseMs={} state={}", (t1 - t0) / 1_000_000L, state);
			return;
		}

		String lookupKey = state.getDeviceKenner() + ":" + state.getContactKenner();

		log.info("[S88S88-EVENT-RAW] deviceKenner=0x{} contactKenner=0x{} oldState={} newState={} time={} lookup={} parseMs={}", 
				String.format("%04X", state.getDeviceKenner()), String.format("%04X", state.getContactKenner()), state.getOldState(), 
				state.getNewState(), state.getTime(), lookupKey, (t1 - t0) / 1_000_000L);

		FeedbackKey key = feedbackKeyByDeviceAndContact.get(lookupKey);
		long t2 = System.nanoTime();

		if (key == null) {
			// On a miss every known S88 mapping is logged, so the unmatched lookup string can be
			// compared with what was built.
			log.error("[S88S88-EVENT-NOMATCH] deviceKenner=0x{} contactKenner=0x{} lookup={} knownMappings={} lookupMs={}", 
					String.format("%04X", state.getDeviceKenner()), String.format("%04X", state.getContactKenner()), lookupKey, 
					feedbackKeyByDeviceAndContact.size(), (t2 - t1) / 1_000_000L);

			for (Map.Entry<String, FeedbackKey> e : feedbackKeyByDeviceAndContact.entrySet()) {
				if (e.getValue() != null && e.getValue().isS88()) {
					log.error("[S88S88-EVENT-NOMATCH-KNOWN] lookup={} key={}", e.getKey(), e.getValue());
				}
			}

			
			return;
		}

		boolean occupied = state.isOccupied();

		// Stored before notifying anyone, so summaries and the sync check see the new state.
		feedbackOccupied.put(key, occupied);

		long t3 = System.nanoTime();

		// The event carries the contact kenner where explainFeedbackEvent puts the raw contact
		// value.
		FeedbackEvent event = new FeedbackEvent(key.isS88(), key.getBus(), key.getModule(), key.getContact(), state.getContactKenner(), occupied);

		log.info("[S88S88-EVENT-MATCH] lookup={} key={} occupied={} mapMs={} cacheMs={}", lookupKey, key, occupied, (t2 - t1) / 1_000_000L, 
				(t3 - t2) / 1_000_000L);

		// 1. Contract Cache aktualisieren
		feedbackStateManager.update(event);
		long t4 = System.nanoTime();

		// 2. Listener informieren

		long t5 = System.nanoTime();

		fireFeedbackEvent(event);
		long t6 = System.nanoTime();

		finishInitialFeedbackSyncIfPossible();
		long t7 = System.nanoTime();

		log.info("[S88S88-EVENT-DISPATCHED] key={} occupied={} updateMs={} layoutMs={} listenersMs={} finishSyncMs={} totalMs={}", key, occupied, (t4 - t3) / 1_000_000L, 
				(t5 - t4) / 1_000_000L, (t6 - t5) / 1_000_000L, (t7 - t6) / 1_000_000L,
				(t7 - t0) / 1_000_000L);
	}

	private void logFeedbackSummary() {
		// Counts over all keyed definitions, unlike the sync check, which only counts mapped keys,
		// so keys without a kenner stay unknown here.
		int occupied = 0;
		int free = 0;
		int unknown = 0;

		for (FeedbackKey key : feedbackByKey.keySet()) {
			Boolean state = feedbackOccupied.get(key);

			if (state == null) {
				unknown++;
			} else if (state) {
				occupied++;
			} else {
				free++;
			}
		}

		log.info("FEEDBACK SUMMARY: occupied={} free={} unknown={} total={}", occupied, free, unknown, feedbackByKey.size());
	}

	// ------------------------------------------------------------------
	// Main
	// ------------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		// Loads host, port and GFP UID from config, then runs the blocking console mode.
		CS3Client client = CS3Client.createFromConfig();
		client.startStandalone();
	}

	// =====================================================================
	// HTTP API
	// =====================================================================

	public List<ApiFeedback> getApiFeedbacks() {
		// Covers every keyed definition, with its current state from the state manager. The sort
		// ignores the s88 flag, so a direct contact and an S88 bus 0 contact with the same module
		// and contact end up next to each other, ordered by name.
		List<ApiFeedback> result = new ArrayList<>();

		for (ImportedFeedbackDefinition feedback : allFeedbacks) {
			if (feedback == null || feedback.getKey() == null) {
				continue;
			}

			FeedbackKey key = feedback.getKey();

			Boolean occupied = feedbackStateManager.getCurrentState(key);

			result.add(ApiFeedback.from(feedback.getId(), feedback.getName(), key, feedback.getBlockName(), occupied));
		}

		result.sort(Comparator.comparingInt(ApiFeedback::getBus).thenComparingInt(ApiFeedback::getModule).thenComparingInt(ApiFeedback::getContact).thenComparing(ApiFeedback::getName));

		return Collections.unmodifiableList(result);
	}

	public ApiFeedback getApiFeedback(boolean s88, int bus, int module, int contact) {
		FeedbackKey key = new FeedbackKey(s88, bus, module, contact);

		// Returns null when no definition has this key.
		ImportedFeedbackDefinition feedback = feedbackByKey.get(key);

		if (feedback == null) {
			return null;
		}

		Boolean occupied = feedbackStateManager.getCurrentState(key);

		return ApiFeedback.from(feedback.getId(), feedback.getName(), key, feedback.getBlockName(), occupied);
	}

	public ApiFeedback getApiFeedback(FeedbackKey key) {
		// Returns null for a null key or a key without a definition.
		if (key == null) {
			return null;
		}

		ImportedFeedbackDefinition feedback = feedbackByKey.get(key);

		if (feedback == null) {
			return null;
		}

		Boolean occupied = feedbackStateManager.getCurrentState(key);

		return ApiFeedback.from(feedback.getId(), feedback.getName(), key, feedback.getBlockName(), occupied);
	}

}
