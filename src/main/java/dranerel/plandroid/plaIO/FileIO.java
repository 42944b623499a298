/*
 * Static helpers for the app's file storage: locating its directories on shared or private
 * storage, moving and copying files, reading text slices from files or streams, sizing bitmaps,
 * classifying and resolving URIs, and checking connectivity. The stream-reading variants first
 * spill the stream into a cache temp file through createEmptyLocalTempFile and
 * convertToRandomAccessFile, then seek within that file. Directory moves recurse: moveFile hands a
 * directory to moveDirectoryToLocation, which moves its content back through moveFile and then
 * deletes the emptied source. Most read failures are logged through PlaLogger and returned as
 * exception text or null rather than thrown. The only state shared between calls is the static
 * linesReadCounter and ctx.
 */
package dranerel.plandroid.plaIO;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.permisionsIO.PermissionHelper;

/**
 * Every member is static except saveInternalCopyOfExternalFile, which therefore needs an instance
 * of a concrete subclass.
 */
public abstract class FileIO {

  private static final String TAG = "FileIO";

  /**
   * Prepended by createEmptyLocalTempFile, so every temp file this class creates is named "temp_"
   * plus the caller's name and lives in the default cache directory.
   */
  public static final String TMP_FILE_EXTERNAL_PREFIX = "temp_";

  /**
   * Written only by the beginTag/endTag getContents variant and reset at the start of each of its
   * calls. It is shared by all callers and holds the count from the most recent call, wrapping
   * from 101 back to 1.
   */
  public static int linesReadCounter;

  /**
   * Evaluated once when the class loads; getFilePathForContentUri uses it to gate
   * DocumentsContract calls, which need KitKat or above.
   */
  private final static boolean isKitKatOrAbove =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

  /**
   * Set only by isNetworkAvailable to the application context of the caller's context; no other
   * method reads it.
   */
  private static Context ctx;


  /**
   * The root depends on getSdcardDirectory, so the same call can yield the shared storage root or
   * an app-private directory depending on API level and granted permission.
   */
  public static File getMyAppDirectory() {
    String appDirName = "/PLA/";
    return new File(getSdcardDirectory(), appDirName);
  }

  public static File getMyAppInternalDirectory() {
    return PlandroidApp.getContext().getFilesDir();
  }


  /**
   * Only the first two characters of the language are used, so "en_US" and "en" both map to
   * PLA/en. A string shorter than two characters makes substring throw.
   */
  public static File getDefaultLanguageDirectory(String language) {
    String lan = language.substring(0, 2);
    String dirName = "/" + lan + "/";
    File dir = new File(getMyAppDirectory(), dirName);
    return dir;
  }


  /**
   * Never returns false: it returns true when the directory already exists or mkdirs succeeds, and
   * otherwise throws a RuntimeException. Callers that test the result still have to be ready for
   * the exception.
   */
  public static boolean createDirectory(File dir) {
    if (!dir.exists()) {
      if (dir.mkdirs()) {
        return true;
      }
      else {
        throw new RuntimeException("Can't create directory :" + dir);
      }
    }
    else {
      return true;
    }
  }


