/*
 * Runs inserts, updates and dirty-record queries against either a ContentProvider handed in
 * directly or, failing that, the Context's ContentResolver. DataGateway hides which one is used:
 * the constructor picks the provider gateway when given one, and getGateway otherwise builds a
 * resolver gateway on first use and keeps it. queryDirtyRecords composes its selection with
 * SelectionBuilder and passes the SQL and arguments to the gateway.
 */
package app.cloud;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.db.where.BooleanFilter;
import app.db.where.SelectionBuilder;
import app.db.where.WhereClause;

import java.util.Arrays;

public class QueryHelper {

	/**
	 * Common shape of the ContentProvider and ContentResolver calls, so the helper can use either
	 * without knowing which.
	 */
	interface DataGateway {
		Uri insert(Uri uri, ContentValues values);
		int update(Uri uri, ContentValues values, String where, String[] selectionArgs);
		Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
	}
	
	private class ProviderGateway implements DataGateway {
		private ContentProvider provider;
		
		ProviderGateway(ContentProvider provider) {
			this.provider = provider;
		}
		
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return provider.insert(uri, values);
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
			return provider.update(uri, values, where, selectionArgs);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return provider.query(uri, projection, selection, selectionArgs, sortOrder);
		}

	}
	
	private class ResolverGateway implements DataGateway {
		private ContentResolver resolver;
		
		ResolverGateway(ContentResolver resolver) {
			this.resolver = resolver;
		}
		
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return resolver.insert(uri, values);
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
			return resolver.update(uri, values, where, selectionArgs);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		}

	}
	
	private Context context;
	private DataGateway gateway;
	
	public QueryHelper(Context context, ContentProvider provider) {
		this.context = context;
		
		if (provider != null) {
			gateway = new ProviderGateway(provider);
		}
	}
	
	/**
	 * The resolver gateway is created only when no provider was given; if the Context returns no
	 * resolver the field stays null and the next call tries again.
	 */
	private DataGateway getGateway() {
		if (gateway == null) {
			ContentResolver resolver = context.getContentResolver();
			
			if (resolver != null) {
				gateway = new ResolverGateway(resolver);
			}
		}
		
		return gateway;
	}
	
	public boolean isAvailable() {
		return getGateway() != null;
	}
	
	/**
	 * getGateway can return null, so insert, update and queryDirtyRecords need isAvailable to be
	 * true first.
	 */
	public Uri insert(Uri uri, ContentValues values) {
		return getGateway().insert(uri, values);
	}
	
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		return getGateway().update(uri, values, where, selectionArgs);
	}
	
	/**
	 * Selects rows flagged dirty or local, drops any flagged as in conflict, and applies the
	 * caller's filter as a further AND term. The OR builder is added as one element of the AND
	 * builder so it stays grouped: a row with local_flg true and conflict_flg true is excluded.
	 */
	public Cursor queryDirtyRecords(Uri path, WhereClause filter){
		SelectionBuilder orFilter = new SelectionBuilder();
		orFilter.useOr();
		orFilter.add(new BooleanFilter("dirty_flg", true));
		orFilter.add(new BooleanFilter("local_flg", true));
		
		
		String where =  null;
		String[] whereArgs = null;
		
		SelectionBuilder andFilter = new SelectionBuilder();
		andFilter.add(orFilter);
		andFilter.add(new BooleanFilter("conflict_flg", false));
		if (filter != null) {
			andFilter.add(filter);
		}
		where = andFilter.toSql();
		whereArgs = andFilter.getArgs();
		
		Log.d("QueryHelper", "getSyncedDirtyRecords query: ("+where+") with " + Arrays.toString(whereArgs));
		
		// A null projection and sort order leave the columns and ordering to the provider.
		return getGateway().query(path, null, where, whereArgs, null);
	}
}
