/*
 * Clickable text span that links to one dated release of the publication code "w". It holds a
 * year, month and day, the text positions it was built for, a file path and a theme name. On
 * click, getReferencedRelease gets the year's release list through ReleasesLoadHelper, parsing it
 * and caching it on the year entry if it is not loaded yet. It then finds the release by a
 * "month/day" key. If the release is found, the reader activity starts with the release, its index
 * in the year list and the file path.
 */
package dranerel.plandroid.planavigation;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.features.pubs.pubselectors.Release;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.releasesIO.ReleasesLoadHelper;
import dranerel.plandroid.plaIO.releasesIO.ReleasesParser;

public class WatchtowerClickableSpan extends ClickableSpan {
    private final String filePath;
    private final int year;
    private final int month;
    private final int day;
    private final int startPos;
    private final int endPos;
    private String selectedTheme = "light";


    public WatchtowerClickableSpan(String filePath, int year, int month, int day,
                                  int startPos, int endPos, String selectedTheme) {
        this.filePath = filePath;
        this.year = year;
        this.month = month;
        this.day = day;
        this.startPos = startPos;
        this.endPos = endPos;
        this.selectedTheme = selectedTheme;
    }

    public int getDay() {
        return day;
    }

    public int getEndPos() {
        return endPos;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getMonth() {
        return month;
    }

    public Release getReferencedRelease(int year, int month, int day){
        // A null year entry means that year is not available, and the method returns null.
        PlarYear releasesListForAllowedYear = ReleasesLoadHelper.getParentYearsListForYearAndPubCode(String.valueOf(year), "w");

        if(releasesListForAllowedYear != null){
            ArrayList<Release> listOfYearReleases;

            // The list is parsed lazily: the year file is read from its stored index position, and
            // the result is saved on the year entry so later calls reuse it.
            if(releasesListForAllowedYear.getReleasesList() == null){
                String contents = FileIO.getContents(new File(releasesListForAllowedYear.getFilePath()), releasesListForAllowedYear.getIndexPosition(), "utf-8");
                // Keeps the text from the first '<' up to the ###INDEXATION marker; if either is
                // absent, indexOf returns -1 and substring throws.
                String cleanedHtmlContent = contents.substring(contents.indexOf("<"), contents.indexOf("###INDEXATION"));

                listOfYearReleases = ReleasesParser.parseReleasesListIndex(cleanedHtmlContent);

                if(listOfYearReleases == null){
                    return null;
                }else{
                    releasesListForAllowedYear.setReleasesList(listOfYearReleases);
                }
            } else {
                listOfYearReleases = releasesListForAllowedYear.getReleasesList();
            }

            // indexOf uses Release.equals to decide the match; the key has no padding, e.g. month
            // 3 and day 5 give "3/5".
            int releaseIndex = listOfYearReleases.indexOf(new Release("w", year, String.valueOf(month) + "/" + String.valueOf(day)));
            if(releaseIndex < 0){
                return null;
            }
            return listOfYearReleases.get(releaseIndex);
        }else{
            return null;
        }

    }

    public int getStartPos() {
        return startPos;
    }

    public int getYear() {
        return year;
    }

    @Override
    public void onClick(View widget) {
        // Nothing happens on click when no matching release is found.
        Release myRelease = getReferencedRelease(year, month, day);
        if(myRelease != null){
            Intent intent = new Intent(widget.getContext(), PlaxFilesReaderActivity.class);

            intent.putExtra("fileType", "plar");
            intent.putExtra("pubType", "releases");
            intent.putExtra("selectedRelease", myRelease);
            intent.putExtra("selectedReleaseIndex", ReleasesLoadHelper.getParentYearsListForYearAndPubCode(String.valueOf(year), "w").getReleasesList().indexOf(myRelease));
            intent.putExtra("releaseFilePath", getFilePath());

            widget.getContext().startActivity(intent);
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setUnderlineText(true);
        // Only the exact name "light" gets dark green (51,102,0); any other name gets light green
        // (102,255,102).
        if(selectedTheme.equals("light")){
            paint.setARGB(255, 51, 102, 0);
        }else{
            paint.setARGB(255, 102, 255, 102);
        }
    }
}
