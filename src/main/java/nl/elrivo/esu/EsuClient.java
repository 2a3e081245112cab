/*
 * Wraps one EsuConnection. The constructor hands it to the power, locomotive, accessory and
 * subscription helpers, so they all send over the same connection. Events from the connection are
 * forwarded into a single dispatcher, and listeners registered here receive them from then on.
 * Closing the client closes the connection.
 */
package nl.elrivo.esu;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public class EsuClient implements Closeable {

	private final EsuConnection connection;
	private final EsuEventDispatcher eventDispatcher = new EsuEventDispatcher();
	private final EsuPowerController powerController;
	private final EsuLocomotiveClient locomotiveClient;
	private final EsuLocomotiveController locomotiveController;
	private final EsuObjectSubscriptionManager subscriptionManager;

	private final EsuAccessoryQuery accessoryQuery;
	private final EsuAccessoryController accessoryController;

	public EsuClient(String host, int port, int readTimeoutMillis) {
		this.connection = new EsuConnection(host, port, readTimeoutMillis);
		this.powerController = new EsuPowerController(connection);
		this.locomotiveClient = new EsuLocomotiveClient(connection);
		this.locomotiveController = new EsuLocomotiveController(connection);
		// The subscription manager gets the client itself rather than the bare connection.
		this.subscriptionManager = new EsuObjectSubscriptionManager(this);

		this.accessoryQuery = new EsuAccessoryQuery(connection);
		this.accessoryController = new EsuAccessoryController(connection);
		// Registered once in the constructor, so listeners added before or after connect all
		// receive events through the dispatcher.
		this.connection.addEventListener(eventDispatcher::dispatch);
	}

	public void connect() throws IOException {
		connection.connect();
	}

	public EsuAccessoryController accessoryControl() {
		return accessoryController;
	}

	public EsuAccessoryQuery accessories() {
		return accessoryQuery;
	}

	public boolean isConnected() {
		return connection.isConnected();
	}

	public EsuResponse sendCommand(String command) throws IOException {
		return connection.sendCommand(command);
	}

	public EsuResponse getInfo() throws IOException {
		return sendCommand("get(1,info)");
	}

	public EsuPowerController power() {
		return powerController;
	}

	public EsuLocomotiveClient locomotives() {
		return locomotiveClient;
	}

	public EsuLocomotiveController locomotiveControl() {
		return locomotiveController;
	}

	public EsuObjectSubscriptionManager subscriptions() {
		return subscriptionManager;
	}

	public EsuEventDispatcher events() {
		return eventDispatcher;
	}

	public void addEventListener(EsuEventListener listener) {
		eventDispatcher.addListener(listener);
	}

	public void removeEventListener(EsuEventListener listener) {
		eventDispatcher.removeListener(listener);
	}

	public List<EsuLocomotiveInfo> queryLocomotives() throws IOException {
		return locomotiveClient.queryLocomotives();
	}

	/**
	 * Subscribes to object 1 first and then to the switch view; if the first call throws, the
	 * second subscription is not made.
	 */
	public void initializeBasicViewSubscriptions() throws IOException {
		subscriptionManager.subscribe(1);
		subscriptionManager.subscribeSwitchView();
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}
}
