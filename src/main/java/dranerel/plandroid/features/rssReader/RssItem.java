/*
 * Represents one RSS entry with its text fields, file metadata and a cover bitmap that is produced
 * when an image URL is set. setImageUrl uses guid to name a cache file in FileIO's default cache
 * directory. It reads the image from that file if present, downloads it otherwise, then scales it
 * by display density. If decoding fails it falls back to a bundled drawable, and it writes the raw
 * bytes back to the cache. guid must therefore be set before imageUrl. The object crosses
 * components as a Parcel, with matching read and write order.
 */
package dranerel.plandroid.features.rssReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.PlaBitmapScaleInfo;

/**
 * Object that holds information about a RSS item. For this case, an item within an RSS feed.
 */
public class RssItem implements Parcelable
{
	private static final String     TAG = "RssItem";

   private String                  title;
   private String                  thumbnail;
   private String                  url;
   private String                  description;
   private String                  pubDate;
   private Bitmap                  postCoverImage;
   private String                  imageUrl;
   private String                  fileType;
   /**
    * Kept as text; nothing here parses it as a number.
    */
   private String                  length;
   /**
    * Also the source of the image cache file name, which is why it must be set before setImageUrl.
    */
   private String                  guid;
	
   /**
    * The class constructor.
    */
   public RssItem()
   {
      // Nothing to be done.
   }
	
   public RssItem(Parcel source)
   {
      readFromParcel(source);
   }
	
   public String getDescription()
   {
      return description;
   }
   public void setDescription(String description)
   {
      this.description = description;
   }
	
   public String getImageUrl()
   {
      return imageUrl;
   }
   public void setImageUrl(String imageUrl)
   {
      this.imageUrl = imageUrl;
      // Does nothing when guid is null or empty; otherwise it may block on a download or file
      // read.
      setRssItemCoverImage();
   }
	
   public Bitmap getPostCoverImage()
   {
      return postCoverImage;
   }
   public void setPostCoverImage(Bitmap postCoverImage)
   {
      this.postCoverImage = postCoverImage;
   }
	
   public String getPubDate()
   {
      return pubDate;
   }
   public void setPubDate(String pubDate)
   {
      this.pubDate = pubDate;
   }
	
   public String getThumbnail()
   {
      return thumbnail;
   }
   public void setThumbnail(String thumbnail)
   {
      this.thumbnail = thumbnail;
   }
	
   public String getTitle()
   {
      return title;
   }
   public void setTitle(String title)
   {
      this.title = title;
   }
	
   public String getUrl()
   {
      return url;
   }
   public void setUrl(String url)
   {
      this.url = url;
   }
   
   public String getFileType()
   {
      return fileType;
   }
   public void setFileType(String fileType)
   {
      this.fileType = fileType;
   }

   public String getFileLength()
   {
      return length;
   }
   public void setFileLength(String length)
   {
      this.length = length;
   }
   
   public String getGuid()
   {
      return guid;
   }
   public void setGuid(String guid)
   {
      this.guid = guid;
   }
   
   @Override
   public int describeContents()
   {
      return 0;
   }

   private void readFromParcel(Parcel source)
   {
      title = source.readString();
      thumbnail = source.readString();
      url = source.readString();
      description = source.readString();
      pubDate = source.readString();
      // Restoring imageUrl from a Parcel sets the field directly, so no download is triggered.
      postCoverImage = source.readParcelable(Bitmap.class.getClassLoader());
      imageUrl = source.readString();
      fileType = source.readString();
      length = source.readString();
      guid = source.readString();
   }

