package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.welbenix.android.beans.EpgBeans;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ExternalEpg220
{
	static final String URL = "https://epg.example/descargas/epg-api/batch";
	static final ScheduledThreadPoolExecutor work = new ScheduledThreadPoolExecutor(1);
	static final Handler ui = new Handler(Looper.getMainLooper());
	static final LinkedHashMap<Integer, Descriptor> registry = new LinkedHashMap<Integer, Descriptor>();
	/**
	 * Access order is on, so each get() moves an answer to the tail and trimming from the head
	 * drops the least recently used one.
	 */
	static final LinkedHashMap<Integer, Answer> cache = new LinkedHashMap<Integer, Answer>(64, .75f, true);
	static final LinkedHashSet<Integer> wanted = new LinkedHashSet<Integer>();
	static final HashSet<Integer> conflicts = new HashSet<Integer>();
	static final HashMap<Integer, Long> attempts = new HashMap<Integer, Long>();
	static String account = "";
	static String diskKey = "";
	static Context app;
	static WeakReference<Object> fragment = new WeakReference<Object>(null);
	static boolean pending;
	static volatile long generation;
	static WeakReference<Object> observedAdapter = new WeakReference<Object>(null);
	static WeakReference<Object> observedFragment = new WeakReference<Object>(null);
	static int observedCount = -1;
	static String observedGroup = "";
	static long observedGeneration = -1;
	static volatile long folderTicket;
	static final LinkedHashMap<String, Long> inventories = new LinkedHashMap<String, Long>();
	static String restored = "";

	static String hash(String value)
	{
		try
		{
			// Lowercase hex of SHA-256, 64 characters. The fallback is the hex hashCode, up to 8
			// characters.
			byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			char[] digits = "0123456789abcdef".toCharArray();
			for (byte item : bytes)
			{
				int current = item & 255;
				builder.append(digits[current >>> 4]).append(digits[current & 15]);
			}
			return builder.toString();
		}
		catch (Exception ignored) { return Integer.toHexString(value.hashCode()); }
	}

	static synchronized void scope()
	{
		String current = Resume.scope();
		if (current == null) current = "";
		if (!account.equals(current))
		{
			account = current;
			diskKey = hash(current);
			// Any task started under an older turn discards its result, so nothing fetched for the
			// previous account reaches the new one's maps.
			generation++;
			registry.clear();
			cache.clear();
			wanted.clear();
			attempts.clear();
			conflicts.clear();
			pending = false;
		}
	}

	/**
	 * Builds a comparison key. Accents are stripped, case is folded, and quality tags and
	 * numbering are removed. For example, "12. Canal Uno HD" becomes "canaluno". '+' survives, so
	 * "m+" stays distinct.
	 */
	static String clean(String value)
	{
		String clean = Normalizer.normalize(value, Normalizer.Form.NFKD)
				.replaceAll("\\p{M}", "")
				.toLowerCase(Locale.US)
				.replaceAll("^\\s*(?:es|esp|espana|spain)\\s*[:|\\-]\\s*", "")
				.replaceAll("\\b(?:full\\s*hd|fhd|uhd|hd|sd|low|4k|1080p|720p|hevc)\\b", "")
				.replaceAll("\\s*\\|\\s*(?:fibra|orange)\\s*$", "")
				.replaceAll("^\\s*\\d+\\s*[.:]\\s*", "")
				.replaceAll("[^a-z0-9+]", "");
		// Normaliza variantes de Movistar LaLiga y Liga de Campeones.
		if (clean.startsWith("movistarlaliga")) clean = "m+laliga" + clean.substring(14);
		if (clean.startsWith("movistarligadecampeones")) clean = "m+ligadecampeones" + clean.substring(23);
		if (clean.startsWith("m+laligatv")) clean = "m+laliga" + clean.substring(10);
		if (clean.startsWith("mlaliga")) clean = "m+laliga" + clean.substring(7);
		if (clean.startsWith("m+ligacampeones")) clean = "m+ligadecampeones" + clean.substring(15);
		// Alias exactos.
		if (clean.equals("24htve") || clean.equals("24h")) return "24horas";
		if (clean.equals("fdf")) return "factoriadeficcion";
		if (clean.equals("amcconnect")) return "amc+connect";
		if (clean.equals("cerodem+")) return "m+cero";
		if (clean.equals("axnmovie")) return "axnmovies";
		if (clean.equals("hollywood")) return "canalhollywood";
		if (clean.equals("selekt")) return "amcselekttv";
		if (clean.equals("skyshowtime1")) return "skyshowtime";
		if (clean.equals("m+cinen")) return "m+cineespanol";
		if (clean.equals("m+plus+")) return "movistarplus";
		if (clean.equals("m+popup1") || clean.equals("cinepopup1")) return "m+popup";
		if (clean.equals("maxavances")) return "hbomaxavances";
		if (clean.equals("rakutentvaccion")) return "peliculasdeaccionrakutentv";
		if (clean.equals("rakutentvcineespanol")) return "cineespanolrakutentv";
		if (clean.equals("squirreldos")) return "squirrel2";
		if (clean.equals("sundance")) return "sundancetv";
		if (clean.equals("syfy")) return "scifi";
		if (clean.equals("m+")) return "movistarplus";
		if (clean.equals("movistarplus+")) return "movistarplus";
		if (clean.equals("m+laligatv")) return "m+laliga";
		if (clean.equals("m+campeones")) return "m+ligadecampeones";
		if (clean.equals("m+campeones2")) return "m+ligadecampeones2";
		if (clean.equals("m+campeones3")) return "m+ligadecampeones3";
		if (clean.equals("m+campeones4")) return "m+ligadecampeones4";
		if (clean.equals("m+campeones5")) return "m+ligadecampeones5";
		if (clean.equals("m+campeones6")) return "m+ligadecampeones6";
		if (clean.equals("m+campeones7")) return "m+ligadecampeones7";
		if (clean.equals("m+campeones8")) return "m+ligadecampeones8";
		if (clean.equals("m+campeones9")) return "m+ligadecampeones9";
		if (clean.equals("m+campeones10")) return "m+ligadecampeones10";
		if (clean.equals("m+campeones11")) return "m+ligadecampeones11";
		if (clean.equals("m+campeones12")) return "m+ligadecampeones12";
		if (clean.equals("m+campeones13")) return "m+ligadecampeones13";
		return clean;
	}

	static synchronized void register(int id, Descriptor descriptor)
	{
		if (id <= 0) return;
		Descriptor previous = registry.get(id);
		// Re-registering the same name and group does nothing. A different name after clean()
		// marks the id as a conflict, drops its answer and keeps the first descriptor.
		if (previous != null && previous.key.equals(descriptor.key)) return;
		// Un mismo ID con otro canal se marca como conflicto.
		if (previous != null && !clean(previous.name).equals(clean(descriptor.name)))
		{ conflicts.add(id); cache.remove(id); return; }
		registry.put(id, descriptor);
		// The registry keeps insertion order, so the oldest registered id is evicted along with
		// its answer, attempt and conflict mark.
		while (registry.size() > 4096)
		{
			Integer first = registry.keySet().iterator().next();
			registry.remove(first);
			cache.remove(first);
			attempts.remove(first);
			conflicts.remove(first);
		}
	}

	static Descriptor descriptor(int id, String name, String group)
	{
		synchronized (ExternalEpg220.class)
		{
			Descriptor stored = registry.get(id);
			// Returning the stored instance keeps the identity check in fetch valid while name and
			// group are unchanged.
			if (stored != null && stored.name.equals(name) && stored.group.equals(group)) return stored;
		}
		return new Descriptor(name, group);
	}

	static int alias(Object value)
	{
		try
		{
			Object sameAs = MiniNow106.get(value, "getEpgSameAs");
			return sameAs instanceof Number ? ((Number)sameAs).intValue() : 0;
		}
		catch (Exception ignored) { return 0; }
	}

	public static void observe(Object fragment)
	{
		try
		{
			final Activity activity = ChannelTools.activity(fragment);
			ListView list = ChannelTools.channels(fragment);
			if (activity == null || list == null) return;
			scope();
			if (app == null) app = activity.getApplicationContext();
			ExternalEpg220.fragment = new WeakReference<Object>(fragment);
			ListAdapter adapter = list.getAdapter();
			Object loadedGroup = Mini101.field(adapter, "sortMode");
			Object groups = Mini101.field(fragment, "groups");
			// Usa el grupo indicado por el propio adaptador abierto.
			Object groupName = loadedGroup != null && groups instanceof Map
					? Mini101.field(((Map<?, ?>)groups).get(loadedGroup), "name") : null;
			final String group = groupName != null ? groupName.toString() : "";
			// Only the first 12 rows from the top visible one are registered and requested right
			// away.
			int first = Math.max(0, list.getFirstVisiblePosition());
			int last = Math.min(list.getCount(), first + 12);
			for (; first < last; first++)
			{
				Object item = list.getItemAtPosition(first);
				int id = ChannelTools.chid(item);
				if (id <= 0) continue;
				Descriptor descriptor = descriptor(id, ChannelTools.name(item), group);
				register(id, descriptor);
				int force = alias(item);
				if (force > 0) register(force, descriptor);
				request(id);
			}
			restore();
			// Evita volver a leer las filas mientras la misma carpeta sigue visible.
			if (observedAdapter.get() == adapter && observedFragment.get() == fragment
					&& observedCount == list.getCount() && observedGroup.equals(group)
					&& observedGeneration == generation) return;
			observedAdapter = new WeakReference<Object>(adapter);
			observedFragment = new WeakReference<Object>(fragment);
			observedCount = list.getCount();
			observedGroup = group;
			observedGeneration = generation;
			// La carpeta se lee por tramos; un ticket nuevo invalida las lecturas anteriores.
			final long ticket = ++folderTicket, turn = generation;
			final WeakReference<Object> source = new WeakReference<Object>(fragment);
			final WeakReference<Object> identity = new WeakReference<Object>(adapter);
			ui.postDelayed(new Runnable() { public void run()
			{ collect(source, identity, group, ticket, turn, 0, new ArrayList<InventoryRow>()); } }, 450);
		}
		catch (Exception ignored) { }
	}

	static boolean active(long ticket, long turn)
	{ return ticket == folderTicket && turn == generation; }

	static void collect(final WeakReference<Object> source, final WeakReference<Object> identity,
			final String group, final long ticket, final long turn,
			int first, final ArrayList<InventoryRow> rows)
	{
		if (!active(ticket, turn)) return;
		try
		{
			Object fragment = source.get();
			ListView list = ChannelTools.channels(fragment);
			Activity activity = ChannelTools.activity(fragment);
			if (activity == null || activity.isFinishing() || list == null || !list.isShown()
					|| list.getAdapter() != identity.get()) return;
			// Reads 16 rows per UI post, 16 ms apart, up to 4096. For example, 100 rows take 7
			// passes. The scan stops if the list is hidden, the activity is finishing or the
			// adapter has changed.
			int total = Math.min(4096, list.getCount());
			int end = Math.min(first + 16, total);
			for (; first < end; first++)
			{
				Object item = list.getItemAtPosition(first);
				int id = ChannelTools.chid(item);
				if (id > 0) rows.add(new InventoryRow(id, alias(item), ChannelTools.name(item)));
			}
			if (end < total)
			{
				final int next = end;
				ui.postDelayed(new Runnable() { public void run()
				{ collect(source, identity, group, ticket, turn, next, rows); } }, 16);
			}
			else work.execute(new Runnable() { public void run()
			{ prepareInventory(rows, group, ticket, turn); } });
		}
		catch (Exception ignored) { }
	}

	static void prepareInventory(ArrayList<InventoryRow> rows, String group,
			long ticket, long turn)
	{
		if (!active(ticket, turn)) return;
		try
		{
			JSONArray channels = new JSONArray();
			for (InventoryRow row : rows)
			{
				synchronized (ExternalEpg220.class)
				{
					// Checked for every row so an account switch partway through stops the loop.
					if (!active(ticket, turn)) return;
					Descriptor descriptor = descriptor(row.id, row.name, group);
					register(row.id, descriptor);
					if (row.alias > 0) register(row.alias, descriptor);
					boolean conflict = conflicts.contains(row.id)
							|| (row.alias > 0 && conflicts.contains(row.alias));
					// Los conflictos de ID local se marcan antes de enviar datos al servidor.
					channels.put(new JSONObject().put("name", row.name).put("group", group)
							.put("client", conflict ? "id_conflict" : ""));
				}
			}
			// The account key is part of the signature, so identical folders under different
			// accounts are sent separately.
			String signature = hash(diskKey + '\n' + channels);
			synchronized (inventories)
			{
				// Evita repetir el mismo inventario durante una hora.
				Long previous = inventories.get(signature);
				if (previous != null && System.currentTimeMillis() - previous < 3_600_000L) return;
				inventories.put(signature, System.currentTimeMillis());
				while (inventories.size() > 64) inventories.remove(inventories.keySet().iterator().next());
			}
			if (!active(ticket, turn)) return;
			scheduleInventory(channels, 0, turn, ticket);
		}
		catch (Exception ignored) { }
	}

	/**
	 * Ids are skipped when unknown, in conflict, answered within 15 min or tried within 60 s. The
	 * first accepted id starts a 180 ms timer, and later ones join the same batch.
	 */
	static synchronized void request(int id)
	{
		scope();
		if (app == null || !registry.containsKey(id) || conflicts.contains(id)) return;
		final Answer answer = cache.get(id);
		long now = System.currentTimeMillis();
		if (answer != null && now - answer.received < 15 * 60 * 1000L) return;
		Long last = attempts.get(id);
		if (last != null && now - last < 60 * 1000L) return;
		wanted.add(id);
		if (!pending)
		{
			pending = true;
			final long turn = generation;
			// Agrupa las peticiones cercanas en un solo envío.
			work.schedule(new Runnable() { public void run() { fetch(turn); } }, 180, TimeUnit.MILLISECONDS);
		}
	}

	// Devuelve la guía nativa salvo que le falte un programa actual y haya una respuesta externa válida.
	public static HashMap get(final int id, HashMap original)
	{
		final HashMap nativeValue = safeNative(id, original);
		try
		{
			scope();
			request(id);
			final HashMap<Long, List<EpgBeans.EpgBean>> parsed;
			synchronized (ExternalEpg220.class)
			{
				if (conflicts.contains(id)) return nativeValue;
				Answer cached = cache.get(id);
				final long now = System.currentTimeMillis();
				if (cached == null || now - cached.received > 24 * 60 * 60 * 1000L || cached.received > now + 60_000L)
				return nativeValue;
				if (hasCurrent(nativeValue, now, registry.get(id))) return nativeValue;
				parsed = parse(cached, now);
			}
			return parsed.isEmpty() ? nativeValue : parsed;
		}
		catch (Exception ignored) { return nativeValue; }
	}

	// Indica si el canal pertenece a un grupo TDT.
	static synchronized boolean tdt(int channel)
	{
		Descriptor descriptor = registry.get(channel);
		return descriptor != null && descriptor.group.toLowerCase(Locale.US).contains("tdt");
	}

	// En grupos TDT descarta las entradas nativas incompletas o con fechas inválidas.
	static HashMap safeNative(int id, HashMap value)
	{
		// Non-TDT maps pass through unchanged. If anything was dropped, a new map is returned, or
		// null when nothing survives or the map has an unexpected shape.
		if (value == null || !tdt(id)) return value;
		try
		{
			HashMap<Long, List<EpgBeans.EpgBean>> cleaned = new HashMap<Long, List<EpgBeans.EpgBean>>();
			boolean removed = false;
			for (Map.Entry<?, ?> day : ((HashMap<?, ?>)value).entrySet())
			{
				if (!(day.getKey() instanceof Long) || !(day.getValue() instanceof List))
				{ removed = true; continue; }
				List<EpgBeans.EpgBean> rows = new ArrayList<EpgBeans.EpgBean>();
				for (Object item : (List<?>)day.getValue())
				{
					if (!(item instanceof EpgBeans.EpgBean))
					{ removed = true; continue; }
					EpgBeans.EpgBean epg = (EpgBeans.EpgBean)item;
					if (epg.getTime() == null || epg.getEndTime() == null
							|| epg.getEndTime() <= epg.getTime()
							|| epg.getName() == null || epg.getId() == null
							|| epg.getPlaybackUrl() == null)
					{ removed = true; continue; }
					rows.add(epg);
				}
				if (rows.isEmpty()) { removed = true; continue; }
				cleaned.put((Long)day.getKey(), rows);
			}
			if (removed) return cleaned.isEmpty() ? null : cleaned;
			return value;
		}
		catch (RuntimeException ignored) { return null; }
	}

	static synchronized ArrayList<Integer> cachedIds()
	{ return new ArrayList<Integer>(cache.keySet()); }

	// Reconoce textos conocidos que indican ausencia de programación.
	static boolean placeholder(String value)
	{
		String name = Normalizer.normalize(value, Normalizer.Form.NFKD)
				.replaceAll("\\p{M}", "").trim().toLowerCase(Locale.US);
		return name.isEmpty() || name.matches("(?:sin (?:informacion|programacion|epg)|programacion no disponible|epg no disponible|no (?:information|epg)|sem informacao|tba|to be announced)[.!\u2026 ]*");
	}

	static boolean hasCurrent(Map value, long now) { return hasCurrent(value, now, null); }

	static boolean channelLabel(String value, Descriptor descriptor)
	{ return descriptor != null && clean(value).equals(clean(descriptor.name)); }

	static boolean hasCurrent(Map value, long now, Descriptor descriptor)
	{
		if (value == null) return false;
		try
		{
			for (Object group : value.values())
			{
				if (!(group instanceof List)) continue;
				for (Object item : (List<?>)group)
				{
					if (!(item instanceof EpgBeans.EpgBean)) continue;
					EpgBeans.EpgBean program = (EpgBeans.EpgBean)item;
					if (program.getTime() == null || program.getEndTime() == null) continue;
					long start = program.getTime(), end = program.getEndTime();
					// A program counts as current when it covers now, lasts at most 36 h and its
					// title is neither a placeholder nor the channel's own name.
					if (start <= now && end > now && end - start <= 36L * 60 * 60 * 1000
							&& program.getName() != null && !placeholder(program.getName())
							&& !channelLabel(program.getName(), descriptor)) return true;
				}
			}
		}
		catch (Exception ignored) { }
		return false;
	}

	static HashMap<Long, List<EpgBeans.EpgBean>> parse(Answer answer, long now) throws Exception
	{
		String timeZone = TimeZone.getDefault().getID();
		// Day keys are local midnights, so a time zone change forces a rebuild. The stored map
		// keeps the time window of the `now` used when it was built.
		if (answer.parsed != null && answer.zone.equals(timeZone)) return answer.parsed;
		HashMap<Long, List<EpgBeans.EpgBean>> result = new HashMap<Long, List<EpgBeans.EpgBean>>();
		JSONArray programs = answer.raw.optJSONArray("programmes");
		if (programs == null) return result;
		HashSet<String> duplicates = new HashSet<String>();
		// Reads at most 240 entries. Ends must be within 6 h in the past and starts within 72 h
		// ahead.
		for (int i = 0; i < Math.min(240, programs.length()); i++)
		{
			JSONObject item = programs.optJSONObject(i);
			if (item == null) continue;
			long start = item.optLong("start"), end = item.optLong("stop");
			String title = item.optString("title").trim();
			// Descarta registros caducados, demasiado lejanos, demasiado largos o sin título.
			if (start <= 0 || end <= start || end - start > 36L * 60 * 60 * 1000
					|| end < now - 6L * 60 * 60 * 1000
					|| start > now + 72L * 60 * 60 * 1000 || title.isEmpty())
				continue;
			String identity = start + ":" + end + ":" + title;
			if (!duplicates.add(identity)) continue;
			EpgBeans.EpgBean bean = new EpgBeans.EpgBean();
			// The id comes from start, stop and title, so reparsing gives the same id.
			bean.setId("ext220-" + hash(identity));
			bean.setTime(Long.valueOf(start));
			bean.setEndTime(Long.valueOf(end));
			bean.setName(title);
			bean.setPlaybackUrl("");
			// Un programa puede cruzar varios días; se distribuye entre D0, D+1 y D+2.
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(start);
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			for (int shift = 0; shift < 3 && day.getTimeInMillis() < end; shift++)
			{
				Long owner = day.getTimeInMillis();
				List<EpgBeans.EpgBean> values = result.get(owner);
				if (values == null) { values = new ArrayList<EpgBeans.EpgBean>(); result.put(owner, values); }
				values.add(bean);
				day.add(Calendar.DATE, 1);
			}
		}
		for (List<EpgBeans.EpgBean> values : result.values())
			Collections.sort(values, new Comparator<EpgBeans.EpgBean>() {
				public int compare(EpgBeans.EpgBean left, EpgBeans.EpgBean right)
				{ return left.getTime().compareTo(right.getTime()); }});
		answer.parsed = result;
		answer.zone = timeZone;
		return result;
	}

	// Envía nombres y grupos al servicio EPG.
	static JSONObject call(String body) throws Exception { return call(URL, body); }

	static JSONObject call(String target, String body) throws Exception
	{
		byte[] content = body.getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection)new URL(target).openConnection();
		// Redirects are not followed, so a 3xx reply fails the status check.
		connection.setConnectTimeout(2500);
		connection.setReadTimeout(7000);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		connection.setFixedLengthStreamingMode(content.length);
		InputStream stream = null;
		try
		{
			OutputStream output = connection.getOutputStream();
			try { output.write(content); } finally { output.close(); }
			if (connection.getResponseCode() != 200) throw new IOException("EPG unavailable");
			stream = connection.getInputStream();
			// Limita el tamaño de la respuesta a 3 MiB.
			ByteArrayOutputStream memory = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192]; int read;
			while ((read = stream.read(buffer)) != -1)
			{
				// Throws once more than 3 MiB (3,145,728 bytes) would be held.
				if (memory.size() + read > 3_145_728)
					throw new IOException("EPG response too large");
				memory.write(buffer, 0, read);
			}
			return new JSONObject(memory.toString("UTF-8"));
		}
		finally
		{
			// disconnect() runs even if closing the stream throws.
			try { if (stream != null) stream.close(); }
			finally { connection.disconnect(); }
		}
	}

	static void fetch(final long turn)
	{
		final HashMap<String, Integer> requested = new HashMap<String, Integer>();
		final HashMap<Integer, Descriptor> selected = new HashMap<Integer, Descriptor>();
		try
		{
			final JSONArray channels = new JSONArray();
			synchronized (ExternalEpg220.class)
			{
				if (turn != generation) return;
				Iterator<Integer> iterator = wanted.iterator();
				// At most 16 ids per call. Ids taken but skipped are removed from the queue.
				while (iterator.hasNext() && channels.length() < 16)
				{
					int id = iterator.next();
					iterator.remove();
					Descriptor descriptor = registry.get(id);
					if (descriptor == null || conflicts.contains(id)) continue;
					// The key mixes account, id and channel identity, so a reply can only map back
					// to the request that produced it.
					String key = hash(diskKey + '\n' + id + '\n' + descriptor.key);
					requested.put(key, id);
					selected.put(id, descriptor);
					channels.put(new JSONObject().put("key", key).put("name", descriptor.name)
							.put("group", descriptor.group));
					// The attempt is stamped before the network call, so a failed call also waits
					// 60 s before the id is asked for again.
					attempts.put(id, System.currentTimeMillis());
				}
			}
			if (channels.length() == 0) return;
			JSONObject response = call(new JSONObject().put("channels", channels).toString());
			// The whole reply is ignored unless it is ready, version 1 and has at most 24 items.
			if (!response.optBoolean("ready") || response.optInt("version") != 1) return;
			JSONArray items = response.optJSONArray("items");
			if (items == null || items.length() > 24) return;
			synchronized (ExternalEpg220.class)
			{
				if (turn != generation) return;
				long received = System.currentTimeMillis();
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject item = items.optJSONObject(i);
					if (item == null) continue;
					Integer id = requested.get(item.optString("key"));
					// An item is accepted only if the registry still holds the exact Descriptor
					// instance that was sent and the name comes back unchanged. A renamed or
					// re-registered channel ignores the late reply.
					if (id == null || registry.get(id) != selected.get(id)
							|| !item.optString("name").equals(selected.get(id).name)) continue;
					JSONArray grid = item.optJSONArray("programmes");
					if (!"matched".equals(item.optString("status")) || grid == null
							|| grid.length() > 240) continue;
					cache.put(id, new Answer(item, received));
				}
				while (cache.size() > 48) cache.remove(cache.keySet().iterator().next());
				save();
			}
			ui.post(new Runnable() { public void run()
			{ refresh(turn, requested.values()); } });
		}
		catch (Exception ignored) { }
		finally
		{
			synchronized (ExternalEpg220.class)
			{
				if (turn == generation)
				{
					pending = false;
					if (!wanted.isEmpty()) request(wanted.iterator().next());
				}
			}
		}
	}

	static void refreshRows(ListView list, Collection<Integer> ids)
	{
		// Only adapters of the class named here are repainted. Positions are the first visible
		// position plus the child index.
		if (list.getAdapter() == null || !list.getAdapter().getClass().getName().equals("app.adapter.ChannelListAdapter")) return;
		for (int i = 0; i < list.getChildCount(); i++)
		{
			try
			{
				Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
				int id = ChannelTools.chid(item);
				Object force = MiniNow106.get(item, "getEpgSameAs");
				// A positive equivalent id replaces the row's own id.
				if (force instanceof Number && ((Number)force).intValue() > 0) id = ((Number)force).intValue();
				if (!ids.contains(id)) continue;
				// Actualiza el texto del programa en la fila visible.
				View row = list.getChildAt(i); View target = row.findViewById(R.id.program_item);
				if (target instanceof TextView)
				{
					Object text = Class.forName("data.EpgHelper")
							.getDeclaredMethod("programName", int.class).invoke(null, id);
					String value = text == null ? "" : text.toString();
					((TextView)target).setText(value);
					// Empty text hides the program view.
					target.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
				}
			}
			catch (Exception ignored) { }
		}
	}

	static void refresh(long turn, Collection<Integer> ids)
	{
		try
		{
			if (turn != generation) return;
			Object fragment = ExternalEpg220.fragment.get();
			Activity activity = ChannelTools.activity(fragment);
			ListView list = ChannelTools.channels(fragment);
			// No repinta si la actividad termina o hay otra superficie activa.
			if (activity == null || activity.isFinishing() || Surface229.active(activity)) return;
			// Vuelve a calcular el panel de programación si pertenece a esta actividad.
			if (MiniNow106.owner != null && MiniNow106.owner.get() == activity)
				MiniNow106.update(MiniNow106.generation);
			if (list == null || !list.isShown()) return;
			refreshRows(list, ids);
			Object selected = list.getSelectedItem();
			if (selected == null) return;
			// Usa el canal EPG equivalente si existe.
			int shown = ChannelTools.chid(selected);
			try
			{
				Object force = MiniNow106.get(selected, "getEpgSameAs");
				if (force instanceof Number && ((Number)force).intValue() > 0) shown = ((Number)force).intValue();
			}
			catch (Exception ignored) { }
			// TDT channels are not re-sent. The message goes out only when the view in that field
			// does not hold focus.
			if (!ids.contains(shown) || tdt(shown)) return;
			Object focus = Mini101.field(fragment, "epgListView");
			Object handler = Mini101.field(fragment, "mainHandler");
			if (handler instanceof Handler && !(focus instanceof View && ((View)focus).hasFocus()))
				((Handler)handler).obtainMessage(3, shown, 0).sendToTarget();
		}
		catch (Exception ignored) { }
	}

	/**
	 * Sends 50 channels per call, 2.5 s apart. A failed batch does not stop the next one. For
	 * example, 120 channels go out as 50, 50 and 20.
	 */
	static void scheduleInventory(final JSONArray channels, final int index,
			final long turn, final long ticket)
	{
		if (index >= channels.length() || !active(ticket, turn)) return;
		work.schedule(new Runnable() { public void run()
		{
			if (!active(ticket, turn)) return;
			try
			{
				JSONArray batch = new JSONArray();
				for (int i = index; i < Math.min(index + 50, channels.length()); i++)
					batch.put(channels.get(i));
				call(URL.replace("/batch", "/inventory"),
						new JSONObject().put("channels", batch).toString());
			}
			catch (Exception ignored) { }
			scheduleInventory(channels, index + 50, turn, ticket);
		}}, 2500, TimeUnit.MILLISECONDS);
	}

	static File file()
	{ return new File(app.getCacheDir(), "epg220-" + diskKey.substring(0, Math.min(16, diskKey.length())) + ".json"); }

	static synchronized void restore()
	{
		// Runs once per account key. restored is set before the read is queued so it is never
		// queued twice.
		if (app == null || diskKey.equals(restored)) return;
		restored = diskKey;
		final File cacheFile = file(); final long turn = generation;
		work.execute(new CacheRestore(cacheFile, turn));
	}

	static synchronized void save()
	{
		if (app == null) return;
		try
		{
			// Guarda cada respuesta con la identidad del canal y su hora de recepción.
			JSONArray data = new JSONArray();
			for (Map.Entry<Integer, Answer> entry : cache.entrySet())
			{
				Descriptor descriptor = registry.get(entry.getKey());
				if (descriptor != null)
					data.put(new JSONObject().put("id", entry.getKey())
							.put("identity", descriptor.key)
							.put("received", entry.getValue().received)
							.put("answer", entry.getValue().raw));
			}
			byte[] output = data.toString().getBytes("UTF-8");
			// Limita el archivo de caché a 4 MiB.
			if (output.length > 4_194_304) return;
			File target = file();
			// Writing to a temporary file and renaming means readers never see a partial file. If
			// the rename fails, the previous file stays.
			File temporary = new File(target.getPath() + ".tmp");
			OutputStream stream = new FileOutputStream(temporary);
			try { stream.write(output); } finally { stream.close(); }
			if (!temporary.renameTo(target)) temporary.delete();
			File[] files = app.getCacheDir().listFiles();
			if (files == null) return;
			// Other accounts' files are deleted only after 48 h without changes.
			for (File item : files)
				if (item.getName().startsWith("epg220-") && !item.equals(target)
						&& System.currentTimeMillis() - item.lastModified() > 48L * 60 * 60 * 1000)
					item.delete();
		}
		catch (Exception ignored) { }
	}

	static final class Descriptor
	{
		final String name, group, key;
		Descriptor(String name, String group)
		{ this.name = name; this.group = group; key = hash(name + '\n' + group); }
	}

	static final class Answer
	{
		final JSONObject raw; final long received;
		HashMap<Long, List<EpgBeans.EpgBean>> parsed; String zone = "";
		Answer(JSONObject raw, long received) { this.raw = raw; this.received = received; }
	}

	static final class InventoryRow
	{
		/**
		 * An alias of 0 means none.
		 */
		final int id, alias;
		final String name;
		InventoryRow(int id, int alias, String name)
		{ this.id = id; this.alias = alias; this.name = name; }
	}
}
