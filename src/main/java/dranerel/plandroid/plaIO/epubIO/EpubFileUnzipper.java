/*
 * Extracts EPUB zip archives into a directory, either from a ZipInputStream or from a ZipFile. It
 * can also open one entry as a stream, or extract one named entry and report success. Both unzip
 * methods create the output directory first and pass every entry to the matching unzipEntry, which
 * rejects names that resolve outside that directory, creates parent folders and copies the bytes.
 * Files already on disk are not rewritten; an existing container.xml is handed to
 * EpubIO.readOpfPathFromXmlContainer instead. Any exception in the entry loop is logged and ends
 * the extraction, so the later entries are skipped.
 */
package dranerel.plandroid.plaIO.epubIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;

public final class EpubFileUnzipper
{
	private static final String TAG = EpubFileUnzipper.class.getSimpleName();

	public static void unzip( File zipFile, ZipInputStream zipInputStream,
			File outputDirectory )
	{
		if ( FileIO.createDirectory( outputDirectory ) )
		{
			try
			{
				while ( true )
				{
					ZipEntry zipEntry = zipInputStream.getNextEntry();
					
					if ( zipEntry == null ) break;

					// Each entry is buffered in memory because unzipEntry closes the stream it
					// receives; passing the ZipInputStream itself would close it and end the loop
					// after one entry.
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					 
					int bodyLen = -1;
					byte[] buf = new byte[2048];

					// Here read returns -1 at the end of the current entry, not at the end of the
					// whole archive.
					while ((bodyLen = zipInputStream.read(buf)) != -1) { 
						output.write(buf, 0, bodyLen);
					}

					byte[] bytes = output.toByteArray();
	
					unzipEntry( zipEntry, new ByteArrayInputStream(bytes), outputDirectory );
				}
			} catch ( Exception e )
			{
				// A SecurityException from unzipEntry is a RuntimeException, so it also lands here
				// and stops the remaining entries.
				PlaLogger.appendLog( TAG, "<p class='exceptionMsg'>", "FileUnzipper.unzip(), Exception threw extracting file:" + zipFile.getPath() + ": " + e.toString() );
			}
		} else
		{
			PlaLogger.appendLog( TAG, "<p class='exceptionMsg'>", "FileUnzipper.unzip(), Error output directory couldn't be created: "
					+ outputDirectory.getPath() );
		}
	}

	public static void unzip( ZipFile zipFile, File outputDirectory )
	{
		if ( FileIO.createDirectory( outputDirectory ) )
		{
			try
			{
				Enumeration<?> enu = zipFile.entries();
				
				while ( enu.hasMoreElements() )
				{
					ZipEntry zipEntry = (ZipEntry) enu.nextElement();
					unzipEntry( zipFile, zipEntry, outputDirectory );
				}
			} catch ( Exception e )
			{
				PlaLogger.appendLog( TAG, "<p class='exceptionMsg'>", "FileUnzipper.unzip(), Error extracting file:" + zipFile + ": " + e.toString() );
			}
		} else
		{
			PlaLogger.appendLog( TAG, "<p class='exceptionMsg'>", "FileUnzipper.unzip(), Error output directory couldn't be created: "
					+ outputDirectory.getPath() );
		}
	}
	
	/**
	 * Returns the entry's stream for the caller to read and close, or null when the archive cannot
	 * open it.
	 */
	public static InputStream unzipCoverImage( ZipFile zipFile, ZipEntry entry  ){
        InputStream res;

		try
		{
			res = zipFile.getInputStream( entry );
		}catch (IOException e) {
			PlaLogger.appendLog( TAG, e );
			res = null;
		}
		
		return res;
	}

	private static void unzipEntry( ZipEntry zipEntry, InputStream zipInputStream,
			File outputDirectory ) throws IOException
	{
		if ( zipEntry.isDirectory() )
		{	
			File file = new File( outputDirectory, zipEntry.getName() );
			if (!file.getCanonicalPath().startsWith(outputDirectory.getPath())) {
					    throw new SecurityException("Possible Zip Path Traversal attemp detected");
					}
			FileIO.createDirectory( file );
		} else
		{		
			File file = new File( outputDirectory, zipEntry.getName() );
			// Example: output /data/book and entry ../other/a.html resolve to /data/other/a.html,
			// which lacks the /data/book/ prefix and is rejected; the trailing separator also
			// rejects a sibling such as /data/book2/x.
			if (!file.getCanonicalPath().startsWith(outputDirectory.getCanonicalPath() + File.separator)) {
			    throw new SecurityException("Possible Zip Path Traversal attemp detected");
			}
			if (!file.getParentFile().exists())
		    {
		        FileIO.createDirectory(file.getParentFile());
		    }
			// Existing files are left as they are, so a rerun over the same directory only writes
			// the entries that are missing.
			if ( !file.exists() )
			{
				OutputStream fileOutputStream = new FileOutputStream( file );
				
				try
				{
				
					IOUtils.copy( zipInputStream, fileOutputStream );
					fileOutputStream.close();
					zipInputStream.close();
				
				} catch (Exception e) {
					PlaLogger.appendLog( TAG, "<p class='exceptionMsg'>", "FileUnzipper.unzipEntry() - Error: " + e.toString() );

					fileOutputStream.close();
					// Deleting the partial file keeps the exists check from skipping this entry on
					// a later run.
					file.delete();
					zipInputStream.close();
				}    				
			
			} else{
				// Only a container.xml that was already on disk is read here; a freshly written
				// one is not passed to EpubIO.
				if (file.getName().endsWith("container.xml")){
					EpubIO.readOpfPathFromXmlContainer(file);
				}
			}
		}
	}

