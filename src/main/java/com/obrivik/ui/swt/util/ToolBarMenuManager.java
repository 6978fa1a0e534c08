package com.obrivik.ui.swt.util;

import com.obrivik.ui.swt.icons.IconFactory;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Menu manager that is shown as a ToolItem, optionally associated with an action.
 *
 */
public class ToolBarMenuManager extends BetterMenuManager {
    private IAction fAction;
    private ImageDescriptor fImageDescriptor;
    private ImageDescriptor fHoverImageDescriptor;
    private ImageDescriptor fDisabledImageDescriptor;
    /**
     * Images built from descriptors are owned by this manager and released in dispose or when
     * replaced.
     */
    private Image fImage;
    private Image fHoverImage;
    private Image fDisabledImage;
    private boolean fShowDropDownIndicator;
    private boolean fShowText;
    private int fStyle;
    private String fText;
    private String fToolTipText;
    private boolean fChecked;
    private ToolItem fToolItem;

    /**
     * Property change listener on the action.
     */
    private IPropertyChangeListener fPropertyChangeListener = new IPropertyChangeListener() {
        // Any action property change refreshes the item. An IMAGE change also drops cached images
        // taken from the action's descriptors.
        public void propertyChange(PropertyChangeEvent event) {
            if (IAction.IMAGE.equals(event.getProperty())) {
                // Only images created from the action's descriptors are dropped here. An own
                // descriptor takes precedence and is kept.
                if (fImageDescriptor == null) {
                    // Dispose the images if an now images will be created from descriptors of the
                    // action
                    if (fToolItem != null && !fToolItem.isDisposed()) {
                        // Don't let the tool item dispose the images that are
                        // managed by this menu manager
                        fToolItem.setImage(null);
                        fToolItem.setHotImage(null);
                        fToolItem.setDisabledImage(null);
                    }
                    if (fImage != null) {
                        fImage.dispose();
                        fImage = null;
                    }
                    if (fHoverImage != null) {
                        fHoverImage.dispose();
                        fHoverImage = null;
                    }
                    if (fDisabledImage != null) {
                        fDisabledImage.dispose();
                        fDisabledImage = null;
                    }
                }
            }
            // After images are dropped, this recreates them from the action's current descriptors.
            updateToolItem();
        }
    };

    /**
     * Constructor
     *
     * @param text
     *            the menu text
     * @param id
     *            the id of the menu
     */
    public ToolBarMenuManager(String text, String id) {
        super(text, id);
        // Unlike the descriptor-based constructors, this one shows the drop-down arrow by default.
        fShowDropDownIndicator = true;
        fShowText = false;
        fStyle = IAction.AS_PUSH_BUTTON;
    }

    /**
     * Creates a ToolBarMenuManager for the given action.
     *
     * @param action
     *            the proxied action.
     */
    public ToolBarMenuManager(IAction action) {
        // Text, id and style come from the action. setAction also registers the property listener.
        super(action.getText(), action.getId());
        setAction(action);
        fShowDropDownIndicator = true;
        fShowText = false;
        fStyle = action.getStyle();
    }

    /**
     * Creates a ToolBarMenuManager.
     *
     * @param text
     *            the menu text
     * @param id
     *            the id of the menu
     * @param imageDescriptor
     *            the image descriptor
     * @param hoverImageDescriptor
     *            the hover image descriptor
     * @param disabledImageDescriptor
     *            the disabled image descriptor
     */
    public ToolBarMenuManager(String text, String id,
            ImageDescriptor imageDescriptor,
            ImageDescriptor hoverImageDescriptor,
            ImageDescriptor disabledImageDescriptor) {
        this(text, id, imageDescriptor, hoverImageDescriptor,
                disabledImageDescriptor, false);
    }

    /**
     * Creates a ToolBarMenuManager.
     *
     * @param text
     *            the menu text
     * @param id
     *            the id of the menu
     * @param icon
     *            the name of the icon
     * @param style
     *            style of the button-type
     */
    public ToolBarMenuManager(String text, String id,
            String icon,
            int style) {
        this(text, id, IconFactory.getIcon(icon), IconFactory.getHoverIcon(icon),
                IconFactory.getDisabledIcon(icon), style);
    }

