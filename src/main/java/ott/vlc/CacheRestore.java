package ott.vlc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Merges the saved answers on the worker thread, only while the account turn it was started for is
 * still current.
 */
class CacheRestore implements Runnable
{
	private final File file;
	private final long turn;

	CacheRestore(File file, long turn)
	{ this.file = file; this.turn = turn; }

	public void run()
	{
		try
		{
			if (!file.isFile() || file.length() > 4_194_304) return;
			// Limita la lectura a 4 MiB.
			ByteArrayOutputStream memory = new ByteArrayOutputStream();
			InputStream input = new FileInputStream(file);
			try
			{
				byte[] buffer = new byte[8192]; int read;
				while ((read = input.read(buffer)) != -1)
				{
					// An oversized file restores nothing.
					if (memory.size() + read > 4_194_304) return;
					memory.write(buffer, 0, read);
				}
			}
			finally { input.close(); }
			JSONArray data = new JSONArray(memory.toString("UTF-8"));
			synchronized (ExternalEpg220.class)
			{
				if (turn != ExternalEpg220.generation) return;
				long now = System.currentTimeMillis();
				// Reads at most 48 entries, matching the cache limit. A malformed entry ends the
				// loop and keeps the ones already restored.
				for (int i = 0; i < Math.min(48, data.length()); i++)
				{
					JSONObject item = data.getJSONObject(i);
					// Restaura solo respuestas con la misma identidad y de menos de 24 horas.
					int id = item.getInt("id");
					ExternalEpg220.Descriptor descriptor = ExternalEpg220.registry.get(id);
					long received = now - item.getLong("received");
					// Age is measured from now, so future timestamps are rejected.
					if (descriptor == null || !descriptor.key.equals(item.optString("identity"))
							|| received < 0 || received >= 24 * 60 * 60 * 1000L) continue;
					ExternalEpg220.cache.put(id,
							new ExternalEpg220.Answer(item.getJSONObject("answer"), item.getLong("received")));
				}
			}
			ExternalEpg220.ui.post(new Runnable() { public void run()
			{ ExternalEpg220.refresh(turn, ExternalEpg220.cachedIds()); } });
		}
		catch (Exception ignored) { }
	}
}
