/*
 * Helps set up the app at startup. It builds paths under Android/data and Android/obb for the
 * package on external storage and copies files there from assets or from another folder. Each
 * successful copy stores the app's versionCode in SharedPreferences under "deploy_" plus the file
 * name. deployIfNewer compares that record, through checkDeployedFile, against the current
 * versionCode, so a file is copied again only after the version changes or the file goes missing.
 */
package it.drabevan.libs.midahelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utility per gestire le situazioni al bootstrap della app
 */
public class InitHelpers {
	/**
	 * Ritorna il codice di versione dell'attuale build
	 */
	public static int getCurrentVersioneCode(Context ctx){
		// Stays 0 when the package lookup fails, since the exception is swallowed.
		int versionCode = 0;
		
		try {
			versionCode = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {}
		
		return versionCode;
	}
	
    public static void initEXTDATAPATH(Context ctx){
        // mkdirs also creates missing parents. Its result is ignored.
        new File(getEXTDATAPATH(ctx)).mkdirs();
    }

    public static String getEXTDATAPATH(Context ctx){
        // Ends with "/" because callers append relative names directly. For package a.b this gives
        // <external>/Android/data/a.b/.
        return Environment.getExternalStorageDirectory() + "/Android/data/"+ctx.getPackageName()+"/";
    }

    public static String getEXTOBBPATH(Context ctx, int obbVersion, String suffix){
        // Suffix "main", version 3 and package a.b give <external>/Android/obb/a.b/main.3.a.b.obb.
        return Environment.getExternalStorageDirectory()
                + "/Android/obb/"+ctx.getPackageName()+"/"
                + suffix + "." + String.valueOf(obbVersion)+ "."+ctx.getPackageName()+".obb";
    }

    public static void initCACHEDATAPATH(Context ctx){
        new File(getCACHEDATAPATH(ctx)).mkdirs();
    }

    public static String getCACHEDATAPATH(Context ctx){
        return getEXTDATAPATH(ctx)+"cache/";
    }

	public static boolean checkDeployedFile(Context ctx, SharedPreferences shPrefs, String relativePath){
		// The -1 default never matches a versionCode read here, which is 0 or more. A file with no
		// record therefore counts as not deployed, even if it exists.
		return new File(getEXTDATAPATH(ctx)+relativePath).exists()
				&& shPrefs.getInt("deploy_"+relativePath, -1)==getCurrentVersioneCode(ctx);
	}

	public static void cleanDirectory(String path){
		File dir = new File(path);
		
		// Deletes only the direct children. A subdirectory that is not empty stays, because
		// File.delete fails on it.
		if (dir.isDirectory()){
			for (File f : dir.listFiles())
				f.delete();
		}
	}

	/**
	 * Ritorna una stringa con il contenuto del file 'relativeFileName'
	 */
	public static String readFilefromAsset(AssetManager am, String relativeFileName){
		StringBuilder strRes = new StringBuilder();
		BufferedReader reader = null;
		
		try {
			// Decodes the asset with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(am.open(relativeFileName)));
			
			// do reading, usually loop until end of file reading  
			String mLine = reader.readLine();
			while (mLine != null) {
				// readLine drops line terminators, so the lines come back joined with no newline
				// between them.
				strRes.append(mLine); // process line   
				mLine = reader.readLine();
			}
		} catch (IOException e) {
			// log the exception 
			e.printStackTrace();
			
			// On a read error the partial text is discarded and an empty string is returned.
			strRes = new StringBuilder();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// log the exception   
					e.printStackTrace();
				}
			}
		}  
			
		return strRes.toString();
	}

	public static boolean deployIfNewer(Context ctx, SharedPreferences shPrefs, String file){
		if (!checkDeployedFile(ctx, shPrefs, file))
			return deployFilefromAsset(ctx, shPrefs, file);

		// True also when nothing had to be copied.
		return true;
	}

	public static boolean deployFilefromAsset(Context ctx, SharedPreferences shPrefs, String file){
		// Empty prefixes mean the asset root and the data root.
		return deployFilefromAsset(ctx, shPrefs, "", "", file);
	}

	/**
	 * Both folders are plain string prefixes, so a non-empty one must end with "/". The preference
	 * key uses only file, so equal names in different folders share one record.
	 */
	public static boolean deployFilefromAsset(Context ctx, SharedPreferences shPrefs, String assetsFolder, String extFolder, String file){
		boolean result = false;
		InputStream assetsDB = null;
		OutputStream dbOut = null;

		try {
			assetsDB = ctx.getAssets().open(assetsFolder + file);
			new File(getEXTDATAPATH(ctx) + extFolder).mkdirs();

			File fileFile = new File(getEXTDATAPATH(ctx) + extFolder + file);
			// Any older copy is removed so that the file holds exactly the new content.
			if (fileFile.exists())
				fileFile.delete();
			fileFile.createNewFile();

			dbOut = new FileOutputStream(getEXTDATAPATH(ctx) + extFolder + file);

			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while ((length = assetsDB.read(buffer)) > 0) {
				dbOut.write(buffer, 0, length);
			}

			// Close the streams
			dbOut.flush();
			dbOut.close();
			assetsDB.close();

			// The version is recorded only after the whole copy succeeded. commit writes the
			// preferences synchronously.
			shPrefs.edit().putInt("deploy_" + file, getCurrentVersioneCode(ctx)).commit();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closeQuietly ignores null or already closed streams, so this covers both the normal
			// path and a failure partway through.
			IOUtils.closeQuietly(dbOut);
			IOUtils.closeQuietly(assetsDB);
		}
		return result;
	}

	/**
	 * Same steps as the asset copy, but the source is inFolder plus file on disk, and only
	 * IOException is caught.
	 */
	public static boolean deployFileFromPath(Context ctx, SharedPreferences shPrefs, String inFolder, String extFolder, String file){
		boolean result = false;
		InputStream inputDB = null;
		OutputStream dbOut = null;

		try {
			inputDB = new FileInputStream(inFolder + file);
			new File(getEXTDATAPATH(ctx) + extFolder).mkdirs();

			File fileFile = new File(getEXTDATAPATH(ctx) + extFolder + file);
			if (fileFile.exists())
				fileFile.delete();
			fileFile.createNewFile();

			dbOut = new FileOutputStream(getEXTDATAPATH(ctx) + extFolder + file);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputDB.read(buffer)) > 0) {
				dbOut.write(buffer, 0, length);
			}

			// Close the streams
			dbOut.flush();
			dbOut.close();
			inputDB.close();

			shPrefs.edit().putInt("deploy_" + file, getCurrentVersioneCode(ctx)).commit();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(dbOut);
			IOUtils.closeQuietly(inputDB);
		}
		return result;
	}
	
    /**
     * Overwrites dst and passes any IOException to the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        // Opened before the try, so if dst cannot be opened the finally block still closes it.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
	
	/**
	 * Opening the asset decides the result. A missing asset throws IOException and gives false.
	 */
	public static boolean checkAssets(Context ctx, String relativePath){
        boolean found = false;

        try {
            InputStream in = ctx.getAssets().open(relativePath);
            if (in!=null)
                found = true;
            in.close();
        } catch (IOException e) {
        }

        return found;
    }
}