    /**
     * Creates a ToolBarMenuManager.
     *
     * @param text
     *            the menu text
     * @param id
     *            the id of the menu
     * @param imageDescriptor
     *            the image descriptor
     * @param hoverImageDescriptor
     *            the hover image descriptor
     * @param disabledImageDescriptor
     *            the disabled image descriptor
     * @param style
     *            the action style, e.g. {@link IAction#AS_PUSH_BUTTON} or
     *            {@link IAction#AS_CHECK_BOX}
     */
    public ToolBarMenuManager(String text, String id,
            ImageDescriptor imageDescriptor,
            ImageDescriptor hoverImageDescriptor,
            ImageDescriptor disabledImageDescriptor,
            int style) {
        // Both the drop-down indicator and text display are off for this overload.
        this(text, id, imageDescriptor, hoverImageDescriptor,
                disabledImageDescriptor, /* showDropDownIndicator */false,
                /* showText */false, style);
    }

    /**
     * Creates a ToolBarMenuManager.
     *
     * @param text
     *            the menu text
     * @param id
     *            the id of the menu
     * @param iconName
     *            the name of the icon
     * @param showDropDownIndicator
     *            if a down arrow will be displayed
     */
    public ToolBarMenuManager(String text, String id,
            String iconName,
            boolean showDropDownIndicator) {
        this(text, id, IconFactory.getIcon(iconName),
                IconFactory.getHoverIcon(iconName),
                IconFactory.getDisabledIcon(iconName),
                showDropDownIndicator);
    }

    /**
     * Creates a ToolBarMenuManager.
     *
     * @param text
     *            the menu text
     * @param id
     *            the id of the menu
     * @param imageDescriptor
     *            the image descriptor
     * @param hoverImageDescriptor
     *            the hover image descriptor
     * @param disabledImageDescriptor
     *            the disabled image descriptor
     * @param showDropDownIndicator
     *            if a down arrow will be displayed
     */
    public ToolBarMenuManager(String text, String id,
            ImageDescriptor imageDescriptor,
            ImageDescriptor hoverImageDescriptor,
            ImageDescriptor disabledImageDescriptor,
            boolean showDropDownIndicator) {
        this(text, id, imageDescriptor, hoverImageDescriptor,
                disabledImageDescriptor, showDropDownIndicator,
                /* showText */false, IAction.AS_PUSH_BUTTON);
    }

    /**
     * Creates a ToolBarMenuManager.
     *
     * @param text
     *            the action text
     * @param id
     *            the action id
     * @param imageDescriptor
     *            the action image descriptor
     * @param hoverImageDescriptor
     *            the action hover image descriptor
     * @param disabledImageDescriptor
     *            the action disabled image descriptor
     * @param showDropDownIndicator
     *            if a down arrow will be displayed
     * @param showText
     *            true to show text at the same time with an image
     * @param style
     *            the action style
     */
    public ToolBarMenuManager(String text,
            String id,
            ImageDescriptor imageDescriptor,
            ImageDescriptor hoverImageDescriptor,
            ImageDescriptor disabledImageDescriptor,
            boolean showDropDownIndicator,
            boolean showText,
            int style) {
        super(text, id);
        fImageDescriptor = imageDescriptor;
        fHoverImageDescriptor = hoverImageDescriptor;
        fDisabledImageDescriptor = disabledImageDescriptor;
        fText = text;
        fToolTipText = text;
        fShowDropDownIndicator = showDropDownIndicator;
        fShowText = showText;
        fStyle = style;
    }

