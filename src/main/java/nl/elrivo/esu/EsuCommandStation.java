/*
 * Wraps one EsuClient and caches its locomotives, indexed both by object id and by normalized
 * protocol and address. connect subscribes to object 1 and fills the cache. Each locomotive
 * command resolves the object id from protocol and address, refreshing the cache once on a miss,
 * and then sends through the client's locomotive controller. Cache access is synchronized on the
 * station, but the commands themselves are sent outside that lock.
 */
package nl.elrivo.esu;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EsuCommandStation implements Closeable {

	private final EsuClient client;
	private final Map<Integer, EsuLocomotiveAdapter> locomotivesByObjectId = new LinkedHashMap<>();
	/**
	 * Keys come from key(), so DCC with address 714 becomes DCC:714, and callers passing variants
	 * such as dcc128 or MM2 still match.
	 */
	private final Map<String, EsuLocomotiveAdapter> locomotivesByProtocolAndAddress = new LinkedHashMap<>();

	public EsuCommandStation(String host, int port, int readTimeoutMillis) {
		this.client = new EsuClient(host, port, readTimeoutMillis);

		client.addEventListener(event -> {
			System.out.println("[ESU-EVENT] " + event);
		});
	}

	public void connect() throws IOException {
		client.connect();
		client.subscriptions().subscribe(1);
		refreshLocomotives();
	}

	public EsuResponse getInfo() throws IOException {
		return client.getInfo();
	}

	public EsuResponse go() throws IOException {
		return client.power().go();
	}

	public EsuResponse stop() throws IOException {
		return client.power().stop();
	}

	public EsuResponse getPowerStatus() throws IOException {
		return client.power().getStatus();
	}

	public synchronized List<EsuLocomotiveAdapter> refreshLocomotives() throws IOException {
		// The query runs before the maps are cleared, so a failing query throws and leaves the
		// previous cache in place.
		List<EsuLocomotiveInfo> infos = client.queryLocomotives();

		locomotivesByObjectId.clear();
		locomotivesByProtocolAndAddress.clear();

		for (EsuLocomotiveInfo info : infos) {
			EsuLocomotiveAdapter adapter = new EsuLocomotiveAdapter(info);
			locomotivesByObjectId.put(adapter.getObjectId(), adapter);

			// Locomotives without an address can be found only by object id.
			if (adapter.getAddress() != null) {
				locomotivesByProtocolAndAddress.put(key(adapter.getProtocol(), adapter.getAddress()), adapter);
			}

			// Each listed object id is subscribed again on every refresh.
			client.subscriptions().subscribe(adapter.getObjectId());
		}

		return getLocomotives();
	}

	/**
	 * Returns a snapshot, so a later refresh does not change a list already handed out.
	 */
	public synchronized List<EsuLocomotiveAdapter> getLocomotives() {
		return Collections.unmodifiableList(new ArrayList<>(locomotivesByObjectId.values()));
	}

	public synchronized EsuLocomotiveAdapter findLocomotiveByObjectId(int objectId) {
		return locomotivesByObjectId.get(objectId);
	}

	public synchronized EsuLocomotiveAdapter findLocomotive(String protocol, int address) {
		return locomotivesByProtocolAndAddress.get(key(protocol, address));
	}

	public EsuResponse setLocomotiveSpeedStep(String protocol, int address, int speedStep) throws IOException {
		EsuLocomotiveAdapter locomotive = requireLocomotive(protocol, address);
		return client.locomotiveControl().setSpeedStep(locomotive.getObjectId(), speedStep);
	}

	public EsuResponse stopLocomotive(String protocol, int address) throws IOException {
		EsuLocomotiveAdapter locomotive = requireLocomotive(protocol, address);
		return client.locomotiveControl().stop(locomotive.getObjectId());
	}

	public EsuResponse setLocomotiveDirection(String protocol, int address, int direction) throws IOException {
		EsuLocomotiveAdapter locomotive = requireLocomotive(protocol, address);
		return client.locomotiveControl().setDirection(locomotive.getObjectId(), direction);
	}

	public EsuResponse setLocomotiveForward(String protocol, int address) throws IOException {
		return setLocomotiveDirection(protocol, address, 0);
	}

	public EsuResponse setLocomotiveReverse(String protocol, int address) throws IOException {
		return setLocomotiveDirection(protocol, address, 1);
	}

	public EsuResponse setLocomotiveFunction(String protocol, int address, int functionNumber, boolean active)
			throws IOException {
		EsuLocomotiveAdapter locomotive = requireLocomotive(protocol, address);
		return client.locomotiveControl().setFunction(locomotive.getObjectId(), functionNumber, active);
	}

	public EsuClient getClient() {
		return client;
	}

	/**
	 * Holding the station lock across the lookup, the refresh and the second lookup stops another
	 * thread's refresh from clearing the maps in between. For example, an unknown DCC 99 triggers
	 * one refresh and then an IOException if it is still absent.
	 */
	private synchronized EsuLocomotiveAdapter requireLocomotive(String protocol, int address) throws IOException {
		EsuLocomotiveAdapter locomotive = findLocomotive(protocol, address);

		if (locomotive == null) {
			refreshLocomotives();
			locomotive = findLocomotive(protocol, address);
		}

		if (locomotive == null) {
			throw new IOException("ESU locomotive not found: protocol=" + protocol + " address=" + address);
		}

		return locomotive;
	}

	private String key(String protocol, int address) {
		return normalizeProtocol(protocol) + ":" + address;
	}

	/**
	 * Example: " dcc128 " becomes DCC, mfx becomes MFX, MM2 and Motorola become MOTOROLA, null
	 * becomes an empty string, and any other text is returned trimmed and uppercased.
	 */
	private String normalizeProtocol(String protocol) {
		if (protocol == null) {
			return "";
		}

		String p = protocol.trim().toUpperCase();

		if (p.startsWith("DCC")) {
			return "DCC";
		}
		if (p.startsWith("MFX")) {
			return "MFX";
		}
		if (p.startsWith("MM") || p.startsWith("MOTOROLA")) {
			return "MOTOROLA";
		}

		return p;
	}

	@Override
	public void close() throws IOException {
		client.close();
	}
}
