/*
 * Describes a Bible reference within one book, identified by number. The constructor chosen
 * decides the kind of reference and sets two flags: a whole chapter, verses in one chapter, verses
 * across chapters, or a range of whole chapters. getTitle builds a display string from a string
 * resource named after the book number and caches it. The class is Parcelable so it can travel in
 * Intents. writeToParcel and readFromParcel must keep the same field order, and
 * ScriptureReferenceMark appends its own fields after them.
 */
package dranerel.plandroid.planavigation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;

public class ScriptureReference implements Parcelable {
    private static final String TAG = ScriptureReference.class.getSimpleName();

    private int bibleBookNumber;

    /**
     * Index into mStartVersesList of the verse shown first; NavigationHelper resets it to 0 before
     * opening.
     */
    private int selectedVerseRefIndex;

    private int mStartChapter;
    /**
     * Verse entries kept as strings; null for whole-chapter references, which makes
     * getCurrentSelectedVerse return an empty string.
     */
    private ArrayList<String> mStartVersesList;

    private int mEndChapter;
    private ArrayList<String> mEndVersesList;

    private boolean isFullChapterReference;
    private boolean isMultipleChaptersReference;
    private boolean isDirectReadingReference;
    private String mTitle;

    /**
     * Leaves both chapters at 0, both verse lists null and every flag false.
     */
    public ScriptureReference(int bibleBookNumber){
        this.bibleBookNumber = bibleBookNumber;
    }

    //Une seule référence, un chapitre entier
    public ScriptureReference(int bibleBookNumber, int chapter) {
        this.bibleBookNumber = bibleBookNumber;
        mStartChapter = chapter;
        mStartVersesList = null;
        isFullChapterReference = true;
        isMultipleChaptersReference = false;
        isDirectReadingReference = false;
    }

    //Une seule référence, verset(s) dans un chapitre
    public ScriptureReference(int bibleBookNumber, int startChapter, ArrayList<String> startVerses) {
        this.bibleBookNumber = bibleBookNumber;
        mStartChapter = startChapter;
        mStartVersesList = startVerses;
        isMultipleChaptersReference = false;
        isFullChapterReference = false;
        isDirectReadingReference = false;
    }

    //Une seule référence, versets sur plusieurs chapitres
    public ScriptureReference(int bibleBookNumber, int startChapter, ArrayList<String> startVerses, int endChapter, ArrayList<String> endVerses) {
        this.bibleBookNumber = bibleBookNumber;
        mStartChapter = startChapter;
        mStartVersesList = startVerses;
        mEndChapter = endChapter;
        mEndVersesList = endVerses;
        isFullChapterReference = false;
        isMultipleChaptersReference = true;
        isDirectReadingReference = false;
    }

    //Une seule référence, deux chapitres entiers
    public ScriptureReference(int bibleBookNumber, int startChapter, int endChapter) {
        // mEndVersesList stays null here, so getVerses("endChapter") returns null for this kind.
        this.bibleBookNumber = bibleBookNumber;
        mStartChapter = startChapter;
        mEndChapter = endChapter;
        mStartVersesList = null;
        isFullChapterReference = true;
        isMultipleChaptersReference = true;
        isDirectReadingReference = false;
    }

    public ScriptureReference(Parcel in) {
        readFromParcel(in);
    }

    public static String getResourceString(String pString, Context context)
    {
        String packageName=context.getApplicationInfo().packageName;
        // getIdentifier returns 0 when no string of that name exists, and this is turned into an
        // IllegalArgumentException.
        int resId=context.getResources().getIdentifier(pString, "string", packageName);
        if (resId ==0)
            throw new IllegalArgumentException("No resource string found with name " + pString);
        else
            return context.getString(resId);
    }

    public String getCurrentSelectedVerse(){
        if(mStartVersesList != null){
            // Throws if selectedVerseRefIndex is outside the list, for example index 0 on an empty
            // list.
            return mStartVersesList.get(selectedVerseRefIndex);
        }else{
            return "";
        }
    }

    public int getEndChapter() {
        return mEndChapter;
    }

    public void setEndChapter(int endChapter) {
        this.mEndChapter = endChapter;
    }

    public boolean getIsFullChapterReferenced() {
        return isFullChapterReference;
    }

    public boolean getIsMultipleChaptersReference() {
        return isMultipleChaptersReference;
    }

    public void setIsMultipleChaptersReference(boolean isMultipleChaptersReference) {
        this.isMultipleChaptersReference = isMultipleChaptersReference;
    }

    public int getStartChapter() {
        return mStartChapter;
    }

    public void setStartChapter(int startChapter) {
        this.mStartChapter = startChapter;
    }

