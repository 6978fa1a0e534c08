/*
 * Shows a non-blocking end-of-trial offer dialog with a coupon code, a product-page link and a
 * single Close button. The coupon comes from CouponUtils, and isValid reports whether one exists,
 * because createSpecialOfferInfo adds nothing when it does not. createSpecialOfferInfo is static,
 * so it can fill any two-column grid composite. It adds an icon cell and a text column, which
 * holds a headline and message picked by the days left, followed by the coupon in an enlarged text
 * field that cannot be edited. The enlarged font is created here and disposed together with that
 * field.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EndOfTrialSpecialOfferDialog extends TitledDialog {
    
    /**
     * The parentShell argument is not used; super receives null, so the dialog shell is created
     * without a parent shell.
     */
    public EndOfTrialSpecialOfferDialog(Shell parentShell, I18n i18n) {
        super((Shell) null, i18n, Messages.TEST_MODE_DIALOG_SPECIAL_OFFER_TITLE);
        // Only the title bar and minimize trim are requested, with no close or resize trim.
        int shellStyle = SWT.TITLE | SWT.MIN;
        setShellStyle(shellStyle);
        // With blocking off, open() returns at once instead of running an event loop until the
        // dialog closes.
        setBlockOnOpen(false);
    }

    /**
     * True only when CouponUtils yields a code; without one, createSpecialOfferInfo builds no
     * offer content.
     */
    public boolean isValid() {
        return CouponUtils.fetchCoupon() != null;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Two columns: the icon goes in the first and the offer text in the second, and the spacer
        // link below keeps the product link under the text column.
        GridLayout areaLayout = new GridLayout(2, false);
        areaLayout.horizontalSpacing = 25;
        areaLayout.verticalSpacing = 15;
        areaLayout.marginWidth = 15;
        areaLayout.marginHeight = 15;
        area.setLayout(areaLayout);
        
        // The 350-pixel hint is the width at which the headline and message wrap.
        createSpecialOfferInfo(area, fI18n, 350);
        
        // Empty spacer cell in the first column
        new Link(area, SWT.WRAP);

        Link productPageLink = new Link(area, SWT.WRAP);
        productPageLink.setText(fI18n.format(Messages.UNLOCK_DIALOG_PRODUCT_PAGE_TEXT));
        productPageLink.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
        productPageLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TestModeDialog.openProductWebsite(fI18n);
            }  
        });
        
        return area;
    }
    
    /**
     * Returns without adding any widget when no coupon exists, so the parent's grid gets no icon
     * cell or text cell.
     */
    static void createSpecialOfferInfo(Composite parent, final I18n I18n, int labelWidthHint) {
        String couponCode = CouponUtils.fetchCoupon();
        if (couponCode == null) {
            // No coupon available, nothing to show.
            return;
        }
        int daysLeft = CouponUtils.endOfTrialSpecialOfferDaysLeft();
        
        // The image file name is itself a localized message, so each locale can use its own image,
        // loaded relative to the ObriVik class.
        String imageKey = I18n.format(Messages.TEST_MODE_DIALOG_SPECIAL_IMG);
        Image iconImage = ImageDescriptor.createFromFile(ObriVik.class, imageKey).createImage();
        if (iconImage != null) {
            WidgetFactory.createImageLabel(parent, iconImage);    
        }
        
        Composite offerGroup = new Composite(parent, SWT.NONE);
        GridLayout groupLayout = new GridLayout();
        groupLayout.marginWidth = 0;
        groupLayout.verticalSpacing = 15;
        offerGroup.setLayout(groupLayout);
        
        String headline;
        String messageText;
        // Three cases: 1 or fewer days (including 0 or negative) gives the last-day text, exactly
        // 10 gives the fixed text, and any other value such as 5 gives the dynamic text with each
        // "%Days%" replaced by "5".
        if (daysLeft <= 1) {
            headline = I18n.format(Messages.TEST_MODE_DIALOG_SPECIAL_OFFER_LAST_HEADING);
            messageText = I18n.format(Messages.TEST_MODE_DIALOG_SPECIAL_OFFER_LAST_TEXT);
        }
        else if (daysLeft == 10) {
            headline = I18n.format(Messages.TEST_MODE_DIALOG_SPECIAL_OFFER_HEADING);
            messageText = I18n.format(Messages.TEST_MODE_DIALOG_SPECIAL_OFFER_TEXT);
        }
        else {
            headline = I18n.format(Messages.TEST_MODE_DIALOG_SPECIAL_OFFER_DYN_HEADING);
            messageText = I18n.format(Messages.TEST_MODE_DIALOG_SPECIAL_OFFER_DYN_TEXT);
            headline = headline.replace("%Days%", Integer.toString(daysLeft));
            messageText = messageText.replace("%Days%", Integer.toString(daysLeft));
        }
        // The trailing text is appended to every variant; the result goes into a Link, so it may
        // carry anchors.
        String trailingText = I18n.format(Messages.TEST_MODE_DIALOG_SPECIAL_OFFER_TRAILING_TEXT);
        messageText += trailingText;

        Label headlineLabel = new Label(offerGroup, SWT.WRAP);
        headlineLabel.setText(headline);
        // The width hint limits the wrapping label to that width instead of one long line.
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        layoutData.widthHint = labelWidthHint;
        headlineLabel.setLayoutData(layoutData);
        headlineLabel.setFont(WidgetFactory.getSystemBoldFont());
        
        Link messageLink = new Link(offerGroup, SWT.WRAP);
        messageLink.setText(messageText);
        layoutData = new GridData(SWT.BEGINNING, SWT.FILL, true, false);
        layoutData.widthHint = labelWidthHint;
        messageLink.setLayoutData(layoutData);
        messageLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // For a Link, the event text is the clicked anchor's href, or its text when there
                // is no href.
                String url = e.text;
                // A little safety check.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    return;
                }
                ObriVik.openLinkInExternalBrowser(url);
            }
        });
        
        final Text couponText = new Text(offerGroup, SWT.SINGLE | SWT.BORDER);
        couponText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        // Uses the first FontData of the bold system font at twice its height; the font is created
        // here, so it has to be disposed along with the field.
        FontData fontData = WidgetFactory.getSystemBoldFont().getFontData()[0];
        final Font boldFont = new Font(couponText.getDisplay(), fontData.getName(), 2 * fontData.getHeight(), 
                fontData.getStyle());
        couponText.setFont(boldFont);
        // The text is set before the Verify listener is added; after that, the listener rejects
        // every change.
        couponText.setText(couponCode);
        
        // Selects the coupon on click or focus, blocks edits and disposes the font.
        Listener couponTextListener = new Listener() {
            public void handleEvent(Event event) {
                switch (event.type) {
                    case SWT.MouseDown:
                    case SWT.FocusIn:
                        // Selecting the whole code on click or focus makes it easy to copy.
                        couponText.selectAll();
                        break;
                    case SWT.Dispose:
                        boldFont.dispose();
                        break;
                    case SWT.Verify:
                        event.doit = false;
                        // Setting the type to None stops any later listeners from receiving this
                        // event.
                        event.type = SWT.None;
                        break;
                    default:
                        break;    
                } 
            }   
        };
        couponText.addListener(SWT.FocusIn, couponTextListener);
        couponText.addListener(SWT.MouseDown, couponTextListener);
        couponText.addListener(SWT.Verify, couponTextListener);
        couponText.addListener(SWT.Dispose, couponTextListener);
    } 
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The only button is OK, labelled Close, so the default OK handling closes the dialog.
        createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_CLOSE), true);
    }

}
