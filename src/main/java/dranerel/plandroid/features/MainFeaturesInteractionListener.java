/*
 * Callback through which a grid cell tap hands its FeatureItem to the host.
 */
package dranerel.plandroid.features;

public interface MainFeaturesInteractionListener {
  void mainFeatureItemSelected(FeatureItem featItem);
}
