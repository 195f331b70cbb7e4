package com.norvitia.traffic.server;

/**
 * Part of the stand-in for the app's backend, which cannot be had: the calls of the video area
 * (camera points, comments, video link).
 * Seed data: stubs/server/data/video.json (Store.area("video")).
 */
public class VideoApi implements Api {

	@Override
	public void register(BackendServer server) {
		// Routes of this area are added here, one per call the app makes.
	}
}
