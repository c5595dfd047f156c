package pl.ixmevan.remote;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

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
    // Scaling off and every density at 160 so images decode at their stored pixel size on any
    // screen.
    opts.inScaled = false;
    opts.inDensity = 160;
    opts.inTargetDensity = 160;
    opts.inScreenDensity = 160;
    return new BitmapDrawable(BitmapFactory.decodeStream(is, null, opts));
  }

}
