/*
 * Cordova plugin that exposes Android's Storage Access Framework for opening, exporting and
 * writing documents. execute dispatches four actions and stores the latest CallbackContext in a
 * field, which onActivityResult and write answer later. chooseFile starts ACTION_OPEN_DOCUMENT
 * with request code 0. exportEntry starts ACTION_CREATE_DOCUMENT with request code 1, and the
 * returned Intent is parked in the static writeIntent. The next write call takes and clears that
 * Intent, falling back to its own uri argument only when nothing is parked, so an export followed
 * by a write targets the newly created document.
 */
package com.bratelix.android.fileSystem;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import com.bratelix.android.common.GdxEnvCommon;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeFileSystem extends CordovaPlugin {

    private static String TAG = "VSTFILE";
    /**
     * Shared by all instances. Non-null means a create-document result is waiting for the next
     * write; write resets it to null.
     */
    static Intent writeIntent;
    /**
     * Overwritten by every execute call, so a second call made before an activity result arrives
     * redirects that result's reply.
     */
    private CallbackContext callbackContext;


    /**
     * Re-attaches the callback after the activity is recreated, so onActivityResult can still
     * reply.
     */
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        super.onRestoreStateForActivityResult(state, callbackContext);
    }

    /**
     * Returning false lets Cordova report an unknown action. Returning true means the reply is
     * sent later through callbackContext. exportEntry reads arguments 1 and 2, not 0.
     */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
	
        this.callbackContext = callbackContext;

        if (action.equals("chooseEntry")) {
            chooseFile(args.getJSONArray(0));

        } else if (action.equals("exportEntry")) {
            exportEntry(args.getString(1), args.getString(2));

        } else if (action.equals("write")) {
            write(args.getString(0), args.getString(1));
            
        } else if (action.equals("getFileName")) {
        	getFileNameFromUri(args.getString(0));
            
        } else {
            //chose option is not available
            return false;
        }

        return true;
    }

    /**
     * A JSONException is only printed; success is still sent, possibly with an empty object.
     */
    private void getFileNameFromUri(String uri) {
		JSONObject result = new JSONObject();
		try {
			result.put("fileName", getFileName(Uri.parse(uri)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.callbackContext.success(result);
    }
    
	/**
	 * Returns "" when the query gives a null or empty cursor. Otherwise it reads the first row's
	 * DISPLAY_NAME column, found by scanning the column names.
	 */
	private String getFileName(Uri uri) {
		ContentResolver cr = cordova.getActivity().getContentResolver();
		Cursor metaData = cr.query(uri, null, null, null, null);
		
		if(metaData == null || metaData.getCount() == 0) {
			if(metaData != null) {
				metaData.close();
			}
			return "";
		}
		
		metaData.moveToFirst();
    	int fileNameIdx = 0;
    	String[] columnNames = metaData.getColumnNames();
		for (int idx = 0; idx < columnNames.length; idx++) {
			String name = metaData.getColumnName(idx);
			if(name.equals(OpenableColumns.DISPLAY_NAME)) {
				fileNameIdx = idx;
				break;
			}
		}
		// If DISPLAY_NAME is absent, fileNameIdx stays 0 and whatever column 0 holds is returned.
		String path = metaData.getString(fileNameIdx);
		metaData.close();
    	return path;
	}


	public void chooseFile(JSONArray options) throws JSONException {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        List<String> mimeTypes = new LinkedList<String>();
        
        
        if(GdxEnvCommon.isGraphicalApp()) {
        	mimeTypes.addAll(Arrays.asList("application/x-gambl", "application/vnd.bratelix.ga4", "application/xml", "text/xml", "*/*"));
        	intent.setType("*/x-gambl");
        } else if(GdxEnvCommon.isSpectralApp()) {
        	mimeTypes.addAll(Arrays.asList("application/vnd.bratelix.sa4", "application/xml", "text/xml", "*/*"));
        	intent.setType("*/xml");
        } else if(GdxEnvCommon.isInstrumentalApp()) {
        	mimeTypes.addAll(Arrays.asList("application/vnd.bratelix.ia4", "application/xml", "text/xml", "*/*"));
        	intent.setType("*/xml");
        }

        String[] mimeTypeArray = mimeTypes.toArray(new String[mimeTypes.size()]);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypeArray);

        // When cordova is null, nothing is started and the callback never gets a reply.
        if (cordova != null) {
            Log.d(TAG, "starting activity for result with ACTION_OPEN_DOCUMENT");
            cordova.startActivityForResult(this, intent, 0);
        }
    }


    /**
     * Every path through this method replies exactly once: success with obj, or error.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JSONObject obj = new JSONObject();
        try {
            if (requestCode == 0) {
                String uriAsString = null;

                // A null data skips both puts. A null getData() throws, and the catch below sends
                // an error.
                if( data != null ) {
                	uriAsString = data.getData().toString();
                }
                
                if( uriAsString != null ) {                
	                Uri uri = Uri.parse( uriAsString );
	                String fileName = getFileName(uri);
	                obj.put("fileName", fileName);
                }

                // JSONObject.put with a null value removes the key, so a cancelled pick replies
                // with {}.
                obj.put("uri", uriAsString);
            } else if (requestCode == 1) {
                // A new result is stored only when none is pending; otherwise obj stays empty. A
                // null data throws here and is reported as an error.
                if (NativeFileSystem.writeIntent == null) {
                    Uri uri = data.getData();
                    
                	String fileName = getFileName(uri);
                    obj.put("uri", uri);
                    obj.put("fileName", fileName);
                    NativeFileSystem.writeIntent = data;
                }
            }
        } catch (JSONException e) {
            callbackContext.error("JSONException: " + e.toString());
            return;
        } catch (Exception e) {
            callbackContext.error("Exception: " + e.toString());
            return;
        }
        callbackContext.success(obj);
    }


    public void exportEntry(String proposedFilename, String mimeType){

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_TITLE, proposedFilename);
        intent.setType(mimeType);

        if (cordova != null) {
            cordova.startActivityForResult(this, intent, 1);
        }
    }


    /**
     * Prefers the parked writeIntent over uriAsString. Clearing the field before opening the
     * stream makes the parked Intent single-use even if opening fails.
     */
    public void write(String uriAsString, String content){

        BufferedOutputStream out = null;

        if (NativeFileSystem.writeIntent != null) {
            Uri uri = NativeFileSystem.writeIntent.getData();
            NativeFileSystem.writeIntent = null;
            if (uri != null) {
            	try {
            		// A SecurityException is logged, and writing goes ahead without a persisted
            		// grant.
            		cordova.getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            	}catch (SecurityException e) {
            		Log.e(TAG, "Failed to take uri perms for "+uri, e);
				}
            	
                try {
                    out = new BufferedOutputStream(cordova.getActivity().getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    Log.e(TAG, "IOException");
                    e.printStackTrace();
                }
            }
        }else{
        	try {
				out = new BufferedOutputStream(cordova.getActivity().getContentResolver().openOutputStream(Uri.parse(uriAsString)));
			} catch (FileNotFoundException e) {
				 Log.e(TAG, "File not found: "+uriAsString, e);
			}
        }

        // Malformed Base64 throws IllegalArgumentException here, outside the try below, so it
        // propagates instead of replying.
        byte[] fileContent = Base64.decode(content, Base64.DEFAULT);

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(fileContent);
            try {
                // Blocks the calling thread for 3 seconds before each write.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // If no stream could be opened, nothing is written and an error is reported.
            if (out != null) {
                // Copies in 8 KiB chunks. For 20,000 bytes the reads return 8192, 8192 and 3616,
                // then -1 ends the loop.
                byte[] buffer = new byte[8*1024];
                try{
                    int len;
                    while ((len = bis.read(buffer, 0, buffer.length)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }finally {
                    // Runs even if a write throws; that exception then reaches the catch below and
                    // is sent as an error.
                    out.flush();
                    out.close();
                }
            } else {
                this.callbackContext.error("Could not open the document for writing");
                return;
            }
        } catch (FileNotFoundException e) {
        	this.callbackContext.error(e.getMessage());
        	return;
        } catch (IOException e) {
        	this.callbackContext.error(e.getMessage());
        	return;
        }
        // Success carries no payload.
        this.callbackContext.success();
    }
}
