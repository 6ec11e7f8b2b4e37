/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads
 * the extras and passes them to downloadFile. downloadFile resolves the target file, holds a Wi-Fi
 * lock and streams the body through HttpUtils with a ProgressBroadcaster. CANCEL intents and
 * onDestroy run on the main thread and stop the current download by setting the volatile cancelled
 * flags. The tracker's flag is handed back on the next progress callback.
 */
package net.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * The URI being downloaded now, read from the main thread by onStartCommand to match CANCEL
	 * requests against it.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
    /**
     * A fresh instance is made for each download, and the main thread sets its flag to stop the
     * transfer.
     */
    volatile ProgressBroadcaster tracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// A CANCEL did its work in onStartCommand. It is queued only so the start ids stay in order.
    	if ("net.mivorio.dev459376.app636508.FileDownloader.action.CANCEL".equals(intent.getAction()))
    		return;
    	// A cancel ends only the download it reached; the queued ones still run.
    	cancelled = false;
    	this.fromUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
    	String toPath = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.TO_PATH");
    	String acceptHeader = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.ACCEPT_HEADER");
    	ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev459376.app636508.extra.UNACCEPTABLE_MIME_TYPES");
    	boolean overwrite = intent.getBooleanExtra("net.mivorio.dev459376.app636508.extra.OVERWRITE", true);
    	
    	// A missing source or target is reported as an error with the string resource message, and
    	// nothing is downloaded.
    	if (this.fromUri == null || toPath == null) {
    		sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters));
    		return;
    	}

    	File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

    	// A cancel wins over the result, so even a file that finished is reported as CANCELLED. A
    	// null file means downloadFile already sent ERROR, so nothing more goes out.
    	if (cancelled) {
    		sendCancelledBroadcast(this.fromUri);
    	} else if (downloadedFile != null) {
    		boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", false);
    		sendDownloadedBroadcast(this.fromUri, downloadedFile.getAbsolutePath(), autoplay);
    	}
    }

    /**
     * Returns the written or kept file, or null after an IOException, which it reports as ERROR
     * itself.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
    	if (fromUri == null || toPath == null)
    		return null;
    	
    	File toFile = new File(toPath);
    	// A directory target gets a file name guessed from the URL, e.g. a URL ending in /song.mp3
    	// with target /sdcard/Music becomes /sdcard/Music/song.mp3.
    	if (toFile.isDirectory()) {
    	    String filename = URLUtil.guessFileName(fromUri, null, null);
    	    if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
    	    toFile = new File(toFile, filename);
    	}
    	
        // With overwrite off, an existing file counts as done: no request is made, no DOWNLOADING
        // goes out, and the caller still sends DOWNLOADED for it.
        if (!overwrite && toFile.exists()) return toFile;

    	// A full-mode lock keeps Wi-Fi active for the length of the download.
    	WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

    	try {
    		if (wifiLock != null) {
	    		// The lock is not reference counted, so the single release in finally frees it
	    		// however many times acquire ran.
	    		wifiLock.setReferenceCounted(false);
	    		try {
	    			wifiLock.acquire();
	    		} catch (UnsupportedOperationException e) {
	    			e.printStackTrace();
	    		}
	    	}

    		//Notify download started
    		{
    			// This is sent before connecting, with the resolved absolute path, so listeners
    			// learn the real target file even when a directory was given.
    			String absolutePath = toFile.getAbsolutePath();
    			Intent intent = new Intent();
    	        intent.setAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADING");
    	        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	        intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
    	        intent.putExtra("net.mivorio.dev459376.app636508.extra.TO_PATH", absolutePath);
    	        sendBroadcast(intent);
    		}

    		tracker = new ProgressBroadcaster(fromUri);

    		HttpURLConnection con = HttpUtils.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
    		if (con != null) {
    			// FileNotFoundException is an IOException, so a rejected content type ends in the
    			// catch below as an ERROR carrying this message.
    			if (unacceptableMimeTypes != null && HttpUtils.isUnacceptable(con, unacceptableMimeTypes)) {
    				con.disconnect();
    				throw new FileNotFoundException("Unacceptable content-type.");
    			}

    			HttpUtils.download(con, toFile, tracker);
			}
    	} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage());
			return null;
    	} finally {
    		// The lock is released on every exit path, success or error, provided it is held.
    		if (wifiLock != null && wifiLock.isHeld())
    			wifiLock.release();
    	}

        return toFile;
    }

    /**
     * Turns each progress step into a PROGRESS broadcast and answers it with its cancel flag.
     * Amounts passed to addDownloadedBytes are summed and sent as TOTAL_BYTES beside the processed
     * count.
     */
    private final class ProgressBroadcaster implements HttpUtils.ProgressCallback {
    	private String fromUri;
    	/**
    	 * Set from the main thread by onStartCommand or onDestroy.
    	 */
    	volatile boolean cancelled;
    	private long downloadedBytes;

    	ProgressBroadcaster(String fromUri) {
    		this.fromUri = fromUri;
    	}

    	@Override
    	public final boolean onProgress(long bytesProcessed) {
    		// Once cancelled, progress broadcasts stop.
    		if (!cancelled)
    			sendProgressBroadcast(fromUri, bytesProcessed, downloadedBytes);
    		return cancelled;
    	}

		@Override
		public final void addDownloadedBytes(long bytes) { downloadedBytes += bytes; }
    }
    
    private void sendDownloadedBroadcast(String fromUri, String toPath, boolean autoplay) {
    	Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.TO_PATH", toPath);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes) {
    	Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(intent);
    }
    
    private void sendCancelledBroadcast(String fromUri) {
    	Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String message) {
    	Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app636508.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev459376.app636508.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
    
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the download in
	 * progress instead of waiting behind it. With no FROM_URI it cancels whatever is running, and
	 * an empty one cancels nothing. Any other value must equal the current fromUri, e.g. a CANCEL
	 * for a.mp3 while b.mp3 downloads is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("net.mivorio.dev459376.app636508.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI");
				if (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(this.fromUri)))
					; //No match. Ignore;
				else {
					cancelled = true;
					if (tracker != null)
						tracker.cancelled = true;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	public void onDestroy() {
		// Stopping the service sets both flags, so a running download ends as CANCELLED.
		cancelled = true;
		if (tracker != null)
			tracker.cancelled = true;
		super.onDestroy();
	}
}
