package dranerel.plandroid.settings;

/**
 * One choice of the verses layout preference: its title, its stored code and its description.
 */
public class VersesLayoutItem {
    private String title;
    private String code;
    private String description;

    public VersesLayoutItem() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
