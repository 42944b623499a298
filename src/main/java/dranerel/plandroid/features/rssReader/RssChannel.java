/*
 * Represents one RSS channel: its descriptive fields, its list of RssItems, a type code from the
 * constants below, and a cover bitmap. setImageUrl immediately triggers a blocking fetch of the
 * image, picks a target height from the display density and stores the resized bitmap. I/O
 * failures during the fetch are logged, not thrown. The whole object, bitmap included, is passed
 * as a Parcel, with reading and writing kept in matching field order.
 */
package dranerel.plandroid.features.rssReader;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.PlaBitmapScaleInfo;

/**
 * Class that represents basic RSS Channel object. The object comprises a collection of
 * basic channel data and a collection of RssItems.
 */
public class RssChannel implements Parcelable
{
   private String id;
   private String title;
   private String description;
   private String link;
   private String category;
   private String language;
   private String copyright;
   private String imageUrl;
   private ArrayList<RssItem> rssItemsList;
   private Bitmap rssFeedBitmap;
   /**
    * Meant to hold one of WEBITEMS to AACITEMS, but the constructor and setter accept any int
    * without checking.
    */
   private int cType;

   /**
    * RSS channel type wrapper.
    */
   public static final int WEBITEMS = 1; 
   public static final int EPUBITEMS = 2;
   public static final int PDFITEMS = 3;
   public static final int MP3ITEMS = 4;
   public static final int AACITEMS = 5;

   /**
    * Class constructor.
    * 
    * @param id The channel identifier.
    */
   public RssChannel(String id, int cType)
   {
      // rssItemsList stays null here until setRssItemsList is called; only the Parcel path creates
      // a list.
      this.id = id;
      this.cType = cType;
   }
   
   public RssChannel(Parcel source)
   {
      readFromParcel(source);
   }
   
   public String getCategory()
   {
      return category;
   }
   
   public void setCategory(String category)
   {
      this.category = category;
   }

   public String getCopyright()
   {
      return copyright;
   }

   public void setCopyright(String copyright)
   {
      this.copyright = copyright;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }
   
   public Bitmap getFeedCoverImage()
   {
      return rssFeedBitmap;
   }

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   public String getImageUrl()
   {
      return imageUrl;
   }

   public void setImageUrl(String imageUrl)
   {
      this.imageUrl = imageUrl;
      // The cover is downloaded and scaled right away, so this call blocks until the fetch
      // finishes or fails.
      this.setFeedCoverImage();
   }

   public String getLanguage()
   {
      return language;
   }

   public void setLanguage(String language)
   {
      this.language = language;
   }

   public String getLink()
   {
      return link;
   }

   public void setLink(String link)
   {
      this.link = link;
   }

   public ArrayList<RssItem> getRssItemsList()
   {
      return rssItemsList;
   }

   public void setRssItemsList(ArrayList<RssItem> rssItemsList)
   {
      this.rssItemsList = rssItemsList;
   }

   public String getTitle()
   {
      return title;
   }

   public void setTitle(String title)
   {
      this.title = title;
   }

   public int getChannelType()
   {
      return cType;
   }
   
   public void setChannelType(int cType)
   {
      this.cType = cType;
   }
   
   @Override
   public int describeContents()
   {
      return 0;
   }

   private void readFromParcel(Parcel source)
   {
      id = source.readString();
      title = source.readString();
      description = source.readString();
      link = source.readString();
      category = source.readString();
      language = source.readString();
      copyright = source.readString();
      imageUrl = source.readString();
      // readTypedList needs an existing list. The list sits between imageUrl and the bitmap,
      // mirroring writeToParcel.
      this.rssItemsList = new ArrayList<RssItem>();
      source.readTypedList(rssItemsList, RssItem.CREATOR);
      rssFeedBitmap = source.readParcelable(Bitmap.class.getClassLoader());
      cType = source.readInt();
   }