   private void setRssItemCoverImage()
   {
      if (guid == null || "".equals(guid)) {
			// No file name available, nothing to do
			return;
		}

      InputStream is = null;

      InputStream scaleStream = null;
      InputStream decodeStream = null;
      /* this is used to cache the image file */
      InputStream cacheStream = null;
      
      
      // Create a filename for caching the image
      String imageFileName = guid
            .replace(".epub", ".jpg")
            .replace(".pdf", ".jpg")
            .replace(".mp3", ".jpg")
            .replace(".m4b", ".jpg");
      
      File fullJwOrgCacheDirPath = FileIO.getDefaultJwOrgCacheDirectory();

      // The file name is guid with .epub, .pdf, .mp3 and .m4b replaced by .jpg wherever they
      // occur, so "book_E.epub" becomes "book_E.jpg"; any other guid is used unchanged.
      File imageCacheFile = new File(fullJwOrgCacheDirPath, imageFileName);

      // A guid such as "../x.jpg" would resolve outside the cache directory, and such items get no
      // cover at all.
      if (!isInsideDirectory(fullJwOrgCacheDirPath, imageCacheFile)) {
         // File name does not resolve to a file in the cache directory, nothing to do
         return;
      }
      
      try
      {
    	  if (imageCacheFile.exists()) {
    		  // We've already downloaded this file, get it from the cache
    		  is = new FileInputStream(imageCacheFile);
    	  } else {
    		  
    		  URL url = new URL(this.imageUrl);
    		  URLConnection conn = url.openConnection();
    		  // Bounds only the connection attempt to 3 seconds; reading has no timeout here.
    		  conn.setConnectTimeout(3000);
    		  conn.connect();
    		  is = conn.getInputStream();
    	  }
         
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         // Buffers the whole image so three independent streams can read it: one to measure, one
         // to decode and one to cache.
         IOUtils.copy(is, bos);
         is.close();

         scaleStream = new ByteArrayInputStream(bos.toByteArray());
         decodeStream = new ByteArrayInputStream(bos.toByteArray());
         cacheStream = new ByteArrayInputStream(bos.toByteArray());
         bos.flush();
         bos.close();

         float density = PlandroidApp.getContext().getResources().getDisplayMetrics().density;

         int heightTarget = 0;
         // Target height: density 2.0 and above gives 300, and 1.5 up to 2.0 gives 200. Every
         // lower density lands in one of three branches that all give 120.
         if(density >= 2.0f)
         {
            heightTarget = 300;
         }
         else if(density >= 1.5f)
         {
            heightTarget = 200;
         }
         else if(density == 0.75f)
         {
            heightTarget = 120;
         }
         else if(density > 0.75f)
         {
            heightTarget = 120;
         }
         else
         {
            heightTarget = 120;
         }

         PlaBitmapScaleInfo sc = FileIO.getBitmapScaleInfo(scaleStream, heightTarget);

         postCoverImage = FileIO.decodeImageStream(decodeStream, sc.getOutScale());

         // Keeps the aspect ratio: a reported 300x450 size at height 200 gives a width of
         // round(300*200/450) = 133.
         int widthTarget = Math.round(sc.getOutWidth() * heightTarget / sc.getOutHeight());
         
         if(postCoverImage != null)
         {
            postCoverImage = Bitmap.createScaledBitmap(postCoverImage, widthTarget, heightTarget, false);
         }
         else
         {
            // When decoding yields null, the ic_book_item drawable is used at its own size, not
            // scaled to the target height.
            postCoverImage = BitmapFactory.decodeResource(PlandroidApp.getContext().getResources(),
                  R.drawable.ic_book_item);
         }
         
         /* Cache the image in the filesystem */
         FileOutputStream fos = new FileOutputStream(imageCacheFile);
         try {
            // The original bytes are cached, not the scaled bitmap. The file is rewritten even
            // when it was just read from the cache.
            IOUtils.copy(cacheStream, fos);
         } finally {
            fos.close();
         }
         
         is.close();
         scaleStream.close();
         decodeStream.close();
         cacheStream.close();
      } catch(FileNotFoundException fnfe) {

         // Caught ahead of IOException, its superclass. It arises when the cache file cannot be
         // opened for reading or created for writing.
         PlaLogger.appendLog(TAG, fnfe);

      } catch(IOException e)
      {
         PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
      } finally {
            // Closes the source stream if an exception skipped the closes above.
            if (is != null)
               try {
                  is.close();
               } catch (IOException ioe)
               {
                  PlaLogger.appendLog(TAG, ioe);
               }
      }
      
   }

   /**
    * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
    * appended so that "/cache" does not accept "/cache2/a.jpg". A null directory means the current
    * working directory, and any I/O error counts as outside.
    */
   private static boolean isInsideDirectory(File dir, File file)
   {
      try
      {
         String dirPath = (dir != null ? dir : new File("")).getCanonicalPath();
         String filePath = file.getCanonicalPath();
         String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
         return filePath.startsWith(prefix);
      }
      catch(IOException e)
      {
         return false;
      }
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // Same order as readFromParcel; the bitmap sits between pubDate and imageUrl.
      dest.writeString(this.title);
      dest.writeString(this.thumbnail);
      dest.writeString(this.url);
      dest.writeString(this.description);
      dest.writeString(this.pubDate);
      dest.writeParcelable(this.postCoverImage, 0);
      dest.writeString(this.imageUrl);
      dest.writeString(this.fileType);
      dest.writeString(this.length);
      dest.writeString(this.guid);
   }

   /**
    * Android uses this to rebuild items from a Parcel, including the typed lists in JwMagazine and
    * RssChannel.
    */
   public static final Parcelable.Creator<RssItem> CREATOR = new Parcelable.Creator<RssItem>()
   {
      public RssItem createFromParcel(Parcel source)
      {
         return new RssItem(source);
      }

      public RssItem[] newArray(int size) {
         return new RssItem[size];
      }
   };
}
