/*
 * Collects the names of changed fields in a set, so repeated marks collapse, and clearChanges
 * empties it.
 */
package app.sync.model;

import java.util.HashSet;
import java.util.Set;

abstract public class ChangeTracker {
	
	protected Set<String> changedFields = new HashSet<String>();
	
	public void markChanged(String field){
		changedFields.add(field);
	}
	
	public void clearChanges(){
		changedFields.clear();
	}
}
