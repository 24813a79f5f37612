/*
 * Reads a JSON cache of saved logins from the app's private storage and picks the one whose host
 * fits a requested host. findBestMatch locates the cache file among fixed candidate paths and
 * parses its "entries" array into Entry objects, normalizing each host as it reads. It normalizes
 * the query host the same way, then returns an exact host match or else the first entry whose host
 * is a dot-separated suffix of it. A missing file, an I/O failure, an empty list or a blank query
 * host gives null.
 */
package org.jaldefen.keepassgo;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class AutofillCacheStore {
	private static final String TAG = "KeePassGOAutofill";

	private AutofillCacheStore() {
	}

	/**
	 * An exact match wins even if it comes later in the file. With query "login.example.com" and
	 * entries "example.com" then "login.example.com", the second entry is returned and the first
	 * is kept only as the fallback.
	 */
	static Entry findBestMatch(Context context, String host) {
		final File file = findCacheFile(context);
		if (file == null) {
			Log.i(TAG, "autofill cache file not found");
			return null;
		}

		final List<Entry> entries;
		try {
			entries = readEntries(file);
		} catch (IOException e) {
			Log.e(TAG, "failed to read autofill cache", e);
			return null;
		}
		if (entries.isEmpty()) {
			return null;
		}

		final String normalizedHost = normalizeHost(host);
		if (normalizedHost.isEmpty()) {
			return null;
		}

		Entry suffixMatch = null;
		for (Entry entry : entries) {
			if (entry.host.equals(normalizedHost)) {
				return entry;
			}

			// The added dot keeps "notexample.com" from matching an entry for "example.com", while
			// "mail.example.com" does match it.
			if (suffixMatch == null && normalizedHost.endsWith("." + entry.host)) {
				suffixMatch = entry;
			}
		}
		return suffixMatch;
	}

	/**
	 * Candidates are checked in insertion order, so the two filesDir paths take priority over the
	 * dataDir ones; the first one that is an existing regular file is returned.
	 */
	private static File findCacheFile(Context context) {
		final List<File> candidates = new ArrayList<>();
		final File filesDir = context.getFilesDir();
		if (filesDir != null) {
			candidates.add(new File(filesDir, "keepassgo/autofill-cache.json"));
			candidates.add(new File(filesDir, ".config/keepassgo/autofill-cache.json"));
		}

		final File dataDir = context.getDataDir();
		if (dataDir != null) {
			candidates.add(new File(dataDir, "files/keepassgo/autofill-cache.json"));
			candidates.add(new File(dataDir, "files/.config/keepassgo/autofill-cache.json"));
		}

		for (File candidate : candidates) {
			if (candidate.isFile()) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Expects a top-level object and ignores every key except "entries". Malformed JSON raises
	 * IOException, and try-with-resources closes the reader and its streams on every path.
	 */
	private static List<Entry> readEntries(File file) throws IOException {
		final List<Entry> entries = new ArrayList<>();
		try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				if ("entries".equals(name)) {
					reader.beginArray();
					while (reader.hasNext()) {
						entries.add(readEntry(reader));
					}
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		return entries;
	}

	/**
	 * Fields that are absent stay "", so an entry without a host gets an empty host and cannot
	 * equal a non-empty query.
	 */
	private static Entry readEntry(JsonReader reader) throws IOException {
		String title = "", username = "", password = "", host = "";
		reader.beginObject();
		while (reader.hasNext()) {
			final String name = reader.nextName();
			switch (name) {
				case "title":
					title = nextString(reader);
					break;
				case "username":
					username = nextString(reader);
					break;
				case "password":
					password = nextString(reader);
					break;
				case "host":
					host = normalizeHost(nextString(reader));
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
		return new Entry(title, username, password, host);
	}

	/**
	 * A JSON null becomes "", so Entry fields read from the file are never null.
	 */
	private static String nextString(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return "";
		}
		return reader.nextString();
	}

	private static String normalizeHost(String value) {
		if (value == null) {
			return "";
		}

		value = value.trim().toLowerCase(Locale.US);
		if (value.startsWith("http://")) {
			value = value.substring("http://".length());
		} else if (value.startsWith("https://")) {
			value = value.substring("https://".length());
		}

		final int slash = value.indexOf('/');
		if (slash >= 0) {
			value = value.substring(0, slash);
		}

		final int colon = value.indexOf(':');
		if (colon >= 0) {
			value = value.substring(0, colon);
		}

		return value;
	}

	/**
	 * One cached login; host is already in normalized form when built by readEntry.
	 */
	static final class Entry {
		final String title;
		final String username;
		final String password;
		final String host;

		Entry(String title, String username, String password, String host) {
			this.title = title;
			this.username = username;
			this.password = password;
			this.host = host;
		}
	}
}
