/*
 * Base for synced records holding id, deleted, dirty, conflict and conflict-id values. Each setter
 * adds its column name to the inherited change set before storing, even if the value is unchanged,
 * while getters leave the set alone. After clearChanges, only fields set again count as changed.
 */
package app.sync.model;

abstract public class SyncRecord extends ChangeTracker implements Syncable {
	protected int recordId = 0;
	protected int deleted = 0;
	protected int dirty = 0;
	protected int conflict = 0;
	protected int conflictId = 0;
	
	public void setConflict(int conflict){
		markChanged("conflict_flg");
		this.conflict = conflict;
	}

	public int getConflict(){
		return conflict;
	}
	public void setDeleted(int deleted){
		markChanged("deleted_flg");
		this.deleted = deleted;
	}

	public int getDeleted(){
		return deleted;
	}
	public void setRecordId(int recordId){
		markChanged("id");
		this.recordId = recordId;
	}

	public int getRecordId(){
		return recordId;
	}
	public void setConflictId(int conflictId){
		markChanged("conflict_id");
		this.conflictId = conflictId;
	}

	public void setDirty(int dirty){
		markChanged("dirty_flg");
		this.dirty = dirty;
	}

	public int getConflictId(){
		return conflictId;
	}

	public int getDirty(){
		return dirty;
	}
	
}