   private void setFeedCoverImage()
   {
      InputStream scaleStream = null;
      InputStream decodeStream = null;
      InputStream is = null;
      
      try
      {
         // A malformed URL or a network error raises an IOException, which the catch below logs;
         // rssFeedBitmap then keeps whatever it held before.
         URL url = new URL(this.imageUrl);
         URLConnection conn = url.openConnection();
         // Bounds only the connection attempt to 3 seconds; reading is given no timeout here.
         conn.setConnectTimeout(3000);
         conn.connect();
         is = new BufferedInputStream(conn.getInputStream());
         ByteArrayOutputStream bos = new ByteArrayOutputStream();

         int len = 0;
         byte[] buffer = new byte[8192];
         // The whole image is buffered in memory so it can be consumed twice: once to measure and
         // once to decode.
         while((len = is.read(buffer)) > -1)
         {
            bos.write(buffer, 0, len);
         }

         // Two separate streams over the same bytes, because measuring consumes the first one.
         scaleStream = new ByteArrayInputStream(bos.toByteArray());
         decodeStream = new ByteArrayInputStream(bos.toByteArray());

         bos.flush();

         float density = PlandroidApp.getContext().getResources().getDisplayMetrics().density;

         // Target height by density bucket. For example, 2.5 takes the >= 2 branch and gives 128.
         // A value between 0.75 and 1.5, such as 1.0, reaches the final else and gives 64.
         int heightTarget = 0;
         if(density >= 4)
         {
            heightTarget = 192;
         }
         else if(density >= 3)
         {
            heightTarget = 144;
         }
         else if(density >= 2)
         {
            heightTarget = 128;
         }
         else if(density >= 1.5)
         {
            heightTarget = 72;
         }
         else if(density <= 0.75)
         {
            heightTarget = 48;
         }
         else
         {
            heightTarget = 64;
         }

         // Measures the image against the target height; the resulting scale is handed to the
         // decoder below.
         PlaBitmapScaleInfo sc = FileIO.getBitmapScaleInfo(scaleStream, heightTarget);

         rssFeedBitmap = FileIO.decodeImageStream(decodeStream, sc.getOutScale());

         // Keeps the aspect ratio at the target height: a reported 400x600 size at height 144
         // gives a width of 400*144/600 = 96.
         int widthTarget = Math.round(sc.getOutWidth() * heightTarget / sc.getOutHeight());

         if(rssFeedBitmap != null)
         {
            // Final resize to the exact target size, without filtering.
            rssFeedBitmap = Bitmap.createScaledBitmap(rssFeedBitmap, widthTarget, heightTarget, false);
         }

         is.close();
         scaleStream.close();
         decodeStream.close();
      }
      catch(IOException e)
      {
         PlaLogger.appendLog(RssChannel.class.getSimpleName(), "<p class='exceptionMsg'>", e.toString());
      }
      finally
      {
         // Closes the network stream if an exception skipped the close above; the in-memory
         // streams hold no system resources.
         if(is != null)
         {
            try
            {
               is.close();
            }
            catch(IOException e)
            {
               PlaLogger.appendLog(RssChannel.class.getSimpleName(), "<p class='exceptionMsg'>", e.toString());
            }
         }
      }
   }
   
   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeString(this.id);
      dest.writeString(this.title);
      dest.writeString(this.description);
      dest.writeString(this.link);
      dest.writeString(this.category);
      dest.writeString(this.language);
      dest.writeString(this.copyright);
      dest.writeString(this.imageUrl);
      dest.writeTypedList(this.rssItemsList);
      // The bitmap follows the item list and the type code comes last, matching readFromParcel.
      dest.writeParcelable(this.rssFeedBitmap, 0);
      dest.writeInt(cType);
   }

   /**
    * Android uses this to rebuild channels from a Parcel through the Parcel constructor.
    */
   public static final Parcelable.Creator<RssChannel> CREATOR = new Parcelable.Creator<RssChannel>()
   {
      public RssChannel createFromParcel(Parcel source)
      {
         return new RssChannel(source);
      }

      public RssChannel[] newArray(int size)
      {
         return new RssChannel[size];
      }
   };
}
