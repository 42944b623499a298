/*
 * Bundles a page index with a flag for showing a secondary inner page, and both start at 0 and
 * false until their setters run.
 */
package dranerel.plandroid.plaIO.epubIO;

public class PageIndexResult
{
    private int pageIndex;
    private boolean showSecondaryInnerPage;

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public boolean isShowSecondaryInnerPage()
    {
        return showSecondaryInnerPage;
    }

    public void setShowSecondaryInnerPage(boolean showSecondaryInnerPage)
    {
        this.showSecondaryInnerPage = showSecondaryInnerPage;
    }
}
