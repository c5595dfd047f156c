/*
 * Base for a page whose model comes from a configuration resource loaded after pairing. onPaired
 * requests getConfigFile() from the connection. onLoaded parses the result with the subclass
 * parser, falling back to bundled assets prefixed "empty_" when the resource returns 404, or
 * "incorrect_" when parsing throws. showView then builds the view tree, finds the mask and
 * progress views, posts EVENT_CONFIG_LOADED to the activity handler and reapplies the remembered
 * wait-indicator visibility.
 */
package pl.ixmevan.remote;

import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.LoaderListener;
import pl.ixmevan.service.AbstractParser;

@SuppressWarnings("FieldCanBeLocal")
public abstract class AbstractPageFragment<T> implements LoaderListener<DEAResource> {

  protected ViewGroup content;
  protected View viewWaitingIndicator;
  protected View viewMask;
  protected T model;
  protected PageFragmentActivity activity;
  /**
   * Holds the requested visibility so calls made before the views exist take effect once showView
   * finds them.
   */
  protected int waitIndicator = View.VISIBLE;
  protected ViewGroup viewRoot;
  protected ViewGroup fragmentView; // fragment layout
  protected boolean connected;

  public AbstractPageFragment(PageFragmentActivity activity) {
    super();
    this.activity = activity;
  }

  /**
   * Requests the page configuration file from the connection.
   */
  public void onPaired() {
    // With no connection nothing is requested, and the model stays unset.
    if (activity.connection != null) {
      activity.connection.getResource(getConfigFile(), this);
    }
  }

  protected void onAttach() {
  }

  protected void onDetach() {
  }

  @SuppressWarnings("unchecked")
  public void onLoaded(String path, DEAResource resource) {

    try {

      // Only this page's own configuration path is handled, and any other path is ignored.
      if (getConfigFile().equals(path)) {

        if (resource.code == 404) {
          // Example: a 404 for "main.xml" loads asset "empty_main.xml". An IOException opening the
          // asset is caught below and leaves the model unchanged.
          model = createParser(activity.connection).parseSafe(activity.getAssets().open("empty_" + path));
        } else {
          try {
            model = createParser(activity.connection).parse(resource.getInputStream());
          } catch (Exception e) {
            // ignore any errors during deserialization
            model = createParser(activity.connection).parseSafe(activity.getAssets().open("incorrect_" + path));
          }
        }

        showView();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void showWaitIndicator(Boolean show) {
    if (show != null) {
      // INVISIBLE keeps the hidden views' space in the layout. A null argument skips this and just
      // reapplies the stored value.
      waitIndicator = show ? View.VISIBLE : View.INVISIBLE;
    }
    if (viewWaitingIndicator != null) {
      viewWaitingIndicator.setVisibility(waitIndicator);
    }
    if (viewMask != null) {
      viewMask.setVisibility(waitIndicator);
    }
  }

  public abstract boolean onBackPressed();

  protected abstract void createViewRoot();

  protected abstract AbstractParser<T> createParser(ConnectionManager connection);

  protected abstract String getConfigFile();

  protected abstract int getFragmentRootId();

  protected void showView() {
    fragmentView = (ViewGroup) activity.findViewById(this.getFragmentRootId());
    // If either is missing nothing is built, so a later call is needed once the layout and model
    // both exist.
    if (fragmentView == null || model == null) {
      return;
    }

    createViewRoot();

    viewMask = fragmentView.findViewById(R.id.mask_layer);
    viewWaitingIndicator = fragmentView.findViewById(R.id.waitingProgressBar);

    activity.getHandler().sendEmptyMessage(PageFragmentActivity.EVENT_CONFIG_LOADED);
    // Null reapplies the stored visibility to the views just found.
    showWaitIndicator(null);

  }

}
