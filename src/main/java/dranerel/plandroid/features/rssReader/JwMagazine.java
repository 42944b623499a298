/*
 * Holds one magazine issue's metadata, its cover bitmap, links to its EPUB, PDF, AAC and online
 * versions, and a list of MP3 items, and passes all of it between Android components as a Parcel.
 * writeToParcel and readFromParcel must handle the fields in the same order, and the MP3 list is
 * rebuilt through RssItem.CREATOR. equals, hashCode and compareTo all rest on the id. equals and
 * hashCode fall back to instance identity when an id is missing.
 */
package dranerel.plandroid.features.rssReader;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Object that holds information about a magazine's post.
 */
public class JwMagazine implements Parcelable, Comparable<JwMagazine>
{
   /**
    * Key for equality, hashing and ordering; compareTo reads it without a null check.
    */
   private String id;
   private String title;
   private String description;
   private Bitmap coverImage;
   private String epubVersionLink;
   private String pdfVersionLink;
   private String aacVersionLink;
   private String onlineVersionLink;
   /**
    * Both constructors create this list, so it is non-null unless null is passed to
    * setListOfMp3RssItems.
    */
   private ArrayList<RssItem> listOfMp3RssItems;
	
   public JwMagazine(String id)
   {
      this.id = id;
      this.listOfMp3RssItems = new ArrayList<RssItem>();
   }
   
   public JwMagazine(Parcel source)
   {
      readFromParcel(source);
   }
   
   public String getId()
   {
		return id;
	}
   public void setId(String id)
   {
      this.id = id;
   }
   
   public String getTitle()
   {
      return title;
   }
   public void setTitle(String mTitle)
   {
      this.title = mTitle;
   }
	
   public String getDescription()
   {
      return description;
   }
   public void setDescription(String mDescription)
   {
      this.description = mDescription;
   }
	
   public Bitmap getCoverImage()
   {
      return coverImage;
   }
   public void setCoverImage(Bitmap coverImage)
   {
      this.coverImage = coverImage;
   }
	
   public String getEpubVersionLink()
   {
      return epubVersionLink;
   }
   public void setEpubVersionLink(String epubVersionLink)
   {
      this.epubVersionLink = epubVersionLink;
   }
	
   public String getPdfVersionLink()
   {
      return pdfVersionLink;
   }
   public void setPdfVersionLink(String pdfVersionLink)
   {
      this.pdfVersionLink = pdfVersionLink;
   }
	
   public ArrayList<RssItem> getListOfMp3RssItems()
   {
      return listOfMp3RssItems;
   }
   public void setListOfMp3RssItems(ArrayList<RssItem> listOfMp3RssItems)
   {
      this.listOfMp3RssItems = listOfMp3RssItems;
   }

   public String getAacVersionLink()
   {
      return aacVersionLink;
   }

   public void setAacVersionLink(String aacVersionLink)
   {
      this.aacVersionLink = aacVersionLink;
   }

   public String getOnlineVersionLink()
   {
      return onlineVersionLink;
   }

   public void setOnlineVersionLink(String onlineVersionLink)
   {
      this.onlineVersionLink = onlineVersionLink;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // This sequence is the wire format: readFromParcel reads the same nine values in the same
      // order, so adding or moving a field means changing both methods together.
      dest.writeString(this.id);
      dest.writeString(this.title);
      dest.writeString(this.description);
      dest.writeParcelable(this.coverImage, 0);
      dest.writeString(this.epubVersionLink);
      dest.writeString(this.pdfVersionLink);
      dest.writeString(this.aacVersionLink);
      dest.writeString(this.onlineVersionLink);
      dest.writeTypedList(listOfMp3RssItems);
   }
   
   public void readFromParcel(Parcel source)
   {
      id = source.readString();
      title = source.readString();
      description = source.readString();
      coverImage = source.readParcelable(Bitmap.class.getClassLoader());
      
      epubVersionLink = source.readString();
      pdfVersionLink = source.readString();
      aacVersionLink = source.readString();
      onlineVersionLink = source.readString();
      
      // readTypedList fills a list it is given rather than creating one, so a fresh list is made
      // first.
      this.listOfMp3RssItems = new ArrayList<RssItem>();
      source.readTypedList(this.listOfMp3RssItems, RssItem.CREATOR);
   }
   
	public static final Parcelable.Creator<JwMagazine> CREATOR
		= new Parcelable.Creator<JwMagazine>() {
		public JwMagazine createFromParcel(Parcel in) {
			return new JwMagazine(in);
		}

		public JwMagazine[] newArray(int size) {
			return new JwMagazine[size];
		}
	};
      
   /**
    * Override method to check if objects are equal.
    * 
    * @param o The objects to be compared.
    */
   @Override
   public boolean equals(Object o)
   {
      if(o == null)
      {
         return false;
      }
      if(this.getClass() != o.getClass())
      {
         return false;
      }

      try
      {
         final JwMagazine passedObj = (JwMagazine)o;
         
         // When both ids are non-null, equality depends only on them: two instances with id "g-12"
         // are equal even if their titles differ. When either id is null, only the same instance
         // is equal.
         if(this.id != null && passedObj.id != null)
         {
            return this.id.equals(passedObj.id);
         }
         else
         {
            return super.equals(o);
         }
      }
      catch(Exception e)
      {
         return super.equals(o);
      }
   }

   @Override
   public int hashCode()
   {
      // Consistent with equals: equal non-null ids give equal hashes, and the identity hash is
      // used otherwise.
      if(id != null)
      {
         return id.hashCode();
      }

      return super.hashCode();
   }

   @Override
   public int compareTo(JwMagazine t)
   {
      // Orders by id as text, so "a10" sorts before "a9". A null id on either side throws
      // NullPointerException.
      return this.id.compareTo(t.id);
   }
}