    public ArrayList<String> getVerses(String whichChapter) {
        // Any argument other than "startChapter", null included, selects the end chapter's verses.
        return "startChapter".equals(whichChapter) ? mStartVersesList : mEndVersesList;
    }

    public int getBibleBookNumber() {
        return bibleBookNumber;
    }

    public void setBibleBookNumber(int bibleBookNumber) {
        this.bibleBookNumber = bibleBookNumber;
    }

    public String getTitle() {
        // The title is built once and cached in mTitle, so later setter calls change it only if
        // mTitle is first set to null or empty.
        if(mTitle == null || "".equals(mTitle)){
            try{
                StringBuilder builder = new StringBuilder();
                String bookName;

                // The book name comes from a resource named BibleBook plus the number, e.g. book
                // 43 reads resource "BibleBook43".
                bookName = getResourceString("BibleBook" + String.valueOf(bibleBookNumber), PlandroidApp.getContext());

                if(isMultipleChaptersReference){
                    if(isFullChapterReference){
                        builder.append(bookName).append(". ").append(String.valueOf(getStartChapter())).append("-").append(String.valueOf(getEndChapter()));
                    }else{
                        // Verses across chapters, e.g. start chapter 3 with selected verse "16"
                        // and end chapter 4 whose first end verse is "2", give "Name. 3:16-4:2".
                        builder.append(bookName).append(". ").append(String.valueOf(getStartChapter())).append(":").append(getCurrentSelectedVerse()).append("-").append(String.valueOf(getEndChapter())).append(":").append(getVerses("endChapter").get(0));
                    }
                } else {
                    if(isFullChapterReference){
                        // A single whole chapter ends with a period, e.g. "Name. 3.".
                        builder.append(bookName).append(". ").append(String.valueOf(getStartChapter())).append(".");
                    }else{
                        // The list's toString gives "[16, 17]", so stripping the brackets yields
                        // "16, 17" and the title "Name. 3:16, 17".
                        String verses = getVerses("startChapter").toString().replace("[", "").replace("]", "");

                        builder.append(bookName).append(". ").append(String.valueOf(getStartChapter())).append(":").append(verses);
                    }
                }

                mTitle = builder.toString();
            }catch (Exception e){
                PlaLogger.appendLog(TAG,e);
            }
        }
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public boolean isDirectReadingReference() {
        return isDirectReadingReference;
    }

    public void setIsDirectReadingReference(boolean isDirectReadingReference) {
        this.isDirectReadingReference = isDirectReadingReference;
    }

    private void readFromParcel(Parcel in) {
        bibleBookNumber = in.readInt();
        mStartChapter = in.readInt();
        // Both lists are created fresh here, so after unparcelling they are never null.
        mStartVersesList = new ArrayList<>();
        in.readStringList(mStartVersesList);

        mEndChapter = in.readInt();
        mEndVersesList = new ArrayList<>();
        in.readStringList(mEndVersesList);

        // The three flags travel as one boolean array, in the same order writeToParcel writes
        // them.
        boolean[] lesBooleans = new boolean[3];
        in.readBooleanArray(lesBooleans);
        isFullChapterReference = lesBooleans[0];
        isMultipleChaptersReference = lesBooleans[1];
        isDirectReadingReference = lesBooleans[2];

        selectedVerseRefIndex = in.readInt();

        mTitle = in.readString();
    }

    public void setIsFullChapterReference(boolean isFullChapterReference) {
        this.isFullChapterReference = isFullChapterReference;
    }

    public void setSelectedVerseIndex(int index){
        selectedVerseRefIndex = index;
    }

    public void setVerses(ArrayList<String> verses, String whichChapter) {
        if("startChapter".equals(whichChapter)){
            this.mStartVersesList = verses;
        }else{
            this.mEndVersesList = verses;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel exactly, and a subclass writes its extra fields
        // after mTitle.
        dest.writeInt(bibleBookNumber);
        dest.writeInt(mStartChapter);
        dest.writeStringList(mStartVersesList);
        dest.writeInt(mEndChapter);
        dest.writeStringList(mEndVersesList);
        dest.writeBooleanArray(new boolean[]{isFullChapterReference, isMultipleChaptersReference, isDirectReadingReference});

        dest.writeInt(selectedVerseRefIndex);

        dest.writeString(mTitle);
    }

    public static final Parcelable.Creator<ScriptureReference> CREATOR
            = new Parcelable.Creator<ScriptureReference>() {
        public ScriptureReference createFromParcel(Parcel in) {
            return new ScriptureReference(in);
        }

        public ScriptureReference[] newArray(int size) {
            return new ScriptureReference[size];
        }
    };
}
