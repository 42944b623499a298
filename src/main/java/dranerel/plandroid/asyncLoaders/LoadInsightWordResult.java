/*
 * Wraps the ScriptureParsingResult that InsightWordAsyncLoader builds, passing its TAG to
 * AsyncLoadResult; the loader sets a parsing result on every result it returns.
 */
package dranerel.plandroid.asyncLoaders;

import dranerel.plandroid.planavigation.ScriptureParsingResult;

public class LoadInsightWordResult extends AsyncLoadResult {

    ScriptureParsingResult parsingResult;

    public LoadInsightWordResult(String TAG) {
        super(TAG);
    }

    public ScriptureParsingResult getParsingResult() {
        return parsingResult;
    }

    public void setParsingResult(ScriptureParsingResult parsingResult) {
        this.parsingResult = parsingResult;
    }

}
