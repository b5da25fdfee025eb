package by.dratalix.rules;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

/**
 * Read-only provider serving image assets by file name. Every operation except getType and
 * openAssetFile throws.
 */
public class SignsProvider extends ContentProvider {

    private static final String   authority = "by.dratalix.rules.signsprovider";
    
    private static final String   contentPrefix = "content://"+authority+"/";
    public static final Uri       contentUri = Uri.parse(contentPrefix);
	
	@Override
	public int delete(final Uri uri, final String where, final String[] whereArgs) {
		
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(final Uri uri) {
		
		// The same type is returned for every URI, whatever the asset.
		return "image/png";
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
        
        throw new UnsupportedOperationException("Not supported by this provider");
	}

	/**
	 * Returns null for a missing segment, an unknown prefix, no context or a failed open, so
	 * callers must handle null. mode is not checked. openFd fails with an IOException for an asset
	 * it cannot open, e.g. a compressed one; that is reported and null returned.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
		
	    // Get asset file path from uri. It is composed in this format:
	    // content://by.dratalix.rules.signsprovider/<file-name>, where file name has
	    // one of the formats
	    // * sign-<name> - asset signs/<name>
	    // * small-<name> - asset signs_mini/<name>
	    // * op-<name> - asset op/op.<name>
	    // * mh-<name> - asset h/<name>
	    // * mv-<name> - asset v/<name>
	    // * lights-<name> - asset lights/l-<name>
	    // any others paths will return null asset descriptor
	    
	    // get last path segment extracted from this path according to the provider's
	    // path format described above
	    String fileName = uri.getLastPathSegment();
	    
	    // no path section supplied, can't do anything here
	    if (fileName == null) {
	    	
	    	return null;
	    }
	    	    	
	    String assetPath = null;
	    // Prefix mapping, e.g. "sign-1.png" becomes "signs/1.png", "op-3.png" becomes
	    // "op/op.3.png" and "lights-red.png" becomes "lights/l-red.png". The "^" anchor makes
	    // replaceAll swap only the leading prefix.
	    if (fileName.matches("^sign-.*")) {
	    	
	    	assetPath = fileName.replaceAll("^sign-", "signs/");
	    	
	    } else if (fileName.matches("^small-.*")) {

	    	assetPath = fileName.replaceAll("^small-", "signs_mini/");

	    } else if (fileName.matches("^op-.*")) {

	    	assetPath = fileName.replaceAll("^op-", "op/op.");
	    	
	    } else if (fileName.matches("^mh-.*")) {

	    	assetPath = fileName.replaceAll("^mh-", "h/");
	    	
	    } else if (fileName.matches("^mv-.*")) {

	    	assetPath = fileName.replaceAll("^mv-", "v/");
	    	
	    } else if (fileName.matches("^lights-.*")) {

	    	assetPath = fileName.replaceAll("^lights-", "lights/l-");
	    	
	    } else {
	    	// not an asset of interest
	    	return null;
	    }
	    // asset file descriptor is set from asset path determined from the
	    // file name
		try {

			// have context?
			if (getContext() != null) {

				// open asset file using its path
				return getContext().getAssets().openFd(assetPath);
			}

		} catch (IOException e) {
			
			// report I/O failure
			FirebaseCrashlytics.getInstance().recordException(new RuntimeException("General I/O exception"+": "+e.getMessage()));
		}
        
        // no asset opened
        return null;
	}

	
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
			final String sortOrder) {
        
        throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
        
        throw new UnsupportedOperationException("Not supported by this provider");
	}

	
	@Override
	public boolean onCreate() {
		
		// done
		return true;
	}

}
