package com.norvitia.traffic.server;

/**
 * Part of the stand-in for the app's backend, which cannot be had: one area's calls.
 * Each area module registers a Route per call name with BackendServer.route(name, route).
 */
public interface Api {

	void register(BackendServer server);
}