	/**
	 * Uses the same checks as the stream variant, but opens the entry's stream from the ZipFile
	 * itself, and only once the target file is known to be missing.
	 */
	private static void unzipEntry( ZipFile zipFile, ZipEntry zipEntry,
			File outputDirectory ) throws IOException
	{
		if ( zipEntry.isDirectory() )
		{	
			File file = new File( outputDirectory, zipEntry.getName() );
			if (!file.getCanonicalPath().startsWith(outputDirectory.getPath())) {
					    throw new SecurityException("Possible Zip Path Traversal attemp detected");
					}
			FileIO.createDirectory( file );
		} else
		{		
			File file = new File( outputDirectory, zipEntry.getName() );
			if (!file.getCanonicalPath().startsWith(outputDirectory.getCanonicalPath() + File.separator)) {
			    throw new SecurityException("Possible Zip Path Traversal attemp detected");
			}
			if (!file.getParentFile().exists())
		    {
		        FileIO.createDirectory(file.getParentFile());
		    }
			if ( !file.exists() )
			{	
				InputStream zipInputStream = zipFile.getInputStream( zipEntry );
				OutputStream fileOutputStream;
				// If the output file cannot be opened, the entry stream is closed before the
				// exception propagates to unzip, where it is logged.
				try
				{
					fileOutputStream = new FileOutputStream( file );
				} catch (IOException e) {
					zipInputStream.close();
					throw e;
				}
				
				try
				{		
					IOUtils.copy( zipInputStream, fileOutputStream );
					fileOutputStream.close();
					zipInputStream.close();
				
				} catch (Exception e) {
					PlaLogger.appendLog( TAG, "<p class='exceptionMsg'>", "FileUnzipper.unzipEntry() - Error: " + e.toString() );

					fileOutputStream.close();
					file.delete();
					zipInputStream.close();
				}    				
			
			} else{
				if (file.getName().endsWith("container.xml")){
					EpubIO.readOpfPathFromXmlContainer(file);
				}
			}
		}
	}

	public static boolean unzipEntryWithResult( String entryName, ZipFile zipFile,
			File outputDirectory ) throws IOException
	{

		// getEntry returns null for an unknown name, so entryName must exist in the archive.
		ZipEntry zipEntry = zipFile.getEntry( entryName );

			if ( zipEntry.isDirectory() )
			{			
				File file = new File( outputDirectory, zipEntry.getName() );
				if (!file.getCanonicalPath().startsWith(outputDirectory.getPath())) {
						    throw new SecurityException("Possible Zip Path Traversal attemp detected");
						}
				// For a directory entry, the result is whatever FileIO.createDirectory reports.
				return FileIO.createDirectory( file );
			} else
			{
				
				File file = new File( outputDirectory, zipEntry.getName() );
				if (!file.getCanonicalPath().startsWith(outputDirectory.getPath())) {
				    throw new SecurityException("Possible Zip Path Traversal attemp detected");
				}

				if (!file.getParentFile().exists())
			    {
			        FileIO.createDirectory(file.getParentFile());
			    }

				
				// Unlike the unzip path, this method writes even when the file already exists.
				InputStream zipInputStream = zipFile.getInputStream( zipEntry );
				OutputStream fileOutputStream = new FileOutputStream( file );
				
				try
				{
				
					IOUtils.copy( zipInputStream, fileOutputStream );
					fileOutputStream.close();
					zipInputStream.close();
					
					return true;
				
				} catch (Exception e) {
					// A failed copy is reported as false after both streams are closed; failures
					// before the copy are thrown to the caller.
					PlaLogger.appendLog( TAG, "<p class='exceptionMsg'>", "FileUnzipper.unzipEntry() - Error: " + e.toString() );
					fileOutputStream.close();
					zipInputStream.close();	
					return false;
				}    				
				
			}

	}
}
