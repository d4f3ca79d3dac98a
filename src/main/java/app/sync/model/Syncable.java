/*
 * Marker interface with no members; SyncRecord implements it.
 */
package app.sync.model;

public interface Syncable {
}
