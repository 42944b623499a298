package dranerel.plandroid.features;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A feature entry. Equality, hash code and ordering all use featCodeName only.
 */
public class FeatureItem implements Parcelable, Comparable<FeatureItem> {
	
	private String featTitle;    				//feature item ttle
	private String featDescription;    	//feature item description
	private String featCodeName;   	//the code name which will be used internally 
																				//for opening the suitable fragment or action
	private Integer resImageId; 	  		 //the id reference of the default icon system
	private boolean customImage; 			//flag to indicate if user set image is used or not
	private Bitmap featureCustomImage;
	
  public static final Parcelable.Creator<FeatureItem> CREATOR = new Parcelable.Creator<FeatureItem>() {
  	public FeatureItem createFromParcel(Parcel in) {
          return new FeatureItem(in);
      }

      public FeatureItem[] newArray(int size) {
          return new FeatureItem[size];
      }
  };
  
  public FeatureItem(String featTitle, String featDescription, String featCodeName, Integer resImageId) {
  	this.featTitle = featTitle;
  	this.featDescription = featDescription;
  	this.featCodeName = featCodeName;
  	this.resImageId = resImageId;
  }
  
  private FeatureItem() {
      // dont allow the creation of empty items; use the static init function for 
      // separators etc
  }
  
  /**
   * A null or empty title makes a plain "separator". Any other title makes a "subtitle" that
   * carries the title. All other fields stay null or false.
   */
  public static FeatureItem getFeatureItemSeparator(String title) {
  	FeatureItem fi = new FeatureItem();

  	if(title == null || "".equals(title)) {
  			fi.featCodeName = "separator";
  	} else {
  		fi.featCodeName = "subtitle";
  		fi.featTitle = title;
  	}
  	
  	return fi;
  }
  
  @Override
  public int compareTo(FeatureItem another) {
      // Throws a NullPointerException if either item's code name is null.
      return this.featCodeName.compareTo(another.featCodeName);
  }
  
  /**
   * Two items are equal only when they share the same non-null code name. An item with a null code
   * name equals nothing, not even itself.
   */
  public boolean equals(Object other) {
  	if(other == null) return false;
  	
  	if (other instanceof FeatureItem) {
  		
  		FeatureItem item = (FeatureItem)other;
  		// items are compared by code name only
  		if(this.featCodeName != null) {
  			return (this.featCodeName.equals(item.featCodeName));
  		}
  	} 
  	return false;
  }
  
  public int hashCode() {
  	if (this.featCodeName != null) 
  				return this.featCodeName.hashCode();
  	
  	// Falls back to identity hash when there is no code name, which matches equals never returning
  	// true in that case.
  	return super.hashCode();
  }
  
  public FeatureItem(Parcel in) {
      readFromParcel(in);
  }
  
  public Bitmap getFeatureCustomImage() {
  	return featureCustomImage;
  }

  public void setFeatureCustomImage(Bitmap featureCustomImage) {
  	this.featureCustomImage = featureCustomImage;
  }

  public String getFeatureCodeName() {
  	return featCodeName;
  }

  public void setFeatureCodeName(String featCodeName) {
  	this.featCodeName = featCodeName;
  }

  public String getFeatureTitle() {
  	return featTitle;
  }

  public void setFeatureTitle(String featureTitle) {
  	this.featTitle = featureTitle;
  }

  public Integer getRessourceImageId() {
  	return resImageId;
  }

  public void setRessourceImageId(Integer resImageId) {
  	this.resImageId = resImageId;
  }

  /**
   * Boxes the primitive flag, so the result is never null.
   */
  public Boolean hasCustomImage() {
  	return customImage;
  }

  public void setHasCustomImage(boolean customImage) {
  	this.customImage = customImage;
  }

  public String getFeatDescription() {
			return featDescription;
	}

	public void setFeatDescription(String featDescription) {
			this.featDescription = featDescription;
	}

	@Override
  public int describeContents() {
      return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
  	// The write order must match readFromParcel: title, description, code name, image id, flag,
  	// bitmap.
  	dest.writeString(featTitle);
  	dest.writeString(featDescription);
  	dest.writeString(featCodeName);
  	// Written as a value so that a null id, such as a separator's, survives parcelling.
  	dest.writeValue(resImageId);
  	// The flag is written as a one-element array, so the read side must pass an array of length 1.
  	dest.writeBooleanArray(new boolean[] {customImage});
  	dest.writeParcelable(featureCustomImage,0);
  }

  private void readFromParcel(Parcel in) {
  	featTitle =  in.readString();
  	featDescription = in.readString();
  	featCodeName= in.readString();
  	resImageId = (Integer) in.readValue(Integer.class.getClassLoader());
  	boolean[] flags = new boolean[1];
  	in.readBooleanArray(flags);
  	customImage = flags[0];
  	featureCustomImage = in.readParcelable(Bitmap.class.getClassLoader());
  }
}
