/*
 * Wraps the Dropbox SDK session and API for linking, file transfer and text files. The constructor
 * builds an AndroidAuthSession from the app key and secret and restores any tokens saved in the
 * "prefs" SharedPreferences. completeAuth stores the OAuth2 token and unlink clears it. upload and
 * download reset lastErrorCode and record the server's error code on failure, and the text helpers
 * stage data in the private file "work.dat".
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.zennolix.libs0.storage.io.StorageUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class DropboxStorage {
	private DropboxAPI<AndroidAuthSession> api = null;
	private int lastErrorCode;
	
	public DropboxStorage(Context context, String key, String secret){
		AndroidAuthSession session = buildSession(context, key, secret);
		api = new DropboxAPI<AndroidAuthSession>(session);
	}
	
	private AndroidAuthSession buildSession(Context context, String key, String secret) {
		AppKeyPair appKeyPair = new AppKeyPair(key, secret);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair);

		String[] stored = loadTokens(context);
		
		if (stored != null) {
			String token = stored[0];
			String value = stored[1];
			
			// An ACCESS_KEY holding the "oauth2:" marker means ACCESS_SECRET is an OAuth2 token;
			// any other ACCESS_KEY is used as the key half of an access token pair.
			if (token.equals("oauth2:")) {
				session.setOAuth2AccessToken(value);
			}else{
				AccessTokenPair accessToken = new AccessTokenPair(token, value);
				session.setAccessTokenPair(accessToken);
			}
		}

		return session;
	}
	
	/**
	 * Returns the two strings only when both are stored, otherwise null, so no token is applied.
	 */
	private String[] loadTokens(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
		
		String token = prefs.getString("ACCESS_KEY", null);
		String value = prefs.getString("ACCESS_SECRET", null);
		
		if (token != null && value != null) {
			return new String[]{token, value};
		} else {
			return null;
		}
	}
	
    /**
     * Returns false only when finishAuthentication throws IllegalStateException; if the session
     * reports no successful authentication, nothing is saved and true is still returned.
     */
    public boolean completeAuth(Context context) {
    	if (api.getSession().authenticationSuccessful()) {
            try {
                // MANDATORY call to complete auth.
                // Sets the access token on the session
                api.getSession().finishAuthentication();

                // Saved with the "oauth2:" marker that buildSession checks when a later instance
                // is built.
                saveToken(context, api.getSession().getOAuth2AccessToken());
            } catch (IllegalStateException e) {
            	return false;
            }
    	}
    	
    	return true;
    }

    public void unlink(Context context) {
    	api.getSession().unlink();
        clearTokens(context);
    }

    public boolean isLinked() {
    	return api.getSession().isLinked();
    }
	
    /**
     * Clears every entry in the "prefs" file, not only the two token keys.
     */
    private void clearTokens(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs",
                0).edit();
        editor.clear();
        editor.commit();
    }
	
	/**
	 * Metadata is requested with a listing limit of 1. A deleted entry or a 404 both count as
	 * absent, and any other server error is rethrown wrapped.
	 */
	public boolean exists(String fileName) throws DropboxException {
		boolean value = false;
		
		try{
			value = !api.metadata(fileName, 1, null, false, null).isDeleted;
		}catch(DropboxServerException e){
			if(e.error == DropboxServerException._404_NOT_FOUND){
				value = false;
			}else{
				throw new DropboxException(e);
			}
		}

		return value;
	}
	
	
    public String getDisplayName() {
    	if (!isLinked()) {
    		return "";
    	}
    	
    	try {
    		DropboxAPI.Account account = api.accountInfo();
    		return account.displayName;
    	} catch (DropboxException e) {
    		e.printStackTrace();
    		return "";
    	}
    }

	// Uploads a file to Dropbox.
	public boolean upload(String dropboxPath, File file) throws DropboxException {
		// Reset first, so after a success, or a failure that is not a server error,
		// getLastErrorCode reports 0.
		lastErrorCode = 0;
		
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			api.putFileOverwrite(dropboxPath, inputStream, file.length(), null);
			inputStream.close();
			
			// The only return, so a call that returns always yields true; failures leave as
			// DropboxException or RuntimeException.
			return true;
		} catch (DropboxServerException e) {
			lastErrorCode = e.error;
			throw new DropboxException(e);
		} catch (DropboxException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	// Downloads a file from Dropbox
	public boolean download(String dropboxPath, File localFile) throws DropboxException {
		lastErrorCode = 0;
		FileOutputStream outputStream = null;
		
		try {
			outputStream = new FileOutputStream(localFile);
			api.getFile(dropboxPath, null, outputStream, null);
			outputStream.close();
			
			return true;
		} catch (DropboxServerException e) {
			lastErrorCode = e.error;
			throw new DropboxException(e);
		} catch (DropboxException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public String downloadText(Context context, String fileName) throws DropboxException {
		try {
			// The same "work.dat" file in the app's private directory is used by uploadText, and
			// it is deleted only if the download and read succeed.
			File temp = context.getFileStreamPath("work.dat");
			download(fileName, temp);
			FileInputStream buffer = new FileInputStream(temp);
			// A String built without a charset uses the platform default, as does the FileWriter
			// in uploadText.
			String data = new String(StorageUtils.readBytes(buffer));
			buffer.close();
			temp.delete();//cleanup
			
			return data;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean uploadText(Context context, String fileName, String data) throws DropboxException {
		try {
			File temp = context.getFileStreamPath("work.dat");
			BufferedWriter buffer = new BufferedWriter(new FileWriter(temp));
			buffer.write(data, 0, data.length());
			// Flushed and closed before upload, so the file length and contents on disk are
			// complete.
			buffer.flush();
			buffer.close();
			boolean ok = upload(fileName, temp);
			temp.delete();//cleanup
			
			return ok;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void delete(String dropboxPath) throws DropboxException {
		api.delete(dropboxPath);
	}
	
	private void saveToken(Context context, String secret) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("ACCESS_KEY", "oauth2:");
		editor.putString("ACCESS_SECRET", secret);
		editor.commit();
	}

	/**
	 * 0 after a success or a non-server failure, otherwise the error field of the last
	 * DropboxServerException seen by upload or download.
	 */
	public int getLastErrorCode() {
		return lastErrorCode;
	}

}