  /**
   * Streams the file in 2048-byte chunks and returns true or throws. The nested finally blocks
   * close the output before the input, and each close still runs if a read or write fails. An
   * existing destination is overwritten.
   */
  public static boolean copyfile(File srFile, File dtFile) throws IOException {


    InputStream in = new FileInputStream(srFile);
    try {
      OutputStream out = new FileOutputStream(dtFile);
      try {
        byte[] buf = new byte[2048];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }

    return true;


  }


  /**
   * Moves all the content from 'srcDir' to 'desDir' directory
   *
   * @param srcDir
   * @param desDir
   * @return 'true', if succeed, 'false' otherwise
   */
  public static boolean moveAllContentFromDirectory(File srcDir, File desDir) {
    return moveContentFromDirectory(srcDir, desDir, null);
  }


  /**
   * Moves all the content from 'srcDir' to 'desDir' directory. Only files of the 'requiredExtension' will be moved.
   * If 'requiredExtension' is null, all files will be moved.
   *
   * @param srcDir
   * @param desDir
   * @param requiredExtension
   * @return 'true', if succeed, 'false' otherwise
   */
  public static boolean moveContentFromDirectory(File srcDir, File desDir, String requiredExtension) {

    boolean allFilesMoved = false;

    // Because createDirectory either returns true or throws, this branch is effectively always
    // taken; a destination that cannot be created surfaces as an exception, not as a false result.
    boolean desDirExist = createDirectory(desDir);
    if (desDirExist) {

      // A null or empty extension means no filter. Otherwise the match is a case-sensitive name
      // suffix, so "pdf" moves "a.pdf" but not "a.PDF".
      if (requiredExtension != null && !"".equals(requiredExtension)) {

        String extension = "." + requiredExtension;

        File[] srcContent = srcDir.listFiles();
        // An empty source directory counts as success. A subdirectory that does not match the
        // extension is left in place, because only names ending in the extension are passed to
        // moveFile.
        if (srcContent.length > 0) {
          allFilesMoved = true;
          for (File file : srcContent) {
            if (file.getName().endsWith(extension)) {
              boolean isFileMoved = moveFile(file, desDir);
              PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "fileMoved: " + isFileMoved + ", File: " + file.getPath() + ", targetDirectory: " + desDir.getPath());
              // The AND keeps the result false once any move fails, but the loop carries on, so
              // the remaining files are still attempted.
              allFilesMoved = allFilesMoved && isFileMoved ? true : false;
            }
          }
        }
        else {
          allFilesMoved = true;
        }
      }
      else {
        File[] srcContent = srcDir.listFiles();
        if (srcContent.length > 0) {
          allFilesMoved = true;
          for (File file : srcContent) {
            boolean isFileMoved = moveFile(file, desDir);
            PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "fileMoved: " + isFileMoved + ", File: " + file.getPath() + ", targetDirectory: " + desDir.getPath());
            allFilesMoved = allFilesMoved && isFileMoved ? true : false;
          }
        }
        else {
          allFilesMoved = true;
        }
      }
    }
    return allFilesMoved;
  }


  public static boolean moveAndRenameDirectory(File srcDir, File desDir) {
    // srcDir.delete() succeeds only on an empty directory. Any file that moveFile left behind, for
    // example one whose destination name already existed, makes this return false while the moved
    // files stay at the destination.
    return moveAllContentFromDirectory(srcDir, desDir) && srcDir.delete();
  }


  // Moves whole directory and all content of this directory to new location.
  // The whole source directory will be moved - will not be left on old location.
  public static boolean moveDirectoryToLocation(File srFile, File targetLocation) {

    // The destination is a child of targetLocation with the source's own name, so moving /a/x into
    // /b gives /b/x.
    File newLocation = new File(targetLocation, srFile.getName());
    return moveAndRenameDirectory(srFile, newLocation);
  }


  /**
   * Moves by copy then delete, so it also works across storage volumes. A directory goes through
   * moveDirectoryToLocation and recurses into its content.
   */
  public static boolean moveFile(File srFile, File targetLocation) {
    // If this is directory, it moves all files from this directory
    // recursively (with all content) to new directory.
    if (srFile.isDirectory()) {
      return moveDirectoryToLocation(srFile, targetLocation);
    }

    boolean result = true;

    File f = new File(targetLocation, srFile.getName());
    // Creating the parent is what lets a nested move write into a directory that does not exist
    // yet.
    if (!f.getParentFile().exists()) {
      FileIO.createDirectory(f.getParentFile());
    }

    // When the destination already exists, nothing is copied, the source is left untouched, and
    // the result stays true.
    if (!f.exists()) {

      try {
        // Short-circuit order matters: the source is deleted only after the copy returns. If the
        // delete then fails, both copies remain and the result is false.
        result = FileIO.copyfile(srFile, f) && srFile.delete();
      } catch (IOException e) {
        result = false;
      }

    }

    return result;
  }


  /**
   * Decodes at 1/aSampleSize of the original width and height, and closes the stream whether or
   * not decoding produced a bitmap. A failed decode returns null.
   */
  public static Bitmap decodeImageStream(InputStream ims, int aSampleSize) {
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inSampleSize = aSampleSize;
    Bitmap bitmap = BitmapFactory.decodeStream(ims, null, o);
    try {
      ims.close();
    } catch (IOException e) {
      PlaLogger.appendLog(TAG, e);
    }

    return bitmap;


  }


  public static PlaBitmapScaleInfo getBitmapScaleInfo(InputStream in, int posterSizePixels) {
    PlaBitmapScaleInfo psi = new PlaBitmapScaleInfo();
    BitmapFactory.Options o = new BitmapFactory.Options();
    // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
    // allocated. The stream is consumed and not closed here, so decoding the pixels needs a fresh
    // stream.
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(in, null, o);

    int scale = 1;
    if (o.outHeight > posterSizePixels || o.outWidth > posterSizePixels) {
      // The exponent is round(log2(max dimension / target)), giving a power of two. For a 3000px
      // image and a 500 target: 500/3000 ≈ 0.167, log(0.167)/log(0.5) ≈ 2.58, which rounds to 3,
      // so scale is 8 and the result is about 375px. For a 1200px image and a 1000 target the
      // exponent rounds to 0, so scale is 1. Because of the rounding, the result can still exceed
      // the target.
      scale = (int) Math.pow(2, (int) Math.round(Math.log(posterSizePixels /
          (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
    }

    psi.setOutHeight(o.outHeight);
    psi.setOutWidth(o.outWidth);
    psi.setOutScale(scale);
    return psi;

  }


  /**
   * Same power-of-two scale as the stream overload, for callers that already know the dimensions.
   */
  public static PlaBitmapScaleInfo getBitmapScaleInfo(int h, int w, int posterSizePixels) {
    PlaBitmapScaleInfo psi = new PlaBitmapScaleInfo();
    int scale;
    if (h > posterSizePixels || w > posterSizePixels) {
      scale = (int) Math.pow(2, (int) Math.round(Math.log(posterSizePixels /
          (double) Math.max(h, w)) / Math.log(0.5)));

    }
    else {
      scale = 1;
    }

    psi.setOutHeight(h);
    psi.setOutWidth(w);
    psi.setOutScale(scale);
    return psi;

  }


  /**
   * Same calculation applied to an already decoded bitmap, with ceilSize as the target edge.
   */
  public static PlaBitmapScaleInfo getBitmapScaleInfo(Bitmap bitmap, int ceilSize) {
    PlaBitmapScaleInfo psi = new PlaBitmapScaleInfo();
    int scale = 1;
    if (bitmap.getHeight() > ceilSize || bitmap.getWidth() > ceilSize) {
      scale = (int) Math.pow(2, (int) Math.round(Math.log(ceilSize /
          (double) Math.max(bitmap.getHeight(), bitmap.getWidth())) / Math.log(0.5)));


    }

    psi.setOutHeight(bitmap.getHeight());
    psi.setOutWidth(bitmap.getWidth());
    psi.setOutScale(scale);
    return psi;

  }


  /**
   * Reads the whole stream with IOUtils and does not close it. On any exception the exception's
   * text is returned in place of content, so callers cannot tell an error from file text by type.
   */
  public static String getContents(InputStream is, String encoding) {


    String str;
    try {
      str = IOUtils.toString(is, encoding);
    } catch (Exception e) {
      PlaLogger.appendLog(TAG, e);
      str = e.toString();
    }

    return str;


  }


  /**
   * Reads a byte range and decodes it with the given charset; the value of length is in bytes, not
   * characters.
   */
  public static String getContents(File file, int beginIndex, int length, String encoding) {

    StringBuilder sb = new StringBuilder();
    RandomAccessFile fr = null;
    String resultText;


    try {
      fr = new RandomAccessFile(file, "r");
      fr.seek(beginIndex);
      byte[] buf;
      // The length is clamped to what remains after beginIndex. With a 100-byte file, beginIndex
      // 90 and length 20, the buffer is 10 bytes.
      if (length + beginIndex <= fr.length()) {
        buf = new byte[length];
      }
      else {
        buf = new byte[(int) fr.length() - beginIndex];
      }

      fr.read(buf, 0, buf.length);
      sb.append(new String(buf, encoding));
      resultText = sb.toString();

    } catch (Exception e) {
      PlaLogger.appendLog(TAG, e);
      resultText = e.toString();
    } finally {
      if (fr != null) {
        try {
          fr.close();
        } catch (IOException e) {
          PlaLogger.appendLog(TAG, e);
        }
      }
    }

    return resultText;
  }


  /**
   * Same ranged read as the File overload, but from a stream that is first written to a cache temp
   * file named from targetFileName. tempFileLength is the copy buffer size.
   */
  public static String getContents(InputStream is, String targetFileName, int tempFileLength, int beginIndex, int length, String encoding) {

    // A length of 0 or below skips all I/O and returns a fixed message string instead of content.
    if (length > 0) {
      StringBuilder sb = new StringBuilder();
      RandomAccessFile fr = null;

      try {
        // If a non-empty temp file with this name already exists, convertToRandomAccessFile reuses
        // its bytes and the stream is never read.
        File tempFile = FileIO.createEmptyLocalTempFile(targetFileName);
        fr = convertToRandomAccessFile(is, tempFile, tempFileLength);
        fr.seek(beginIndex);

        byte[] buf;
        if (length + beginIndex <= fr.length()) {
          buf = new byte[length];
        }
        else {
          buf = new byte[(int) fr.length() - beginIndex];
        }

        fr.read(buf, 0, buf.length);
        sb.append(new String(buf, encoding));
        fr.close();
        // The temp file is deleted only on this success path; after an exception it stays in the
        // cache and is reused by the next call with the same name.
        tempFile.delete();
        return sb.toString();

      } catch (Exception e) {

        PlaLogger.appendLog(TAG, e);
        if (fr != null) {
          try {
            fr.close();
          } catch (IOException e1) {
            PlaLogger.appendLog(TAG, e1);
          }
        }
        return e.toString();
      }
    }
    else {
      return "File lenght was 0";
    }
  }


  /**
   * Reads from beginIndex to the end of the file. The buffer size uses the File's length at call
   * time.
   */
  public static String getContents(File file, int beginIndex, String encoding) {

    StringBuilder sb = new StringBuilder();
    RandomAccessFile fr = null;
    String resultText;

    try {
      fr = new RandomAccessFile(file, "r");
      fr.seek(beginIndex);
      // A beginIndex past the end gives a negative size. The resulting exception is caught below
      // and returned as text.
      byte[] buf = new byte[(int) file.length() - beginIndex];
      fr.read(buf, 0, buf.length);
      sb.append(new String(buf, encoding));
      resultText = sb.toString();

    } catch (Exception e) {
      PlaLogger.appendLog(TAG, e);
      resultText = e.toString();
    } finally {
      if (fr != null) {
        try {
          fr.close();
        } catch (IOException e) {
          PlaLogger.appendLog(TAG, e);
        }
      }
    }

    return resultText;


  }


  /**
   * Stream version of the read-to-end variant; it shares the temp-file reuse behaviour described
   * for convertToRandomAccessFile. The temp file is deleted only when the read succeeds.
   */
  public static String getContents(InputStream is, String targetFileName, int tempFileLength, int beginIndex, String encoding) {

    File tempFile;
    StringBuilder sb = new StringBuilder();
    RandomAccessFile fr = null;
    String resultText;


    try {
      tempFile = FileIO.createEmptyLocalTempFile(targetFileName);
      fr = convertToRandomAccessFile(is, tempFile, tempFileLength);
      fr.seek(beginIndex);
      fr.seek(beginIndex);

      byte[] buf = new byte[(int) tempFile.length() - beginIndex];
      fr.read(buf, 0, buf.length);
      sb.append(new String(buf, encoding));
      tempFile.delete();
      resultText = sb.toString();

    } catch (Exception e) {
      PlaLogger.appendLog(TAG, e);
      resultText = e.toString();
    } finally {
      if (fr != null) {
        try {
          fr.close();
        } catch (IOException e) {
          PlaLogger.appendLog(TAG, e);
        }
      }
    }

    return resultText;
  }


  /**
   * Returns the windows-1252 text from beginIndex up to the first line that starts with beginTag
   * or endTag, followed by a separator line of underscores. The encoding is fixed here, unlike the
   * other overloads.
   */
  public static String getContents(File file, int beginIndex, String beginTag, String endTag) {

    StringBuilder sb = new StringBuilder();
    RandomAccessFile fr = null;
    String resultText;

    // Reset per call, so after the call it holds the number of lines scanned, wrapped into 1 to
    // 101.
    linesReadCounter = 0;

    try {
      fr = new RandomAccessFile(file, "r");
      fr.seek(beginIndex);
      String line;
      // The scan stops at end of file or at the first line starting with a non-empty tag. An empty
      // tag never matches, and the line at beginIndex itself can match.
      do {
        line = fr.readLine();
        if (linesReadCounter <= 100) {
          linesReadCounter++;
        }
        else {
          linesReadCounter = 1;
        }
      } while ((line != null) && (!line.startsWith(beginTag) || beginTag.length() <= 0) && (!line.startsWith(endTag) || endTag.length() <= 0));
      // Subtracts the matched line's length, the byte length of the platform line separator and
      // one more byte from the bytes consumed. With "\n" and a matched line "<end>", 7 bytes come
      // off. At end of file nothing is subtracted and everything read is returned.
      int endIndex = (int) (fr.getFilePointer() - beginIndex - (line == null ? 0 : (line.length() + System.getProperty("line.separator").getBytes("windows-1252").length + 1)));
      byte[] buf = null;
      try {
        buf = new byte[endIndex];
        fr.seek(beginIndex);
        fr.read(buf, 0, buf.length);
        // The file is reread from beginIndex rather than reusing the lines from readLine, so the
        // text keeps its original line breaks.
        sb.append(new String(buf, "windows-1252")).append("_____________________" + System.getProperty("line.separator"));
        resultText = sb.toString();
      } catch (Exception e) {
        PlaLogger.appendLog(TAG, e);
        resultText = e.toString();
      }


    } catch (Exception e2) {
      PlaLogger.appendLog(TAG, e2);
      resultText = e2.toString();
    } finally {
      if (fr != null) {
        try {
          fr.close();
        } catch (IOException e) {
          PlaLogger.appendLog(TAG, e);
        }
      }
    }

    return resultText;


  }


  /**
   * Reads the whole file into one buffer sized to file.length(); IOUtils.read fills as much of it
   * as the stream supplies. An IOException is returned as text, not thrown.
   */
  public static String getContents(File file, String encoding) {


    StringBuilder sb = new StringBuilder();


          FileInputStream is;
          byte[] buf;
          try {
              is = new FileInputStream(file);

              try {
                  buf = new byte[(int) file.length()];
                  IOUtils.read(is, buf);


                  sb.append(new String(buf, encoding));


              } finally {

                  is.close();

              }
          }
          catch (IOException ez) {
              return ez.toString();
          }

          return sb.toString();
  }


  /**
   * Prefers the app's external cache and falls back to internal cache when external storage is
   * unavailable. The choice is made per call, so two calls can return different directories.
   */
  public static File getDefaultCacheDirectory() {
    File externalCacheDir = PlandroidApp.getContext().getExternalCacheDir();
    if (externalCacheDir == null) {
      return PlandroidApp.getContext().getCacheDir();
    }
    else {
      return externalCacheDir;
    }
  }


  /**
   * Creates the subdirectory on first use. createDirectory throws if that fails.
   */
  public static File getDefaultJwOrgCacheDirectory() {
    File dir = new File(getDefaultCacheDirectory(), "jwOrgCache/");

    if (!dir.exists()) {

      FileIO.createDirectory(dir);

    }
    return dir;
  }


  /**
   * Walks backwards byte by byte from the last byte. Lines are appended in reverse line order with
   * no separators, and each byte becomes one char. For "ab\ncd\n" with 2 lines the result is
   * "cdab".
   */
  public static String getFileLastLines(File file, int expectedLinesToRead) {

    RandomAccessFile fileHandler = null;
    String result = null;

    try {
      fileHandler = new RandomAccessFile(file, "r");
      // Holds the index of the last byte, not a length. It moves back to each newline found, so
      // every pass starts on a line break.
      long fileLength = file.length() - 1;
      StringBuilder sb = new StringBuilder();
      StringBuilder sb1 = new StringBuilder();
      int linesRead = 0;
      long pointer;

      while (linesRead < expectedLinesToRead) {
        pointer = fileLength;
        while (pointer != -1) {
          fileHandler.seek(pointer);
          int readByte = fileHandler.readByte();

          // A newline at the starting position, or a CR just before it, is the terminator of the
          // line about to be read and is stepped over instead of ending the line. This handles
          // both "\n" and "\r\n" endings.
          if (readByte == 0xA) {
            if (pointer == fileLength) {
              pointer--;
              continue;
            }
          }
          else if (readByte == 0xD) {
            if (pointer == fileLength - 1) {
              pointer--;
              continue;
            }
          }

          if (readByte == 0xA || readByte == 0xD) {
            break;
          }

          sb.append((char) readByte);

          pointer--;
        }

        // Bytes were collected from right to left, so reversing restores the line's order before
        // it is appended.
        sb1.append(sb.reverse().toString());
        sb.setLength(0);


        // Reaching the start of the file ends the loop even if fewer lines than expected were
        // found.
        if (pointer < 0) {
          break;
        }


        linesRead++;
        fileLength = pointer;

      }

      result = sb1.toString();

    } catch (FileNotFoundException e) {
      PlaLogger.appendLog(TAG, e);
    } catch (IOException e) {
      PlaLogger.appendLog(TAG, e);
    } finally {
      if (fileHandler != null) {
        try {
          fileHandler.close();
        } catch (IOException e1) {
          PlaLogger.appendLog(TAG, e1);
        }
      }
    }
    return result;
  }


  /**
   * Stream form of getFileLastLines, backed by a cache temp file. The temp file is not deleted
   * afterwards.
   */
  public static String getFileLastLines(InputStream in, String tempFileName, int lengthSpaceReserved, int expectedLinesToRead) {

    RandomAccessFile fileHandler = null;
    String result = null;

    try {
      File tempFile = FileIO.createEmptyLocalTempFile(tempFileName);

      fileHandler = convertToRandomAccessFile(in, tempFile, lengthSpaceReserved);

      // Starts from lengthSpaceReserved - 1, so the reserved length is taken as the content
      // length. If the content is shorter, the seek lands past the end, readByte throws, and the
      // method returns null.
      long fileLength = lengthSpaceReserved - 1;
      StringBuilder sb = new StringBuilder();
      StringBuilder sb1 = new StringBuilder();
      int linesRead = 0;
      long pointer;

      while (linesRead < expectedLinesToRead) {
        pointer = fileLength;
        while (pointer != -1) {
          fileHandler.seek(pointer);
          int readByte = fileHandler.readByte();

          if (readByte == 0xA) {
            if (pointer == fileLength) {
              pointer--;
              continue;
            }
          }
          else if (readByte == 0xD) {
            if (pointer == fileLength - 1) {
              pointer--;
              continue;
            }
          }

          if (readByte == 0xA || readByte == 0xD) {
            break;
          }

          sb.append((char) readByte);

          pointer--;
        }

        sb1.append(sb.reverse().toString());
        sb.setLength(0);


        if (pointer < 0) {
          break;
        }


        linesRead++;
        fileLength = pointer;

      }

      result = sb1.toString();

    } catch (FileNotFoundException e) {
      PlaLogger.appendLog(TAG, e);
    } catch (IOException e) {
      PlaLogger.appendLog(TAG, e);
    } finally {
      if (fileHandler != null) {
        try {
          fileHandler.close();
        } catch (IOException e1) {
          PlaLogger.appendLog(TAG, e1);
        }
      }
    }
    return result;
  }


  /**
   * The returned file is open for read-write and owned by the caller, who must close it.
   * lengthSpaceReserved is only the copy buffer size and does not limit how much is copied.
   */
  public static RandomAccessFile convertToRandomAccessFile(InputStream in, File tempFile, int lengthSpaceReserved) throws IOException {
    RandomAccessFile tempRandomAccessFile;

    // The stream is copied only when the temp file is missing or empty. Otherwise the existing
    // bytes are used as they are and the stream is left unread.
    if (!tempFile.exists() || tempFile.length() == 0) {
      tempRandomAccessFile = new RandomAccessFile(tempFile, "rw");
      byte[] buffer = new byte[lengthSpaceReserved];
      int l;
      while ((l = in.read(buffer)) != -1) {
        tempRandomAccessFile.write(buffer, 0, l);
      }
      tempRandomAccessFile.seek(0);
    }
    else {
      tempRandomAccessFile = new RandomAccessFile(tempFile, "rw");
    }

    return tempRandomAccessFile;
  }


  /**
   * Only builds the File path; nothing is created on disk until convertToRandomAccessFile opens
   * it.
   */
  public static File createEmptyLocalTempFile(String fileName) {
    return new File(FileIO.getDefaultCacheDirectory(), FileIO.TMP_FILE_EXTERNAL_PREFIX + fileName);
  }


  /**
   * Maps every year from 1950 to the current year to either the path of that year's local file or
   * the literal "absent".
   */
  public static HashMap<String, String> checkLocalReleasesYearFilesCollectionExistance(String releasesTypeCode, Locale locale, Context context) {

    String directoryName;
    String publishingTypeShortcut;

    File directory;
    HashMap<String, String> result = new HashMap<String, String>();

    // Any code other than the first two falls through to the third directory and prefix.
    if (releasesTypeCode.equals("watchtowers")) {
      directoryName = context.getString(R.string.yw_directoryname);
      publishingTypeShortcut = "w";
    }
    else if (releasesTypeCode.equals("awakes")) {
      directoryName = context.getString(R.string.yg_directoryname);
      publishingTypeShortcut = "g";
    }
    else {
      directoryName = context.getString(R.string.ykm_directoryname);
      publishingTypeShortcut = "km";
    }

    directory = new File(FileIO.getMyAppDirectory(), directoryName);


    String code = locale.getLanguage();
    Calendar calendar = Calendar.getInstance(locale);
    int year = calendar.get(Calendar.YEAR);

    for (int y = 1950; y <= year; y++) {

      String shortYearName = String.valueOf(y).substring(2);
      String yearName = String.valueOf(y);
      // The file name is prefix, two-digit year, underscore, language code and ".plar". For
      // "watchtowers", 1987 and language "en" it is "w87_en.plar". Because only two digits are
      // used, 1950 and 2050 would share a name.
      String fileName = publishingTypeShortcut + shortYearName + "_" + code + ".plar";
      File file = new File(directory, fileName);
      if (file.exists()) {
        result.put(yearName, file.getPath());
      }
      else {
        result.put(yearName, "absent");
      }
    }

    return result;
  }


  /**
   * Chooses the storage root that getMyAppDirectory builds on, so every PLA path below depends on
   * this choice.
   */
  public static File getSdcardDirectory() {

    // Before KitKat the shared storage root is returned without any permission check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return Environment.getExternalStorageDirectory();
    }

    // With read permission granted, the shared root is used, giving the same paths as on older
    // releases.
    if (PermissionHelper.hasReadExternalStoragePermissionEnabled(PlandroidApp.getContext())) {
      return Environment.getExternalStorageDirectory();
    }

    // Without that permission it falls back to the app-specific external directory, or internal
    // files when that is unavailable, so PLA then lives in a different location.
    File dirForNoApiAbove19 = PlandroidApp.getContext().getExternalFilesDir(null);
    if (dirForNoApiAbove19 == null) {
      return PlandroidApp.getContext().getFilesDir();
    }
    else {
      return dirForNoApiAbove19;
    }

  }


  /**
   * Reports whether an active network exists over an accepted transport; it does not test that the
   * internet is actually reachable. It logs only when the answer is false.
   */
  public static boolean isNetworkAvailable(Context context) {

    ctx = context.getApplicationContext();
    boolean result = false;
    ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      // Below API 23 the deprecated NetworkInfo path is used, accepting only connected Wi-Fi or
      // mobile networks.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni != null) {
          if (ni.isConnected()) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE) {
              result = true;

            }
          }
        }
      }
      else {
        // From API 23, a Bluetooth, cellular, VPN or Wi-Fi transport counts; any other transport,
        // such as Ethernet, yields false.
        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
          NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
          if (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
              || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
              || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
              || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
            result = true;
          }
        }
      }
    }

    if (result) {
      return true;
    }

    PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Network is NOT available");
    return false;
  }


  /**
   * Rewrites the bname attribute in the book's file in place. It returns false when the file is
   * missing, no bname is found, or the write fails.
   */
  public static boolean renamePlaxPub(Book book, String newName) {
    File f = new File(book.getBookFilePath());
    if (f.exists()) {
      String contents = getContents(f, "utf-8");
      String oldSubstrate;
      String newSubstrate;

      // Searches for bname=" from the first "<?xml version". If that marker is absent, indexOf
      // returns -1 and the search starts at the beginning of the text.
      int nameStart = contents.indexOf("bname=\"", contents.indexOf("<?xml version"));
      int nameEnd = nameStart < 0 ? -1 : contents.indexOf("\"", nameStart + "bname=\"".length());
      if (nameEnd < 0) {
        return false;
      }
      // The old text runs from bname=" through the closing quote. For bname="Old" it is exactly
      // bname="Old" and is replaced by bname="New".
      oldSubstrate = contents.substring(nameStart, nameEnd) + "\"";
      newSubstrate = "bname=\"" + newName + "\"";

      if (oldSubstrate != null && !"".equals(oldSubstrate)) {
        // String.replace changes every occurrence, so an identical bname elsewhere in the file is
        // renamed too.
        String newContents = contents.replace(oldSubstrate, newSubstrate);
        try {
          writeContent(f, newContents);
          return true;
        } catch (IOException e) {
          Toast.makeText(PlandroidApp.getContext(), e.toString(), Toast.LENGTH_LONG).show();
          return false;
        }
      }
    }
    return false;
  }


  /**
   * Delegates to File.renameTo, which returns false rather than throwing, for example when the
   * target is on another filesystem.
   */
  public static boolean renameFile(String srcName, String newName) {
    File file = new File(srcName);
    File file2 = new File(newName);
    return file.renameTo(file2);
  }


  /**
   * Truncates and rewrites the file as UTF-8. PrintWriter does not throw on write errors, so only
   * failures to open the file reach the caller.
   */
  public static void writeContent(File f, String content) throws FileNotFoundException, UnsupportedEncodingException {
    PrintWriter writer;
    writer = new PrintWriter(f, "utf-8");
    writer.write(content);
    writer.flush();
    writer.close();

  }


  // Empties the default cache directory.
  public static void clearCacheDirectory() {


    // Only the directory getDefaultCacheDirectory returns at this moment is cleared; when external
    // cache is in use, the internal cache is left alone.
    File dir = getDefaultCacheDirectory();

    File[] content;
    content = dir.listFiles();

    if (content != null) {

      for (File file : content) {

        // If this is a directory, delete whole directory.

        if (file.isDirectory()) {
          deleteDirectory(file);
        }

        else {
          file.delete();
        }
      }
    }
  }


  // Delete whole directory recursively.
  public static void deleteDirectory(File dir) {


    // A path that is not a directory is ignored. Children are removed before the directory itself,
    // because delete fails on a non-empty directory.
    if (dir.isDirectory()) {

      for (File file : dir.listFiles()) {


        if (file.isDirectory()) {
          deleteDirectory(file);
        }
        else {
          file.delete();
        }
      }
      dir.delete();
    }

  }


  /**
   * Both streams are closed even if the copy or the first close throws, because the inner finally
   * still closes the file stream.
   */
  public static int saveInputStreamToFile(InputStream is, File f) throws IOException {

    FileOutputStream fos = new FileOutputStream(f);
    int byteCount;
    try {
      // IOUtils.copy returns an int byte count, which is -1 for content over Integer.MAX_VALUE
      // bytes.
      byteCount = IOUtils.copy(is, fos);
    } finally {
      try {
        is.close();
      } finally {
        fos.close();
      }
    }
    return byteCount;
  }


  // Checks, whether 'PLA' main folder exists plus subfolders and data folder.
  // If encounters absence of some directory, method returns path to this directory.
  // If all directories present, method returns "ok".
  @SuppressWarnings("ResultOfMethodCallIgnored")
  public static String checkFoldersStructureExists(String downloadedLanguageCode) {
    // Checks run in a fixed order and return at the first missing directory. For the language
    // directory the language code itself is returned, not a path.
    File f = FileIO.getDefaultLanguageDirectory(downloadedLanguageCode);
    if (!f.exists()) {
      return downloadedLanguageCode;
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.bibles_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.books_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.workbooks_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.booklets_directoryname));

    // For "es", an existing es/Booklets directory is renamed to the booklets path before the
    // check, so its presence satisfies that check.
    if ("es".equals(downloadedLanguageCode)) {
      File esDir = new File(FileIO.getMyAppDirectory(), "/es/Booklets/");
      if (esDir.exists()) {
        FileIO.renameFile(esDir.getPath(), f.getPath());
      }
    }

    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.brochures_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.tracts_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.yearbooks_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.ministryhelp_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.psmaterials_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.currentyear_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.w_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.g_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.km_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.yw_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.yg_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.ykm_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.insight_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    f = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.downloads_directoryname));
    if (!f.exists()) {
      return f.getPath();
    }

    return "ok";
  }


  /**
   * Classifies a URI by extension or MIME type and returns a short type tag, "cloud", or
   * "unsupported". Suffix tests are case-sensitive.
   */
  public static String isFileSupportedByPla(Context context, Uri uri) {

    // For file URIs only the path suffix is used.
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      if (uri.getPath().endsWith(".epub")) {
        return "epub";
      }
      else if (uri.getPath().endsWith(".pdf")) {
        return "pdf";
      }
      else if (uri.getPath().endsWith(".plax")) {
        return "plax";
      }
      else if (uri.getPath().endsWith(".plai")) {
        return "plai";
      }
      else if (uri.getPath().endsWith(".plab")) {
        return "plab";
      }
      else if (uri.getPath().endsWith(".plar")) {
        return "plar";
      }
      else if (uri.getPath().endsWith(".plad")) {
        return "plad";
      }
    }
    else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {

      // Cloud provider URIs are reported as "cloud" before any MIME lookup or path resolution is
      // attempted.
      if (isCloudStorageDocument(uri)) {
        return "cloud";
      }

      // MIME matching recognises only pdf and epub; the app's own formats are detected only
      // through a resolved file path.
      String mime = context.getContentResolver().getType(uri);
      if (mime != null) {
        if (mime.contains("pdf")) {
          return "pdf";
        }
        if (mime.contains("epub")) {
          return "epub";
        }
      }

      // Returns null for URIs it cannot resolve, in which case the content branch ends as
      // "unsupported".
      String path = getFilePathForContentUri(context, uri);
      if (path != null) {
        if (path.endsWith(".epub")) {
          return "epub";
        }
        if (path.endsWith(".pdf")) {
          return "pdf";
        }
        if (path.endsWith(".plax")) {
          return "plax";
        }
        if (path.endsWith(".plai")) {
          return "plai";
        }
        if (path.endsWith(".plab")) {
          return "plab";
        }
        if (path.endsWith(".plar")) {
          return "plar";
        }
        if (path.endsWith(".plad")) {
          return "plad";
        }
      }
    }

    else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {

      // For web URLs only the last path segment is checked, so a query string does not affect the
      // result.
      String urlElement = uri.getLastPathSegment();
      if (urlElement != null) {
        if (urlElement.endsWith(".epub")) {
          return "epub";
        }
        else if (urlElement.endsWith(".pdf")) {
          return "pdf";
        }
        else if (urlElement.endsWith(".plax")) {
          return "plax";
        }
        else if (urlElement.endsWith(".plai")) {
          return "plai";
        }
        else if (urlElement.endsWith(".plab")) {
          return "plab";
        }
        else if (urlElement.endsWith(".plar")) {
          return "plar";
        }
        else if (urlElement.endsWith(".plad")) {
          return "plad";
        }
      }
    }

    return "unsupported";
  }


  /**
   * Returns a filesystem path for content URIs, or null for other schemes, cloud providers, or
   * when no path is found.
   */
  public static String getFilePathForContentUri(Context context, Uri uri) {
    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && !isCloudStorageDocument(uri)) {
      // Document URIs (KitKat and above) are resolved per document provider.
      if (isKitKatOrAbove && DocumentsContract.isDocumentUri(context, uri)) {
        if (isExternalStorageDocument(uri)) {
          final String docId = DocumentsContract.getDocumentId(uri);
          final String[] split = docId.split(":");
          // A document id like "primary:Download/a.pdf" becomes the external storage root plus
          // "/Download/a.pdf". A non-primary volume falls through to the _data query on the
          // original URI.
          if ("primary".equalsIgnoreCase(split[0])) {
            return Environment.getExternalStorageDirectory() + "/" + split[1];
          }
        }

        else if (isDownloadsDocument(uri)) {
          // A numeric download id is rewritten to the public downloads URI and queried there; that
          // result is returned even when it is null.
          final String id = DocumentsContract.getDocumentId(uri);
          // Download document ids must be numeric for Long.valueOf; other ids fall through to the
          // _data query.
          try {
            final Uri uri2 = ContentUris.withAppendedId(
                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            return getPathFromDataColumnInProvider(context, uri2);
          } catch (NumberFormatException e) {
            PlaLogger.appendLog(TAG, e);
          }
        }

      }

      // The fallback for all remaining content URIs, including media documents and non-document
      // URIs.
      return getPathFromDataColumnInProvider(context, uri);
    }
    return null;
  }


  /**
   * Queries the _data column and returns the first row's value, or null when there is no row or
   * the query throws.
   */
  private static String getPathFromDataColumnInProvider(Context context, Uri uri) {
    Cursor cursor = null;
    final String[] pathColumn = {"_data"};
    try {
      cursor = context.getContentResolver().query(uri, pathColumn, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndexOrThrow(pathColumn[0]);
        String path = cursor.getString(index);
        cursor.close();
        return path;
      }
    } catch (Exception e) {
      PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }


  public static boolean isExternalStorageDocument(Uri uri) {
    return "com.android.externalstorage.documents".equals(uri.getAuthority());
  }


  /**
   * Matches the URI authority against a fixed list of cloud provider authorities; those URIs are
   * never resolved to a local path.
   */
  public static boolean isCloudStorageDocument(Uri uri) {

    if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
      return true;
    }

    return "com.box.android.documents".equals(uri.getAuthority())
        || "com.box.android.fileprovider".equals(uri.getAuthority())
        || "com.microsoft.skydrive.content.StorageAccessProvider".equals(uri.getAuthority())
        || "nz.mega.android.providers.fileprovider".equals(uri.getAuthority());
  }


  public static boolean isDownloadsDocument(Uri uri) {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
  }


  public static boolean isMediaDocument(Uri uri) {
    return "com.android.providers.media.documents".equals(uri.getAuthority());
  }


  /**
   * Formats epoch milliseconds in the device's current time zone. For 0 in UTC the result is
   * "1970-01-01 00:00:00".
   */
  public static String getHumanReadableDateTime(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    TimeZone tz = TimeZone.getDefault();
    sdf.setTimeZone(tz);
    return sdf.format(new Date(time));
  }


  /**
   * A null length is treated as 0, giving "0.00 B". Locale.ENGLISH keeps the decimal point
   * independent of the device locale.
   */
  public static String getHumanReadableFileLength(Long length) {
    long len = 0;

    if (length != null) {
      len = length;
    }

    float finalLength = len;
    String unit;

    // The thresholds are strictly greater-than, so exactly 1024 bytes prints "1024.00 B", and 1536
    // bytes prints "1.50 KB".
    if (len > 1048576) {
      finalLength = len / (float) 1048576;
      unit = " MB";
    }
    else if (len > 1024) {
      finalLength = len / (float) 1024;
      unit = " KB";
    }
    else {
      unit = " B";
    }

    return String.format(Locale.ENGLISH, "%.2f", finalLength) + unit;
  }


  /**
   * Copies the content behind the URI into a private file in the app's internal files directory,
   * overwriting any file with the same name. IOException yields false, and closeQuietly closes
   * both streams.
   */
  public boolean saveInternalCopyOfExternalFile(Context context, Uri contentUri, String filename) {
    InputStream in = null;
    FileOutputStream out = null;

    try {
      in = PlandroidApp.getContext().getContentResolver().openInputStream(contentUri);
      out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      IOUtils.copy(in, out);
    } catch (IOException e) {
      PlaLogger.appendLog(TAG, e);
      return false;
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
    return true;
  }


}
