/*
 * This class is abstract and has no members, so it provides no behaviour to inherit.
 */
package dranerel.plandroid.jworg.webIO;

public abstract class WebIO {

}
