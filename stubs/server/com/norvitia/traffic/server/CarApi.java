package com.norvitia.traffic.server;

/**
 * Part of the stand-in for the app's backend, which cannot be had: the calls of the car area
 * (cars, tracks, maintenance, shops, parking, petrol, insurance, move car, business).
 * Seed data: stubs/server/data/car.json (Store.area("car")).
 */
public class CarApi implements Api {

	@Override
	public void register(BackendServer server) {
		// Routes of this area are added here, one per call the app makes.
	}
}
