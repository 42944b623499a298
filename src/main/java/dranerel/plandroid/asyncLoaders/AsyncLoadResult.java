package dranerel.plandroid.asyncLoaders;

/**
 * Outcome of one loader run, the base of the loaders' result classes. It starts without error;
 * a loader that fails sets the flag, the message and the exception it caught.
 */
public class AsyncLoadResult {

    private String loaderType;
    private boolean isError = false;
    private String errorMessage;
    private Exception ex;

    public AsyncLoadResult(String loaderType) {
        this.loaderType = loaderType;
    }

    public String getLoaderType() {
        return loaderType;
    }

    public void setLoaderType(String loaderType) {
        this.loaderType = loaderType;
    }

    public boolean isError() {
        return isError;
    }

    public void setIsError(boolean isError) {
        this.isError = isError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Exception getEx() {
        return ex;
    }

    public void setEx(Exception ex) {
        this.ex = ex;
    }
}
