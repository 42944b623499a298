package dranerel.plandroid.features.jworg;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Menu entry that can be parceled. Ordering, equality and hashing all look only at featCodeName.
 * Title, description, image and language filter are ignored.
 */
public class JwOrgContentItem implements Parcelable, Comparable<JwOrgContentItem> {

	
	//TODO: make an enum out of this?
	private String featCodeName;
	private String featTitle;
	private String featDescription;
	private Integer resImageId;
	private String alternativeLangFilter;
	
	/**
	 * The alternative language filter stays null until it is set.
	 */
	public JwOrgContentItem(String title, String description, String featureCodeName, Integer ressourceImageId) {
		this.featTitle = title;
		this.featDescription = description;
		this.featCodeName = featureCodeName;
		this.resImageId = ressourceImageId;
	}
	
	private JwOrgContentItem() {}

	/**
	 * Null or "" gives a "separator" item with no title. Any other text, such as "News", gives a
	 * "subtitle" item titled "News". The image id stays null either way.
	 */
	public static JwOrgContentItem getFeatureItemSeparator( String subTitle )
	{
		JwOrgContentItem feat = new JwOrgContentItem();
		
		if(subTitle == null || "".equals(subTitle) ) {
			feat.featCodeName = "separator";
		}
		else {
			feat.featCodeName = "subtitle";
			feat.featTitle = subTitle;	
		}
		
		return feat;
	}
	
	@Override
	public int compareTo(JwOrgContentItem another) {
		// Both items need a non-null code name. String.compareTo throws NullPointerException
		// otherwise.
		return featCodeName.compareTo(another.featCodeName);
	}
	
	@Override
	public boolean equals(Object o) {

		if( o == null )
			return false;
		
		if( !(o instanceof JwOrgContentItem) )
			return false;
		
		// An item with a null code name equals nothing, not even itself.
		if( featCodeName != null) {
			return featCodeName.equals(((JwOrgContentItem)o).featCodeName);
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		
		if( this.featCodeName != null ) {
			return this.featCodeName.hashCode();
		}
		else {
			// Falls back to the identity hash for a null code name, which matches equals returning
			// false.
			return super.hashCode();
		}
	}
    
    

	/**
	 * @return the feature code name
	 */
	public String getFeatureCodeName() {
		return featCodeName;
	}

	/**
	 * @param featureCodeName the feature code name to set
	 */
	public void setFeatureCodeName(String featureCodeName) {
		this.featCodeName = featureCodeName;
	}
	
	/**
	 * @return the feature title
	 */
	public String getFeatureTitle() {
		return featTitle;
	}

	/**
	 * @param title the feature title to set
	 */
	public void setFeatureTitle(String title) {
		this.featTitle = title;
	}

	public Integer getRessourceImageId() {
		return resImageId;
	}
	public void setRessourceImageId(Integer ressourceImageId) {
		this.resImageId = ressourceImageId;
	}
	
	
	public String getFeatDescription() {
		return featDescription;
	}
	public void setFeatDescription(String description) {
		this.featDescription = description;
	}
	
	
	/**
	 * Must mirror writeToParcel: title, description, code name, image id, language filter.
	 */
	private void readFromParcel(Parcel in) {
        this.featTitle = in.readString();
        this.featDescription = in.readString();
        this.featCodeName = in.readString();
        // Read as a value so that a null image id comes back as null.
        this.resImageId = (Integer) in.readValue(Integer.class.getClassLoader());  
        this.alternativeLangFilter = in.readString();
    }
    
    public static final Parcelable.Creator<JwOrgContentItem> CREATOR = new Parcelable.Creator<JwOrgContentItem>() {
        public JwOrgContentItem createFromParcel(Parcel in) {
            return new JwOrgContentItem(in);
        }

        public JwOrgContentItem[] newArray(int size) {
            return new JwOrgContentItem[size];
        }
    };
    
    public JwOrgContentItem(Parcel in) {
    	readFromParcel(in);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.featTitle);
        dest.writeString(this.featDescription);
        dest.writeString(this.featCodeName);
        // Written as a value, so a null image id (separator or subtitle items) is kept as null.
        dest.writeValue(this.resImageId);
        dest.writeString(this.alternativeLangFilter);
	}

	/**
	 * @return the alternative language filter
	 */
	public String getAlternativeLangFilter() {
		return alternativeLangFilter;
	}

	/**
	 * Sets an alternative language filter for this content item.
	 * @param alternativeLangFilter the language filter to set
	 */
	public void setAlternativeLangFilter(String alternativeLangFilter) {
		this.alternativeLangFilter = alternativeLangFilter;
	}

}
