/*
 * Turns the menu model into Android views: the root menu and each page get their own view objects,
 * and every other control is matched by its runtime type to a view class. The view classes call
 * back into this factory to reach the activity, inflate layouts and labelled widgets, and fetch
 * shared animations. The factory keeps the last menu view and page view it created. It also caches
 * each animation it loads, by resource id, for as long as the factory lives.
 */
package pl.ixmevan.remote.menu;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import pl.ixmevan.remote.PageFragmentActivity;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.ViewFactory;
import pl.ixmevan.remote.menu.model.AbstractMenuControl;
import pl.ixmevan.remote.menu.model.Banner;
import pl.ixmevan.remote.menu.model.Camera;
import pl.ixmevan.remote.menu.model.DimLight;
import pl.ixmevan.remote.menu.model.IdsZone;
import pl.ixmevan.remote.menu.model.Menu;
import pl.ixmevan.remote.menu.model.OnOff;
import pl.ixmevan.remote.menu.model.Page;
import pl.ixmevan.remote.menu.model.PushButton;
import pl.ixmevan.remote.menu.model.RGB;
import pl.ixmevan.remote.menu.model.Scenes;
import pl.ixmevan.remote.menu.model.Section;
import pl.ixmevan.remote.menu.model.Select;
import pl.ixmevan.remote.menu.model.Sensor;
import pl.ixmevan.remote.menu.model.Shades;
import pl.ixmevan.remote.menu.model.Temperature;
import pl.ixmevan.remote.menu.model.Text;
import pl.ixmevan.remote.menu.model.Time;
import pl.ixmevan.remote.menu.model.Value;
import pl.ixmevan.remote.menu.view.BannerView;
import pl.ixmevan.remote.menu.view.CameraLinkView;
import pl.ixmevan.remote.menu.view.DimLightView;
import pl.ixmevan.remote.menu.view.IdsZoneView;
import pl.ixmevan.remote.menu.view.MenuView;
import pl.ixmevan.remote.menu.view.OnOffView;
import pl.ixmevan.remote.menu.view.PageLinkView;
import pl.ixmevan.remote.menu.view.PageView;
import pl.ixmevan.remote.menu.view.PushButtonView;
import pl.ixmevan.remote.menu.view.RGBView;
import pl.ixmevan.remote.menu.view.ScenesView;
import pl.ixmevan.remote.menu.view.SectionView;
import pl.ixmevan.remote.menu.view.SelectView;
import pl.ixmevan.remote.menu.view.SensorView;
import pl.ixmevan.remote.menu.view.ShadesView;
import pl.ixmevan.remote.menu.view.TemperatureView;
import pl.ixmevan.remote.menu.view.TextControlView;
import pl.ixmevan.remote.menu.view.TimeView;
import pl.ixmevan.remote.menu.view.ValueView;

public class MenuViewFactory implements ViewFactory {
    private final PageFragmentActivity ctx;
    private PageView pageView;
    private MenuView menuView;
    /**
     * Animations loaded so far, keyed by animation resource id and filled lazily by getAnimation.
     */
    private SparseArray<Animation> anims = new SparseArray<>();

    public MenuViewFactory(PageFragmentActivity ctx) {
        this.ctx = ctx;
    }

    @Override
    public PageFragmentActivity getContext() {
        return ctx;
    }

    /**
     * Stores the new view so getMenuView can return it later. getMenuView returns null until this
     * runs, and each call replaces the previous view.
     */
    public MenuView createView(Menu menu) {
        return menuView = new MenuView(this, menu);
    }

    /**
     * Each call replaces the stored page view with a new one for the given page. The returned View
     * is built against parent.
     */
    public View createPageView(Page page, ViewGroup parent) {
        pageView = new PageView(page);
        return pageView.getView(this, parent);
    }

    /**
     * Tests the types in the order below and takes the first match, so a subclass gets its
     * parent's view: a DimLightMinMax is shown by DimLightView. Types with no branch, such as Menu
     * or Commands, get a bare TextView with their label.
     */
    public View createView(AbstractMenuControl control, ViewGroup parent) {
        View res;
        if (control instanceof Page) {
            res = new PageLinkView((Page)control).getView(this, parent);
        } else if (control instanceof Section) {
            res = new SectionView((Section)control).getView(this, parent);
        } else if (control instanceof DimLight) {
            res = new DimLightView((DimLight)control).getView(this, parent);
        } else if (control instanceof Temperature) {
            res = new TemperatureView((Temperature)control).getView(this, parent);
        } else if (control instanceof Value) {
            res = new ValueView((Value)control).getView(this, parent);
        } else if (control instanceof Text) {
            res = new TextControlView((Text)control).getView(this, parent);
        } else if (control instanceof Banner) {
            res = new BannerView((Banner)control).getView(this, parent);
        } else if (control instanceof Sensor) {
            res = new SensorView((Sensor)control).getView(this, parent);
        } else if (control instanceof IdsZone) {
            res = new IdsZoneView((IdsZone)control).getView(this, parent);
        } else if (control instanceof OnOff) {
            res = new OnOffView((OnOff)control).getView(this, parent);
        } else if (control instanceof Scenes) {
            res = new ScenesView((Scenes)control).getView(this, parent);
        } else if (control instanceof PushButton) {
            res = new PushButtonView((PushButton)control, false).getView(this, parent);
        } else if (control instanceof Time) {
            res = new TimeView((Time)control).getView(this, parent);
        } else if (control instanceof Select) {
            res = new SelectView((Select)control).getView(this, parent);
        } else if (control instanceof Shades) {
            res = new ShadesView((Shades)control).getView(this, parent);
        } else if (control instanceof RGB) {
            res = new RGBView((RGB)control).getView(this, parent);
        } else if (control instanceof Camera) {
            res = new CameraLinkView((Camera)control).getView(this, parent);
        } else {
            // This TextView is not attached to parent and gets no layout parameters from it. Its
            // text is "" when the control had no label.
            TextView tv = new TextView(ctx);
            tv.setText(control.getLabel());
            return tv;
        }
        return res;
    }

    /**
     * Inflates with attachToRoot false, so parent only supplies layout parameters and the caller
     * must add the widget itself. The layout's root must be a ViewGroup, or the cast throws
     * ClassCastException.
     */
    public ViewGroup inflateWidget(int widgetId, ViewGroup parent, AbstractMenuControl control) {
        ViewGroup widget = (ViewGroup) inflate(widgetId, parent, false);
        TextView labelTextView = widget.findViewById(R.id.label);
        // The label is set only when the layout has a view with id label and a control is given.
        // Otherwise the layout keeps its own text.
        if(labelTextView != null && control != null) {
            labelTextView.setText(control.getLabel());
        }
        return widget;
    }

    @Override
    public View inflate(int resource, ViewGroup root) {
        return ctx.getLayoutInflater().inflate(resource, root);
    }

    @Override
    public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
        return ctx.getLayoutInflater().inflate(resource, root, attachToRoot);
    }

    public MenuView getMenuView() {
        return menuView;
    }

    /**
     * Loads each animation once and hands the same instance to every later caller. The decorator
     * runs only on the first load, so a different decorator passed later for the same id is
     * ignored.
     */
    public Animation getAnimation(int animationId, AnimationDecorator decorator) {
        Animation animation = anims.get(animationId);
        if (animation == null) {
            anims.put(animationId, animation = AnimationUtils.loadAnimation(ctx, animationId));
            if (decorator != null) {
                decorator.decorate(animation);
            }
        }
        return animation;
    }

    public interface AnimationDecorator {
        void decorate(Animation animation);
    }

}
