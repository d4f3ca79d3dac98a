/*
 * Typed access to three settings held by PrefsStore, each getter and setter pair sharing one key.
 * Unset values read as false for the switch flag, an empty sync password and true for
 * encrypt-with-password.
 */
package com.zennolix.memotto.storage;

import android.content.Context;

import app.prefs.PrefsStore;

public class StorageSettings extends PrefsStore
{
	public StorageSettings(Context context)
	{
		super(context);
	}
	
	public boolean isSwitchToOldData()
	{
		return getBoolean("swith_to_old_data", false);
	}
	
	public String getSyncPassword()
	{
		return getString("sync_password", "");
	}
	
	public boolean isEncryptWithPassword()
	{
		return getBoolean("encrypt_with_password", true);
	}
	
	public void setSwitchToOldData(boolean on)
	{
		putBoolean("swith_to_old_data", on);
	}
	
	public void setSyncPassword(String s)
	{
		putString("sync_password", s);
	}
	
	public void setEncryptWithPassword(boolean on)
	{
		putBoolean("encrypt_with_password", on);
	}
}
