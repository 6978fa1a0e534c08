/*
 * Builds and drives a toolbar row for a change manager: a gear menu, previous/next navigation,
 * accept/reject actions, a mark action, two status labels, a tracking switch or checkbox and a
 * close button. setChangeManager and createInterface may be called in either order, because
 * adoptChangeManager runs from both and only fills the toolbars once the interface exists. A
 * listener registered on the current manager keeps the tracking controls in sync and asks the
 * subclass to show or hide the row. It also batches label refreshes through a short timer.
 * Disposing the row composite detaches that listener and releases the toolbar managers.
 */
package com.obrivik.ui.swt.changes;

import com.obrivik.i18n.I18n;
import com.obrivik.text.changes.TextChange;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.PanelButton;
import com.obrivik.ui.swt.util.BetterRowData;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.FadingLabel;
import com.obrivik.ui.swt.util.PanelCustomButton;
import com.obrivik.ui.swt.util.SwitchButton;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

public abstract class ChangesRow
{
	private final I18n					fI18n;
		
	/**
	 * Created in the constructor, so it exists before createInterface. It is emptied and refilled
	 * from the manager whenever the manager is adopted or reports new revisions.
	 */
	private final ToolBarMenuManager	fGearMenu;		
	private Label						fWhichChangeLabel;
	private FadingLabel					fChangeInfoLabel;
	private SwitchButton				fTrackToggleButton;
	private Button						fTrackCheckBox;
	
	/**
	 * May be null, both before setChangeManager and after it is called with null; every handler
	 * checks for this before calling into it.
	 */
	private ChangeManager				fChangeManager;
	private final ChangeManager.Listener fChangeManagerListener;
	/**
	 * Set while a timer refresh is pending, so that a burst of manager events produces a single
	 * updateInterface call.
	 */
	private boolean						fUpdateScheduled = false;
	
	/**
	 * These four managers are null until createInterface runs and are set back to null when the
	 * row composite is disposed; adoptChangeManager uses fNavigationManager being null to skip its
	 * work.
	 */
	private ToolBarManager				fGearManager;
	private ToolBarManager				fNavigationManager;
	private ToolBarManager				fAcceptRejectManager;
	private ToolBarManager				fActionManager;
	
	private boolean						fUseTrackCheckBox = false;
		
	public ChangesRow( I18n i18n )
	{
		fI18n = i18n;
		// The row stays visible while changes are either tracked or shown; each of the first two
		// callbacks combines its new value with the manager's other flag.
		fChangeManagerListener = new ChangeManager.Listener()
		{
			public void trackingChangesChanged( boolean trackChanges )
			{
				adoptTracking( trackChanges );
				setRowVisible( trackChanges || fChangeManager.getShowChanges() );
			}
			public void showingChangesChanged( boolean showChanges )
			{
				setRowVisible( showChanges || fChangeManager.getTrackChanges() );
			}
			public void changesUpdated( boolean textChangeInfosIdentical )
			{
				// When the change infos are reported identical, the labels cannot have changed, so
				// no refresh is queued.
				if( textChangeInfosIdentical == false )
				{
					scheduleInterfaceUpdate();
				}
			}
			
			@Override 
			public void currentChangeChanged( TextChange currentChange )
			{
				scheduleInterfaceUpdate();
			}
			
			@Override
			public void selectedChangesChanged()
			{
				scheduleInterfaceUpdate();
			}
			
			@Override
			public void revisionsChanged()
			{
				fChangeManager.fillGearMenu( fGearMenu );				
			}  
		};
		fGearMenu = new ToolBarMenuManager( fI18n.format( com.obrivik.ui.swt.Messages.TEXTS_ANNOTATIONS_CONFIGURE_VIEW ), 
								"panel config",
								IconFactory.getIcon( "application settings" ),
								IconFactory.getHoverIcon( "application settings" ), 
								IconFactory.getDisabledIcon( "application settings" ) );
	}
	
	/**
	 * Called with true when tracking or showing is on and false when both are off, including once
	 * when a manager is adopted.
	 */
	protected abstract void setRowVisible( boolean visible );
	
	public void setChangeManager( ChangeManager changeManager )
	{
		// Returning here for the same manager keeps the listener from being registered twice.
		if( fChangeManager == changeManager )
		{
			return;
		}
		
		// The old manager must lose the listener, or its events would still reach this row and
		// change it after the switch.
		if( fChangeManager != null )
		{
			fChangeManager.removeListener( fChangeManagerListener );
		}
		fChangeManager = changeManager;
		adoptChangeManager();
	}
	
