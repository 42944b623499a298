package dranerel.plandroid.features.insight;

/**
 * Base for word entries; the title stays null until set.
 */
public abstract class InsightWord {
    private String titleText;

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }
}
