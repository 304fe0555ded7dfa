/*
 * Records document-access audits in a local database and sends them to a LorsaviaService operation
 * queue. An offline access is only stored. An online access reuses or creates a row for the
 * document and queues a WSAuditOperation carrying that row id. uploadOfflineAudits later queues
 * the stored offline rows at the front of the queue, and updateOrDeleteAudit, given a row id,
 * deletes an offline row or refreshes the time on an online one. The database adapter is opened in
 * the constructor and released by close.
 */
package com.lorsavia.android.SoundAndPicture.util;

import android.content.Context;
import android.database.Cursor;

import com.lorsavia.android.SoundAndPicture.adapters.AuditsDatabaseAdapter;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSAuditOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AuditsHelper implements ServiceDelegate {
	private static final String TAG = "AuditsHelper";
       
    /**
     * Created by the constructor and released by close; every method here reads or writes audits
     * through it.
     */
    private AuditsDatabaseAdapter database;
    private LorsaviaService service;
    private Context context;
    
    public AuditsHelper(Context context, LorsaviaService service) {
    	this.service = service;
    	this.context = context;
    	database = new AuditsDatabaseAdapter(context);
    	// Runs on every construction, before any audit is sent or stored.
    	database.cleanupData();
    }
        
    public void sendAudit(DocumentMetadata metaData, boolean offLine) {
    	LogWrapper.d(TAG, "sendAudit isOffline: " + offLine);
    	printCursorData(database.getAudits());
    	// Skips the document when the adapter reports a recent audit for this URL with the same
    	// offline flag, so repeated opens queue nothing new.
    	if (database.hasRecentDocumentAudits(metaData.getUrl(), offLine)) {
    		LogWrapper.d(TAG, "Already called for doc " + metaData.getUrl());
    	}
    	else {
        //check offLine bit
    		if (offLine) {
    			// Offline accesses are only stored; no operation is queued until
    			// uploadOfflineAudits runs.
    			database.insertAudit(metaData.getUrl(), getTime(), offLine);
    		}
    		else {
            //check db if audit exists for this document
    			long rowIndex = database.lookupRowId(metaData.getUrl(), offLine); //offLine is false here
            // if no audit record exists for this document, insert one
    			if (rowIndex < 0) {
    				// The id returned by the insert replaces the negative lookup result, so the
    				// queued operation refers to an existing row.
    				rowIndex = database.insertAudit(metaData.getUrl(),
                                  getTime(), offLine);
    			}
        // fire the audit
    			WSAuditOperation audit = WSAuditOperation.createAuditOperation(this.context,
                            service, metaData.getUrl(), getTime(), null, this, rowIndex);
    			// Without a service the row inserted above stays in the database, but nothing is
    			// sent now.
    			if (service != null)
    			{
    				LogWrapper.d(TAG, "adding audit operation to queue");
    				service.addOperationToQueue(audit, this);
    			}
    			else
    			{
    				LogWrapper.w(TAG, "service is null: cannot add audit operation");
    			}
    		}
    	}
    }

    public void updateOrDeleteAudit(long rowIndex) {
    	LogWrapper.d(TAG, "updateOrDeleteAudit " + rowIndex);
    	// Offline rows are deleted once handled; online rows are kept and only get a new access
    	// time.
    	if (database.isOfflineRecord(rowIndex)) {
    		LogWrapper.d(TAG, "deleting offline record");
    		database.deleteAudit(rowIndex);
    	}
    	else {
    		LogWrapper.d(TAG, "updating time stamp");
    		database.updateAccessTime(rowIndex, getTime());
    	}
    }

    public String getTime() {
    	// A new formatter on each call, so no SimpleDateFormat instance is shared between callers;
    	// the result is a 24-hour local time string with second precision.
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	return format.format(new Date());
    }
        
    public void printCursorData(Cursor cursor) {
    	if (cursor != null && !cursor.isClosed()) 
    	{
    		try {  
    			// Rows are read from wherever the cursor already sits; the loop does not
    			// reposition it first.
    			while (!cursor.isAfterLast()) {
				StringBuilder sb = new StringBuilder();
		    		for (int i = 0; i < AuditsDatabaseAdapter.columns.length; i++) {
					String column = AuditsDatabaseAdapter.columns[i];
					sb.append(" [" + column + "] " + cursor.getString(cursor.getColumnIndex(column)));
		    		}
				LogWrapper.d(TAG, "CursorData: " + sb.toString());
				cursor.moveToNext();
    			}
	    	}
	    	finally
	    	{
	    		if(cursor != null)
	    		{
	    			// Closes the caller's cursor, so the cursor cannot be used again after this
	    			// call.
	    			cursor.close();
	    		}
	    	}
    	}
    }
        
    public void uploadOfflineAudits() {
    	Cursor cursor = null;
    	LogWrapper.d(TAG, "uploadOfflineAudits");
    	try {
			cursor = database.getOfflineAudits();
			// Returning here still runs the finally block below.
			if (cursor.isClosed()) {
				return;
			}
			String doc = null;
			String access = null;
			long id = 0;
			// Column indexes are looked up once by name and reused for every row.
			int docIndex = cursor.getColumnIndex("doc");
			int accessIndex = cursor.getColumnIndex("accessTime");
			int idIndex = cursor.getColumnIndex("_id");
			LogWrapper.d(TAG, " Looping over audits found in db");
			while (!cursor.isAfterLast() ) {
				access = cursor.getString(accessIndex);
				doc = cursor.getString(docIndex);
				id = cursor.getLong(idIndex);
				WSAuditOperation audit = WSAuditOperation.createAuditOperation(this.context, service, doc, access, null, this, id);
				// Without a service the row stays stored for a later upload.
				if (service != null)
				{
					LogWrapper.d(TAG, "adding audit operation to front of queue");
					// Front of the queue, so the stored offline audits are placed ahead of
					// operations already waiting.
					service.addOperationToFrontOfQueue(audit, this);
				}
				cursor.moveToNext();
			}
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
    	}
    }
    
    /**
     * The delegate callbacks do nothing; a result does not touch the database here.
     */
    @Override public void didFinishServiceOperation(WSBase webServiceObject, int operationID) {};
	@Override public void didFailServiceOperation(WSBase webServiceObject,	int operationID) {};

	@Override public void serviceConnected() {};
	@Override public void serviceDisconnected() {};
	
	public void close() {
		if(this.database != null) {
			this.database.close();
		}
	}
}
