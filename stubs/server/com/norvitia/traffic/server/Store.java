package com.norvitia.traffic.server;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Part of the stand-in for the app's backend, which cannot be had: its in-memory store.
 *
 * <p>Data: one seed file per area, stubs/server/data/&lt;area&gt;.json (account, home, bus, car,
 * report, video), a JSON object whose keys name tables (lists of rows, e.g. "banners") or other
 * values. An area is read on first use; what routes add or change stays in memory until reset().
 * New rows take ids from nextId(), above the ids of the seed files (which stay below 10000).
 *
 * <p>Pictures: uploaded ones are kept by their path and served back; any other picture path
 * gets a plain placeholder PNG of one colour. "/norvitia_app/x" finds what is kept as "/x" (the
 * app reads some pictures through both hosts).
 *
 * <p>Purchases answer unpaid unless a test's own call sets them paid (setPaid).
 *
 * <p>Every method locks the store; the server also holds the lock while a route answers.
 */
public class Store {

	/** Folders whose files are pictures even without a picture extension. */
	public static final String[] PICTURE_FOLDERS = { "monitorpic", "trafficreports" };

	private static final int FIRST_ID = 10000;

	private final File dataDir;
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Map<String, Object>> areas = new HashMap<String, Map<String, Object>>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final Map<String, Boolean> paid = new HashMap<String, Boolean>();
	private int lastId = FIRST_ID;

	public Store(File dataDir) {
		this.dataDir = dataDir;
	}

	/** An area's data, read from its seed file on first use (empty when there is none). */
	@SuppressWarnings("unchecked")
	public synchronized Map<String, Object> area(String name) {
		Map<String, Object> data = areas.get(name);
		if (data == null) {
			File file = new File(dataDir, name + ".json");
			if (file.exists()) {
				try {
					data = mapper.readValue(file, LinkedHashMap.class);
				} catch (IOException e) {
					throw new IllegalStateException("bad seed file " + file, e);
				}
			} else {
				data = new LinkedHashMap<String, Object>();
			}
			areas.put(name, data);
		}
		return data;
	}

	/** A table (list of rows) of an area; created empty when absent. Changes stay in the store. */
	@SuppressWarnings("unchecked")
	public synchronized List<Map<String, Object>> table(String area, String name) {
		Map<String, Object> data = area(area);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get(name);
		if (rows == null) {
			rows = new ArrayList<Map<String, Object>>();
			data.put(name, rows);
		}
		return rows;
	}

	public synchronized int nextId() {
		return ++lastId;
	}

	/** Forgets everything kept since the start; areas are read from their seed files again. */
	public synchronized void reset() {
		areas.clear();
		pictures.clear();
		paid.clear();
		lastId = FIRST_ID;
	}

	/** Keeps an uploaded picture, served back under this path. */
	public synchronized void putPicture(String path, byte[] data) {
		pictures.put(path.startsWith("/") ? path : "/" + path, data);
	}

	/** The picture kept under this path, else a placeholder for a picture path, else null. */
	public synchronized byte[] picture(String path) {
		String key = path.startsWith("/") ? path : "/" + path;
		byte[] data = pictures.get(key);
		if (data == null && key.startsWith("/norvitia_app/")) {
			data = pictures.get(key.substring("/norvitia_app".length()));
		}
		if (data == null && isPicturePath(key)) {
			// One light colour per path, so that different pictures can be told apart.
			int hash = key.hashCode();
			int rgb = 0x808080 | (hash & 0x7f7f7f);
			data = placeholderPng(320, 240, rgb);
		}
		return data;
	}

	/** A path ending .jpg/.jpeg/.png/.gif, or lying in one of PICTURE_FOLDERS. */
	public static boolean isPicturePath(String path) {
		String lower = path.toLowerCase();
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif")) {
			return true;
		}
		for (String folder : PICTURE_FOLDERS) {
			if (lower.contains("/" + folder + "/")) {
				return true;
			}
		}
		return false;
	}

	/** A PNG of width x height pixels, all of colour rgb (0xRRGGBB). */
	public static byte[] placeholderPng(int width, int height, int rgb) {
		try {
			byte[] raw = new byte[height * (1 + width * 3)];
			int i = 0;
			for (int y = 0; y < height; y++) {
				raw[i++] = 0; // filter: none
				for (int x = 0; x < width; x++) {
					raw[i++] = (byte) (rgb >> 16);
					raw[i++] = (byte) (rgb >> 8);
					raw[i++] = (byte) rgb;
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw);
			deflater.finish();
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while (!deflater.finished()) {
				packed.write(buffer, 0, deflater.deflate(buffer));
			}
			deflater.end();

			ByteArrayOutputStream head = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(head);
			h.writeInt(width);
			h.writeInt(height);
			h.writeByte(8); // bits per sample
			h.writeByte(2); // colour type: RGB
			h.writeByte(0);
			h.writeByte(0);
			h.writeByte(0);

			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			writeChunk(out, "IHDR", head.toByteArray());
			writeChunk(out, "IDAT", packed.toByteArray());
			writeChunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes("ISO-8859-1");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** Only tests call this: marks a purchase (by the key its route uses) paid or unpaid. */
	public synchronized void setPaid(String key, boolean isPaid) {
		paid.put(key, Boolean.valueOf(isPaid));
	}

	/** Whether a purchase is paid: false unless a test has set it. */
	public synchronized boolean isPaid(String key) {
		Boolean value = paid.get(key);
		return value != null && value.booleanValue();
	}

	/** A row's value as text, "" when absent. */
	public static String text(Map<String, Object> row, String key) {
		Object value = row.get(key);
		return value == null ? "" : value.toString();
	}

	/** The time now as rows keep it: "yyyy-MM-dd HH:mm:ss". */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	/** "yyyy-MM-dd" of today minus daysAgo days. */
	public static String day(int daysAgo) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(calendar.getTime());
	}
}
