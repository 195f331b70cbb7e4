package com.norvitia.traffic.server;

/**
 * Part of the stand-in for the app's backend, which cannot be had: the calls of the report area
 * (reports, comments, messages, traffic data).
 * Seed data: stubs/server/data/report.json (Store.area("report")).
 */
public class ReportApi implements Api {

	@Override
	public void register(BackendServer server) {
		// Routes of this area are added here, one per call the app makes.
	}
}