    @Override
    /**
     * Fill the ToolBarMenuManager with a ToolItem
     * @param parent
     * @param index position
     */
    public void fill(ToolBar parent, int index) {
        // Does nothing while the item is alive. A disposed item allows filling again.
        if (fToolItem != null && !fToolItem.isDisposed()) {
            return;
        }

        final Menu menu = createContextMenu(parent);

        int style = 0;
        // The drop-down indicator overrides the action style. Otherwise the IAction style flags
        // are mapped to SWT item styles, and several may combine.
        if (fShowDropDownIndicator) {
            style = SWT.DROP_DOWN;
        } else {
            // Get toolitem style
            int actualStyle;

            if (fAction != null)
                actualStyle = fAction.getStyle();
            else
                actualStyle = fStyle;

            // Map the action style to the SWT tool item style
            if ((actualStyle & IAction.AS_PUSH_BUTTON) != 0)
                style |= SWT.PUSH;
            if ((actualStyle & IAction.AS_CHECK_BOX) != 0)
                style |= SWT.CHECK;
            if ((actualStyle & IAction.AS_DROP_DOWN_MENU) != 0)
                style |= SWT.DROP_DOWN;
            if ((actualStyle & IAction.AS_RADIO_BUTTON) != 0)
                style |= SWT.RADIO;

        }

        // If no button type was specified, add PUSH as the default button type
        if (style == 0)
            style = SWT.PUSH;

        // A negative index appends the item at the end of the toolbar.
        if (index >= 0) {
            fToolItem = new ToolItem(parent, style, index);
        } else {
            fToolItem = new ToolItem(parent, style);
        }
        // Lets code holding only the ToolItem find its manager.
        fToolItem.setData(this);
        // dispose removed the listener; a manager filled again listens again (adding twice is a no-op).
        if (fAction != null) {
            fAction.addPropertyChangeListener(fPropertyChangeListener);
        }
        // Must run after fToolItem is assigned, because updateToolItem returns early without an
        // item.
        updateToolItem();
        installHideListener(fToolItem);

        fToolItem.setEnabled(isEnabled());
        fToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The click can arrive after the menu was disposed.
                if (menu.isDisposed()) {
                    return;
                }

                // setSelection on the ToolItem is needed for the DropDown
                // action since it may get toggled on holds
                if (e.detail == SWT.ARROW || fAction == null) {
                    // Only an exact AS_CHECK_BOX style matches. The item's selection is reset to
                    // fChecked, so a click that just opens the menu does not change the shown
                    // state.
                    if (fStyle == IAction.AS_CHECK_BOX)
                        fToolItem.setSelection(fChecked);

                    Rectangle toolItemBounds = fToolItem.getBounds();
                    // Opens just below the item, mapped from toolbar coordinates to display
                    // coordinates.
                    Point displayAt = new Point(toolItemBounds.x, toolItemBounds.y
                            + toolItemBounds.height);
                    menu.setLocation(fToolItem.getDisplay().map(fToolItem.getParent(), null,
                            displayAt));
                    menu.setVisible(true);
                } else {
                    // run() is called directly, so a check box action's state is flipped here
                    // first.
                    if ((fAction.getStyle() & IAction.AS_CHECK_BOX) != 0) {
                        fAction.setChecked(!fAction.isChecked());
                    }
                    fAction.run();
                }
            }
        });
    }

    /**
     * Dispose the ToolBarMenuManager's images and contributions
     */
    @Override
    public void dispose() {
        // If the contribution is not yet created then there's nothing to dispose
        if (fToolItem != null) {
            // Disposing the item triggers its dispose listener, which removes the hide listeners
            // from its ancestors.
            fToolItem.dispose();
            fToolItem = null;
        }
        // Each image is released the same way it was created. Images taken from the action's
        // descriptors are disposed directly, because the matching own descriptor is null.
        disposeImage(fImage, fImageDescriptor);
        fImage = null;
        disposeImage(fHoverImage, fHoverImageDescriptor);
        fHoverImage = null;
        disposeImage(fDisabledImage, fDisabledImageDescriptor);
        fDisabledImage = null;
        if (fAction != null) {
            fAction.removePropertyChangeListener(fPropertyChangeListener);
        }
        super.dispose();
    }

    /**
     * Dispose the image
     *
     * @param image
     *            the image to dispose, should not be null
     * @param imageDescriptor
     *            the image descriptor. Null indicates that the image is directly hold not a managed
     *            image anymore
     */
    private static void disposeImage(Image image, ImageDescriptor imageDescriptor) {
        // A null image is ignored. With a descriptor the image goes back through destroyResource,
        // and without one it is disposed directly.
        if (image != null) {
            if (imageDescriptor != null) {
                imageDescriptor.destroyResource(image);
            } else {
                image.dispose();
            }
        }
    }

    /**
     * Set the action
     *
     * @param action
     */
    public final void setAction(IAction action) {
        // Setting the same action again would otherwise add a second property listener.
        if (fAction == action) {
            return;
        }

        if (fAction != null) {
            fAction.removePropertyChangeListener(fPropertyChangeListener);
        }

        // These images can only be disposed once the new images appeared, otherwise they
        // could be disposed during the paint in SWT.
        Image oldImage, oldHoverImage, oldDisabledImage;

        // The caches are cleared so updateToolItem builds new images from the new action. The old
        // ones are compared by identity below, so an image still shown is not disposed.
        oldImage = fImage;
        oldHoverImage = fHoverImage;
        oldDisabledImage = fDisabledImage;
        fImage = null;
        fHoverImage = null;
        fDisabledImage = null;
        if (fToolItem != null && !fToolItem.isDisposed()) {
            fToolItem.setImage(null);
            fToolItem.setHotImage(null);
            fToolItem.setDisabledImage(null);
        }

        fAction = action;

        if (fAction != null) {
            fAction.addPropertyChangeListener(fPropertyChangeListener);
        }

        updateToolItem();

        if (oldImage != null && oldImage != fImage) {
            oldImage.dispose();
        }
        if (oldHoverImage != null && oldHoverImage != fHoverImage) {
            oldHoverImage.dispose();
        }
        if (oldDisabledImage != null && oldDisabledImage != fDisabledImage) {
            oldDisabledImage.dispose();
        }

    }

    /**
     * Return the Action
     *
     * @return Action
     */
    public IAction getAction() {
        return fAction;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Does nothing if unchanged. Otherwise the manager, its action and the live item are all
        // updated.
        if (isEnabled() == enabled) {
            return;
        }
        super.setEnabled(enabled);
        if (fAction != null)
            fAction.setEnabled(enabled);
        if (fToolItem != null && !fToolItem.isDisposed()) {
            fToolItem.setEnabled(enabled);
        }
    }

    @Override
    public final void setImageDescriptor(ImageDescriptor desc) {
        if (fImageDescriptor == desc) {
            return;
        }
        // The previous image is released before the descriptor changes, while it can still be
        // matched to its creating descriptor.
        disposeImage(fImage, fImageDescriptor);
        // Set fImage to null so that the image is lazy loaded if needed
        fImage = null;
        fImageDescriptor = desc;
        if (fToolItem != null && !fToolItem.isDisposed()) {
            if (fImageDescriptor != null) {
                if (fImage == null) {
                    fImage = fImageDescriptor.createImage();
                }
                fToolItem.setImage(fImage);
            } else {
                // Without an image the item falls back to the menu text.
                fToolItem.setImage(null);
                fToolItem.setText(getMenuText());
            }
        }
    }

    /**
     * Sets the text of the ToolItem
     *
     * @param text
     */
    public final void setText(String text) {
        // Null-safe equality: a repeated or null-to-null value is ignored. The item's text changes
        // only when fShowText is set and the new text is not null.
        if (fText == null && text == null || (fText != null && fText.equals(text))) {
            return;
        }

        fText = text;
        if (fToolItem != null && !fToolItem.isDisposed() && fShowText && fText != null) {
            fToolItem.setText(fText);
        }
    }

    /**
     * Sets the tool tip-text of the ToolItem
     *
     * @param toolTipText
     */
    public final void setToolTipText(String toolTipText) {
        // Null-safe equality, so repeated values skip the widget update.
        if (fToolTipText == null && toolTipText == null || (fToolTipText != null && fToolTipText.equals(toolTipText))) {
            return;
        }

        fToolTipText = toolTipText;
        if (fToolItem != null && !fToolItem.isDisposed())
            fToolItem.setToolTipText(fToolTipText);
    }

    /**
     * Sets the selection of the ToolItem
     *
     * @param checked
     */
    public final void setChecked(boolean checked) {
        if (fChecked == checked) {
            return;
        }
        fChecked = checked;

        // With an action, the item's selection follows the action's checked state in
        // updateToolItem instead.
        if (fAction == null && fToolItem != null && !fToolItem.isDisposed()) {
            fToolItem.setSelection(fChecked);
        }

    }

    /**
     * Does nothing before fill and after the item is disposed. Cached images are reused and
     * created only when missing.
     */
    private void updateToolItem() {
        if (fToolItem == null || fToolItem.isDisposed()) {
            return;
        }

        ToolBar parent = fToolItem.getParent();
        if (fAction != null) {
            // An own image descriptor takes precedence over the action's image and hover image.
            // The disabled image always comes from the action.
            if (fImageDescriptor == null) {
                if (fAction.getImageDescriptor() != null) {
                    if (fImage == null) {
                        fImage = fAction.getImageDescriptor().createImage(parent.getDisplay());
                    }
                    fToolItem.setImage(fImage);
                }
                if (fAction.getHoverImageDescriptor() != null) {
                    if (fHoverImage == null) {
                        fHoverImage = fAction.getHoverImageDescriptor().createImage(
                                parent.getDisplay());
                    }
                    fToolItem.setHotImage(fHoverImage);
                }
            } else {
                updateOwnImages();
            }
            if (fAction.getDisabledImageDescriptor() != null) {
                if (fDisabledImage == null) {
                    fDisabledImage = fAction.getDisabledImageDescriptor().createImage(
                            parent.getDisplay());
                }
                fToolItem.setDisabledImage(fDisabledImage);
            }
            // Text shows when the action has no image, or when text display is requested. The
            // check uses the action's descriptor even when an own descriptor supplies the image.
            if (fAction.getImageDescriptor() == null || fShowText) {
                if (fAction.getText() != null)
                    fToolItem.setText(fAction.getText());
            }
            // Falls back to the action text when the action has no tooltip.
            if (fAction.getToolTipText() != null) {
                fToolItem.setToolTipText(fAction.getToolTipText());
            } else if (fAction.getText() != null) {
                fToolItem.setToolTipText(fAction.getText());
            }
            fToolItem.setSelection(fAction.isChecked());

        } else {

            updateOwnImages();
            if (fDisabledImageDescriptor != null) {
                if (fDisabledImage == null) {
                    fDisabledImage = fDisabledImageDescriptor.createImage();
                }
                fToolItem.setDisabledImage(fDisabledImage);
            }
            if (fImageDescriptor == null || fShowText) {
                if (fText != null)
                    fToolItem.setText(fText);
            }
            // An existing tooltip is kept, so this only fills in one that was never set.
            if (fToolItem.getToolTipText() == null)
                fToolItem.setToolTipText(fToolTipText);
            fToolItem.setSelection(fChecked);
        }
    }

    /**
     * Shows the own image and hover image, where given, creating each once.
     */
    private void updateOwnImages() {
        if (fImageDescriptor != null) {
            if (fImage == null) {
                // createImage() without a device creates the image on the current display.
                fImage = fImageDescriptor.createImage();
            }
            fToolItem.setImage(fImage);
        }
        if (fHoverImageDescriptor != null) {
            if (fHoverImage == null) {
                fHoverImage = fHoverImageDescriptor.createImage();
            }
            fToolItem.setHotImage(fHoverImage);
        }
    }

    /**
     * Install a hide listener on the tool item to ensure the context menu is closed when the items parent
     * toolbar is hidden.
     */
    private void installHideListener(ToolItem toolItem) {
        final Listener hideListener = new Listener() {
            public void handleEvent(Event event) {
                final Menu menu = getMenu();
                if (menu == null || menu.isDisposed())
                    return;
                menu.setVisible(false);
            }
        };
        // The listener is attached to every ancestor, so hiding any enclosing control closes the
        // open menu.
        Control control = toolItem.getParent();
        while (control != null) {
            control.addListener(SWT.Hide, hideListener);
            control = control.getParent();
        }
        toolItem.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // The same ancestor chain is walked again, because the controls were not stored
                // when the listeners were added.
                Control control = toolItem.getParent();
                while (control != null) {
                    control.removeListener(SWT.Hide, hideListener);
                    control = control.getParent();
                }
            }
        });
    }

}