	private void adoptChangeManager()
	{				
		if( fNavigationManager == null )
		{
			// createInterface() not called yet.
			return;
		}
		
		// The toolbars are cleared even when the new manager is null, so no actions from the
		// previous manager remain.
		fGearMenu.removeAll();
		fNavigationManager.removeAll();
		fAcceptRejectManager.removeAll();
		fActionManager.removeAll();
		
		if( fChangeManager == null )
		{
			return;
		}
		
		// fGearManager.update( true ) is needed after refilling, because the menu lives inside
		// that toolbar.
		fChangeManager.fillGearMenu( fGearMenu );		
		fGearManager.update( true );
		
		fNavigationManager.add( fChangeManager.getPreviousChangeAction() );
		fNavigationManager.add( fChangeManager.getNextChangeAction() );
		fNavigationManager.update( true );
		
		fAcceptRejectManager.add( fChangeManager.getAcceptChangeAction() );
		fAcceptRejectManager.add( fChangeManager.getRejectChangeAction() );
		fAcceptRejectManager.add( fChangeManager.getAcceptChangeAndNextAction() );
		fAcceptRejectManager.add( fChangeManager.getRejectChangeAndNextAction() );
		fAcceptRejectManager.update( true );
		
		fActionManager.add( fChangeManager.getMarkChangedAction() );
		fActionManager.update( true );
		
		boolean trackChanges = fChangeManager.getTrackChanges();
		adoptTracking( trackChanges );
		
		// The listener is added only after the toolbars are filled, so no callback runs against
		// half-built toolbars.
		fChangeManager.addListener( fChangeManagerListener );
		// No event fires for the state the manager already has, so the listener is called directly
		// to set the row's initial visibility.
		fChangeManagerListener.trackingChangesChanged( trackChanges );
	}
	
	private void adoptTracking( boolean trackChanges )
	{
		if( fTrackToggleButton != null && fTrackToggleButton.isDisposed() == false )
		{
			fTrackToggleButton.setSelection( trackChanges );
		}
		if( fTrackCheckBox != null && fTrackCheckBox.isDisposed() == false )
		{
			fTrackCheckBox.setSelection( trackChanges );
		}
	}
	
	public Composite createInterface( Composite parent )
	{
		Composite composite = new Composite( parent, SWT.NO_FOCUS );
		// Eight columns hold the eight children in one row: gear, navigation, which-change label,
		// info label, accept/reject, actions, tracking control and close button.
		GridLayout gl = new GridLayout( 8, false );		
        gl.marginWidth = 0;
        gl.marginHeight = WidgetFactory.getScaledSize( 2 );
        gl.marginLeft = WidgetFactory.getScaledSize( 2 );
        gl.marginRight = WidgetFactory.getScaledSize( 5 );
        gl.horizontalSpacing = WidgetFactory.getScaledSize( 15 );
        composite.setLayout( gl );

        // The Gear icon.
        ToolBar toolbar = new ToolBar( composite, SWT.FLAT | SWT.RIGHT | SWT.NO_FOCUS );
        fGearManager = new ToolBarManager( toolbar );
        fGearManager.add( fGearMenu );
        fGearManager.update( true );
        
        toolbar = new ToolBar( composite, SWT.FLAT | SWT.RIGHT | SWT.NO_FOCUS );
        fNavigationManager = new ToolBarManager( toolbar );
        
        fWhichChangeLabel = new Label( composite, SWT.NO_FOCUS );
        fWhichChangeLabel.setFont( WidgetFactory.getSystemSmallFont() );

        fChangeInfoLabel = new FadingLabel( composite, SWT.NO_FOCUS );
        if( (Object) gl instanceof BetterRowLayout )
        {
            fChangeInfoLabel.setLayoutData( new BetterRowData( true ) );
        }
        else
        {
            // The info label is the only child that grabs extra horizontal space, so it takes
            // whatever width the fixed-size toolbars leave.
            fChangeInfoLabel.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );
        }
        fChangeInfoLabel.setFont( WidgetFactory.getSystemSmallFont() );
        
        toolbar = new ToolBar( composite, SWT.FLAT | SWT.RIGHT | SWT.NO_FOCUS );
        fAcceptRejectManager = new ToolBarManager( toolbar );
        
        toolbar = new ToolBar( composite, SWT.FLAT | SWT.RIGHT | SWT.NO_FOCUS );
        fActionManager = new ToolBarManager( toolbar );
        
