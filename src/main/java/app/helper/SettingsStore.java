/*
 * Reads and writes app settings in the private "preferences" SharedPreferences file. The lock
 * timer and lock UUID getters write and commit a value on first read, so later calls return the
 * same value. The key store is saved as a Java-serialized object in Base64 text and read back
 * through getKeyStore, which turns instances of two older KeyStore classes into the current type.
 * setLocale applies a locale to the process and the resources without saving it, while getLocale
 * reads only the saved "language" value.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Base64;

import com.zennolix.libs0.keys.entity.KeyStore;
import com.zennolix.memotto.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Locale;
import java.util.UUID;

public class SettingsStore {

	private Context context;

	public SettingsStore(Context context) {
		this.context = context;
	}

	public Locale getLocale() {
		SharedPreferences preferences = getPreferences();
		// The text "default" means the device locale; any other value is used as a language code.
		String language = preferences.getString("language", "default");

		if (language.equals("default"))
			return Locale.getDefault();
		return new Locale(language);
	}

	public int getLockTimer() {
		SharedPreferences preferences = getPreferences();
		String timerStr = preferences.getString("locktimer", null);

		// The first read stores the second entry of the resource array, so that array needs at
		// least two entries. A stored value that is not numeric makes Integer.valueOf throw
		// NumberFormatException.
		if (timerStr == null) {
			String[] values = context.getResources()
				.getStringArray(R.array.cc_pref_locktimer_values);
			timerStr = values[1];
			SharedPreferences.Editor e = preferences.edit();
			e.putString("locktimer", timerStr);
			e.commit();
		}

		return Integer.valueOf(timerStr);
	}

	public SharedPreferences getPreferences() {
		return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public String getLockUuid() {
		SharedPreferences preferences = getPreferences();
		String lockUuid = preferences.getString("lockUUID", "");

		// A UUID is generated once and committed, so every later call returns the same identifier.
		if (lockUuid.length() == 0) {
			lockUuid = UUID.randomUUID()
				.toString();
			SharedPreferences.Editor e = preferences.edit();
			e.putString("lockUUID", lockUuid);
			e.commit();
		}

		return lockUuid;
	}

	public boolean isSubscribed() {
		SharedPreferences preferences = getPreferences();
		boolean subscribed = preferences.getBoolean("subscribed", false);
		return subscribed;
	}

	public KeyStore getKeyStore() {
		SharedPreferences preferences = getPreferences();
		String base64 = preferences.getString("keyInfo", null);

		// Null means no key store has been saved yet.
		if (base64 == null)
			return null;

		final byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

		KeyStore ks;
		try {
			Object o = new ObjectInputStream(bais).readObject();

			// Only the four key fields are copied into the new instance; any other field keeps its
			// constructor default.
			if (o instanceof com.zennolix.libs.keys.entity.KeyStore) {
				/* Sa manipuleaza tipul vechi de KeyStore */
				com.zennolix.libs.keys.entity.KeyStore old = (com.zennolix.libs.keys.entity.KeyStore) o;
				ks = new KeyStore();
				ks.masterKeyHash = old.masterKeyHash;
				ks.backupPassword = old.backupPassword;
				ks.databasePassword = old.databasePassword;
				ks.repositoryPassword = old.repositoryPassword;
			}

			else if (o instanceof com.zennolix.libs0.keys.entity.KeyStore) {
				/* Sa manipuleaza tipul vechi de KeyStore */
				com.zennolix.libs0.keys.entity.KeyStore old = (com.zennolix.libs0.keys.entity.KeyStore) o;
				// The imported KeyStore is this same class, so stored objects of the current type
				// also take this branch and come back as a fresh copy holding only these four
				// fields.
				ks = new KeyStore();
				ks.masterKeyHash = old.masterKeyHash;
				ks.backupPassword = old.backupPassword;
				ks.databasePassword = old.databasePassword;
				ks.repositoryPassword = old.repositoryPassword;
			}

			else
				ks = (KeyStore) o;

		} catch (StreamCorruptedException e1) {
			// Corrupt or unreadable data, and stored classes missing at runtime, reach callers as
			// unchecked RuntimeExceptions.
			throw new RuntimeException(e1);
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		} catch (ClassNotFoundException e1) {
			throw new RuntimeException(e1);
		}

		return ks;
	}

	/**
	 * Changes the process default locale and this context's resources but saves nothing, so
	 * getLocale still returns the stored preference.
	 */
	public void setLocale(Locale l) {

		Locale.setDefault(l);
		Configuration config = new Configuration();
		config.locale = l;

		Resources resources = context.getResources();
		resources.updateConfiguration(config, resources.getDisplayMetrics());

	}

	/**
	 * ks must be serializable, or the NotSerializableException is rethrown as a RuntimeException.
	 * NO_WRAP matches the flag getKeyStore decodes with.
	 */
	public void setKeyStore(final KeyStore ks) {

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final ObjectOutputStream out;
		try {
			out = new ObjectOutputStream(baos);
			out.writeObject(ks);
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
		final byte[] bytes = baos.toByteArray();
		final String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

		SharedPreferences.Editor e = getPreferences().edit();
		e.putString("keyInfo", base64);
		e.commit();

	}

}
