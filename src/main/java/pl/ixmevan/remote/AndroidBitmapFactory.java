/*
 * Singleton that decodes streams into BitmapDrawables at the default density with scaling off, so
 * images keep their pixel size on any screen.
 */
package pl.ixmevan.remote;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import java.io.InputStream;

import pl.ixmevan.dea.client.ResourceFactory;

public class AndroidBitmapFactory implements ResourceFactory<Object> {

  private static final AndroidBitmapFactory instance = new AndroidBitmapFactory();

  public static AndroidBitmapFactory getInstance() {
    return instance;
  }

  private AndroidBitmapFactory() {
  }


  @Override
  public BitmapDrawable create(InputStream is) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inScaled = false;
    opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
    opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
    opts.inScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
    // If decoding fails, decodeStream returns null and the drawable wraps a null bitmap.
    return new BitmapDrawable(BitmapFactory.decodeStream(is, null, opts));
  }

}