        if( fUseTrackCheckBox )
        {
        	addTrackCheckBox( composite );        	
        }
        else
        {
        	addTrackToggleButton( composite );
        }

        // The close button runs the manager's quit-tracking action. It does nothing when there is
        // no manager or that action is null.
        PanelCustomButton button = new PanelCustomButton( composite, 8, PanelButton.IconType.CLOSE );
        ToolTipUtils.setOptionalToolTip( fI18n.format( Messages.CHANGES_QUIT_TRACKING ), button );
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected( SelectionEvent e )
            {
                if( fChangeManager == null )
                {
                	return;
                }
                Action action = fChangeManager.getQuitTrackingAction();
                if( action == null )
                {
                	return;
                }
                action.run();
            }
        });
        
        // Removing the listener stops the manager from calling into disposed widgets. Nulling the
        // managers makes a later adoptChangeManager return at its guard.
        composite.addDisposeListener( new DisposeListener()
		{
			public void widgetDisposed( DisposeEvent e )
			{
				if( fChangeManager != null )
				{
					fChangeManager.removeListener( fChangeManagerListener );
				}
				fGearMenu.dispose();
				fGearManager.dispose();
				fGearManager = null;
				fNavigationManager.dispose();
				fNavigationManager = null;
				fAcceptRejectManager.dispose();
				fAcceptRejectManager = null;
				fActionManager.dispose();
				fActionManager = null;
			}
		} );

        // This picks up a manager set before the interface existed, which adoptChangeManager
        // skipped at that time.
        adoptChangeManager();
        // This fills the labels at once. Because it also clears fUpdateScheduled, a timer that is
        // still pending then skips its run.
        updateInterface();
		return composite;
	}
	
	private void addTrackCheckBox( Composite parent )
	{
		fTrackCheckBox = new Button( parent, SWT.CHECK | SWT.NO_FOCUS );
		fTrackCheckBox.setText( fI18n.format( Messages.CHANGES_TRACK ) );
    	fTrackCheckBox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected( SelectionEvent e )
            {
                if( fChangeManager != null )
                {
                    fChangeManager.setTrackChanges( fTrackCheckBox.getSelection() );
                }
                e.doit = false;
            }
        });
	}

	/**
	 * The group puts a pause label, the switch and a track label in three columns. Clicking the
	 * pause label turns tracking off and clicking the track label turns it on.
	 */
	private void addTrackToggleButton( Composite parent )
	{
		GridLayout gl;
		Composite trackGroup = new Composite( parent, SWT.NO_FOCUS );
		gl = new GridLayout( 3, false );
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		trackGroup.setLayout( gl );
        
		trackGroup.setLayoutData( new GridData( GridData.BEGINNING, GridData.CENTER, false, false ) );
        
		Label pauseLabel = new Label( trackGroup, SWT.NO_FOCUS );
		pauseLabel.setFont( WidgetFactory.getSystemSmallFont() );
		pauseLabel.setText( fI18n.format( Messages.CHANGES_PAUSE ) );
		pauseLabel.addMouseListener( new MouseAdapter()
		{
			public void mouseDown( MouseEvent e )
			{
				if( fChangeManager != null )
				{
					fChangeManager.setTrackChanges( false );
				}
			}
		} );            
		
        fTrackToggleButton = new SwitchButton( trackGroup, SWT.NO_FOCUS );
        fTrackToggleButton.setFont( WidgetFactory.getSystemSmallFont() );
        fTrackToggleButton.setSelectedColor( 255, 60, 60 );
        fTrackToggleButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected( SelectionEvent e )
            {
                if( fChangeManager != null )
                {
                    // The negation of the switch's current selection is passed as the new tracking
                    // state. The switch is only set to match through adoptTracking, when the
                    // manager reports trackingChangesChanged.
                    fChangeManager.setTrackChanges( ! fTrackToggleButton.getSelection() );
                }
                e.doit = false;
            }
        });

		Label trackLabel = new Label( trackGroup, SWT.NO_FOCUS );
		trackLabel.setFont( WidgetFactory.getSystemSmallFont() );
		trackLabel.setText( fI18n.format( Messages.CHANGES_TRACK ) );
		trackLabel.addMouseListener( new MouseAdapter()
		{
			public void mouseDown( MouseEvent e )
			{
				if( fChangeManager != null )
				{
					fChangeManager.setTrackChanges( true );
				}
			}
		} );
	}
	
	/**
	 * This returns the row composite, because the info label is its direct child. It returns null
	 * before createInterface and after the row is disposed.
	 */
	public Composite getComposite()
	{
		if( fChangeInfoLabel == null || fChangeInfoLabel.isDisposed() )
		{
			return null;
		}
		return fChangeInfoLabel.getParent();
	}
	
	/**
	 * This relies on Display.getCurrent(), so it must run on the SWT UI thread, where that call
	 * returns the display rather than null.
	 */
	private void scheduleInterfaceUpdate()
	{
		if( fUpdateScheduled == true )
		{
			return;
		}
		fUpdateScheduled = true;
		Display.getCurrent().timerExec( 25, new Runnable()
			{
				public void run()
				{
					// The row may have been disposed during the 25 ms delay, so the refresh is
					// dropped then.
					if( fWhichChangeLabel == null || fWhichChangeLabel.isDisposed() )
					{
						return;
					}
					if( fUpdateScheduled == true )
					{
						updateInterface();
					}
				}
			});
	}
	
	private void updateInterface()
	{
		// The flag is cleared first, so events arriving during or after this refresh can queue a
		// new one.
		fUpdateScheduled = false;
		if( fChangeManager == null )
		{
			return;
		}
		
		// Only labels whose text actually changed are collected, and only they are laid out again.
		// With no change, no layout happens at all.
		List<Control> updateControls = new ArrayList<Control>( 2 );
		if( updateWhichChangeLabel() )
		{
			updateControls.add( fWhichChangeLabel );
		}
		if( updateChangeInfoLabel() )
		{
			updateControls.add( fChangeInfoLabel );
		}
		if( updateControls.size() > 0 )
        {
            Composite parent = fWhichChangeLabel.getParent();
            parent.layout( updateControls.toArray( new Control[updateControls.size()] ) );
        }
	}
	
	/**
	 * The text is chosen in this order: multiple selection, then current change, then total count.
	 * For example, 3 selected of 10 gives "3" and "10" in the selected template. A current change
	 * at index 4 of 10 shows as 5, because the index is 1-based on screen. The method returns true
	 * only if the text differs from what is shown.
	 */
	private boolean updateWhichChangeLabel()
	{
		int changeCount = fChangeManager.getChangeCount();
		int selectedChangeCount = fChangeManager.getSelectedChangesCount();
		int currentChangeIndex = fChangeManager.indexOf( fChangeManager.getCurrentChange() );
		
		String labelText = "";
		
		if( selectedChangeCount > 1 )
		{
			labelText = fI18n
					.format( Messages.CHANGES_X_OF_Y_SELECTED )
					.replace( "%Count%", Integer.toString( selectedChangeCount ) )
					.replace( "%TotalCount%", Integer.toString( changeCount ) );
		}
		else if( currentChangeIndex >= 0 )
		{
			labelText = fI18n
					.format( Messages.CHANGES_CHANGE_X_OF_N )
					.replace( "%Index%", Integer.toString( currentChangeIndex + 1 ) )
					.replace( "%TotalCount%", Integer.toString( changeCount ) );
		}
		else if( changeCount == 0 )
		{
			labelText = fI18n.format( Messages.CHANGES_NO_CHANGES );
		}
		else if( changeCount == 1 )
		{
			labelText = fI18n.format( Messages.CHANGES_ONE_CHANGE );
		}
		else if( changeCount > 1 )
		{
			labelText = fI18n
					.format( Messages.CHANGES_N_CHANGES )
					.replace( "%TotalCount%", Integer.toString( changeCount ) );
		}
		if( labelText.equals( fWhichChangeLabel.getText() ) )
		{
			return false;
		}
		fWhichChangeLabel.setText( labelText );
		return true;
	}
	
	/**
	 * The text is filled only when exactly one change is selected. If the info string comes back
	 * empty, no contents are appended and the label is cleared.
	 */
	private boolean updateChangeInfoLabel()
	{
		String labelText = "";
		if( fChangeManager.getSelectedChangesCount() == 1 )
		{
			labelText = fChangeManager.getStringForChangeInfo( 10 );
			if( labelText.length() > 0 )
			{
				labelText += ": "
					+ fChangeManager.getStringForChangeContents( 200,
								true, fChangeManager.getChangeContext() );
			}
		}
		if( labelText.equals( fChangeInfoLabel.getText() ) )
		{
			return false;
		}
		fChangeInfoLabel.setText( labelText );
		return true;
	}

}
