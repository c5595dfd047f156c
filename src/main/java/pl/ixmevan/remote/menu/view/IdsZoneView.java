/*
 * Shows an alarm-zone control as two stacked status images and lets the user arm or disarm it with
 * a PIN. The lower image is fixed to the off picture. update picks the alarm or armed picture for
 * the upper image from the control's status bits, or leaves it transparent, and blinks it while
 * entry or exit bits are set. A tap refreshes the images, opens a PIN dialog and records whether
 * the zone was armed; an accepted PIN then disarms or arms to match.
 */
package pl.ixmevan.remote.menu.view;

import android.content.res.AssetManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import pl.ixmevan.remote.AndroidBitmapFactory;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.IdsZone;
import pl.ixmevan.remote.view.BinaryInterpolator;
import pl.ixmevan.remote.view.dialog.PinDialog;

public class IdsZoneView extends AbstractMenuControlView<IdsZone> implements PinDialog.PinDialogCallback {

	private static final AndroidBitmapFactory bitmapFactory = AndroidBitmapFactory.getInstance();

	private ImageView	img;
	private Animation	anim;
	/**
	 * Armed state taken when the PIN dialog opens, so onCodeEntered toggles relative to that
	 * moment.
	 */
	private boolean		wasArmed;
	private AssetManager	assets;
	private final String	imageOff		= "images/status-off@2x.png";
	private final String	imageArmed	= "images/status-green@2x.png";
	private final String	imageAlarm	= "images/status-red@2x.png";

	public IdsZoneView(IdsZone control) {
		super(control);
	}

	private void setImage(
			View img,
			String image) {
		try {
			// Asset read failures are printed and leave the image as it was.
			InputStream is = assets.open(image);
			ImageView imageView = (ImageView) img;
			imageView.setImageDrawable(bitmapFactory.create(is));
			imageView.setAlpha(1f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void update() {
		final int status = control.getStatus();
		// Hidden first, so a status with neither group of bits leaves the upper image invisible;
		// setImage makes it opaque again.
		img.setAlpha(0f);
		// Alarm bits are checked before armed bits, so a status with both ARMED and FIRE set shows
		// the red image.
		if ((status & (IdsZone.ENTRY + IdsZone.ALARM + IdsZone.FIRE)) != 0) {
			setImage(img,
					imageAlarm);
		} else if ((status & (IdsZone.ARMED + IdsZone.EXIT)) != 0) {
			setImage(img,
					imageArmed);
		}
		// Entry or exit states start the blink; any other status clears the animation.
		if ((status & (IdsZone.ENTRY + IdsZone.EXIT)) != 0) {
			img.startAnimation(anim);
		} else {
			img.setAnimation(null);
		}
	}

	@Override
	public View getView(
			final MenuViewFactory factory,
			ViewGroup parent) {
		// The factory builds the blink animation, and this decorator gives it a
		// BinaryInterpolator.
		this.anim = factory.getAnimation(R.anim.blink,
				new MenuViewFactory.AnimationDecorator() {
					@Override
					public void decorate(Animation anim) {
						anim.setInterpolator(new BinaryInterpolator());
					}
				});
		assets = factory.getContext().getAssets();
		ViewGroup idszone = factory.inflateWidget(R.layout.menu_idszone,
				parent,
				control);
		idszone.addOnAttachStateChangeListener(this);
		idszone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update();
				new PinDialog(factory.getContext(),
						IdsZoneView.this).show();
				wasArmed = control.isArmed();
			}
		});
		img = (ImageView) idszone.findViewById(R.id.img2);
		setImage(idszone.findViewById(R.id.img1),
				imageOff);
		return idszone;
	}

	@Override
	public void onCodeEntered(
			boolean accepted,
			String pin) {
		if (accepted) {
			if (wasArmed) {
				control.unarm(pin);
			} else {
				control.arm(pin);
			}
		}
	}

}
